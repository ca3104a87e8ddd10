package unnamed;

/**
 * Motion math for actors. Directions use Actor.directionToDelta's numbering: 0 is +y, 2 is +x,
 * 4 is -y, 6 is -x and the odd values are the diagonals between them.
 */
public final class MathUtil {
    private static final float DIAGONAL = 0.7071F;

    public static float length(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /** How many steps of b fit in a, 0 when b is 0. */
    public static int scale(int a, int b) {
        return b == 0 ? 0 : a / b;
    }

    /**
     * The constant rate that brings a start speed of 2 * distance / time to zero after time, so
     * that the move covers distance: -2 * distance / time^2.
     */
    public static float deceleration(float distance, float time) {
        return -2.0F * distance / (time * time);
    }

    /** True once elapsed has run the whole time of a move over distance. */
    public static boolean reached(int elapsed, int distance, int time) {
        return elapsed >= time;
    }

    /** The x part of a move of distance along direction dir. */
    public static int arcX(float distance, int dir) {
        int[] delta = new int[2];
        Actor.directionToDelta((byte) dir, delta);
        return (int) (delta[0] * distance * ((dir & 1) != 0 ? DIAGONAL : 1.0F));
    }

    /** The y part of a move of distance along direction dir. */
    public static int arcY(float distance, int dir) {
        int[] delta = new int[2];
        Actor.directionToDelta((byte) dir, delta);
        return (int) (delta[1] * distance * ((dir & 1) != 0 ? DIAGONAL : 1.0F));
    }
}
