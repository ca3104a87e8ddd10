package core;

import unnamed.GroundItem;

/**
 * Lays a drop on the ground.
 */
public final class ItemDrops {

    /** item (an Item or an ItemData) stays life seconds at x, y. */
    public static void spawn(int x, int y, int life, Object item) {
        GameScreen.setItemPosition(x, y, life, new GroundItem(item, life));
    }
}
