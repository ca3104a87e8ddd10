package unnamed;

/**
 * Plays animation dir of the target's sprite repeat times at the given frame speed.
 */
public final class PlayAnimAction extends Action {

    public short speed;
    public short dir;
    public int count;
    public short repeat;

    PlayAnimAction(short speed, short dir, short repeat) {
        this.speed = speed;
        this.dir = dir;
        this.repeat = repeat;
    }

    public final void init() {
        this.count = 0;
    }
}
