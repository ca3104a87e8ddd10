package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * The 16 by 16 frame that marks a key slot; the skill menu centres skill icons in the slot cells by
 * its size.
 */
final class Badge
{
    static Sprite sprite = SkillInfo.iconSprite;
}
