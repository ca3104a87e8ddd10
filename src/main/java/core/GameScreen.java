/*
 * Runs the main field screen: the constructor reads start settings from a bundled resource, then
 * either restores the save record "arpg" or builds a new scene from those settings. runLoop then
 * repeats frames until finished is set. Each frame either shows the game-over picture or polls
 * keys, updates timers and actors, renders and flushes. Ground items live in two static parallel
 * vectors, items and itemPositions, which render, pickup and setItemPosition all address by the
 * same index. saveGame and loadGame write and read two records in matching field order.
 */
package core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.MessageBox;
import unnamed.Item;
import unnamed.InputHandler;
import unnamed.Bootstrap;
import unnamed.Equipment;
import unnamed.TileMap;
import unnamed.Drawing;
import unnamed.BattleController;
import unnamed.MidiPlayer;
import unnamed.BattleDataLoader;
import unnamed.ItemData;
import unnamed.Game;
import unnamed.Actor;
import unnamed.GroundItem;
import unnamed.Sprite2;
import unnamed.Player;
import unnamed.Combat;
import unnamed.StatusEffect;
import unnamed.SceneEntity;

public final class GameScreen {
    /**
     * Entry i is a GroundItem; entry i of itemPositions holds its world position. Every removal
     * must hit both vectors at the same index, as the pickup code does.
     */
    public static Vector items = new Vector(15);
    /**
     * Each element is a short[] {x, y}. render reads it for every index of items, so this vector
     * must never be shorter than items.
     */
    public static Vector itemPositions = new Vector(15);

    /**
     * Built once the player exists, in the constructor or in loadGame. runLoop, updateTimers and
     * render call it without a null check.
     */
    public static InputHandler inputHandler;

    /**
     * When true, the constructor ignores an existing save and starts a new game.
     */
    public static boolean skipLoad = false;

    /**
     * When false, render skips the HUD and player info. The battle key clears it for one frame so
     * the frozen scene is drawn without overlays.
     */
    public static boolean drawScene = true;
    /**
     * Gates both the refreshView call and the player info panel in render.
     */
    public static boolean drawPlayer = true;

    /**
     * Rebuilt on each render for the active layer. It mixes Actor, Sprite2 and SceneEntity
     * objects, which the depth sort then orders.
     */
    private Vector visibleSprites = new Vector();
    private boolean needsUpdate = true;
    /**
     * Ends the while loop in runLoop. It is set by finish() or by a failed save load in the
     * constructor.
     */
    private boolean finished = false;
    /**
     * Drawn above the player only while render has found a ground item under the player.
     */
    private Sprite2 pickupMarker = null;
    public Game scene = null;
    private GameView canvas;
    private Graphics graphics;
    /**
     * Passed to Player.load on both the new-game and the save-load path.
     */
    private int playerCharacterId = 1301001;
    /**
     * Position read from save record 1. It is used for Game.create and for placing the loaded
     * player.
     */
    private short savedX;
    private short savedY;
    /**
     * pollInput uses index 0 as "press started" and index 1 as "press held".
     */
    private boolean[] keyStates;
    /**
     * Loaded on the first game-over frame and then reused.
     */
    private Sprite gameOverSprite = null;
    /**
     * Makes the switch to game-over music happen only once per game over.
     */
    private boolean gameOverStarted = false;
    // Index of the ground item under the player, -1 if none
    private int selectedItem = -1;
    // Direction offset (col,row) in front of the player
    private int[] facingOffset = new int[2];
    /**
     * Caches the Class object used for getResourceAsStream, so the lookup runs only on first
     * construction.
     */
    private static Class loaderClass;

