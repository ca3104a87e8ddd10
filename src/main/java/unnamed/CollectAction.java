package unnamed;

/**
 * Slides its target by (dx, dy) pixels at the sequence speed (pixels per second). While it runs,
 * gainX and gainY hold the part covered so far, which the stage adds when drawing (its rewards
 * list); once done, the whole move is applied to the target.
 */
public final class CollectAction extends Action {

    public float gainX;
    public float gainY;
    private short dx;
    private short dy;

    CollectAction(short dx, short dy) {
        this.dx = dx;
        this.dy = dy;
    }

    public final void init() {
        this.gainX = 0.0F;
        this.gainY = 0.0F;
    }

    public final void update(int speed, long delta) {
        float length = Math.abs(this.dx) + Math.abs(this.dy);
        float covered = Math.min(length, Math.abs(this.gainX) + Math.abs(this.gainY) + speed * delta / 1000.0F);
        this.gainX = length == 0 ? 0 : this.dx * covered / length;
        this.gainY = length == 0 ? 0 : this.dy * covered / length;
    }

    public final boolean isDone(int speed) {
        return Math.abs(this.gainX) >= Math.abs(this.dx) && Math.abs(this.gainY) >= Math.abs(this.dy);
    }
}
