package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;

import core.GameScreen;
import core.GameView;
import core.ItemDrops;
import core.Phone;
import core.TitleScreen;
import data.BattleData;
import data.GearData;

/** Monsters in the first scene of a new game, as a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonsterJobTest {
    static Player player;

    @BeforeClass
    public static void newGame() throws Exception {
        player = Phone.newGame();
        assertTrue("scene with monsters", Phone.waitFor(() -> monster(2) != null, 15000));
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

    /** Puts the player at the monster's left, within a sword's reach. */
    static void beside(Monster monster) {
        player.moveTo(monster.getX() - player.width() + 8, monster.getY() + monster.height() - player.height());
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
    public void ab_aSkillThatEndsOnThePlayerLeavesItFreeForTheNextSkill() throws Exception {
        // Every hit roll misses (a miss mark, no push) and every other roll is 0: the lunge.
        Actor.random = new Random() {
            public int nextInt(int bound) {
                return bound == 100 ? 99 : 0;
            }
        };
        monster(1).aiAwake = false;
        monster(2).aiAwake = false;
        final Monster monster = monster(0);
        assertTrue(Phone.waitFor(() -> monster.getState() != 4 && player.getState() == 0, 3000));
        // Just below it, within the lunge's reach: the boxes overlap where the lunge ends.
        player.moveTo(monster.getX() + 4, monster.getY() + 28);
        assertTrue("a skill", Phone.waitFor(() -> monster.getState() == 4, 10000));
        assertTrue("its end", Phone.waitFor(() -> monster.getState() != 4, 5000));
        Thread.sleep(100);
        assertFalse("kept as struck", monster.projectiles.contains(player));
    }

    @Test
    public void b_killedMonsterLeavesDropsExpAndGoldThenBlinksAway() throws Exception {
        // Every roll 0: the hit lands and every drop falls.
        Actor.random = new CombatRulesTest.Rolls(0);
        final Monster monster = monster(1);
        monster.aiAwake = false;
        monster.template.blockChance = 0;
        monster.hp = 1;
        beside(monster);
        int gold = player.inventory.gold;
        int drops = GameScreen.items.size();
        for (int i = 0; i < 5 && monster.getState() != 3; i++) {
            Phone.press(Phone.key(Canvas.FIRE));
            Phone.waitFor(() -> monster.getState() == 3, 1000);
        }
        assertEquals(3, monster.getState());
        assertEquals(gold + 15, player.inventory.gold);
        assertEquals(drops + BattleData.DROPS.length, GameScreen.items.size());
        assertEquals("Gold 15", ((MessageBox) MessageBox.list.lastElement()).text);
        assertTrue("blinked away", Phone.waitFor(() -> !monster.position.visible, 8000));
    }

    @Test
    public void ba_aDissolvedMonsterPlacedAgainCanBeStruckAndBlinksAwayAgain() throws Exception {
        final Monster monster = monster(1); // dissolved in b_
        monster.placeAt(monster.getX(), monster.getY());
        monster.hp = 1;
        monster.template.expReward = 0; // a level up would raise the hit rate that c_ counts on
        beside(monster);
        Actor.random = new CombatRulesTest.Rolls(0);
        for (int i = 0; i < 5 && monster.getState() != 3; i++) { // the first presses may pick up b_'s drops
            Phone.press(Phone.key(Canvas.FIRE));
            Phone.waitFor(() -> monster.getState() == 3, 1000);
        }
        assertEquals("struck down", 3, monster.getState());
        assertFalse("blinks first", Phone.waitFor(() -> !monster.position.visible, 300));
        assertTrue("blinked away", Phone.waitFor(() -> !monster.position.visible, 8000));
    }

    /** Holds fire for at least 60 ms, or ms as a finger does (the host repeats the key every 50 ms), then lets go. */
    static void fire(int ms) throws Exception {
        GameView view = GameView.instance;
        GameCanvasKeyAccess keys = MIDletBridge.getGameCanvasKeyAccess(view);
        int fire = view.getKeyCode(Canvas.FIRE);
        view.keyPressed(fire);
        keys.recordKeyPressed(view, Canvas.FIRE);
        for (int t = 60; t < ms; t += 50) {
            Thread.sleep(50);
            view.keyRepeated(fire);
        }
        Thread.sleep(60); // a press shorter than a frame can go unseen
        keys.recordKeyReleased(view, Canvas.FIRE);
        view.keyReleased(fire);
    }

    @Test
    public void c_tapsRunTheComboAndAHeldFireChargesAndStrikes() throws Exception {
        for (int i = 0; monster(i) != null; i++) {
            monster(i).aiAwake = false; // the AI rests, so no hit breaks the combo
        }
        final Monster monster = monster(2);
        monster.hp = 1000;
        beside(monster);
        Actor.random = new CombatRulesTest.Rolls(99); // the hit roll fails: a miss mark, no damage
        Thread.sleep(100);
        fire(0);
        assertTrue("missed", Phone.waitFor(() -> !Combat.list.isEmpty() && ((Combat) Combat.list.lastElement()).kind == 3, 500));
        assertEquals(1000, monster.hp);
        Actor.random = new CombatRulesTest.Rolls(0); // from here every hit lands
        assertTrue(Phone.waitFor(() -> player.getState() == 0, 2000));
        int step = 0;
        for (int i = 0; i < 8; i++) {
            fire(0);
            for (int k = 0; k < 3; k++) {
                Thread.sleep(25);
                step = Math.max(step, player.getState() == 8 ? player.state2 : 0);
            }
        }
        assertEquals("third combo step", 3, step);
        monster.aiAwake = false; // the combo's hits woke it, and its strike would end the hold
        assertTrue(Phone.waitFor(() -> player.getState() == 0 && monster.getState() == 0, 3000));
        beside(monster);
        // Held past 1.5 s the shield stance (state2 4) waits for a tap, which strikes.
        fire(1900);
        assertEquals(4, player.state2);
        final int hp = monster.hp;
        Thread.sleep(100);
        fire(0);
        assertTrue("charged strike", Phone.waitFor(() -> player.state2 == 6, 500));
        assertTrue("struck", Phone.waitFor(() -> monster.hp < hp, 1000));
    }

    @Test
    public void d_fireOverADropPicksItUpOrTellsTheBagIsFull() throws Exception {
        assertTrue(Phone.waitFor(() -> player.getState() == 0, 2000));
        Equipment bag = player.inventory;
        int potions = bag.plainItems[1][0];
        int drops = GameScreen.items.size();
        ItemDrops.spawn(player.getX() + 4, player.getY() + player.height() - 16, 20, Game.battleLoader.getItem(GearData.POTION, true));
        Phone.press(Phone.key(Canvas.FIRE));
        assertEquals("Nh\u1eadn B\u00ecnh m\u00e1u", ((MessageBox) MessageBox.list.lastElement()).text);
        assertEquals(potions + 1, bag.plainItems[1][0]);
        assertEquals(drops, GameScreen.items.size());
        while (bag.weapons[15] == null) {
            bag.addEquipment(new InventoryItem(GearData.SWORD), 1);
        }
        ItemDrops.spawn(player.getX() + 4, player.getY() + player.height() - 16, 20, Game.battleLoader.getEquipment(GearData.SWORD, true));
        Phone.press(Phone.key(Canvas.FIRE));
        assertEquals("T\u00fai \u0111\u00e3 \u0111\u00e0y", ((MessageBox) MessageBox.list.lastElement()).text);
        assertEquals(drops + 1, GameScreen.items.size());
    }

    @Test
    public void e_deadPlayerFallsThenGameOverAndFireGoesToTheTitleMenu() throws Exception {
        long died = System.currentTimeMillis();
        player.hp = 0;
        assertTrue("falls", Phone.waitFor(() -> player.getState() == 3 && player.position.frame >= 12, 2000));
        int center = GameView.instance.getHeight() / 2;
        // over.png (TitleData) is flat 0x800000.
        assertTrue("game over", Phone.waitFor(() -> Phone.pixel(120, center) == 0x800000, 9000));
        assertTrue("5 s after the fall", System.currentTimeMillis() - died >= 5000);
        fire(1500); // a long press must not also take the title menu's entry
        Thread.sleep(1000);
        assertEquals("title menu", "2 1", GameView.screenState + " " + TitleScreen.screenState);
    }
}
