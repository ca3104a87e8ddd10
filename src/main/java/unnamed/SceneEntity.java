package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import core.GameView;

/**
 * An entity of the level stream: a box on the map (x, y, w, h) with an optional sprite drawn
 * bottom-centred on it, an optional monster placed there, and scripts kept per state. The scripts
 * of the current state whose event fires run in turn to their end, then the entity takes their
 * next state. owner is the first script of the current state: without one, or with a hidden one,
 * the entity does not block.
 * <p>
 * Stream layout: short x, y, w, h; UTF sprite name under /animation/man/ ("" for none); int
 * monster type (0 for none); boolean persistent; byte starting state; byte script count, then per
 * script byte state, byte event, byte next state (-1 keeps the state), boolean hidden and the
 * ActionSequence.
 */
public final class SceneEntity {

    public short x;
    public short y;
    public short w;
    public short h;
    /** Where the box is now; scripts move it. */
    public int posX;
    public int posY;
    public Sprite2 sprite;
    public Sequence owner;
    public byte savedState;
    /** Slides in progress on this entity (CollectAction), added when drawing. */
    public Vector rewards = new Vector();
    private boolean persistent;
    private Sequence[] sequences;

    public SceneEntity(DataInputStream input) throws IOException {
        this.x = input.readShort();
        this.y = input.readShort();
        this.w = input.readShort();
        this.h = input.readShort();
        this.posX = this.x;
        this.posY = this.y;
        String spriteName = input.readUTF();
        if (!spriteName.equals("")) {
            this.sprite = Sprite2.load(spriteName, GameView.manPath);
        }

        int monster = input.readInt();
        if (monster != 0) {
            new Monster(Game.battleLoader.getMonster(monster), this.x, this.y);
        }

        this.persistent = input.readBoolean();
        this.savedState = input.readByte();
        this.sequences = new Sequence[input.readByte()];

        for (int i = 0; i < this.sequences.length; ++i) {
            byte state = input.readByte();
            byte event = input.readByte();
            byte nextState = input.readByte();
            boolean hidden = input.readBoolean();
            this.sequences[i] = new ActionSequence(input);
            this.sequences[i].state = state;
            this.sequences[i].event = event;
            this.sequences[i].nextState = nextState;
            this.sequences[i].hidden = hidden;
        }

        this.owner = this.findOwner();
    }

    public final Sprite2 getSprite() {
        return this.sprite;
    }

    /** Whether a save keeps savedState (Stage.saveState). */
    public final boolean isPersistent() {
        return this.persistent;
    }

    public final boolean overlaps(int x, int y, int w, int h) {
        return Drawing.intersects(x, y, w, h, this.x, this.y, this.w, this.h);
    }

    /**
     * Events: -2 after a restore (the sprite shows the animation of the restored state), 0 fire,
     * 1 the player's foot point, 3 an attack box, each over the area given, and 2 every frame
     * anywhere. Returns true when a script ran, which ends the stage's offer.
     */
    public final boolean onTrigger(Stage stage, int event, int x, int y, int w, int h) {
        if (event == -2) {
            this.owner = this.findOwner();
            if (this.sprite != null) {
                this.sprite.setFrame(this.savedState);
            }

            return false;
        }

        if (event != 2 && !this.overlaps(x, y, w, h)) {
            return false;
        }

        byte state = this.savedState;
        boolean ran = false;

        for (int i = 0; i < this.sequences.length; ++i) {
            if (this.sequences[i].state == state && this.sequences[i].event == event) {
                this.sequences[i].reset(stage);
                this.sequences[i].run(stage, this);
                if (this.sequences[i].nextState >= 0) {
                    this.savedState = this.sequences[i].nextState;
                }

                ran = true;
            }
        }

        this.x = (short)this.posX;
        this.y = (short)this.posY;
        this.owner = this.findOwner();
        return ran;
    }

    /** Draws the sprite over the box, moved by the slides in progress. */
    public final void render(Graphics g, Stage stage, int cameraX, int cameraY, long delta) {
        if (this.sprite != null) {
            int slideX = 0;
            int slideY = 0;

            for (int i = 0; i < this.rewards.size(); ++i) {
                slideX = (int)(slideX + ((CollectAction)this.rewards.elementAt(i)).gainX);
                slideY = (int)(slideY + ((CollectAction)this.rewards.elementAt(i)).gainY);
            }

            this.sprite.setPosition(this.posX + slideX + (this.w - this.sprite.getWidth()) / 2, this.posY + slideY + this.h - this.sprite.getHeight());
            this.sprite.draw(g, cameraX, cameraY);
        }
    }

    /** The first script of the current state. */
    private Sequence findOwner() {
        for (int i = 0; i < this.sequences.length; ++i) {
            if (this.sequences[i].state == this.savedState) {
                return this.sequences[i];
            }
        }

        return null;
    }
}
