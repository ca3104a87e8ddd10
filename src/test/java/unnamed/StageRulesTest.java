/*
 * Checks the first scene's loading, collision codes, camera, scripts, path finding and save buffer
 * on a Game made by Game.create from the scene data. Before each test the phone layer starts, the
 * loaders are built if Game.battleLoader is null, and the Game is created at the start position. A
 * plain 16x32 figure is set as both loaded and active scene, so the camera and scripts move a
 * sprite the test places itself. Save tests pass the bytes from serialize back to the other
 * Game.create overload.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import core.GameMIDlet;
import core.GameView;
import core.Phone;
import data.GearData;
import data.SceneData;

/** The rules the first scene rests on, on a Game built from the scene data as GameScreen builds it. */
public class StageRulesTest {
    private Game game;
    private Sprite2 figure;

    @Before
    public void openScene() throws Exception {
        Phone.start();
        // The boot runs once across tests, since battleLoader stays set after the first Bootstrap.
        if (Game.battleLoader == null) {
            new Bootstrap();
        }
        this.game = Game.create(GameMIDlet.instance.display, "/file/scene/", "1", GameView.instance, GameView.graphics, 0,
                (short) SceneData.START_X, (short) SceneData.START_Y, true, SceneData.SWITCHES, SceneData.FLAGS,
                SceneData.COUNTERS, (byte) 0, (byte) 0);
        // The scene's figure: a 16x32 box the camera follows by its centre.
        this.figure = Sprite2.load("n1", GameView.manPath);
        this.game.loadedScene = this.game.activeScene = new SceneFigure() {
            public Sprite2 getSprite() {
                return figure;
            }

            public int getTargetX() {
                // Half of 16 and 32, the figure's centre.
                return figure.x + 8;
            }

            public int getTargetY() {
                return figure.y + 16;
            }
        };
    }

    @Test
    public void levelStreamGivesMapMusicEntitiesAndMonsters() {
        assertEquals("m1", this.game.mapFile);
        assertEquals("/music/m1.mid", this.game.musicPlayer.location);
        // Entity 0 is the NPC and entity 1 the plate; the plate is persistent, and its state is
        // the one byte serialize writes below.
        assertEquals(5, this.game.entities.length);
        SceneEntity npc = this.game.entities[0];
        assertEquals(SceneData.NPC_X, npc.x);
        assertFalse(npc.isPersistent());
        assertFalse(npc.owner.hidden);
        assertTrue(this.game.entities[1].isPersistent());
        assertTrue(this.game.entities[1].owner.hidden);
        assertFalse(Stage.saveLocked);
        // Each monster entity puts one Monster of the named type at its place.
        assertEquals(SceneData.MONSTERS.length, Actor.entities.size());
        Monster monster = (Monster) Actor.entities.elementAt(1);
        assertEquals(SceneData.MONSTER, monster.template.id);
        assertEquals(SceneData.MONSTERS[1][0], monster.getX());
        assertEquals(SceneData.MONSTERS[1][1], monster.getY());
    }

    @Test
    public void collisionCodes() {
        // Codes: 0 is free, 1 is outside the map (x -20), and 2 is blocked by a wall tile, an
        // object or an entity.
        assertEquals(0, Actor.checkCollisionAt(this.game, 40, 40, 16, 16));
        assertEquals(1, Actor.checkCollisionAt(this.game, -20, 40, 16, 16));
        assertEquals(2, Actor.checkCollisionAt(this.game, 0, 100, 16, 16)); // border wall
        assertEquals(2, Actor.checkCollisionAt(this.game, 224, 320, 16, 16)); // wall row 20
        assertEquals(2, Actor.checkCollisionAt(this.game, 324, 130, 16, 16)); // the rock object
        assertEquals(2, Actor.checkCollisionAt(this.game, SceneData.NPC_X + 4, SceneData.NPC_Y, 16, 16));
        // The plate's state is walked over: it does not block.
        assertEquals(0, Actor.checkCollisionAt(this.game, SceneData.PLATE_X, SceneData.PLATE_Y, 16, 16));
    }

    @Test
    public void cameraEasesThenLocksInsideTheMap() {
        this.figure.setPosition(600, 600);
        this.game.updateCamera();
        // The figure at 600, 600 gives a target of 608, 616; the first call moves only 40 and 32
        // px toward it.
        assertEquals(-40, this.game.cameraX);
        assertEquals(-32, this.game.cameraY);
        for (int i = 0; i < 60; i++) {
            this.game.updateCamera();
        }
        // Clamped to screen minus map size, never past the map's far edges.
        assertEquals(240 - 640, this.game.cameraX);
        assertEquals(320 - 640, this.game.cameraY);
        this.figure.setPosition(100, 300);
        this.game.updateCamera();
        // Target 108, 316: centring gives 120 - 108 = 12 on x, clamped to 0, and 160 - 316 on y.
        assertEquals(0, this.game.cameraX);
        assertEquals(160 - 316, this.game.cameraY);
    }

