package unnamed;

import java.util.Vector;

/**
 * Walks its target to the tile at (column, row) along the stage's path, at the sequence speed in
 * pixels per second. moveX, moveY is the target's place, dir the way of the current step (0 up,
 * 1 down, 2 left, 3 right), remaining the pixels still to go, phase 0 while walking and 1 once
 * there.
 */
public final class ActorAction extends Action {

    public short remaining;
    public byte phase;
    public byte dir;
    public float moveX;
    public float moveY;
    private short column;
    private short row;
    private Vector path;
    private int next;
    private int offsetX;
    private int offsetY;

    ActorAction(short column, short row) {
        this.column = column;
        this.row = row;
    }

    public final void init() {
        this.path = null;
        this.phase = 0;
    }

    /** On the first call the walk starts from (x, y) and the path is found. */
    public final void moveTo(Stage stage, int x, int y) {
        if (this.path == null) {
            Cell from = stage.getCellAt(x, y);
            this.path = stage.findPath(from, stage.getCellAt(this.column * stage.tileWidth, this.row * stage.tileHeight));
            this.offsetX = x - from.pixelX;
            this.offsetY = y - from.pixelY;
            this.moveX = x;
            this.moveY = y;
            this.next = 1;
        }
    }

    public final void update(Stage stage, int speed, long delta) {
        float step = speed * delta / 1000.0F;
        float left = 0.0F;

        while (this.next < this.path.size()) {
            Cell cell = (Cell)this.path.elementAt(this.next);
            float dx = cell.pixelX + this.offsetX - this.moveX;
            float dy = cell.pixelY + this.offsetY - this.moveY;
            this.dir = (byte)(dy < 0 ? 0 : dy > 0 ? 1 : dx < 0 ? 2 : 3);
            if (Math.abs(dx) + Math.abs(dy) > step) {
                this.moveX += Math.max(-step, Math.min(step, dx));
                this.moveY += Math.max(-step, Math.min(step, dy));
                left = Math.abs(dx) + Math.abs(dy) - step + (this.path.size() - this.next - 1) * stage.tileWidth;
                break;
            }

            this.moveX += dx;
            this.moveY += dy;
            step -= Math.abs(dx) + Math.abs(dy);
            ++this.next;
        }

        this.remaining = (short)left;
        this.phase = (byte)(this.next >= this.path.size() ? 1 : 0);
    }

    public final boolean isDone(int speed) {
        return this.phase == 1;
    }
}
