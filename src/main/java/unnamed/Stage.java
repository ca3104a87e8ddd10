/*
 * Holds one playable scene: entities, background tile map, switches, counters, saved flags, camera
 * offsets and music. The basic constructor sets up empty state, reads saved flags from the "other"
 * record store and places the scene figure. The restoring constructor then reads switches,
 * counters and a static per-level entity-state buffer from save bytes, loads the level, applies
 * this level's entity states and fires trigger -2. serialize writes the same layout, rebuilding
 * the buffer through saveState, while render, runActionQueue and ActionSequence.run drive drawing
 * in blocking loops.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import core.GameView;

public class Stage {

    /**
     * Pixel position of the tile where the scene figure is placed; its sprite is centred
     * horizontally on the tile and stands on the tile's bottom edge.
     */
    public short originX;
    public short originY;
    public short targetScore;
    /**
     * Both tile sizes stay 16 unless the basic constructor receives a nonzero tileWidth, in which
     * case both are replaced.
     */
    public byte tileWidth = 16;
    public byte tileHeight = 16;
    public Hashtable properties;
    public Graphics graphics;
    public GameCanvas canvas;
    public TileMap background;
    public Display display;
    public boolean[] switches;
    /**
     * One flag per byte of record 1 in the "other" store; a byte equal to 1 means true.
     */
    public boolean[] savedFlags;
    public SceneEntity[] entities;
    /**
     * Collect actions still in progress for the scene figure; getTotalScore and getTotalBonus sum
     * their gains.
     */
    public Vector rewards;
    /**
     * Effects played by runActionQueue until each reports that it is finished.
     */
    public Vector actionQueue;
    public short[] counters;
    public String mapFile;
    public String levelId;
    /**
     * Drawing offsets that lie between the screen size minus the map size and 0, so they are zero
     * or negative.
     */
    public int cameraX;
    public int cameraY;
    public int viewTop;
    public boolean playerVisible;
    /**
     * False while the camera eases toward its target; once true, it stays true for this stage and
     * the camera snaps to the target each frame.
     */
    public boolean cameraSettled;
    /**
     * The figure the camera follows; it starts as the loaded scene figure.
     */
    public SceneFigure activeScene;
    public SceneFigure loadedScene;
    public MidiPlayer musicPlayer;
    public static boolean saveLocked;
    private Vector entityList;
    private Cell[][] cells;
    private PathFinder pathFinder;
    public String musicName = "";
    /**
     * Shared save buffer: a short level count, then for each level an id short, a size short and
     * size bytes of entity states.
     */
    private static byte[] stateData = null;
    private static Class stageClass;


 /**
  * Save layout: switch count and booleans, counter count and shorts, then the state buffer length
  * and bytes. The zero counts passed on make the basic constructor's arrays placeholders, which
  * are replaced here, while savedFlags takes its size from the record.
  */
 public Stage(Display display, GameCanvas canvas, Graphics graphics, int sceneId, short originX, short originY, boolean playerVisible, byte tileWidth, byte tileHeight, byte[] saveData, String levelId, DataInputStream levelStream) {
  this(display, canvas, graphics, sceneId, originX, originY, playerVisible, 0, 0, 0, tileWidth, tileHeight);

  try {
   ByteArrayInputStream saveBytes = new ByteArrayInputStream(saveData);
   DataInputStream input = new DataInputStream(saveBytes);
   this.switches = new boolean[input.readShort()];

   int i;
   for(i = 0; i < this.switches.length; ++i) {
    this.switches[i] = input.readBoolean();
   }

   this.counters = new short[input.readShort()];

   for(i = 0; i < this.counters.length; ++i) {
    this.counters[i] = input.readShort();
   }

   // stateData is static, so this replaces the buffer for every instance until the next
   // serialize builds it again.
   stateData = new byte[input.readShort()];

   for(i = 0; i < stateData.length; ++i) {
    stateData[i] = input.readByte();
   }

   // The level must be loaded before states are applied, because it creates the entities array
   // that the loop below fills.
   this.loadLevel(levelId, levelStream);
   input.close();
   ByteArrayInputStream stateBytes = new ByteArrayInputStream(stateData);
   input = new DataInputStream(stateBytes);
   short levelCount = input.readShort();

   for(int level = 0; level < levelCount; ++level) {
    short id = input.readShort();
    short size = input.readShort();
    // For the current level one byte is read per persistent entity, in array order, and size is
    // not used, so the stored size must equal that entity count for the entries after it to line
    // up.
    if(id == Integer.parseInt(levelId)) {
     for(int entity = 0; entity < this.entities.length; ++entity) {
      if(this.entities[entity].isPersistent()) {
       this.entities[entity].savedState = input.readByte();
      }
     }
    } else {
     // skip the saved entity states of other levels
     for(int skipped = 0; skipped < size; ++skipped) {
      input.readByte();
     }
    }
   }

   input.close();
  } catch (Exception e) {
   e.printStackTrace();
  }

  // Fires event -2 once the restore is done; only the first entity that handles it reacts.
  this.triggerAt(-2, 0, 0);
 }

    /**
     * Order matters: flags come from the record store before the scene figure is loaded and
     * placed, and the camera is aimed last.
     */
    public Stage(Display display, GameCanvas canvas, Graphics graphics, int sceneId, short originX, short originY, boolean playerVisible, int switchCount, int flagCount, int counterCount, byte tileWidth, byte tileHeight) {
        this.rewards = new Vector();
        this.entityList = new Vector();
        this.actionQueue = new Vector();
        this.cameraSettled = false;
        this.canvas = canvas;
        this.graphics = graphics;
        this.originX = originX;
        this.originY = originY;
        this.playerVisible = playerVisible;
        if (tileWidth != 0) {
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }

        this.display = display;
        this.switches = new boolean[switchCount];
        this.savedFlags = new boolean[flagCount];
        this.counters = new short[counterCount];

        RecordStore store;
        if ((store = Drawing.openStore("other")) != null) {
            try {
                byte[] record = store.getRecord(1);
                // The restoring constructor passes no flag count, so the record gives it.
                if (flagCount == 0) {
                    this.savedFlags = new boolean[record.length];
                }

                for (int i = 0; i < record.length; ++i) {
                    if (record[i] == 1) {
                        this.savedFlags[i] = true;
                    } else {
                        this.savedFlags[i] = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.loadedScene = SceneLoader.loadFigure(String.valueOf(sceneId));
        if (this.loadedScene != null) {
            // Example: tile 16, sprite 24×32, origin (32, 48) gives x = 32 + (16 - 24) / 2 = 28
            // and y = 48 + 16 - 32 = 32.
            int x = originX + (this.tileWidth - this.loadedScene.getSprite().getWidth()) / 2;
            int y = originY + this.tileHeight - this.loadedScene.getSprite().getHeight();
            this.loadedScene.getSprite().setPosition(x, y);
            // The sprite's mirrored flag is set from playerVisible.
            this.loadedScene.getSprite().mirrored = playerVisible;
        }

        this.activeScene = this.loadedScene;
        if (this.activeScene != null) {
            this.clampCameraX(this.activeScene.getTargetX());
            this.clampCameraY(this.activeScene.getTargetY());
        }

    }

    /**
     * Builds the state buffer only when none exists. The current level's slot gets each persistent
     * entity's savedState, and every other level gets as many zero bytes as its table size says.
     */
    public final void saveState() {
        if (stateData == null) {
            try {
                short[][] table = readLevelTable();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output;
                (output = new DataOutputStream(bytes)).writeShort(table.length);

                for (int i = 0; i < table.length; ++i) {
                    output.writeShort(table[i][0]);
                    output.writeShort(table[i][1]);
                    // levelId is parsed as a number; a non-numeric id throws, and the exception is
                    // caught and printed, which leaves the buffer unbuilt.
                    if (table[i][0] == Integer.parseInt(this.levelId)) {
                        for (int entity = 0; entity < this.entities.length; ++entity) {
                            if (this.entities[entity].isPersistent()) {
                                output.writeByte(this.entities[entity].savedState);
                            }
                        }
                    } else {
                        for (int j = 0; j < table[i][1]; ++j) {
                            output.writeByte(0);
                        }
                    }
                }

                stateData = bytes.toByteArray();
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Level stream order: map file name (empty means no background), music name, one skipped
     * boolean, entity count and entities, target score, saveLocked. Path finder and cells are
     * cleared because they depend on the map size.
     */
    public void loadLevel(String levelId, DataInputStream input) {
        this.levelId = levelId;

        try {
            this.mapFile = input.readUTF();
            if (!this.mapFile.equals("")) {
                this.background = TileMap.load(this.mapFile, "/animation/map/", 0, 0);
            } else {
                this.background = null;
            }

            this.musicName = input.readUTF();
            input.readBoolean();
            this.entities = new SceneEntity[input.readShort()];
            this.entityList.removeAllElements();

            for (int i = 0; i < this.entities.length; ++i) {
                this.entities[i] = new SceneEntity(input);
                this.entityList.addElement(this.entities[i]);
            }

            this.targetScore = input.readShort();
            saveLocked = input.readBoolean();
            this.pathFinder = null;
            this.cells = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.musicPlayer != null) {
            if (this.musicPlayer.location.equals("/music/" + this.musicName)) {
                System.gc();
                return;
            }

            this.musicPlayer.stop();
        }

        this.musicPlayer = new MidiPlayer("/music/" + this.musicName);
        if (this.musicPlayer != null) {
            this.musicPlayer.setLoopCount(-1);
            this.musicPlayer.play();
        }

        System.gc();
    }

    /**
     * Reads the level table from the "/file/other" resource. It skips the seven shorts and boolean
     * GameScreen reads, then a short count and that many (id, byte count) pairs. Returns null if
     * reading fails.
     */
    private static short[][] readLevelTable() {
        // The class object is looked up once through loadClass and cached in stageClass, then used
        // to open the resource.
        DataInputStream input = new DataInputStream((stageClass == null?(stageClass = loadClass("unnamed.Stage")):stageClass).getResourceAsStream("/file/other"));

        try {
            input.readShort();
            input.readShort();
            input.readShort();
            // Three shorts plus eight bytes make up the seven shorts that come before the boolean.
            input.skipBytes(8);
            input.readBoolean();
            short count = input.readShort();
            short[][] table = new short[count][2];

            for (int i = 0; i < table.length; ++i) {
                table[i][0] = input.readShort();
                table[i][1] = input.readShort();
            }

            return table;
        } catch (Exception e) {
            System.out.println("Số cảnh và dữ liệu so sánh số công tắc không tồn tại");
            return null;
        } finally {
            try {
                input.close();
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * Writes the layout that the restoring constructor reads, building the state buffer anew from
     * the entities' states as they are now. Returns null on a write failure.
     */
    public final byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);

        try {
            output.writeShort(this.switches.length);

            int i;
            for (i = 0; i < this.switches.length; ++i) {
                output.writeBoolean(this.switches[i]);
            }

            output.writeShort(this.counters.length);

            for (i = 0; i < this.counters.length; ++i) {
                output.writeShort(this.counters[i]);
            }

            stateData = null;
            if (stateData == null) {
                this.saveState();
            }

            output.writeShort(stateData.length);

            for (i = 0; i < stateData.length; ++i) {
                output.writeByte(stateData[i]);
            }

            byte[] result = bytes.toByteArray();
            output.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void triggerAt(int event, int x, int y) {
        this.triggerAtArea(event, x, y, 1, 1);
    }

    /**
     * Each entity's onTrigger returns true when it handles the event; entities earlier in the
     * array take priority and later ones are not asked.
     */
    public final void triggerAtArea(int event, int x, int y, int width, int height) {
        // stops at the first entity that handles the trigger
        for (int i = 0; i < this.entities.length && !this.entities[i].onTrigger(this, event, x, y, width, height); ++i) {
            ;
        }

    }

    public final void draw(Graphics g) {
        // Draws with a fixed 30 ms delta instead of the real frame time.
        this.render(g, 30L);
    }



    public void render(Graphics g, long delta) {
        if (this.activeScene != null) {
            // The camera is updated before drawing, so the background and every entity use the
            // same offsets in a frame; entities later in the array are drawn over earlier ones.
            this.updateCamera();
        }

        if (this.background != null) {
            this.background.draw(g, this.cameraX, this.cameraY, delta);
        }

        for (int i = 0; i < this.entities.length; ++i) {
            this.entities[i].render(g, this, this.cameraX, this.cameraY, delta);
        }

    }

    /**
     * While not settled, each frame covers one tenth of the remaining gap: from 0 toward -100 the
     * camera goes to -10, then -19. It counts as settled once a tenth of the gap rounds to 0 on
     * both axes, meaning the gap is under 10 pixels.
     */
    public final void updateCamera() {
        int targetX = this.clampCameraX(this.activeScene.getTargetX());
        int targetY = this.clampCameraY(this.activeScene.getTargetY());
        if (!this.cameraSettled) {
            this.cameraX += (targetX - this.cameraX) / 10;
            this.cameraY += (targetY - this.cameraY) / 10;
            this.cameraSettled = (targetX - this.cameraX) / 10 == 0 && (targetY - this.cameraY) / 10 == 0;
        } else {
            this.cameraX = targetX;
            this.cameraY = targetY;
        }

    }

    /**
     * Centres x on screen, then limits the offset to between screen width minus map width and 0.
     * Screen 240, map 480, x 400 gives 120 - 400 = -280, which is raised to -240; with no
     * background the map width equals the screen width, so the result is always 0.
     */
    private int clampCameraX(int x) {
        int offset = GameView.screenWidth / 2 - x;
        offset = Math.min(offset, 0);
        offset = Math.max(offset, GameView.screenWidth - this.getMapWidth());
        return offset;
    }

    private int clampCameraY(int y) {
        int offset = GameView.screenHeight / 2 - y;
        offset = Math.min(offset, 0);
        offset = Math.max(offset, GameView.screenHeight - this.getMapHeight());
        return offset;
    }

    private int getMapWidth() {
        return this.background != null?this.background.grid.getWidth():GameView.screenWidth;
    }

    private int getMapHeight() {
        return this.background != null?this.background.grid.getHeight():GameView.screenHeight;
    }

    /**
     * The cell grid is built on the first call, with as many columns and rows as whole tiles fit
     * in the map, and is cleared again by loadLevel. Pixel (35, 20) with 16-pixel tiles maps to
     * column 2, row 1.
     */
    public final Cell getCellAt(int x, int y) {
        if (this.cells == null) {
            int columns = this.getMapWidth() / this.tileWidth;
            int rows = this.getMapHeight() / this.tileHeight;
            this.cells = new Cell[rows][columns];

            for (int column = 0; column < columns; ++column) {
                for (int row = 0; row < rows; ++row) {
                    this.cells[row][column] = new Cell(this, (short)(column * this.tileWidth), (short)(row * this.tileHeight));
                }
            }
        }

        // Integer division rounds toward zero, so coordinates from -15 to -1 land in column or row
        // 0 and do not return null.
        int column = x / this.tileWidth;
        int row;
        if ((row = y / this.tileHeight) >= 0 && row < this.cells.length) {
            if (column >= 0 && column < this.cells[0].length) {
                return this.background.grid.getTileAt(this.cells[row][column].pixelX, this.cells[row][column].pixelY) == 0?this.cells[row][column]:this.cells[row][column];
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The PathFinder is created on first use and cleared by loadLevel; the start cell is put at
     * the front of the returned path.
     */
    public final Vector findPath(Cell from, Cell to) {
        if (this.pathFinder == null) {
            this.pathFinder = new PathFinder();
        }

        Vector path;
        (path = this.pathFinder.find(from, to)).insertElementAt(from, 0);
        return path;
    }

    public final int getTotalScore() {
        int total = 0;

        for (int i = 0; i < this.rewards.size(); ++i) {
            // Only CollectAction objects are added to rewards, which makes this cast hold; gainX
            // is summed here and gainY in getTotalBonus.
            total = (int)(total + ((CollectAction)this.rewards.elementAt(i)).gainX);
        }

        return total;
    }

    public final int getTotalBonus() {
        int total = 0;

        for (int i = 0; i < this.rewards.size(); ++i) {
            total = (int)(total + ((CollectAction)this.rewards.elementAt(i)).gainY);
        }

        return total;
    }

    /**
     * With no player, the volume is kept in the static MidiPlayer.musicVolume.
     */
    public final void setMusicVolume(int volume) {
        if (this.musicPlayer != null) {
            this.musicPlayer.setVolume(volume);
        } else {
            MidiPlayer.musicVolume = volume;
        }

    }

    public final void stopMusic() {
        if (this.musicPlayer != null) {
            this.musicPlayer.stop();
        }

    }

    /**
     * Blocks until every effect has finished. Each pass draws the stage, then updates and draws
     * each effect on top, then flushes; iterating backwards lets removeElementAt drop finished
     * effects without shifting ones not yet visited.
     */
    public final void runActionQueue() {
        while (this.actionQueue.size() > 0) {
            this.render(GameView.graphics, GameView.frameDelta);

            for (int i = this.actionQueue.size() - 1; i >= 0; --i) {
                Effect effect;
                (effect = (Effect)this.actionQueue.elementAt(i)).update(GameView.frameDelta);
                effect.draw(GameView.graphics);
                if (effect.isFinished()) {
                    this.actionQueue.removeElementAt(i);
                }
            }

            GameView.instance.flushGraphics();
        }

    }

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError carrying the same message.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