    /**
     * Order matters here: start settings are read first, then the scene is built from a save or
     * from those settings, and only after that are the marker and background images loaded.
     */
    public GameScreen(GameView canvas, Graphics gfx) {
        this.graphics = gfx;
        this.canvas = canvas;

        // If the resource is absent, getResourceAsStream yields null and the first read throws.
        // The catch below then leaves every setting at its zero or false default.
        DataInputStream stream = new DataInputStream((loaderClass == null ? (loaderClass = loadClass("core.GameScreen")) : loaderClass).getResourceAsStream("/file/other"));
        new Bootstrap();

        short firstSetting = 0;
        short secondSetting = 0;
        short thirdSetting = 0;
        short sceneNumber = 0;
        short entrySetting = 0;
        short startX = 0;
        short startY = 0;
        boolean playerVisible = false;

        this.keyStates = new boolean[3];

        for(int index = 0; index < this.keyStates.length; ++index) {
            this.keyStates[index] = false;
        }

        try {
            // The resource holds seven big-endian shorts and then a boolean, in exactly this
            // order. If reading stops partway, the values already read stay and the rest keep
            // their defaults.
            firstSetting = stream.readShort();
            secondSetting = stream.readShort();
            thirdSetting = stream.readShort();
            sceneNumber = stream.readShort();
            entrySetting = stream.readShort();
            startX = stream.readShort();
            startY = stream.readShort();
            playerVisible = stream.readBoolean();
        } catch (Exception readError) {
            System.out.println("Variable switch setting does not exist");
        } finally {
            try {
                stream.close();
            } catch (Exception closeError) {
            }
        }

        // A save is used only when the record exists and skipLoad is false. Otherwise the settings
        // read above build a fresh scene.
        if (Drawing.recordExists("arpg") && !skipLoad) {
            System.out.println("exist");

            try {
                // loadGame returns false on an IOException or RecordStoreException. If the store
                // has no records it returns true but leaves scene null, so the next line throws
                // into the same catch.
                if (!this.loadGame("arpg")) {
                    throw new IOException("The save cannot be read");
                }
                // Both startup paths put the player first in Actor.entities.
                Actor.entities.insertElementAt(this.scene.player, 0);
                this.scene.player.entityNumber = 0;
            } catch (Exception loadError) {
                loadError.printStackTrace();
                // As when there is no save to continue, the title menu comes back: runLoop ends
                // at once. Waits for the release, so the same press cannot also confirm a title
                // menu entry.
                GameView.screenState = 2;
                this.finished = true;
                this.canvas.clearKeys();
            }
        } else {

            try {
                // The scene number is turned into its decimal string to name the scene under
                // /file/scene/. startX and startY are the spawn origin later read back as originX
                // and originY.
                this.scene = Game.create(GameMIDlet.instance.display, "/file/scene/", String.valueOf(sceneNumber), canvas, gfx, entrySetting, startX, startY, playerVisible, firstSetting, secondSetting, thirdSetting, (byte)0, (byte)0);
                // Passing null instead of a stream creates the player without saved data. loadGame
                // passes the record stream instead.
                this.scene.player = Player.load(null, this.playerCharacterId);
                Actor.entities.insertElementAt(this.scene.player, 0);
                this.scene.player.entityNumber = 0;
                this.scene.loadedScene = this.scene.player;
                // The player's top is placed height() above the origin, so the origin marks
                // its lower edge. This matches the depth sort, which uses getY() + height().
                this.scene.player.moveTo(this.scene.originX, this.scene.originY - this.scene.player.height());
                this.scene.activeScene = this.scene.player;
                this.scene.screen = this;
                // Needs the player already set on the scene, because it is handed getPlayer().
                GameScreen.inputHandler = new InputHandler(gfx, this.scene.getPlayer());
            } catch (Exception createError) {
                createError.printStackTrace();
            }
        }

        // The marker is loaded on both paths, so render can draw it whether the game was loaded or
        // newly created.
        this.pickupMarker = Sprite2.load("17", GameView.manPath);
        Image background = Drawing.loadImage("/images/bg.png");
        new Sprite(background, background.getWidth() / 3, background.getHeight() / 3);
        System.gc();

    }

