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
        player.hp -= 100;
        final int hp = player.hp;
        Phone.press(Canvas.KEY_STAR);
        assertTrue("healed", Phone.waitFor(() -> player.hp >= hp + 50, 1000));
    }
}
