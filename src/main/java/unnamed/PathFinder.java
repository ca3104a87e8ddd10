package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Shortest walk over free cells, in the four straight directions.
 */
public final class PathFinder {

    /**
     * The cells after from up to and including to, or an empty path when to is from, is not free
     * or cannot be reached.
     */
    public final Vector find(Cell from, Cell to) {
        Hashtable cameFrom = new Hashtable();
        Vector queue = new Vector();
        cameFrom.put(from, from);
        queue.addElement(from);

        for (int head = 0; head < queue.size() && !cameFrom.containsKey(to); ++head) {
            Cell cell = (Cell)queue.elementAt(head);

            for (int dir = 0; dir < 4; ++dir) {
                Cell next = cell.next(dir == 2 ? -1 : dir == 3 ? 1 : 0, dir == 0 ? -1 : dir == 1 ? 1 : 0);
                if (next != null && !cameFrom.containsKey(next) && next.isFree()) {
                    cameFrom.put(next, cell);
                    queue.addElement(next);
                }
            }
        }

        Vector path = new Vector();
        if (cameFrom.containsKey(to)) {
            for (Cell cell = to; cell != from; cell = (Cell)cameFrom.get(cell)) {
                path.insertElementAt(cell, 0);
            }
        }

        return path;
    }
}
