package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import core.GameScreen;
import core.GameView;

/**
 * The running scene: a Stage with the player, the screen that plays it, and the game-over timer.
 */
public class Game extends Stage {

    /** The one data loader of the game, made by Bootstrap. */
    public static BattleDataLoader battleLoader;
    public static long lastTickTime;
    /** The level id of the scene being played, as saves store it. */
    public static String sceneName;
    public Player player;
    /** Set once the player's death animation has ended; the game-over timer then runs. */
    public boolean timerRunning;
    public int gameOverTimer;
    public GameScreen screen;

    private Game(Display display, GameCanvas canvas, Graphics graphics, int sceneId, short originX, short originY, boolean playerVisible, int switchCount, int flagCount, int counterCount, byte tileWidth, byte tileHeight) {
        super(display, canvas, graphics, sceneId, originX, originY, playerVisible, switchCount, flagCount, counterCount, tileWidth, tileHeight);
    }

    private Game(Display display, GameCanvas canvas, Graphics graphics, int sceneId, short originX, short originY, boolean playerVisible, byte tileWidth, byte tileHeight, byte[] saveData, String levelId, DataInputStream levelStream) {
        super(display, canvas, graphics, sceneId, originX, originY, playerVisible, tileWidth, tileHeight, saveData, levelId, levelStream);
    }

    /** New game: a fresh stage with the given switch, flag and counter counts, then level name from path. */
    public static Game create(Display display, String path, String name, GameCanvas canvas, Graphics graphics, int sceneId, short originX, short originY, boolean playerVisible, int switchCount, int flagCount, int counterCount, byte tileWidth, byte tileHeight) {
        Actor.entities.removeAllElements();
        sceneName = name;
        Game game = new Game(display, canvas, graphics, sceneId, originX, originY, playerVisible, switchCount, flagCount, counterCount, tileWidth, tileHeight);
        game.loadLevel(name, new DataInputStream(Game.class.getResourceAsStream(path + name)));
        return game;
    }

    /** Continue: the stage rebuilt from its serialized form (Stage.serialize) and level name. */
    public static Game create(Display display, String path, String name, GameCanvas canvas, Graphics graphics, int sceneId, short originX, short originY, boolean playerVisible, byte tileWidth, byte tileHeight, byte[] saveData) {
        Actor.entities.removeAllElements();
        sceneName = name;
        return new Game(display, canvas, graphics, sceneId, originX, originY, playerVisible, tileWidth, tileHeight, saveData, name, new DataInputStream(Game.class.getResourceAsStream(path + name)));
    }

    public final Player getPlayer() {
        return this.player;
    }

    /** How far the scene's slides in progress (CollectAction on the scene sprite) move the player. */
    public final int getPlayerSlideX() {
        return this.getTotalScore();
    }

    public final int getPlayerSlideY() {
        return this.getTotalBonus();
    }

    /** The scene's own work each frame: its entities' sprites animate. */
    public final void updateScene() {
        for (int i = 0; i < this.entities.length; ++i) {
            if (this.entities[i].sprite != null) {
                this.entities[i].sprite.advance(GameView.frameDelta);
            }
        }
    }

    /** Draws the queued effects over the frame, dropping those that have finished. */
    public final void refreshView() {
        for (int i = this.actionQueue.size() - 1; i >= 0; --i) {
            Effect effect = (Effect)this.actionQueue.elementAt(i);
            effect.update(GameView.frameDelta);
            effect.draw(this.graphics);
            if (effect.isFinished()) {
                this.actionQueue.removeElementAt(i);
            }
        }
    }

    /** While a script runs, frames are drawn whole (player and HUD included) by the screen. */
    public final void render(Graphics g, long delta) {
        if (this.screen != null) {
            this.screen.render();
        } else {
            super.render(g, delta);
        }
    }
}
