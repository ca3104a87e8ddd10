package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The collision boxes of one sprite step. Sprite2.getCollision sets width, height and mirrored
 * from the sprite before handing the region out.
 */
public class CollisionRegion {
    public CollisionRect[] boxes;
    public int width;
    public int height;
    public boolean mirrored;

    /** Reads a byte count, then per box a byte type and shorts x, y, w, h. */
    static CollisionRegion read(DataInputStream in) throws IOException {
        CollisionRegion region = new CollisionRegion();
        region.boxes = new CollisionRect[in.readByte()];
        for (int i = 0; i < region.boxes.length; i++) {
            region.boxes[i] = new CollisionRect(in.readByte(), in.readShort(), in.readShort(), in.readShort(), in.readShort());
        }
        return region;
    }

    /**
     * True when a box of the given type, placed at the sprite position x, y, touches the rectangle
     * left, top, w, h (edges included).
     */
    public boolean overlaps(int left, int top, int w, int h, int x, int y, int type) {
        for (int i = 0; i < this.boxes.length; i++) {
            CollisionRect box = this.boxes[i];
            if (box.type == type) {
                int boxLeft = box.getLeft(x, this.width, this.height, this.mirrored);
                int boxTop = box.getTop(y, this.width, this.height, this.mirrored);
                if (left <= boxLeft + box.getWidth(this.mirrored) && boxLeft <= left + w
                        && top <= boxTop + box.getHeight(this.mirrored) && boxTop <= top + h) {
                    return true;
                }
            }
        }
        return false;
    }
}
