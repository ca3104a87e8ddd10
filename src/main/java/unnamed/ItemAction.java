package unnamed;

/**
 * Shows the given animation on the target's sprite, in one step.
 */
public final class ItemAction extends Action {

    public short animation;

    ItemAction(short animation) {
        this.animation = animation;
    }
}
