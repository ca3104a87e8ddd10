package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One animated sprite read from /animation/set/name. frames holds one table per animation with
 * four values per step: image clip, offset x, offset y and time in ms. frame is the animation
 * shown, frameIndex its step and counter the time spent in that step. Copies share the image,
 * frames and collision boxes; sub-sprites (weapon, shield, aura) are drawn with the same frame.
 */
public class Sprite2 {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;
    public boolean mirrored;
    public byte frame;
    public int frameIndex;
    public int counter;
    /** Animation speed in percent. */
    public int animSpeed = 100;
    public short[][] frames;
    public short[] frameData;
    private Image image;
    private short[] clips;
    private CollisionRegion[][] regions;
    private Sprite2[] subs = new Sprite2[3];

    public Sprite2(Sprite2 source) {
        this.image = source.image;
        this.clips = source.clips;
        this.frames = source.frames;
        this.regions = source.regions;
        this.width = source.width;
        this.height = source.height;
        this.x = source.x;
        this.y = source.y;
        this.setFrame(0);
    }

    /** A bare box without frames, as the map's blocking objects are. */
    Sprite2() {
    }

    /** Reads path + name, or returns null when the file or its image is missing. */
    public static Sprite2 load(String name, String path) {
        try {
            InputStream stream = Sprite2.class.getResourceAsStream(path + name);
            if (stream == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(stream);
            Sprite2 sprite = new Sprite2();
            sprite.image = Image.createImage(path + in.readUTF());
            sprite.width = in.readShort();
            sprite.height = in.readShort();
            sprite.clips = new short[in.readShort() * 4];
            for (int i = 0; i < sprite.clips.length; i++) {
                sprite.clips[i] = in.readShort();
            }
            sprite.frames = new short[in.readShort()][];
            sprite.regions = new CollisionRegion[sprite.frames.length][];
            for (int a = 0; a < sprite.frames.length; a++) {
                int steps = in.readShort();
                sprite.frames[a] = new short[steps * 4];
                sprite.regions[a] = new CollisionRegion[steps];
                for (int s = 0; s < steps; s++) {
                    for (int k = 0; k < 4; k++) {
                        sprite.frames[a][s * 4 + k] = in.readShort();
                    }
                    sprite.regions[a][s] = CollisionRegion.read(in);
                }
            }
            in.close();
            sprite.setFrame(0);
            return sprite;
        } catch (Exception e) {
            System.out.println("Sprite " + path + name + ": " + e);
            return null;
        }
    }

    /** Shows animation index from its first step. */
    public void setFrame(int index) {
        this.frame = (byte) index;
        this.frameData = this.frames[index];
        this.reset();
    }

    /** Shows the next animation, wrapping after the last. */
    public void nextFrame() {
        this.setFrame((this.frame + 1) % this.frames.length);
    }

    /** Restarts the current animation. */
    public void reset() {
        this.frameIndex = 0;
        this.counter = 0;
    }

    /** Plays on in a loop; true when the animation wraps to its first step. */
    public boolean advance(long delta) {
        this.counter += (int) (delta * this.animSpeed / 100);
        boolean wrapped = false;
        while (this.counter >= this.getFrameTime(this.frameIndex)) {
            this.counter -= this.getFrameTime(this.frameIndex);
            if (++this.frameIndex >= this.frameData.length / 4) {
                this.frameIndex = 0;
                wrapped = true;
            }
            if (this.getFrameTime(this.frameIndex) <= 0) {
                break;
            }
        }
        return wrapped;
    }

    /** Plays once and stays on the last step; true once the last step's time has run out. */
    public boolean tick(long delta) {
        int last = this.frameData.length / 4 - 1;
        this.counter += (int) (delta * this.animSpeed / 100);
        while (this.frameIndex < last && this.counter >= this.getFrameTime(this.frameIndex)) {
            this.counter -= this.getFrameTime(this.frameIndex);
            this.frameIndex++;
        }
        return this.frameIndex == last && this.counter >= this.getFrameTime(last);
    }

    public int getFrameTime(int step) {
        return this.frameData[step * 4 + 3];
    }

    /** Length of one pass of the current animation in ms. */
    public int getDuration() {
        int total = 0;
        for (int i = 3; i < this.frameData.length; i += 4) {
            total += this.frameData[i];
        }
        return total;
    }

    public int getOffsetX() {
        return this.frameData[this.frameIndex * 4 + 1];
    }

    public int getOffsetY() {
        return this.frameData[this.frameIndex * 4 + 2];
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean getMirror() {
        return this.mirrored;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void moveBy(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /** Puts sprite (null clears it) in sub-sprite slot index, drawn over this one with its frame. */
    public void setSub(Sprite2 sprite, int index) {
        this.subs[index] = sprite;
    }

    /** The collision boxes of the current step, placed by this sprite's size and mirroring. */
    public CollisionRegion getCollision() {
        CollisionRegion region = this.regions[this.frame][this.frameIndex];
        region.width = this.width;
        region.height = this.height;
        region.mirrored = this.mirrored;
        return region;
    }

    /** Draws the current step and the sub-sprites at the camera offset when visible. */
    public void draw(Graphics g, int cameraX, int cameraY) {
        if (!this.visible) {
            return;
        }
        this.paintStep(g, this.x + cameraX, this.y + cameraY, this.frame, this.frameIndex, this.mirrored);
        for (int i = 0; i < this.subs.length; i++) {
            Sprite2 sub = this.subs[i];
            if (sub != null && sub.visible && this.frame < sub.frames.length) {
                sub.paintStep(g, this.x + cameraX, this.y + cameraY, this.frame,
                        Math.min(this.frameIndex, sub.frames[this.frame].length / 4 - 1), this.mirrored);
            }
        }
    }

    private void paintStep(Graphics g, int left, int top, int anim, int step, boolean mirror) {
        short[] data = this.frames[anim];
        int clip = data[step * 4] * 4;
        int w = this.clips[clip + 2];
        int h = this.clips[clip + 3];
        int dx = mirror ? left + this.width - data[step * 4 + 1] - w : left + data[step * 4 + 1];
        g.drawRegion(this.image, this.clips[clip], this.clips[clip + 1], w, h,
                mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, dx, top + data[step * 4 + 2],
                Graphics.TOP | Graphics.LEFT);
    }
}
