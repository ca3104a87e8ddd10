/*
 * Plays the first scene of a new game through Phone, one test after another on shared static
 * state, so the NAME_ASCENDING order matters: each test starts where the previous one left the
 * player. newGame boots the MIDlet, takes title entry 0 and slips a Probe into the actor list to
 * capture the running Game. The tests then press keys and check the player's position, entity
 * state, the camera and pixels of the drawn buffer.
 */
package core;

import static core.Phone.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import data.SceneData;
import unnamed.Actor;
import unnamed.Game;
import unnamed.Monster;
import unnamed.Player;

/** A new game's first scene, played from the title as a user would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneJobsTest {
    static Player player;
    static Game game;

    /** Picks up the running scene in the frame loop's actor pass, then leaves the list. */
    static final class Probe extends Monster {
        /**
         * Its first actor update stores the scene in game and takes the probe out of the list, so
         * later passes no longer see it.
         */
        public void update(Game scene) {
            game = scene;
            Actor.entities.removeElement(this);
        }
    }

    /**
     * Horizontal middle of the player's box: x 100 with width 16 gives 108.
     */
    static int footX() {
        return player.getX() + player.width() / 2;
    }

    /**
     * Bottom edge of the player's box, the line that START_Y and the plate checks compare against.
     */
    static int footY() {
        return player.getY() + player.height();
    }

    @BeforeClass
    public static void newGame() throws Exception {
        player = Phone.newGame();
        // Added only once the player exists; the wait holds until the frame loop has run the probe
        // and set game.
        Actor.entities.addElement(new Probe());
        assertTrue(Phone.waitFor(() -> game != null, 5000));
    }

    @Test
    public void a_entryZeroOpensTheSceneAtItsStart() throws Exception {
        assertEquals(SceneData.START_X, player.getX());
        assertEquals(SceneData.START_Y, footY());
        assertSame(player, game.getPlayer());
        assertSame(player, game.activeScene);
        assertEquals("/music/m1.mid", game.musicPlayer.location);
        // The HUD: the HP bar top right, a soft key bottom left.
        assertTrue(Phone.waitFor(() -> Phone.pixel(176, 4) == 0xC00000 && Phone.pixel(4, 316) == 0x404040, 1000));
        // The map's ground and the first entity's sprite (16x24, bottom-centred on its box).
        assertTrue(Phone.waitFor(() -> Phone.pixel(200, 250) == 0x40A040, 1000));
        // x + 8 is the middle of the 16 px wide sprite, and y - 4 a row inside it just above
        // NPC_Y.
        assertTrue(Phone.waitFor(() -> Phone.pixel(SceneData.NPC_X + 8, SceneData.NPC_Y - 4) == 0x2040C0, 1000));
    }

    @Test
    public void b_arrowsWalkUntilTheFirstEntityStopsThePlayer() throws Exception {
        // While it walks (state 1) the body shows the walk row: frames 4 to 7.
        Thread walk = new Thread(() -> {
            try {
                Phone.press(key(Canvas.RIGHT));
            } catch (InterruptedException e) {
            }
        });
        walk.start();
        assertTrue(Phone.waitFor(() -> player.getState() == 1 && player.position.frame >= 4 && player.position.frame < 8, 1000));
        walk.join();
        int last = -1;
        // Presses right until x stops changing (the player is blocked), or until 12 presses have
        // gone.
        for (int i = 0; i < 12 && player.getX() != last; i++) {
            last = player.getX();
            Phone.press(key(Canvas.RIGHT));
        }
        assertTrue(player.getX() > SceneData.START_X);
        // The foot box (16 px wide) stops at the entity's left edge.
        assertTrue(footX() + 8 <= SceneData.NPC_X);
        assertEquals(SceneData.START_Y, footY());
    }

    @Test
    public void c_fireFacingTheFirstEntityPlaysItsScriptThenControlComesBack() throws Exception {
        int blocked = player.getX();
        Phone.press(key(Canvas.FIRE));
        // The script moves entity 0 to tile NPC_TO; times 16 turns tiles into pixels.
        assertTrue(Phone.waitFor(() -> game.entities[0].posX == SceneData.NPC_TO * 16, 3000));
        // Lets the script finish before the player is driven again.
        Thread.sleep(1500);
        for (int i = 0; i < 4; i++) {
            Phone.press(key(Canvas.RIGHT));
        }
        // Getting past the blocked x shows that the entity moved away and control came back.
        assertTrue(player.getX() > blocked);
    }

    @Test
    public void d_steppingOnThePlateFiresItsReaction() throws Exception {
        // Walks left until the foot centre is less than 28 px right of PLATE_X.
        for (int i = 0; i < 20 && footX() >= SceneData.PLATE_X + 28; i++) {
            Phone.press(key(Canvas.LEFT));
        }
        int before = footY();
        // Steps down at most 10 times and stops as soon as the plate records it was stepped on.
        for (int i = 0; i < 10 && game.entities[1].savedState == 0; i++) {
            Phone.press(key(Canvas.DOWN));
        }
        assertEquals(1, game.entities[1].savedState);
        assertTrue(Phone.waitFor(() -> footY() >= SceneData.PLATE_Y + SceneData.PUSH, 2000));
        // The reaction carries the player more than PUSH below where the steps down began.
        assertTrue(footY() - before > SceneData.PUSH);
    }

    @Test
    public void e_theCameraFollowsAndStaysInsideTheMap() throws Exception {
        for (int i = 0; i < 6; i++) {
            Phone.press(key(Canvas.DOWN));
        }
        assertEquals(0, game.cameraX);
        // The camera is half the screen minus the player's target y, clamped at 0 so it never goes
        // above the map's top; negative here means the view has scrolled down.
        assertEquals(Math.min(0, GameView.screenHeight / 2 - player.getTargetY()), game.cameraY);
        assertTrue(game.cameraY < 0);
        int y = footY();
        Phone.press(key(Canvas.UP));
        assertTrue(footY() < y);
    }

    /** The colour at the player's centre: its weapon and shield (0x909090) cover its body (0x3050C0). */
    static int playerPixel() throws Exception {
        // Adds the camera offsets to the map position to get the screen point at the centre of the
        // player's box.
        return Phone.pixel(player.getX() + game.cameraX + player.width() / 2, player.getY() + game.cameraY + player.height() / 2);
    }

    @Test
    public void f_rightSoftKeySwitchesWeaponSetsAndTheSpritesFollow() throws Exception {
        assertEquals(0, player.inventory.activeSet);
        assertTrue(Phone.waitFor(() -> playerPixel() == 0x909090, 1000));
        // Each right soft key press flips activeSet between 0 and 1; the centre pixel shows gear
        // in set 0 and the bare body in set 1.
        Phone.press(-7);
        assertEquals(1, player.inventory.activeSet);
        assertTrue(Phone.waitFor(() -> playerPixel() == 0x3050C0, 1000));
        Phone.press(-7);
        assertEquals(0, player.inventory.activeSet);
        assertTrue(Phone.waitFor(() -> playerPixel() == 0x909090, 1000));
    }
}
