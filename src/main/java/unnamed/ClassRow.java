/*
 * Reads a class's stat table from its resource on the first request and keeps it in a static cache
 * keyed by the class id, so later finds for that id return the same object without reading again.
 * Each getter turns a level into a row and reads one of the ten columns by the constant offsets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Per-level stats of a class, read once from /battlefile/class/<classId>: byte level count, then
 * per level ten shorts in the order of the constants below. Levels past the table keep the last row.
 */
public final class ClassRow {

    private static final int MAX_HP = 0, MAX_MP = 1, ATTACK = 2, DEFENSE = 3, HIT_RATE = 4, CRIT_RATE = 5, BLOCK_CHANCE = 6, DODGE = 7, LUCK = 8, EXP_NEEDED = 9;
    private static Hashtable cache = new Hashtable();
    private short[][] rows;

    /** Null when the class has no file. */
    public static ClassRow find(int classId) {
        String key = String.valueOf(classId);
        if (cache.containsKey(key)) {
            return (ClassRow) cache.get(key);
        }

        InputStream stream = ClassRow.class.getResourceAsStream("/battlefile/class/" + classId);
        // A missing file is not cached, so every later find for that class looks for the resource
        // again and again returns null.
        if (stream == null) {
            return null;
        }

        ClassRow row = new ClassRow();
        DataInputStream input = new DataInputStream(stream);
        try {
            row.rows = new short[input.readByte()][10];
            for (int i = 0; i < row.rows.length; i++) {
                for (int j = 0; j < 10; j++) {
                    row.rows[i][j] = input.readShort();
                }
            }
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only reached when the resource exists, so the cache never holds null.
        cache.put(key, row);
        return row;
    }

    private short get(short level, int stat) {
        // The level is clamped to the table's rows, and levels at or below 1 use the first row;
        // with 3 rows, level 5 gives min(5, 3) - 1 = index 2, and level 0 gives max(0, -1) = index
        // 0.
        return this.rows[Math.max(0, Math.min(level, this.rows.length) - 1)][stat];
    }

    public final short getMaxHp(short level) {
        return this.get(level, MAX_HP);
    }

    public final short getMaxMp(short level) {
        return this.get(level, MAX_MP);
    }

    public final short getAttack(short level) {
        return this.get(level, ATTACK);
    }

    public final short getDefense(short level) {
        return this.get(level, DEFENSE);
    }

    public final short getHitRate(short level) {
        return this.get(level, HIT_RATE);
    }

    public final short getCritRate(short level) {
        return this.get(level, CRIT_RATE);
    }

    public final short getBlockChance(short level) {
        return this.get(level, BLOCK_CHANCE);
    }

    public final short getDodge(short level) {
        return this.get(level, DODGE);
    }

    public final short getLuck(short level) {
        return this.get(level, LUCK);
    }

    public final short getExpNeeded(short level) {
        return this.get(level, EXP_NEEDED);
    }
}