    /**
     * Each pass of the loop is one frame. The loop only reads GameView.frameDelta and never sets
     * it. Resetting lastTickTime here makes the first 100 ms tick of updateTimers count from loop
     * start, not from construction.
     */
    public final void runLoop() {
        Game.lastTickTime = System.currentTimeMillis();
        // Clears the screen to white once before the first frame is drawn.
        this.graphics.setColor(255, 255, 255);
        this.graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

        while(!this.finished) {
            // While timerRunning is set, frameDelta accumulates each frame. Past 999999 the value
            // falls back to 10000, which keeps it above the 5000 threshold, so game over stays on
            // screen and the int cannot overflow.
            if(this.scene.timerRunning) {
                this.scene.gameOverTimer = (int) (this.scene.gameOverTimer + GameView.frameDelta);
                if(this.scene.gameOverTimer > 999999) this.scene.gameOverTimer = 10000;
            }

            // Once the accumulated time reaches 5000, normal play stops and each frame draws only
            // the black screen and the centred game-over image.
            if(this.scene.timerRunning && this.scene.gameOverTimer >= 5000) {
                if(!this.gameOverStarted) {
                    this.gameOverStarted = true;
                    // The field music is stopped before the game-over MIDI starts. Loop count -1
                    // makes it repeat until the screen is left.
                    this.scene.stopMusic();
                    this.scene.musicPlayer = new MidiPlayer("/music/sys_gameover.mid");
                    if(this.scene.musicPlayer != null) {this.scene.musicPlayer.setLoopCount(-1);this.scene.musicPlayer.play();}
                    System.gc();
                }

                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
                if(this.gameOverSprite == null) this.gameOverSprite = Drawing.loadSprite("/images/over.png");
                // Centres the image: on a 240-wide canvas a 100-wide sprite is placed at x = 70.
                this.gameOverSprite.setPosition((GameView.instance.getWidth() - this.gameOverSprite.getWidth()) / 2, (GameView.instance.getHeight() - this.gameOverSprite.getHeight()) / 2);
                this.gameOverSprite.paint(this.graphics);
                int keyCode;
                // Key bit 256, the same bit used as the action key in normal play, leaves game
                // over. It switches the screen states, clears the timer and ends runLoop through
                // finish().
                if(((keyCode = this.canvas.pollKey()) & 256) != 0) {
                    GameView.screenState = 2;
                    TitleScreen.screenState = 1;
                    this.scene.gameOverTimer = 0;
                    // Waits for the release, so the same press cannot also confirm a title menu entry.
                    this.canvas.clearKeys();
                    this.finish();
                }
                // Flushed on every game-over frame, even when no key was pressed.
                this.canvas.flushGraphics();
            } else {
             try {
                 // Fires scene triggers of kind 2 at (0, 0) on every frame before input is read.
                 // Kind 0 is fired on the action key and kind 1 while walking.
                 this.scene.triggerAt(2, 0, 0);

                 // The player sprite is only visible while playerVisible is set
                 this.scene.getPlayer().position.visible = this.scene.playerVisible;

                 // In state 3 no input is taken and keys are cleared. Timers, actor updates and
                 // rendering still run below.
                 if(this.scene.getPlayer().getState() != 3) {
                     int keyCode = this.canvas.pollKey();
                     Player player = this.scene.getPlayer();
                     // Direction is reset every frame, so the player moves only on frames where
                     // pollKey reports a direction bit.
                     player.dirX = 0;
                     player.dirY = 0;
                     // pollInput later reads this mode. It stays 1 unless the action key changes
                     // it to keyEventType.
                     GameView.mode = 1;
                     Sprite2 playerSprite = player.position;
                     this.graphics.setColor(255, 0, 0);
                     // Cases 49, 51, 55, 57, 35 and 42 are the MIDP key codes for '1', '3', '7',
                     // '9', '#' and '*'. Each is forwarded to the input handler, and '0' is
                     // ignored. Any other value falls to default, where it is read as bit flags.
                     switch(keyCode) {
                         case 48:
                             break;
                         case 49:
                             GameScreen.inputHandler.handleKey(49);
                             break;
                         case 51:
                             GameScreen.inputHandler.handleKey(51);
                             break;
                         case 55:
                             GameScreen.inputHandler.handleKey(55);
                             break;
                         case 57:
                             GameScreen.inputHandler.handleKey(57);
                             break;
                         case 35:
                             GameScreen.inputHandler.handleKey(35);
                             break;
                         case 42:
                             GameScreen.inputHandler.handleKey(42);
                             break;
                         // Skipped in player states 4 and 8. Otherwise one frame is rendered with
                         // frameDelta 0 and drawScene off, so nothing animates and no HUD appears.
                         // The old values are then restored and battle.runLoop blocks until the
                         // battle view ends.
                         case -1111101:
                             if (this.scene.getPlayer().getState() != 4 && this.scene.getPlayer().getState() != 8) {
                                 BattleController battle = new BattleController(this, this.canvas, this.graphics, this.scene.getPlayer());
                                 long savedDelta = GameView.frameDelta;
                                 GameView.frameDelta = 0L;
                                 boolean savedDrawScene = drawScene;
                                 drawScene = false;
                                 this.render();
                                 GameView.frameDelta = savedDelta;
                                 drawScene = savedDrawScene;
                                 GameView.instance.flushGraphics();
                                 // The tile map is dropped to free memory during the battle. It
                                 // must be reloaded before the next render, because render reads
                                 // scene.background without a null check.
                                 this.scene.background = null;
                                 System.gc();
                                 battle.runLoop();
                                 this.scene.background = TileMap.load(this.scene.mapFile, "/animation/map/", 0, 0);
                                 // After the battle returns, inventory and sprites are rebuilt so
                                 // the field shows the player's current equipment.
                                 this.scene.player.inventory.refresh();
                                 this.scene.player.refreshSprites();
                                 this.scene.player.updateSprites(true);
                                 System.gc();
                             }
                             // Keys are cleared whether or not a battle ran, so the held key
                             // cannot retrigger next frame.
                             GameView.instance.clearKeys();
                             break;
                         case -1111102:
                             // Flips the active equipment set: 0 becomes 1, and any other value
                             // becomes 0.
                             if (this.scene.player.inventory.activeSet == 0) {
                                 this.scene.player.inventory.activeSet = 1;
                             } else {
                                 this.scene.player.inventory.activeSet = 0;
                             }

                             this.scene.player.inventory.refresh();
                             this.scene.player.refreshSprites();
                             this.scene.player.updateSprites(true);

                             // Re-equips every slot of the newly active set in slot order, after
                             // the sprites were refreshed above.
                             for(int slot = 0; slot < this.scene.player.inventory.equipSlots[this.scene.player.inventory.activeSet].length; ++slot) {
                                 this.scene.player.equipSlot(this.scene.player.inventory.equipSlots[this.scene.player.inventory.activeSet][slot], slot);
                             }

                             GameView.instance.clearKeys();
                             break;
                         default:
                             if ((keyCode & 256) != 0) {
                                 // facingOffset receives a (col, row) step. Shifting left by 4
                                 // multiplies by 16, so facing (1, 0) moves the probe 16 pixels
                                 // right.
                                 Actor.directionToDelta(this.scene.player.direction, this.facingOffset);
                                 SceneEntity target;
                                 if(this.scene.player.position != null) {
                                     // Probe the tile in front of the player for an entity
                                     this.scene.player.position.moveBy(this.facingOffset[0] << 4, this.facingOffset[1] << 4);
                                     SceneEntity found = null;
                                     Actor self = this.scene.player;
                                     // The probe box is the lower fifth of the player's bounds.
                                     // With height 40 it starts 32 pixels below getY() and is 8
                                     // pixels tall.
                                     int selfX = self.getX();
                                     int selfY = self.getY() + (self.height() << 2) / 5;
                                     int selfWidth = self.width();
                                     int selfHeight = self.height() / 5;

                                     for(int index = 0; index < this.scene.entities.length; ++index) {
                                         if (this.scene.entities[index].sprite != null) {
                                             int entityX = this.scene.entities[index].x;
                                             int entityY = this.scene.entities[index].y;
                                             int entityWidth = this.scene.entities[index].w;
                                             int entityHeight = this.scene.entities[index].h;
                                             // Inclusive overlap, so touching edges count as a
                                             // hit. Entities without a sprite are skipped, and the
                                             // first match in array order wins.
                                             if (selfX + selfWidth >= entityX && selfY + selfHeight >= entityY && entityX + entityWidth >= selfX && entityY + entityHeight >= selfY) {
                                                 found = this.scene.entities[index];
                                                 break;
                                             }
                                         }
                                     }

                                     target = found;

                                     // Undoes the earlier moveBy by the same amount ((-a) << 4 is
                                     // -16a). The two moves must stay paired, or the sprite drifts
                                     // one tile per action press.
                                     this.scene.player.position.moveBy(-this.facingOffset[0] << 4, -this.facingOffset[1] << 4);
                                 } else {
                                     target = null;
                                 }

                                 if(target != null) {
                                     this.scene.triggerAt(0, target.x, target.y);
                                     this.scene.getPlayer().position.visible = this.scene.playerVisible;
                                 } else {
                                     // With no entity ahead, kind 0 fires at the bottom centre of
                                     // the player sprite. A sprite at (100, 50) sized 24x40 fires
                                     // at (112, 90).
                                     this.scene.triggerAt(0, playerSprite.x + (playerSprite.getWidth() >> 1), playerSprite.y + playerSprite.getHeight());
                                     this.scene.getPlayer().position.visible = this.scene.playerVisible;
                                 }

                                 // selectedItem was found by the previous frame's render. With no
                                 // item underneath, the press becomes an action for pollInput only
                                 // while the weapon is shown.
                                 if(this.selectedItem == -1) {
                                     if(player.showWeapon) GameView.mode = GameView.keyEventType;
                                 } else {
                                     // Pick up the ground item under the player
                                     Object item = ((GroundItem)items.elementAt(selectedItem)).item;

                                     // If addItem fails the item stays on the ground. On success
                                     // the display object is looked up by id (-1 for types that
                                     // are neither Item nor ItemData) and a message with its icon
                                     // is shown. The item is then removed from both parallel
                                     // vectors.
                                     if(player.inventory.addItem(item, 1)) {
                                         Object obj = Game.battleLoader.getObject(item instanceof Item ? ((Item)item).id : item instanceof ItemData ? ((ItemData)item).id : -1, true);
                                         if(obj instanceof Item) {
                                             Item pickedItem = (Item)obj;
                                             MessageBox.show(Item.iconSprite, pickedItem.iconIndex, "Nh\u1eadn " + pickedItem.name);
                                         } else if(obj instanceof ItemData) {
                                             ItemData pickedData = (ItemData)obj;
                                             MessageBox.show(ItemData.createSprite(pickedData.type, pickedData.iconIndex), 0, "Nh\u1eadn " + pickedData.name);
                                         }
                                         items.removeElementAt(selectedItem);
                                         itemPositions.removeElementAt(selectedItem);
                                     } else {
                                         // Shown when the inventory refuses the item; both vectors
                                         // stay unchanged.
                                         MessageBox.show(null, 0, "T\u00fai \u0111\u00e3 \u0111\u00e0y");
                                     }

                                     GameView.instance.clearKeys();
                                 }
                             } else if ((keyCode & 2) != 0) {
                                 player.dirY = -1;
                             } else if ((keyCode & 64) != 0) {
                                 player.dirY = 1;
                             } else if ((keyCode & 4) != 0) {
                                 player.dirX = -1;
                             } else if ((keyCode & 32) != 0) {
                                 player.dirX = 1;
                             }
                             break;
                     }

                     // Movement applies only when the player can be interrupted and is not in
                     // state 2. With no direction, states 1 and 5 drop back to state 0.
                     if (player.isInterruptible() && player.getState() != 2) {
                         if (player.dirX != 0 || player.dirY != 0) {
                             this.scene.triggerAt(1, playerSprite.x + (playerSprite.getWidth() >> 1), playerSprite.y + playerSprite.getHeight());
                             // In state 8 the player moves only when animState is 1 or 3 and
                             // state2 is 4. State 4 only turns toward the direction, and any
                             // other state switches to state 1 and then moves.
                             if (player.getState() == 8) {
                                 if (player.animState == 1 || player.animState == 3) {
                                     if (player.state2 == 4) {
                                         player.setRunFrame();
                                         // When tick reports true the sprite is reset, and the
                                         // player walks in the same frame afterwards.
                                         if(player.position.tick(GameView.frameDelta)) {
                                             player.position.reset();
                                         }

                                         player.walk(this.scene, player.dirX, player.dirY);
                                     }
                                 }
                             } else if (player.getState() == 4) {
                                 player.setSkillDirection(player.dirX, player.dirY);
                             } else {
                                 player.changeState((byte) 1);
                                 player.walk(this.scene, player.dirX, player.dirY);
                             }
                         } else if (player.getState() == 1 || player.getState() == 5) {
                             player.changeState((byte) 0);
                         }
                     }

                     // The result is handed to setAction every frame, including -1 when no action
                     // fires.
                     byte action = this.pollInput();
                     player.setAction(action);
                 } else {
                    GameView.instance.clearKeys();
                 }

                 // Updates run before drawing, so each frame shows the state after this frame's
                 // input and timers.
                 this.updateTimers();
                 this.render();
                 this.canvas.flushGraphics();

                 // Visibility is synced again after the frame, because triggers and updates may
                 // change playerVisible.
                 this.scene.getPlayer().position.visible = this.scene.playerVisible;
            } catch (Exception frameError) {
                 // A failing frame is only printed, and the loop goes on with the next frame.
                 frameError.printStackTrace();
            }
            }
        }

    }