    @Test
    public void scriptsRunToTheirEndInOrder() {
        SceneEntity npc = this.game.entities[0];
        long start = System.currentTimeMillis();
        this.game.triggerAt(0, SceneData.NPC_X, SceneData.NPC_Y);
        // 32 px at 64 px/s, one 200 ms animation pass and a 300 ms wait.
        assertTrue(System.currentTimeMillis() - start >= 950);
        // NPC_TO is a tile index; times 16 it is the pixel goal, which both posX and x reach.
        assertEquals(SceneData.NPC_TO * 16, npc.posX);
        assertEquals(SceneData.NPC_TO * 16, npc.x);
        assertEquals(1, npc.getSprite().frame);
        // At its goal the walk ends at once: the script replays.
        this.game.triggerAt(0, npc.x, npc.y);
        assertEquals(SceneData.NPC_TO * 16, npc.posX);

        // The plate: its own animation, then the scene's figure slides down; once only.
        SceneEntity plate = this.game.entities[1];
        this.figure.setPosition(SceneData.PLATE_X, SceneData.PLATE_Y - 20);
        this.game.triggerAt(1, SceneData.PLATE_X + 8, SceneData.PLATE_Y + 4);
        // The plate records state 1 and shows frame 1. The figure, 20 px above, is moved down by
        // PUSH, and no reward is added.
        assertEquals(1, plate.savedState);
        assertEquals(1, plate.getSprite().frame);
        assertEquals(SceneData.PLATE_Y - 20 + SceneData.PUSH, this.figure.y);
        assertEquals(0, this.game.rewards.size());
        // With state 1 set, a second trigger leaves the figure where it was.
        this.game.triggerAt(1, SceneData.PLATE_X + 8, SceneData.PLATE_Y + 4);
        assertEquals(SceneData.PLATE_Y - 20 + SceneData.PUSH, this.figure.y);
    }

    @Test
    public void levelWithoutMapDropsThePreviousMap() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A level stream built by hand: an empty map name, then the music name and the remaining
        // fields, each zero or false.
        out.writeUTF("");
        out.writeUTF("m1.mid");
        out.writeBoolean(false);
        out.writeShort(0);
        out.writeShort(0);
        out.writeBoolean(false);
        this.game.loadLevel("2", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // background is null afterwards, so the map from level 1 is dropped.
        assertNull(this.game.background);
        // Without a map the camera stays at the screen.
        this.figure.setPosition(600, 600);
        this.game.updateCamera();
        assertEquals(0, this.game.cameraX);
    }

    @Test
    public void sceneFigureStandsOnTheDefaultTile() {
        Game stage = Game.create(GameMIDlet.instance.display, "/file/scene/", "1", GameView.instance, GameView.graphics,
                GearData.CHARACTER, (short) 96, (short) 96, true, SceneData.SWITCHES, SceneData.FLAGS, SceneData.COUNTERS,
                (byte) 0, (byte) 0);
        Sprite2 body = stage.loadedScene.getSprite();
        // The figure is centred across the 16 px tile and stands on its bottom edge: a 12x32 body
        // at 96, 96 would sit at 98, 80.
        assertEquals(96 + (16 - body.getWidth()) / 2, body.x);
        assertEquals(96 + 16 - body.getHeight(), body.y);
    }

    @Test
    public void pathsGoRoundWalls() {
        // From above wall row 20 (columns 12..19) to below it.
        Cell from = this.game.getCellAt(15 * 16, 18 * 16);
        Cell to = this.game.getCellAt(15 * 16, 22 * 16);
        Vector path = this.game.findPath(from, to);
        assertEquals(from, path.firstElement());
        assertEquals(to, path.lastElement());
        for (int i = 1; i < path.size(); i++) {
            Cell a = (Cell) path.elementAt(i - 1);
            Cell b = (Cell) path.elementAt(i);
            // Each step moves one tile, 16 px along one axis, onto a free cell. The straight route
            // from row 18 to row 22 is 5 cells, so more than 5 means the path bends round the
            // wall.
            assertEquals(16, Math.abs(a.pixelX - b.pixelX) + Math.abs(a.pixelY - b.pixelY));
            assertTrue(b.isFree());
        }
        assertTrue(path.size() > 5);
        // A walled-in goal gives no path.
        assertEquals(1, this.game.findPath(from, this.game.getCellAt(0, 0)).size());
    }

    @Test
    public void serializeRoundTripKeepsSwitchesCountersAndEntityStates() throws Exception {
        this.game.switches[1] = true;
        this.game.counters[0] = 7;
        this.game.entities[1].savedState = 1;
        byte[] saved = this.game.serialize();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        // The skipped part grows with SWITCHES and COUNTERS; the reads after it depend on that
        // layout, so a change to either count shifts them.
        in.skipBytes(2 + SceneData.SWITCHES + 2 + 2 * SceneData.COUNTERS);
        // The state buffer follows the level table: one level, id 1, one byte, the plate's state.
        assertEquals(7, in.readShort());
        assertEquals(1, in.readShort());
        assertEquals(1, in.readShort());
        assertEquals(1, in.readShort());
        assertEquals(1, in.readByte());

        Game restored = Game.create(GameMIDlet.instance.display, "/file/scene/", "1", GameView.instance, GameView.graphics,
                -1, (short) 50, (short) 60, true, (byte) 16, (byte) 16, saved);
        assertTrue(restored.switches[1]);
        assertEquals(7, restored.counters[0]);
        assertEquals(1, restored.entities[1].savedState);
        assertEquals(1, restored.entities[1].getSprite().frame);
        assertEquals("1", Game.sceneName);
    }

    @Test
    public void restoredStageKeepsTheStoredFlags() throws Exception {
        // A record written by Drawing.saveRecord comes back as savedFlags, with each byte 1 read
        // as true and 0 as false.
        Drawing.saveRecord("other", new byte[] {1, 0, 1, 1}, 1);
        Game restored = Game.create(GameMIDlet.instance.display, "/file/scene/", "1", GameView.instance, GameView.graphics,
                -1, (short) 50, (short) 60, true, (byte) 16, (byte) 16, this.game.serialize());
        assertArrayEquals(new boolean[] {true, false, true, true}, restored.savedFlags);
    }
}
