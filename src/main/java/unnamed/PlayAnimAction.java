package unnamed;

/**
 * Plays the given animation of the target's sprite repeat times at the given frame speed.
 */
public final class PlayAnimAction extends Action {

    public short speed;
    public short animation;
    public int count;
    public short repeat;

    PlayAnimAction(short speed, short animation, short repeat) {
        this.speed = speed;
        this.animation = animation;
        this.repeat = repeat;
    }

    public final void init() {
        this.count = 0;
    }
}
