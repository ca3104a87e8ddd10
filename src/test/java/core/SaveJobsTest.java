package core;

import static core.Phone.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import data.SceneData;
import unnamed.Actor;
import unnamed.Drawing;
import unnamed.Game;
import unnamed.InventoryItem;
import unnamed.Player;
import unnamed.Stage;

/** Options -> Save, back to the title, and entry 1 to go on, as a user does it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveJobsTest {
    static Player player;

    /** From the title menu: entry 0 or 1; returns once the scene runs, with SceneJobsTest.game set. */
    static void enter(int entry) throws Exception {
        TitleScreenTest.choose(entry);
        scene();
    }

    /** Waits for a new player in the running scene, then sets SceneJobsTest.game. */
    static void scene() throws Exception {
        Player old = player;
        assertTrue(Phone.waitFor(() -> Actor.entities.size() > 0 && Actor.entities.elementAt(0) instanceof Player
                && Actor.entities.elementAt(0) != old, 15000));
        player = (Player) Actor.entities.elementAt(0);
        SceneJobsTest.game = null;
        Actor.entities.addElement(new SceneJobsTest.Probe());
        assertTrue(Phone.waitFor(() -> SceneJobsTest.game != null, 5000));
    }

    /** Left soft key opens the game menu; left once reaches the options screen, fire takes it. */
    static void options() throws Exception {
        Phone.press(-6);
        Thread.sleep(300);
        Phone.press(key(Canvas.LEFT));
        Phone.press(key(Canvas.FIRE));
    }

    /** From the options screen, row 0: the third row leaves to the title. */
    static void leaveToTitle() throws Exception {
        Phone.press(key(Canvas.DOWN));
        Phone.press(key(Canvas.DOWN));
        Phone.press(key(Canvas.FIRE));
        assertTrue(Phone.waitFor(() -> GameView.screenState == 2, 3000));
        Thread.sleep(500);
    }

    /** Options -> Save, then closes the "Saved" message; the game screen goes on. */
    static void save() throws Exception {
        options();
        Phone.press(key(Canvas.FIRE));
        assertTrue(Phone.waitFor(() -> Drawing.recordExists("arpg"), 2000));
        Phone.press(key(Canvas.FIRE));
        Phone.press(-6);
    }

    /** Level, exp, gold, learned skills, then gear and skill slot of each slot of both sets. */
    static String carried(Player p) {
        StringBuilder s = new StringBuilder(p.level + " " + p.exp + " " + p.inventory.gold + " " + p.learnedSkills);
        for (int set = 0; set < 2; set++) {
            for (int slot = 0; slot < 6; slot++) {
                InventoryItem item = p.inventory.equipSlots[set][slot];
                s.append(' ').append(item == null ? -1 : item.itemId).append('/').append(p.inventory.extraIds[set][slot]);
            }
        }
        return s.toString();
    }

    static byte[] saved(int record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("arpg", false);
        byte[] bytes = store.getRecord(record);
        store.closeRecordStore();
        return bytes;
    }

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.newGame();
        scene();
    }

    @Test
    public void a_savedGameGoesOnFromTheSamePlace() throws Exception {
        Game game = SceneJobsTest.game;
        save(); // a first save in the run, before the plate is stepped on
        for (int i = 0; i < 10 && game.entities[1].savedState == 0; i++) {
            Phone.press(key(Canvas.DOWN));
        }
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> player.inventory.activeSet == 1, 1000));
        game.switches[2] = true;
        game.counters[1] = 5;
        game.playerVisible = false;
        player.hp /= 2;
        player.mp /= 2;
        player.exp = 3;
        player.inventory.extraIds[0][2] = player.inventory.extraIds[1][3] = ((Integer) player.learnedSkills.elementAt(0)).intValue();
        player.inventory.gold += 25;
        String carried = carried(player);
        int x = player.getX();
        int y = player.getY();
        save();
        options();
        leaveToTitle();

        enter(1);
        game = SceneJobsTest.game;
        assertEquals("1", Game.sceneName);
        assertEquals(x, player.getX());
        assertEquals(y, player.getY());
        assertEquals(player.getMaxHp(), player.hp); // Continue places the player with HP and MP full
        assertEquals(player.maxMp2, player.mp);
        assertEquals(carried, carried(player));
        assertEquals(1, player.inventory.activeSet);
        assertFalse(game.playerVisible);
        assertTrue(game.switches[2]);
        assertEquals(5, game.counters[1]);
        // The plate keeps its saved state: it shows it, and stepping on it again does nothing.
        assertEquals(1, game.entities[1].savedState);
        assertEquals(1, game.entities[1].getSprite().frame);
        assertEquals(SceneData.NPC_X, game.entities[0].x);
    }

    @Test
    public void b_saveIsRefusedWhileTheSceneForbidsIt() throws Exception {
        byte[] before = saved(1);
        player.inventory.gold += 10;
        Stage.saveLocked = true;
        options();
        Phone.press(key(Canvas.FIRE));
        Phone.press(key(Canvas.FIRE)); // closes the "Cannot save" message
        Stage.saveLocked = false;
        assertArrayEquals(before, saved(1));
        leaveToTitle();
    }

    @Test
    public void c_newGameAfterASaveLeavesTheSave() throws Exception {
        byte[] before = saved(1);
        enter(0);
        assertEquals(SceneData.START_X, player.getX());
        assertEquals(0, SceneJobsTest.game.entities[1].savedState);
        assertTrue(Drawing.recordExists("arpg"));
        assertArrayEquals(before, saved(1));
    }

    @Test
    public void d_continueOnASaveThatCannotBeReadLeavesTheTitleMenu() throws Exception {
        options();
        leaveToTitle();
        RecordStore store = RecordStore.openRecordStore("arpg", false);
        store.setRecord(1, new byte[] {0, 9}, 0, 2); // the scene name is cut short
        store.closeRecordStore();
        TitleScreenTest.choose(1);
        assertTrue("the menu is back", Phone.waitFor(() -> TitleScreenTest.selected() == 0, 15000));
        Phone.press(key(Canvas.LEFT));
        TitleScreenTest.assertSelected(4);
    }
}
