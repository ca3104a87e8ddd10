package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import data.GearData;
import data.MenuData;
import org.microemu.MIDletBridge;
import unnamed.BattleController;
import unnamed.Drawing;
import unnamed.Equipment;
import unnamed.Game;
import unnamed.InventoryItem;
import unnamed.MidiPlayer;
import unnamed.Player;
import unnamed.Stage;
import unnamed.TileMap;

/** The game menu over a new game's scene (issue 5), worked with the keys a user presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, ONE = 49, THREE = 51, STAR = 42;
    static Player player;
    static Equipment gear;
    /** The frame map's place and size: the menu draws inside it, centred on the screen. */
    static int mx, my, mw, mh;

    /** Canvas game actions, offset by 1000 so press() tells them from key codes. */
    static final int UP = 1000 + Canvas.UP, DOWN = 1000 + Canvas.DOWN, LEFT = 1000 + Canvas.LEFT,
            RIGHT = 1000 + Canvas.RIGHT, FIRE = 1000 + Canvas.FIRE;

    static void press(int... keys) throws Exception {
        for (int k : keys) {
            Phone.press(k >= 1000 ? Phone.key(k - 1000) : k);
        }
    }

    /** The RGB at (x, y) of the frame map. */
    static int pixel(int x, int y) throws Exception {
        return Phone.pixel(mx + x, my + y);
    }

    /**
     * Which menu screen is drawn: 0..4, or -1 for none. The buffer is read while the game draws
     * into it, so a reading counts only when the next frame agrees; otherwise -2.
     */
    static int screen() throws Exception {
        int first = drawnScreen();
        Thread.sleep(40);
        return drawnScreen() == first ? first : -2;
    }

    /** The screen read from the panels' and the title's colours. */
    static int drawnScreen() throws Exception {
        int p = pixel(172, 100);
        if (p == MenuData.STATUS) {
            return 0;
        }
        if (p == MenuData.EQUIPMENT) {
            return 2;
        }
        if (p == MenuData.SKILLS) {
            return 3;
        }
        if (pixel(160, 10) == MenuData.TITLE) {
            return pixel(12, 58) == MenuData.HURT ? 1 : 4;
        }
        return -1;
    }

    static void shows(int expected) throws Exception {
        assertTrue("screen " + expected, Phone.waitFor(() -> screen() == expected, 5000));
    }

    /** Waits for the colour at (x, y) of the frame map. */
    static boolean drawn(int x, int y, int rgb) throws Exception {
        return Phone.waitFor(() -> pixel(x, y) == rgb, 3000);
    }

    /** Waits for a dialog (confirm or message) in the middle of the frame map. */
    static boolean dialog() throws Exception {
        return drawn(mw / 2 + 76, mh / 2, MenuData.DIALOG);
    }

    /** Opens the menu. A busy machine may let the scene miss a press: the key is pressed until the menu shows. */
    static void menu() throws Exception {
        for (int i = 0; i < 3 && !Phone.waitFor(() -> screen() == 0, i == 0 ? 0 : 3000); i++) {
            press(LEFT_SOFT);
        }
        shows(0);
    }

    /** Opens the menu, steps to screen n with 3 (pressed until it shows) and highlights it. */
    static void open(int n) throws Exception {
        menu();
        for (int i = 0; i < 10 && !Phone.waitFor(() -> screen() == n, 300); i++) {
            press(THREE);
        }
        shows(n);
        press(FIRE);
    }

    /** The right soft key backs out of a choice, then out of the highlight, then leaves. */
    static void leave() throws Exception {
        for (int i = 0; i < 4 && !Phone.waitFor(() -> screen() == -1, 1000); i++) {
            press(RIGHT_SOFT);
        }
        shows(-1);
    }

    @BeforeClass
    public static void newGame() throws Exception {
        player = Phone.newGame();
        TileMap frame = TileMap.load("frame.map", GameView.interfacePath, 0, 0);
        mw = frame.grid.getWidth();
        mh = frame.grid.getHeight();
        mx = (GameView.screenWidth - mw) / 2;
        my = (GameView.screenHeight - mh) / 2;
        gear = player.inventory;
        gear.addEquipment(new InventoryItem(GearData.GREATSWORD), 1);
        Thread.sleep(500);
    }

    @Test
    public void a_menuOpensOverTheSceneAndCyclesBothWays() throws Exception {
        // The second set holds no weapon: the dash placed there is dropped when the screens switch.
        gear.extraIds[1][2] = GearData.DASH;
        menu();
        int[] forward = {1, 2, 3, 4, 0};
        for (int n : forward) {
            press(THREE);
            shows(n);
        }
        press(ONE);
        shows(4);
        press(ONE);
        shows(3);
        press(RIGHT);
        shows(4);
        press(LEFT);
        shows(3);
        // Highlighted, left and right belong to the screen; the right soft key backs out, then leaves.
        press(FIRE, LEFT);
        shows(3);
        leave();
        assertEquals(-1, gear.extraIds[1][2]);
    }

    @Test
    public void b_statusRowsWrapWithTheirDescriptions() throws Exception {
        open(0);
        press(UP);
        assertTrue(drawn(81, 137, MenuData.CURSOR));
        boolean described = false;
        for (int x = 10; x < 170 && !described; x++) {
            for (int y = mh - 25; y < mh - 10 && !described; y++) {
                described = pixel(x, y) == 0x371818;
            }
        }
        assertTrue(described);
        press(DOWN);
        assertTrue(drawn(81, 32, MenuData.CURSOR));
        leave();
    }

    @Test
    public void c_inventoryUsesKeysAndRemovesAfterAsking() throws Exception {
        assertEquals(GearData.POTION, gear.plainItems[0][0]);
        assertEquals(5, gear.plainItems[1][0]);
        open(1);
        press(LEFT, LEFT);
        assertTrue(drawn(45, 76, 0xffffff));
        press(FIRE, FIRE);
        assertTrue(Phone.waitFor(() -> gear.plainItems[1][0] == 4, 3000));
        press(FIRE, DOWN, FIRE);
        assertEquals(GearData.POTION, gear.extraIds[gear.activeSet][0]);
        press(FIRE, DOWN, DOWN, FIRE);
        assertTrue(dialog());
        press(RIGHT, FIRE);
        Thread.sleep(200);
        assertEquals(4, gear.plainItems[1][0]);
        press(FIRE, DOWN, DOWN, FIRE, FIRE);
        assertTrue(Phone.waitFor(() -> gear.plainItems[0][0] == 0, 3000));
        leave();
    }

    @Test
    public void d_skillsArePlacedRefusedAndEmptied() throws Exception {
        gear.equipSlots[1][0] = gear.weapons[2];
        open(3);
        // Slot tab, first set's slot 2: place the learned dash, which the sword allows.
        press(RIGHT, FIRE, FIRE, FIRE, FIRE);
        assertTrue(Phone.waitFor(() -> gear.extraIds[0][2] == GearData.DASH, 3000));
        leave();
        // Back in the scene the key 1 slot shows the skill's icon.
        assertTrue(Phone.waitFor(() -> Phone.pixel(113, 314) == 0x40C0FF, 3000));
        // The second set holds the greatsword, which the dash cannot use: refused with a message.
        open(3);
        press(RIGHT, FIRE, DOWN, FIRE, FIRE, FIRE);
        assertTrue(dialog());
        press(FIRE);
        assertEquals(-1, gear.extraIds[1][2]);
        // The placed skill's slot is emptied again.
        press(UP, FIRE, DOWN, FIRE);
        assertTrue(Phone.waitFor(() -> gear.extraIds[0][2] <= 0, 3000));
        gear.equipSlots[1][0] = null;
        leave();
        // With no skill learned, the slot tab still empties a placed skill.
        Vector learned = player.learnedSkills;
        player.learnedSkills = new Vector();
        gear.extraIds[0][2] = GearData.DASH;
        open(3);
        press(RIGHT, FIRE, FIRE, DOWN, FIRE);
        assertTrue(Phone.waitFor(() -> gear.extraIds[0][2] == 0, 3000));
        player.learnedSkills = learned;
        leave();
    }

    @Test
    public void e_equipmentFollowsTheSlotRules() throws Exception {
        open(2);
        // Slot 0 holds the sword; choosing shows the candidates, the greatsword's attack gain is marked.
        press(FIRE, FIRE);
        assertFalse(pixel(138, 92) == 0xffffff);
        press(RIGHT);
        assertTrue(drawn(138, 92, 0xffffff));
        press(FIRE);
        assertTrue(Phone.waitFor(() -> gear.equipSlots[0][0] != null && gear.equipSlots[0][0].itemId == GearData.GREATSWORD, 3000));
        assertNull(gear.equipSlots[0][1]);
        // A shield beside it is refused with its message.
        press(RIGHT, FIRE);
        assertTrue(dialog());
        press(FIRE);
        assertNull(gear.equipSlots[0][1]);
        // Unequipping empties the slot.
        press(LEFT, FIRE, DOWN, FIRE);
        assertTrue(Phone.waitFor(() -> gear.equipSlots[0][0] == null, 3000));
        // The ring worn in slot 4 cannot go to slot 5 as well.
        press(DOWN, DOWN, RIGHT, FIRE, FIRE, FIRE);
        Thread.sleep(200);
        assertNull(gear.equipSlots[0][5]);
        press(RIGHT_SOFT, STAR);
        assertTrue(Phone.waitFor(() -> gear.activeSet == 1, 3000));
        press(STAR);
        leave();
    }

    @Test
    public void f_musicVolumeStepsBy16Within0To96() throws Exception {
        MidiPlayer.musicVolume = 96;
        open(4);
        press(DOWN);
        assertTrue(Phone.waitFor(() -> Phone.pixel(143, 153) == MenuData.BAR, 3000));
        press(LEFT);
        assertEquals(80, MidiPlayer.musicVolume);
        assertTrue(Phone.waitFor(() -> Phone.pixel(143, 153) == MenuData.VOLUME, 3000));
        for (int i = 0; i < 6; i++) {
            press(LEFT);
        }
        assertEquals(0, MidiPlayer.musicVolume);
        press(RIGHT);
        assertEquals(16, MidiPlayer.musicVolume);
        MidiPlayer.musicVolume = 40;
        press(RIGHT);
        assertEquals(48, MidiPlayer.musicVolume);
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(96, MidiPlayer.musicVolume);
        leave();
    }

    @Test
    public void g_tapsInTheBottomCornersActAsSoftKeys() throws Exception {
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
        display.pointerPressed(10, 310);
        display.pointerReleased(10, 310);
        shows(0);
        display.pointerPressed(230, 315);
        display.pointerReleased(230, 315);
        shows(-1);
    }

    @Test
    public void h_aSkillNeedsTheWeaponItsRequirementNames() {
        InventoryItem sword = new InventoryItem(GearData.SWORD);
        InventoryItem greatsword = new InventoryItem(GearData.GREATSWORD);
        InventoryItem shield = new InventoryItem(GearData.SHIELD);
        // Requirement 1: weapon type 0 or 2; 3: type 1; 0: anything.
        assertTrue(BattleController.canUse(Game.battleLoader.getSkill(GearData.DASH, false), sword, null));
        assertFalse(BattleController.canUse(Game.battleLoader.getSkill(GearData.DASH, false), greatsword, shield));
        assertTrue(BattleController.canUse(Game.battleLoader.getSkill(1702001, false), greatsword, null));
        assertFalse(BattleController.canUse(Game.battleLoader.getSkill(1702001, false), sword, shield));
        assertTrue(BattleController.canUse(Game.battleLoader.getSkill(GearData.SLASH, false), null, null));
    }

    @Test
    public void i_saveFailsWhenTheGameCannotBeWritten() throws Exception {
        // A scene name longer than writeUTF takes makes saveGame fail before anything is stored.
        String scene = Game.sceneName;
        Game.sceneName = new String(new char[70000]).replace('\0', 'x');
        assertFalse(Stage.saveLocked);
        open(4);
        press(FIRE);
        assertTrue(dialog());
        Game.sceneName = scene;
        assertFalse(Drawing.recordExists("arpg"));
        press(FIRE);
        leave();
    }

    @Test
    public void j_aPlainConfirmDrawsItsButtonsInsideTheDialog() throws Exception {
        menu();
        // Asked off screen by a controller of the test's own; fire answers it (the status screen
        // only takes fire as its highlight).
        Image image = Image.createImage(GameView.screenWidth, GameView.screenHeight);
        BattleController own = new BattleController(null, GameView.instance, image.getGraphics(), player);
        Thread asking = new Thread(() -> own.askConfirm("Save?", null));
        asking.start();
        // The column through the middle of the confirm button: dialog x + 10 + (70 - 40) / 2 + 20.
        int x = mx + (mw - 160) / 2 + 45;
        int[] column = new int[GameView.screenHeight];
        int top = -1;
        for (int i = 0; i < 100 && top < 0; i++) {
            Thread.sleep(20);
            image.getRGB(column, 0, 1, x, 0, 1, column.length);
            for (int y = column.length - 1; y > 0; y--) {
                top = (column[y] & 0xffffff) == 0x40c040 ? y : top;
            }
        }
        assertTrue(top > 0);
        assertEquals(MenuData.DIALOG, column[top - 1] & 0xffffff);
        for (int i = 0; i < 10 && asking.isAlive(); i++) {
            press(FIRE);
        }
        assertFalse(asking.isAlive());
        leave();
    }
}
