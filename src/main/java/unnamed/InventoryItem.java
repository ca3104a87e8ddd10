package unnamed;

/**
 * One owned piece of equipment: shortId tells it from the other pieces the player owns (saves
 * refer to equipped pieces by it), itemId names its record in /battlefile/equipment.
 */
public final class InventoryItem {

    public short shortId = -1;
    public int itemId;
    private ItemData data;

    public InventoryItem(short shortId, int itemId) {
        this.shortId = shortId;
        this.itemId = itemId;
    }

    public InventoryItem(int itemId) {
        this.itemId = itemId;
    }

    /** The record, read on first use; cache keeps it in the loader as well. */
    public final ItemData getData(boolean cache) {
        if (this.data == null) {
            this.data = Game.battleLoader.getEquipment(this.itemId, cache);
        }

        return this.data;
    }

    /** Attaches a record read elsewhere, or drops it with null to free memory. */
    public final void setData(ItemData data) {
        this.data = data;
    }

    /** The piece's type (ItemData.type). */
    public final byte getKind() {
        return this.getData(false).type;
    }

    /** Types 1 and 3 leave no hand for a shield. */
    public final boolean isTwoHanded() {
        return this.getKind() == 1 || this.getKind() == 3;
    }
}
