/*
 * Holds one skill's data, read field by field from a stream by the constructor, together with a
 * skill icon strip that is loaded once for all skills in the static initialiser and cut into 16x16
 * frames. meetsRequirements checks the weapons in the player's active equipment set against the
 * skill's requirement code. createDimmedIcon cuts this skill's icon out of the strip and returns a
 * darkened copy.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SkillInfo {

    public int skillId;
    public int[][] requirements;
    public String name;
    public String description;
    public byte type;
    public byte iconIndex;
    public short mpCost;
    public short hpCost;
    public short damage;
    public short hitBonus;
    public short agilityBonus;
    public short evasionBonus;
    public byte element;
    public byte requirementType;
    public String bodySpriteName = null;
    public String effectName;
    public byte animState;
    public short duration;
    public short manaCost;
    public short runDistance;
    public short luckBonus;
    public short resistanceBonus;
    public byte targetType;
    public byte moveDistance;
    /**
     * Icons sit side by side in one row of this image; iconIndex picks the column, as the x offset
     * in createDimmedIcon shows.
     */
    private static Image iconImage;
    public static Sprite iconSprite;
    public String shapeSpriteName;

    static {
        iconSprite = Drawing.createSprite(iconImage = Drawing.loadImage("/images/skillicon.png"), 16, 16);
    }

    public SkillInfo(int skillId, DataInputStream input) {
        this.skillId = skillId;
        this.load(input);
    }

    /**
     * Field order is fixed. The hit and agility bonuses are stored as bytes and widened to shorts,
     * and one int, one boolean and one byte are read and discarded so the following fields stay
     * aligned. On an IOException the fields not yet read keep their defaults.
     */
    private void load(DataInputStream input) {
        try {
            this.name = input.readUTF();
            this.type = input.readByte();
            this.iconIndex = input.readByte();
            this.description = input.readUTF();
            this.hitBonus = input.readByte();
            this.agilityBonus = input.readByte();
            this.mpCost = input.readShort();
            this.hpCost = input.readShort();
            input.readInt();
            this.damage = input.readShort();
            this.evasionBonus = input.readByte();
            input.readBoolean();
            this.element = input.readByte();
            input.readByte();
            this.duration = input.readShort();
            this.manaCost = input.readShort();
            this.runDistance = input.readShort();
            this.luckBonus = input.readShort();
            this.resistanceBonus = input.readShort();
            this.animState = input.readByte();
            // A count byte gives the number of requirement rows, and each row holds four ints.
            this.requirements = new int[input.readByte()][4];

            for (int i = 0; i < this.requirements.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    this.requirements[i][j] = input.readInt();
                }
            }

            this.targetType = input.readByte();
            this.effectName = input.readUTF();
            this.shapeSpriteName = input.readUTF();
            this.requirementType = input.readByte();
            this.bodySpriteName = input.readUTF();
            this.moveDistance = input.readByte();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Slot 0 of the active set is the main hand and slot 1 the off hand. Codes 1, 3, 4, 6 and 7
     * need a main item of type 0, 1, 2, 3 and 4 respectively; codes 2 and 5 need main type 0 or 2
     * plus an off-hand item of type 4; any other code always passes.
     */
    public final boolean meetsRequirements(Player player) {
        InventoryItem mainSlot = player.inventory.equipSlots[player.inventory.activeSet][0];
        InventoryItem offSlot = player.inventory.equipSlots[player.inventory.activeSet][1];
        if (this.requirementType == 1) {
            return mainSlot != null && mainSlot.getData(false).type == 0;
        } else if (this.requirementType == 2) {
            return mainSlot != null && mainSlot.getData(false).type == 0?(offSlot != null && offSlot.getData(false).type == 4):false;
        } else if (this.requirementType == 3) {
            return mainSlot != null && mainSlot.getData(false).type == 1;
        } else if (this.requirementType == 4) {
            return mainSlot != null && mainSlot.getData(false).type == 2;
        } else if (this.requirementType == 5) {
            return mainSlot != null && mainSlot.getData(false).type == 2?(offSlot != null && offSlot.getData(false).type == 4):false;
        } else if (this.requirementType == 6) {
            return mainSlot != null && mainSlot.getData(false).type == 3;
        } else {
            return this.requirementType == 7?(mainSlot != null && mainSlot.getData(false).type == 4):true;
        }
    }

    public final String toString() {
        return "Skill number" + this.skillId;
    }

    public final Image createDimmedIcon(int index) {
        try {
            int[] pixels = new int[iconSprite.getWidth() * iconSprite.getHeight()];
            // Copies one icon-sized block starting at x = iconIndex × icon width and y 0 from the
            // strip.
            iconImage.getRGB(pixels, 0, iconSprite.getWidth(), this.iconIndex * iconSprite.getWidth(), 0, iconSprite.getWidth(), iconSprite.getHeight());

            // darken each colour channel to 60%, keeping alpha
            for (int i = 0; i < pixels.length; ++i) {
                // Each colour channel is scaled to 60% with integer division, so a channel of 200
                // becomes 120; the mask -16777216 keeps the alpha byte unchanged.
                int blue = (pixels[i] & 255) * 60 / 100;
                int green = (pixels[i] >> 8 & 255) * 60 / 100;
                int red = (pixels[i] >> 16 & 255) * 60 / 100;
                pixels[i] = (pixels[i] & -16777216) + (red << 16) + (green << 8) + blue;
            }

            Image image;
            // The last argument true makes the new image keep the per-pixel alpha; any failure
            // returns null.
            return image = Image.createRGBImage(pixels, iconSprite.getWidth(), iconSprite.getHeight(), true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
