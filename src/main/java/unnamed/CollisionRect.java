package unnamed;

/**
 * One collision box of a sprite step, relative to the unmirrored sprite box. type 1 marks an
 * attack box.
 */
public class CollisionRect {
    public byte type;
    private int x;
    private int y;
    private int w;
    private int h;

    public CollisionRect(byte type, int x, int y, int w, int h) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /** Left edge for a sprite at spriteX; mirroring flips the box across the sprite's width. */
    public int getLeft(int spriteX, int spriteWidth, int spriteHeight, boolean mirror) {
        return mirror ? spriteX + spriteWidth - this.x - this.w : spriteX + this.x;
    }

    public int getTop(int spriteY, int spriteWidth, int spriteHeight, boolean mirror) {
        return spriteY + this.y;
    }

    public int getWidth(boolean mirror) {
        return this.w;
    }

    public int getHeight(boolean mirror) {
        return this.h;
    }
}
