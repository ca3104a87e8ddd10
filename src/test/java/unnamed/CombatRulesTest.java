package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import core.GameScreen;
import core.GameView;
import core.Phone;
import data.BattleData;

/** The hit rules (damage, critical, block) and the monster AI's choices, on the real monster data. */
public class CombatRulesTest {
    /** Hands out the given rolls in turn, then repeats the last one. */
    static final class Rolls extends Random {
        private final int[] rolls;
        private int next;

        Rolls(int... rolls) {
            this.rolls = rolls;
        }

        public int nextInt(int bound) {
            return this.rolls[Math.min(this.next++, this.rolls.length - 1)];
        }
    }

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        if (Game.battleLoader == null) {
            Game.battleLoader = new BattleDataLoader();
        }
        GameScreen.inputHandler = new InputHandler(GameView.graphics, null);
    }

    @Before
    public void clear() {
        Actor.entities.removeAllElements();
        Combat.list.removeAllElements();
    }

    private static Monster monster(int x, int y) {
        return new Monster(Game.battleLoader.getMonster(BattleData.MONSTER), x, y);
    }

    /** The hp the defender loses to one hit with the given crit and block rolls; checks the last mark. */
    private static int hit(Monster defender, Monster attacker, int critRoll, int blockRoll, int kind) {
        defender.changeState((byte) 0);
        defender.hp = defender.getMaxHp();
        Combat.list.removeAllElements();
        Actor.random = new Rolls(critRoll, blockRoll);
        defender.takeHit(attacker.template.skills[0], attacker);
        int lost = defender.getMaxHp() - defender.hp;
        Combat mark = (Combat) Combat.list.lastElement();
        assertEquals(kind, mark.kind);
        assertEquals(lost, mark.value);
        // Every hit knocks the defender back with the skill's action.
        assertEquals(2, defender.getState());
        assertEquals(attacker.template.skills[0].requirements[0][1], defender.getAction());
        return lost;
    }

    @Test
    public void damageCriticalAndBlock() {
        Monster attacker = monster(0, 0);
        Monster defender = monster(40, 0);
        int base = attacker.getAttack() - defender.getDefense();
        int rate = attacker.template.skills[0].requirements[0][0] * 10;
        int critRoll = attacker.template.critRate;
        int blockRoll = defender.template.blockChance;
        assertEquals(base * rate / 100, hit(defender, attacker, critRoll, blockRoll, 0));
        assertEquals(base * 150 / 100 * rate / 100, hit(defender, attacker, critRoll - 1, blockRoll, 1));
        // A block takes 20% of the base, whatever the skill's rate, and shows its own mark first.
        assertEquals(base * 20 / 100, hit(defender, attacker, critRoll, blockRoll - 1, 0));
        assertEquals(4, ((Combat) Combat.list.firstElement()).kind);
        // A defense above the attack deals nothing rather than healing.
        defender.template.defense = 1000;
        assertEquals(0, hit(defender, attacker, critRoll, blockRoll, 0));
    }

    @Test
    public void aThrownActorFliesAndSlidesAwayFromItsAttackerInEveryDirection() {
        Monster attacker = monster(0, 0);
        SkillInfo skill = attacker.template.skills[1];
        int action = skill.requirements[0][1];
        skill.requirements[0][1] = 3; // the hit throws (updateWalk)
        int[] delta = new int[2];
        for (byte d = 0; d < 8; d++) {
            Monster defender = monster(200, 200);
            Actor.directionToDelta(d, delta);
            attacker.position.setPosition(200 + 40 * delta[0], 200 + 40 * delta[1]);
            Actor.random = new Rolls(99); // no critical, no block
            defender.takeHit(skill, attacker);
            assertEquals(d, defender.hitDirection);
            // Half a frame off the 50 ms bounds that updateWalk reads the clock against twice.
            defender.actionStartTime -= 25;
            int x = 200, y = 200;
            // One call per 50 ms frame: the flight returns 1 or 2, the landing slide 3, the end 0.
            for (byte step = 1; step != 0; defender.actionStartTime -= 50) {
                if (step < 3) {
                    x = defender.getX();
                    y = defender.getY();
                }
                step = defender.updateWalk(defender.hitDirection);
            }
            assertEquals("flight " + d, -delta[0] + " " + -delta[1], (delta[0] == 0 ? 0 : Integer.signum(x - 200)) + " " + (delta[1] == 0 ? 0 : Integer.signum(y - 200)));
            assertEquals("slide " + d, -delta[0] + " " + -delta[1], Integer.signum(defender.getX() - x) + " " + Integer.signum(defender.getY() - y));
        }
        skill.requirements[0][1] = action;
    }

    @Test
    public void skillSlotsArePickedByWeightAmongPayableSkills() {
        Monster monster = monster(0, 0);
        int first = BattleData.SLOTS[0][1];
        Actor.random = new Rolls(first - 1);
        assertEquals(0, AiData.findNearestIndex(monster));
        Actor.random = new Rolls(first);
        assertEquals(1, AiData.findNearestIndex(monster));
        assertEquals(BattleData.SLOTS[1][0], AiData.distanceTo(monster, (byte) 1));
        // A skill whose hp cost the monster cannot pay is never picked.
        monster.template.skills[1].hpCost = (short) (monster.hp + 1);
        Actor.random = new Rolls(first - 1);
        assertEquals(0, AiData.findNearestIndex(monster));
        monster.template.skills[0] = null;
        assertEquals(-1, AiData.findNearestIndex(monster));
        monster.template.skills[1].hpCost = 0;
    }

    @Test
    public void monstersNoticeOnlyLivingPlayersInSight() {
        Monster monster = monster(0, 0);
        Player player = Player.load(null, 1301001);
        Actor.entities.addElement(player);
        int sight = 3 * BattleData.SIGHT;
        // Foot points (bottom centres) sight px apart, then one px more.
        player.moveTo(monster.width() / 2 + sight - player.width() / 2, monster.height() - player.height());
        assertSame(player, AiData.findNearest(monster, 3));
        player.position.moveBy(1, 0);
        assertNull(AiData.findNearest(monster, 3));
        player.position.moveBy(-1, 0);
        player.hp = 0;
        assertNull(AiData.findNearest(monster, 3));
    }
}
