package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.GameScreen;
import core.GameView;
import core.Phone;
import data.BattleData;

/** Monsters in the first scene of a new game, as a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonsterJobTest {
    static Player player;

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(() -> GameView.screenState == 2, 10000));
        // Fire opens the title menu, then takes its entry 0, the new game.
        for (int i = 0; i < 10 && GameView.screenState != 3; i++) {
            Thread.sleep(500);
            Phone.press(GameView.instance.getKeyCode(Canvas.FIRE));
        }
        assertTrue("scene with monsters", Phone.waitFor(() -> monster(2) != null && Actor.entities.elementAt(0) instanceof Player, 15000));
        player = (Player) Actor.entities.elementAt(0);
    }

    /** The index-th monster of the scene, null while there are fewer. */
    static Monster monster(int index) {
        for (int i = 0; i < Actor.entities.size(); i++) {
            if (Actor.entities.elementAt(i) instanceof Monster && index-- == 0) {
                return (Monster) Actor.entities.elementAt(i);
            }
        }
        return null;
    }

    static int footDistance(Actor a, Actor b) {
        return (int) MathUtil.length(a.getX() + a.width() / 2, a.getY() + a.height(), b.getX() + b.width() / 2, b.getY() + b.height());
    }

    @Test
    public void a_monsterNoticesApproachesAndStrikes() throws Exception {
        final Monster monster = monster(0);
        player.moveTo(monster.getX() - 80, monster.getY() + monster.height() - player.height());
        final int hp = player.hp;
        assertTrue("approached", Phone.waitFor(() -> footDistance(monster, player) < BattleData.SLOTS[1][0], 12000));
        assertTrue("used a skill", Phone.waitFor(() -> monster.getState() == 4, 10000));
        assertTrue("struck", Phone.waitFor(() -> player.hp < hp, 15000));
    }

    @Test
    public void b_killedMonsterLeavesDropsExpAndGoldThenBlinksAway() throws Exception {
        // Every roll 0: the hit lands and every drop falls.
        Actor.random = new Random() {
            public int nextInt(int bound) {
                return 0;
            }
        };
        final Monster monster = monster(1);
        monster.mirrored = false;
        monster.template.blockChance = 0;
        monster.hp = 1;
        player.moveTo(monster.getX() - player.width() + 8, monster.getY() + monster.height() - player.height());
        int gold = player.inventory.gold;
        int drops = GameScreen.items.size();
        for (int i = 0; i < 5 && monster.getState() != 3; i++) {
            Phone.press(GameView.instance.getKeyCode(Canvas.FIRE));
            Phone.waitFor(() -> monster.getState() == 3, 1000);
        }
        assertEquals(3, monster.getState());
        assertEquals(gold + 15, player.inventory.gold);
        assertEquals(drops + BattleData.DROPS.length, GameScreen.items.size());
        assertEquals("Gold 15", ((MessageBox) MessageBox.list.lastElement()).text);
        assertTrue("blinked away", Phone.waitFor(() -> !monster.position.visible, 8000));
    }
}