    /**
     * Finds the item's index in items. An index at or beyond the size of itemPositions appends a
     * new position; otherwise the existing short[] is overwritten in place. If items has 3 entries
     * and itemPositions 2, an item at index 2 gets a new position appended, which keeps the
     * vectors aligned.
     */
    public static void setItemPosition(int x, int y, int width, Object item) {
        int index;
        if((index = GroundItem.indexOf(items, (byte) 20, item)) >= itemPositions.size()) {
            itemPositions.addElement(new short[] {(short)x, (short)y});
        } else {
            short[] position = (short[])itemPositions.elementAt(index);
            position[0] = (short)x; position[1] = (short)y;
        }
    }

    /**
     * The 100 ms tick is measured against wall-clock time in Game.lastTickTime, not against
     * frameDelta. A frame can therefore tick at most once, however long it took.
     */
    private void updateTimers() {
        boolean tick = false;
        // Every 100 ms count down the timed inventory entries
        if ((System.currentTimeMillis() - Game.lastTickTime) > 100L) {
            Game.lastTickTime = System.currentTimeMillis();
            tick = true;
            Equipment inventory = this.scene.getPlayer().inventory;
            // Each entry is an int[]: entry[0] > 0 marks it active and entry[1] is time left,
            // reduced by 100 per tick. On expiry the entry is inserted at 0 and its old copy
            // removed at index + 1. [A, B, C] with B expiring becomes [B, A, C], and the loop goes
            // on to C without skipping.
            for(int index = 0; index < inventory.entries.size(); index++) {
                int[] entry = (int[])inventory.entries.elementAt(index);
                if (entry[0] > 0) {
                    entry[1] -= 100;
                    if (entry[1] <= 0) {
                        // Expired entry is reset and moved to the front
                        entry[1] = 0;
                        entry[0] = -1;
                        inventory.entries.insertElementAt(entry, 0);
                        inventory.entries.removeElementAt(index + 1);
                    }
                }
            }
        }
        for(int index = 0; index < Actor.entities.size(); ++index) {
            Actor actor = (Actor) Actor.entities.elementAt(index);
            // Only living actors regenerate, but update below runs for every actor.
            if (actor.hp > 0) {
                // Periodic HP/MP regeneration
                if (tick) {
                    actor.mpRegenCounter += 100;
                    actor.hpRegenCounter += 100;

                    // The regen counters are accumulators: each tick adds 100, and passing
                    // the threshold restores a tenth of the real maximum and resets the
                    // accumulator. Example with getMagicPower() = 1000: the MP threshold is 2500,
                    // so 26 ticks (about 2.6 s) restore getMaxMp() / 10. getMagicPower() must not
                    // return 0, or this divides by zero.
                    if (actor.mpRegenCounter > 2500000 / actor.getMagicPower()) {
                        actor.changeMp(actor.getMaxMp() / 10);
                        actor.mpRegenCounter = 0;
                    }
                }

                // This test sits outside the tick block, so it runs every frame, while the counter
                // grows only on ticks. Its threshold is ten times the MP one: with getMagicPower()
                // = 1000 it is 25000, so 251 ticks, at least about 25 s, restore getMaxHp() / 10.
                if (actor.hpRegenCounter > 25000000 / actor.getMagicPower()) {
                    actor.changeHp(actor.getMaxHp() / 10);
                    actor.hpRegenCounter = 0;
                }
            }

            // Regeneration is applied before the actor's own update in the same frame.
            actor.update(this.scene);
        }

        // Advance running effects, entries are stored as (name, state) pairs
        BattleDataLoader loader = Game.battleLoader;
        // activeEffects stores flat pairs of (name, short[] state). State holds x and y in [0] and
        // [1], the frame in [2] and the time spent in that frame in [3]. The frame advances once
        // [3] exceeds getFrameTime. An effect ends when the frame reaches frameData.length / 4,
        // four values per frame.
        for(int index = 0; index < loader.activeEffects.size(); index += 2) {
            String name = (String)loader.activeEffects.elementAt(index);
            short[] state = (short[])loader.activeEffects.elementAt(index + 1);
            state[3] = (short)(state[3] + GameView.frameDelta);
            Sprite2 effect;
            if ((effect = loader.getEffect(name)).getFrameTime(state[2]) < state[3]) {
                state[3] = 0;
                state[2]++;
            }
            if (state[2] >= effect.frameData.length / 4) {
                state[4] = 0;
                // Removing at the same index twice drops both the name and its state. index -= 2
                // cancels the loop step, so the next pair, now at this index, is not skipped.
                loader.activeEffects.removeElementAt(index);
                loader.activeEffects.removeElementAt(index);
                index -= 2;
            }
        }

        // The scene updates after all actors and effects, then the HUD handler and ground-item
        // cleanup run.
        this.scene.updateScene();

        GameScreen.inputHandler.update();
        GroundItem.clearDeadItems();
    }

