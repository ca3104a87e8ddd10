package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import core.Phone;
import data.GearData;

/** The digit keys in the scene use what the active set holds on them. */
public class KeyJobTest {
    static Player player;

    @BeforeClass
    public static void newGame() throws Exception {
        MonsterJobTest.newGame();
        player = MonsterJobTest.player;
    }

    @Test
    public void keysUseTheSkillAndTheItemOnThem() throws Exception {
        Equipment inventory = player.inventory;
        inventory.extraIds[inventory.activeSet][2] = GearData.DASH;
        inventory.extraIds[inventory.activeSet][0] = GearData.POTION;
        final int mp = player.mp;
        Phone.press(Canvas.KEY_NUM1);
        assertTrue("skill paid", Phone.waitFor(() -> player.mp < mp, 1000));
        assertTrue("skill over", Phone.waitFor(() -> player.getState() == 0, 5000));
        // MP comes back over time: a tenth every 2.5 s with the armour's magic power 1000.
        final int spent = player.mp;
        assertTrue("mp back", Phone.waitFor(() -> player.mp > spent, 4000));
        player.hp -= 100;
        final int hp = player.hp;
        Phone.press(Canvas.KEY_STAR);
        assertTrue("healed", Phone.waitFor(() -> player.hp >= hp + 50, 1000));
        // A consumable with a duration starts its timed entry, which counts down.
        inventory.addItem(Game.battleLoader.getItem(GearData.TONIC, true), 1);
        inventory.extraIds[inventory.activeSet][1] = GearData.TONIC;
        Phone.press(Canvas.KEY_POUND);
        final int[] entry = inventory.findTimedEntry(GearData.TONIC);
        assertTrue("timed entry", entry != null && entry[1] > 29000);
        assertTrue("counts down", Phone.waitFor(() -> entry[1] <= 29000, 1500));
    }
}
