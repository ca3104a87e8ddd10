package unnamed;

/**
 * Waits the given number of milliseconds.
 */
public final class WaitAction extends Action {

    private short duration;
    private long elapsed;

    WaitAction(short duration) {
        this.duration = duration;
    }

    public final void init() {
        this.elapsed = 0L;
    }

    /** Adds delta and tells whether the wait is over; a finished wait starts again from 0. */
    public final boolean tick(long delta) {
        this.elapsed += delta;
        if (this.elapsed >= this.duration) {
            this.elapsed = 0L;
            return true;
        }

        return false;
    }
}
