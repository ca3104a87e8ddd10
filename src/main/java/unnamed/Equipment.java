package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * What the player owns and wears. Two weapon sets of six slots each (0 weapon, 1 shield, 2 to 5
 * the other pieces); activeSet is the set in use. extraIds holds per set and slot the id of what
 * each key slot carries (12... equipment, 11... items, 17... skills in slots 2 to 5). Consumables
 * are kept as ids and counts: plainItems for those without a duration, timedItems for those with one
 * (the menu's top and bottom rows).
 */
public final class Equipment {

    public InventoryItem[][] equipSlots = new InventoryItem[2][6];
    public byte activeSet;
    public int[][] extraIds = new int[2][6];
    /** Hand pieces (types 0 to 4) and the other pieces owned, equipped or not. */
    public InventoryItem[] weapons = new InventoryItem[16];
    public InventoryItem[] accessories = new InventoryItem[16];
    /** Row 0 the item ids (0 for an empty cell), row 1 their counts. */
    public int[][] plainItems = new int[2][6];
    public int[][] timedItems = new int[2][6];
    /** Timed entries {item id, remaining ms}; an id of 0 or less marks a free entry. */
    public Vector entries = new Vector();
    public int gold;
    /** Records refresh attached to the worn pieces, by item id. */
    public Hashtable dataCache = new Hashtable();

    public Equipment() {
        for (int i = 0; i < 4; i++) {
            this.entries.addElement(new int[2]);
        }

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 6; j++) {
                this.extraIds[i][j] = -1;
            }
        }
    }

    /**
     * Takes count of an Item into its row, stacking on the same id, or count pieces of an ItemData
     * into the owned equipment. False when there is no room.
     */
    public final boolean addItem(Object object, int count) {
        if (object instanceof ItemData) {
            return this.addEquipment(new InventoryItem(((ItemData) object).id), count);
        }

        Item item = (Item) object;
        int[][] ids = item.duration > 0 ? this.timedItems : this.plainItems;
        int free = -1;
        for (int i = ids[0].length - 1; i >= 0; i--) {
            if (ids[0][i] == item.id) {
                ids[1][i] += count;
                return true;
            }

            if (ids[0][i] <= 0) {
                free = i;
            }
        }

        if (free < 0) {
            return false;
        }

        ids[0][free] = item.id;
        ids[1][free] = count;
        return true;
    }

    /** Uses up count of the item; at zero its cell empties and no key carries it any more. */
    public final void consume(Item item, int count) {
        int[][] ids = item.duration > 0 ? this.timedItems : this.plainItems;
        for (int i = 0; i < ids[0].length; i++) {
            if (ids[0][i] == item.id) {
                ids[1][i] -= count;
                if (ids[1][i] <= 0) {
                    ids[0][i] = 0;
                    ids[1][i] = 0;
                    for (int set = 0; set < 2; set++) {
                        for (int slot = 0; slot < 6; slot++) {
                            if (this.extraIds[set][slot] == item.id) {
                                this.extraIds[set][slot] = -1;
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /** The first piece is item itself, more are copies; each gets a shortId no owned piece has. */
    public final boolean addEquipment(InventoryItem item, int count) {
        for (int n = 0; n < count; n++) {
            InventoryItem piece = n == 0 ? item : new InventoryItem(item.itemId);
            InventoryItem[] owned = piece.getData(false).isHandPiece() ? this.weapons : this.accessories;
            int free = -1;
            short shortId = 0;
            for (int i = owned.length - 1; i >= 0; i--) {
                if (owned[i] == null) {
                    free = i;
                }
            }

            if (free < 0) {
                return false;
            }

            for (int i = 0; i < 16; i++) {
                if (this.weapons[i] != null && this.weapons[i].shortId >= shortId) {
                    shortId = (short) (this.weapons[i].shortId + 1);
                }

                if (this.accessories[i] != null && this.accessories[i].shortId >= shortId) {
                    shortId = (short) (this.accessories[i].shortId + 1);
                }
            }

            piece.shortId = shortId;
            owned[free] = piece;
        }

        return true;
    }

    /** The running timed entry of id, or null. */
    public final int[] findTimedEntry(int id) {
        for (int i = 0; i < this.entries.size(); i++) {
            int[] entry = (int[]) this.entries.elementAt(i);
            if (entry[0] == id) {
                return entry;
            }
        }

        return null;
    }

    /** False, leaving gold as it is, when a payment is more than the gold there is. */
    public final boolean addGold(int amount) {
        if (this.gold + amount < 0) {
            return false;
        }

        this.gold += amount;
        return true;
    }

    /** Attaches the records of the active set's pieces, each read once until dataCache is cleared. */
    public final void refresh() {
        for (int i = 0; i < this.equipSlots[this.activeSet].length; i++) {
            InventoryItem item = this.equipSlots[this.activeSet][i];
            if (item != null) {
                String key = String.valueOf(item.itemId);
                if (!this.dataCache.containsKey(key)) {
                    this.dataCache.put(key, Game.battleLoader.getEquipment(item.itemId, false));
                }

                item.setData((ItemData) this.dataCache.get(key));
            }
        }
    }
}
