/*
 * Checks Sprite2 frame timing on a two-step animation built in code, and checks that
 * CollisionRegion attack boxes hit by type and follow mirroring.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The frame timing and collision box rules that walking, attacks and effects rest on. */
public class SpriteRulesTest {
    /** One animation of two steps: 100 ms, then 50 ms. */
    private static Sprite2 twoSteps() {
        Sprite2 sprite = new Sprite2();
        // Each step is four shorts with its duration last: 100 and 50 ms in animation 0, and a
        // second animation of one 10 ms step.
        sprite.frames = new short[][] {{0, 0, 0, 100, 0, 0, 0, 50}, {0, 0, 0, 10}};
        sprite.setFrame(0);
        return sprite;
    }

    @Test
    public void advanceLoopsAndTellsTheWrap() {
        Sprite2 sprite = twoSteps();
        assertEquals(150, sprite.getDuration());
        // 120 ms passes the first step's 100 without reaching 150. 40 more makes 160, which wraps
        // and leaves counter at 10. At animSpeed 200 the 45 ms counts double: 10 + 90 = 100
        // reaches step 1.
        assertFalse(sprite.advance(120));
        assertEquals(1, sprite.frameIndex);
        assertTrue(sprite.advance(40));
        assertEquals(0, sprite.frameIndex);
        assertEquals(10, sprite.counter);
        sprite.animSpeed = 200;
        assertFalse(sprite.advance(45));
        assertEquals(1, sprite.frameIndex);
    }

    @Test
    public void tickPlaysOnceAndHoldsTheLastStep() {
        Sprite2 sprite = twoSteps();
        // tick returns true once 150 ms is reached and stays true on later calls, holding step 1
        // instead of looping.
        assertFalse(sprite.tick(120));
        assertTrue(sprite.tick(30));
        assertTrue(sprite.tick(500));
        assertEquals(1, sprite.frameIndex);
        sprite.setFrame(0);
        assertFalse(sprite.tick(10));
        // nextFrame walks the two animations 0, 1 and back to 0.
        sprite.nextFrame();
        sprite.nextFrame();
        assertEquals(0, sprite.frame);
    }

    @Test
    public void attackBoxesFollowMirroringAndType() {
        CollisionRegion region = new CollisionRegion();
        region.boxes = new CollisionRect[] {new CollisionRect((byte) 1, 0, 4, 8, 8), new CollisionRect((byte) 0, 24, 4, 8, 8)};
        region.width = 32;
        region.height = 32;
        // A target 6x6 at the sprite's left edge, and one at its right edge; the sprite is at 100, 50.
        assertTrue(region.overlaps(98, 54, 6, 6, 100, 50, 1));
        // Box 0 is type 1 at 100..108, 54..62. The target at 127 meets only the type 0 box, and
        // the target at y 40 ends at 46, above box 0.
        assertFalse(region.overlaps(127, 54, 6, 6, 100, 50, 1));
        assertFalse(region.overlaps(98, 40, 6, 6, 100, 50, 1));
        region.mirrored = true;
        assertFalse(region.overlaps(98, 54, 6, 6, 100, 50, 1));
        assertTrue(region.overlaps(127, 54, 6, 6, 100, 50, 1));
        // Mirrored, box 0 moves to 100 + 32 - 0 - 8 = 124, so the right target hits and the left
        // one misses.
        assertEquals(124, region.boxes[0].getLeft(100, 32, 32, true));
    }
}
