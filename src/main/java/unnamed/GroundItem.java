package unnamed;

import java.util.Vector;

import core.GameScreen;

/**
 * A drop lying on the ground: an Item or an ItemData, and the seconds it has left. The drops are
 * kept in GameScreen.items, their positions at the same index in GameScreen.itemPositions.
 */
public final class GroundItem {

    public Object item;
    public int secondsLeft;
    private static long lastTick = System.currentTimeMillis();

    public GroundItem(Object item, int secondsLeft) {
        this.item = item;
        this.secondsLeft = secondsLeft;
    }

    /**
     * The index of the drop in items. A drop not in items yet is added at the end.
     */
    public static int indexOf(Vector items, byte life, Object item) {
        int index = items.indexOf(item);
        if (index < 0) {
            items.addElement(item);
            index = items.size() - 1;
        }

        return index;
    }

    /** Once a second every drop loses a second; those at zero leave both vectors. */
    public static void clearDeadItems() {
        if (System.currentTimeMillis() - lastTick < 1000L) {
            return;
        }

        lastTick = System.currentTimeMillis();
        for (int i = GameScreen.items.size() - 1; i >= 0; i--) {
            GroundItem drop = (GroundItem) GameScreen.items.elementAt(i);
            if (--drop.secondsLeft <= 0) {
                GameScreen.items.removeElementAt(i);
                GameScreen.itemPositions.removeElementAt(i);
            }
        }
    }
}
