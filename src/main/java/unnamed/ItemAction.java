package unnamed;

/**
 * Shows animation itemId on the target's sprite, in one step.
 */
public final class ItemAction extends Action {

    public short itemId;

    ItemAction(short itemId) {
        this.itemId = itemId;
    }
}