    /**
     * Drawing order sets what ends up on top: layers, then combat objects, the pickup marker,
     * actor effects, running effects and finally the HUD. This method also recomputes
     * selectedItem, which the next frame's action key uses.
     */
    public final void render() {

        // cleaning screen surface.
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

        this.scene.updateCamera();

        // Layers are walked from the last index to the first, so lower indices are painted later
        // and end up on top.
        for(int layer = this.scene.background.layers.length - 1; layer >= 0; --layer) {
            // Only the active layer gets tiles, shadows, ground items and depth-sorted objects
            // interleaved. The other layers are drawn in a single call.
            if (this.scene.background.layers[layer].equals(this.scene.background.activeLayer)) {
                // Render Layer Background (Tiles)
                this.scene.background.layers[layer].drawTiles(this.graphics, this.scene.cameraX, this.scene.cameraY, GameView.frameDelta);

                for(int index = 0; index < Actor.entities.size(); ++index) {
                    ((Actor)Actor.entities.elementAt(index)).drawShadow(this.graphics, this.scene.cameraX, this.scene.cameraY);
                }

                // Render items lying on the ground.
                int offsetX = this.scene.cameraX;
                int offsetY = this.scene.cameraY;

                // items and itemPositions are read at the same index; a missing position would
                // throw here.
                for(int index = 0; index < items.size(); ++index) {
                    GroundItem groundItem = (GroundItem) items.elementAt(index);
                    short[] position = (short[])itemPositions.elementAt(index);
                    // Null or empty entries are skipped but still take an index, keeping positions
                    // aligned. An Item or an ItemData with iconIndex < 0 is not
                    // drawn.
                    if(groundItem != null && groundItem.item != null && groundItem.secondsLeft > 0) {
                         if(groundItem.item instanceof Item) {
                             byte icon;
                             if((icon = ((Item)groundItem.item).iconIndex) >= 0) {
                                 Item.iconSprite.setFrame(icon);
                                 Item.iconSprite.setPosition(position[0] + offsetX, position[1] + offsetY);
                                 Item.iconSprite.paint(this.graphics);
                             }

                         } else {
                             byte level;
                             if((level = ((ItemData)groundItem.item).iconIndex) >= 0) {
                                 Sprite sprite = ItemData.createSprite(((ItemData)groundItem.item).type, level);
                                 sprite.setPosition(position[0] + offsetX, position[1] + offsetY);
                                 sprite.paint(this.graphics);
                             }
                         }
                    }
                }

                this.visibleSprites.removeAllElements();

                for(int index = 0; index < Actor.entities.size(); ++index) {
                    Actor actor;
                    // An actor is kept when position.visible is set and its top-left, after the
                    // camera shift, lies within [-width, canvas width] and [-height, canvas
                    // height]. That margin keeps partly visible actors.
                    if((actor = (Actor)Actor.entities.elementAt(index)).position.visible && actor.getX() + this.scene.cameraX >= -actor.width() && actor.getX() + this.scene.cameraX <= this.canvas.getWidth() && actor.getY() + this.scene.cameraY >= -actor.height() && actor.getY() + this.scene.cameraY <= this.canvas.getHeight()) {
                        this.visibleSprites.addElement(actor);
                    }
                }

                if(this.scene.background.layers[layer].children != null) {
                    for(int index = 0; index < this.scene.background.layers[layer].children.length; ++index) {
                        Sprite2 child;
                        if((child = this.scene.background.layers[layer].children[index]) != null) {
                            // Layer children are culled by their centre point rather than their
                            // top-left. They are advanced every frame, even off screen, so their
                            // animation keeps time.
                            if(child.x + child.getWidth() / 2 + this.scene.cameraX >= -child.getWidth() && child.x + child.getWidth() / 2 + this.scene.cameraX <= this.canvas.getWidth() && child.y + child.getHeight() / 2 + this.scene.cameraY >= -child.getHeight() && child.y + child.getHeight() / 2 + this.scene.cameraY <= this.canvas.getHeight()) {
                                this.visibleSprites.addElement(child);
                            }

                            child.advance(GameView.frameDelta);
                        }
                    }
                }
                // Scene entities are culled by their own x, y, w and h boxes, with the same
                // margins as actors.
                for(int index = 0; index < this.scene.entities.length; index++) {
                    int entityX = this.scene.entities[index].x;
                    int entityY = this.scene.entities[index].y;
                    int entityWidth = this.scene.entities[index].w;
                    int entityHeight = this.scene.entities[index].h;
                    if(entityX + this.scene.cameraX >= -entityWidth && entityX + this.scene.cameraX <= this.canvas.getWidth() && entityY + this.scene.cameraY >= -entityHeight && entityY + this.scene.cameraY <= this.canvas.getHeight()) {
                        this.visibleSprites.addElement(this.scene.entities[index]);
                    }
                }

                // Depth sort by bottom edge, then by x
                boolean swapped = true;

                // Bubble sort that stops early after a pass with no swap. Actors and Sprite2
                // objects are keyed by bottom edge and centre x; SceneEntity by its raw x and y.
                // Any other type gets the key (0, 0).
                for(int pass = 0; pass < this.visibleSprites.size() - 1 && swapped; pass++) {
                    swapped = false;

                    for(int index = 0; index < this.visibleSprites.size() - pass - 1; ++index) {
                        Object first = this.visibleSprites.elementAt(index);
                        Object second = this.visibleSprites.elementAt(index + 1);
                        int firstX = 0;
                        int firstY = 0;
                        int secondX = 0;
                        int secondY = 0;
                        if(first instanceof Actor) {
                            Actor actor = (Actor)first;
                            firstX = actor.getX() + actor.width() / 2;
                            firstY = actor.getY() + actor.height();
                        } else if(first instanceof Sprite2) {
                            Sprite2 sprite = (Sprite2)first;
                            firstX = sprite.x + sprite.getWidth() / 2;
                            firstY = sprite.y + sprite.getHeight();
                        } else if(first instanceof SceneEntity) {
                            SceneEntity entity = (SceneEntity)first;
                            firstX = entity.x;
                            firstY = entity.y;
                        }

                        if(second instanceof Actor) {
                            Actor actor = (Actor)second;
                            secondX = actor.getX() + actor.width() / 2;
                            secondY = actor.getY() + actor.height();
                        } else if(second instanceof Sprite2) {
                            Sprite2 sprite = (Sprite2)second;
                            secondX = sprite.x + sprite.getWidth() / 2;
                            secondY = sprite.y + sprite.getHeight();
                        } else if(second instanceof SceneEntity) {
                            SceneEntity entity = (SceneEntity)second;
                            secondX = entity.x;
                            secondY = entity.y;
                        }

                        // Ascending bottom edge, so lower objects are drawn later and overlap
                        // higher ones. On equal edges the larger x comes first. An actor with
                        // bottom 120 sorts after an entity at y 100.
                        if(firstY > secondY) {
                            this.visibleSprites.setElementAt(first, index + 1);
                            this.visibleSprites.setElementAt(second, index);
                            swapped = true;
                        } else if(firstY == secondY && firstX < secondX) {
                            this.visibleSprites.setElementAt(first, index + 1);
                            this.visibleSprites.setElementAt(second, index);
                            swapped = true;
                        }
                    }
                }

                for(int index = 0; index < this.visibleSprites.size(); index++) {
                    if(this.visibleSprites.elementAt(index) instanceof Actor) {
                        Actor actor;
                        if((actor = (Actor)this.visibleSprites.elementAt(index)) instanceof Player) {
                            // The player is drawn with the scene's slide offsets added to the
                            // camera. Status effect icons are drawn only for the other actors.
                            actor.draw(this.graphics, this.scene.cameraX + this.scene.getPlayerSlideX(), this.scene.cameraY + this.scene.getPlayerSlideY());
                        } else {
                            actor.draw(this.graphics, this.scene.cameraX, this.scene.cameraY);

                            for(int effectIndex = 0; effectIndex < actor.effects.size(); ++effectIndex) {
                                StatusEffect effect = (StatusEffect)actor.effects.elementAt(effectIndex);
                                // Icons run in a row from the actor's left edge, one icon width
                                // apart, 4 pixels below its top.
                                effect.draw(this.graphics, actor.getX() + effectIndex * StatusEffect.iconImage.getWidth() + this.scene.cameraX, actor.getY() + 4 + this.scene.cameraY);
                            }
                        }
                    } else if(this.visibleSprites.elementAt(index) instanceof Sprite2) {
                        Sprite2 sprite = (Sprite2)this.visibleSprites.elementAt(index);
                        // Layer children are drawn relative to the layer's own origin, not the
                        // scene camera.
                        sprite.draw(this.graphics, this.scene.background.layers[layer].getX(), this.scene.background.layers[layer].getY());
                    } else if(this.visibleSprites.elementAt(index) instanceof SceneEntity) {
                        SceneEntity entity = (SceneEntity)this.visibleSprites.elementAt(index);
                        entity.render(this.graphics, this.scene, this.scene.cameraX, this.scene.cameraY, GameView.frameDelta);
                    }
                }
            } else {
                this.scene.background.layers[layer].draw(this.graphics, this.scene.cameraX, this.scene.cameraY, GameView.frameDelta);
            }
        }

        // Combat objects are drawn grouped by kind
        Combat combat;
        // The combat list is scanned four times: kinds other than 1, 3 and 4 first, then 3, then
        // 4, and kind 1 last, so kind 1 lands on top.
        for(int index = 0; index < Combat.list.size(); ++index) {
            if((combat = (Combat)Combat.list.elementAt(index)).kind != 1 && combat.kind != 3 && combat.kind != 4) combat.draw(this.graphics, this.scene.cameraX, this.scene.cameraY);
        }

        for(int index = 0; index < Combat.list.size(); ++index) {
            if((combat = (Combat)Combat.list.elementAt(index)).kind == 3) combat.draw(this.graphics, this.scene.cameraX, this.scene.cameraY);
        }

        for(int index = 0; index < Combat.list.size(); ++index) {
            if((combat = (Combat)Combat.list.elementAt(index)).kind == 4) combat.draw(this.graphics, this.scene.cameraX, this.scene.cameraY);
        }

        for(int index = 0; index < Combat.list.size(); ++index) {
            if((combat = (Combat)Combat.list.elementAt(index)).kind == 1) combat.draw(this.graphics, this.scene.cameraX, this.scene.cameraY);
        }

        // Find the ground item under the player and mark it with the pickup marker
        int cameraX = this.scene.cameraX;
        int cameraY = this.scene.cameraY;

        this.selectedItem = -1;

        // The pickup area is 48x30, centred on the player and reaching from 24 above its bottom
        // edge to 6 below it. A player at (100, 50) sized 24x40 gives a box from (88, 66) to (136,
        // 96), tested against 16x16 items. The first index that overlaps wins.
        int areaX = this.scene.getPlayer().getX() + this.scene.getPlayer().width() / 2 - 24;
        int areaY = this.scene.getPlayer().getY() + this.scene.getPlayer().height() - 24;
        for(int index = 0; index < items.size(); index ++) {
            short[] position = (short[])itemPositions.elementAt(index);

            if(Drawing.intersects(areaX, areaY, 48, 30, position[0], position[1], 16, 16)) {
                this.selectedItem = index;
                break;
            }
        }

        if(this.selectedItem != -1) {
            Sprite2 playerSprite = this.scene.getPlayer().position;
            this.pickupMarker.advance(GameView.frameDelta);
            // The marker sits directly above the player sprite's top edge and animates only while
            // an item is selected.
            this.pickupMarker.setPosition(playerSprite.x, playerSprite.y - this.pickupMarker.getHeight());
            this.pickupMarker.draw(this.graphics, cameraX, cameraY);
        }

        // Render what the actors draw over the scene
        for(int index = 0; index < Actor.entities.size(); ++index) {
            ((Actor)Actor.entities.elementAt(index)).drawEffects(this.graphics, this.scene.cameraX, this.scene.cameraY);
        }

        // Render the running effects
        BattleDataLoader loader = Game.battleLoader;
        // Each running effect is drawn by setting the sprite from getEffect to the pair's stored
        // position and frame just before drawing. Its own animation state does not matter.
        int effectCameraX = this.scene.cameraX;
        int effectCameraY = this.scene.cameraY;

        for(int index = 0; index < loader.activeEffects.size(); index += 2) {
            String name = (String)loader.activeEffects.elementAt(index);
            short[] state = (short[])loader.activeEffects.elementAt(index + 1);
            Sprite2 effect;
            (effect = loader.getEffect(name)).setPosition(state[0], state[1]);
            effect.frameIndex = state[2];
            effect.draw(this.graphics, effectCameraX, effectCameraY);
        }

        // The HUD is drawn last so it sits above every scene element.
        if(GameScreen.drawScene) {
            if(this.needsUpdate && GameScreen.drawPlayer) this.scene.refreshView();
            GameScreen.inputHandler.drawHud(0, 0);
            if(GameScreen.drawPlayer) this.scene.getPlayer().paintInfo(this.graphics);
        }

        graphics.setColor(255,0,0);
    }

