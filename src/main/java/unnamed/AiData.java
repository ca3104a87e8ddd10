package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The shared monster AI table /battlefile/ai/-1: short sight (the notice distance in px for one
 * unit of findNearest's range), byte slot count, then per skill slot short distance (how close a
 * monster comes before it uses that slot) and byte weight (how often the slot is picked). Without
 * the file every slot weighs 1 at 40 px and sight is 40.
 */
public final class AiData {
    public short sight = 40;
    public short[] distances = new short[0];
    public byte[] weights = new byte[0];

    public AiData() {
    }

    public AiData(int id, DataInputStream input) {
        try {
            this.sight = input.readShort();
            int count = input.readByte();
            this.distances = new short[count];
            this.weights = new byte[count];
            for (int i = 0; i < count; ++i) {
                this.distances[i] = input.readShort();
                this.weights[i] = input.readByte();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static AiData table() {
        return Game.battleLoader.getAi(-1);
    }

    /** Distance between the foot points (bottom centres) of two actors. */
    private static int footDistance(Actor a, Actor b) {
        return (int) MathUtil.length(a.getX() + a.width() / 2, a.getY() + a.height(), b.getX() + b.width() / 2, b.getY() + b.height());
    }

    /**
     * The nearest living player-side actor (side 0) within range units of the table's sight,
     * or null.
     */
    public static Actor findNearest(Monster monster, int range) {
        Actor nearest = null;
        int best = range * table().sight;
        for (int i = 0; i < Actor.entities.size(); ++i) {
            Actor other = (Actor) Actor.entities.elementAt(i);
            int distance;
            if (other.side == 0 && other.hp > 0 && other.getState() != 3 && (distance = footDistance(monster, other)) <= best) {
                nearest = other;
                best = distance;
            }
        }
        return nearest;
    }

    /**
     * Picks the skill slot to use by the table's weights among the slots whose skill the monster
     * can pay (hp for hpCost, mp for mpCost), or -1 when none can be used.
     */
    public static byte findNearestIndex(Monster monster) {
        AiData ai = table();
        SkillInfo[] skills = monster.template.skills;
        int total = 0;
        for (int i = 0; i < skills.length; ++i) {
            total += weightOf(ai, skills, monster, i);
        }
        if (total > 0) {
            int roll = Actor.random.nextInt(total);
            for (int i = 0; i < skills.length; ++i) {
                if ((roll -= weightOf(ai, skills, monster, i)) < 0) {
                    return (byte) i;
                }
            }
        }
        return -1;
    }

    private static int weightOf(AiData ai, SkillInfo[] skills, Monster monster, int slot) {
        if (skills[slot] == null || skills[slot].hpCost > monster.hp || skills[slot].mpCost > monster.mp) {
            return 0;
        }
        return slot < ai.weights.length ? ai.weights[slot] : 1;
    }

    /** How close the monster comes before it uses the skill in slot. */
    public static int distanceTo(Monster monster, byte slot) {
        AiData ai = table();
        return slot >= 0 && slot < ai.distances.length ? ai.distances[slot] : 40;
    }

    /**
     * One walk step toward the target's foot point, as Player.walk takes it. A step into a
     * blocked cell, or closer than gap px to the target or to another living monster of entities,
     * is taken back; the monster then tries the two axes alone, and stands (state 0) if all are
     * blocked.
     */
    public static void chase(Monster monster, Actor target, Vector entities, Game game, int gap) {
        int dx = target.getX() + target.width() / 2 - monster.getX() - monster.width() / 2;
        int dy = target.getY() + target.height() - monster.getY() - monster.height();
        monster.direction = Actor.getDirection(dx, dy, 0, 0);
        if (step(monster, target, entities, game, gap, dx, dy) || step(monster, target, entities, game, gap, dx, 0) || step(monster, target, entities, game, gap, 0, dy)) {
            monster.changeState((byte) 1);
        } else {
            monster.changeState((byte) 0);
        }
    }

    private static boolean step(Monster monster, Actor target, Vector entities, Game game, int gap, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return false;
        }
        // A step may not bring the monster nearer to one already closer than gap.
        int[] before = new int[entities.size() + 1];
        for (int i = 0; i < entities.size(); ++i) {
            before[i] = footDistance(monster, (Actor) entities.elementAt(i));
        }
        before[entities.size()] = footDistance(monster, target);
        monster.updatePosition(false, dx, dy, game);
        boolean free = monster.checkCollision(game) == 0 && footDistance(monster, target) >= Math.min(gap, before[entities.size()]);
        for (int i = 0; free && i < entities.size(); ++i) {
            Actor other = (Actor) entities.elementAt(i);
            free = other == monster || !(other instanceof Monster) || other.getState() == 3 || footDistance(monster, other) >= Math.min(gap, before[i]);
        }
        if (!free) {
            monster.updatePosition(false, -dx, -dy, game);
        }
        return free;
    }
}