    /**
     * The result depends on GameView.mode over several frames. Mode 0 starts a press and returns
     * -1. While the press is active, each frame in mode 2 marks it held and returns 2. The next
     * mode 1 frame clears all flags and returns 0 once if the press was never held, otherwise -1.
     */
    private byte pollInput() {
        // keyStates[0] marks a started press, keyStates[1] a held press
        if (GameView.mode == 0) {
            keyStates[0] = true;
        }

        if (keyStates[0]) {
            if (GameView.mode == 2) {
                keyStates[1] = true;
                return 2;
            }

            // On release fire once unless the press was held
            if (GameView.mode == 1) {
                boolean held = keyStates[1];

                for(int index = 0; index < this.keyStates.length; ++index) {
                    this.keyStates[index] = false;
                }

                if (!held) {
                    return 0;
                }
            }
        } else {
            for(int index = 0; index < this.keyStates.length; ++index) {
                this.keyStates[index] = false;
            }
        }

        return -1;
    }

    /**
     * Record 1 holds the scene name (UTF), x and y as shorts, playerVisible, then the player data;
     * record 2 holds the serialized scene. loadGame reads them in exactly this order. Coordinates
     * beyond 16 bits are cut. Returns false only when writing throws IOException.
     */
    public final boolean saveGame(String record) {
        boolean success = false;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        try {
            // The fields must be written in the order loadGame reads them: sceneName, x, y,
            // visible flag, then the player's own data.
            dataStream.writeUTF(Game.sceneName);
            dataStream.writeShort(this.scene.player.getX());
            dataStream.writeShort(this.scene.player.getY());
            dataStream.writeBoolean(this.scene.playerVisible);
            this.scene.player.save(dataStream);
            Drawing.saveRecord(record, byteStream.toByteArray(), 1);
            Drawing.saveRecord(record, this.scene.serialize(), 2);
            success = true;
        } catch (IOException saveError) {
            saveError.printStackTrace();
        }

        System.gc();
        return success;
    }

    /**
     * Opens the store, creating it if absent. With no records it returns true without building a
     * scene, which the constructor then treats as a failed load. Any exception other than
     * IOException or RecordStoreException reaches the constructor's catch.
     */
    private boolean loadGame(String record) {
        boolean success = false;
        RecordStore rs = null;
        DataInputStream input = null;
        ByteArrayInputStream byteStream = null;

        try {
            rs = RecordStore.openRecordStore(record, true);
            if (rs != null && rs.getNumRecords() > 0) {
                byte[] record1 = rs.getRecord(1);
                byteStream = new ByteArrayInputStream(record1);
                input = new DataInputStream(byteStream);
                Game.sceneName = input.readUTF();
                this.savedX = input.readShort();
                this.savedY = input.readShort();
                boolean playerVisible = input.readBoolean();
                // The player reads the rest of record 1, so Player.load must consume exactly what
                // player.save wrote.
                Player loadedPlayer = Player.load(input, this.playerCharacterId);
                input.close();
                byte[] record2 = rs.getRecord(2);
                // The store is closed and rs cleared before the scene is built, so the finally
                // block does not close it again. After an earlier failure the finally block closes
                // it instead.
                rs.closeRecordStore();
                rs = null;
                // Record 2 is handed to Game.create as the saved scene data. The entry setting -1
                // differs from the new-game path.
                this.scene = Game.create(GameMIDlet.instance.display, "/file/scene/", Game.sceneName, this.canvas, this.graphics, -1, this.savedX, this.savedY, playerVisible, (byte)16, (byte)16, record2);
                this.scene.player = loadedPlayer;
                this.scene.loadedScene = this.scene.player;
                // The saved getX/getY are restored as they were, with no height offset, unlike the
                // new-game placement. The player is not added to Actor.entities here; the
                // constructor does that after this returns.
                this.scene.player.moveTo(this.savedX, this.savedY);
                this.scene.activeScene = this.scene.player;
                // Re-applies the loaded showWeapon value through its setter.
                this.scene.player.setShowWeapon(this.scene.player.showWeapon);
                this.scene.screen = this;
                // The handler is rebuilt for the loaded player, replacing any earlier one.
                GameScreen.inputHandler = new InputHandler(this.graphics, this.scene.getPlayer());
            }

            success = true;
        } catch (IOException ioError) {
            System.out.println(ioError);
        } catch (RecordStoreException storeError) {
            System.out.println(storeError);
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException closeError) {
            }
        }

        System.gc();
        return success;
    }

    /**
     * The loop in runLoop exits after the current pass. Music stops here because the screen is
     * being left.
     */
    public final void finish() {
        // Called from the game-over key handler.
        this.scene.stopMusic();
        this.finished = true;
    }

    /**
     * Converts a missing class into the unchecked NoClassDefFoundError, so the static field
     * initialiser in the constructor needs no try block.
     */
    private static java.lang.Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException classNotFound) {
            throw new NoClassDefFoundError(classNotFound.getMessage());
        }
    }
}
