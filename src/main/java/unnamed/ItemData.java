package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One equipment record read from /battlefile/equipment/<id>. type is the kind of piece: 0 to 3
 * weapons (1 and 3 two-handed), 4 shield, 5 to 7 the other slots. Icons are 16x16 cells of
 * /images/equip.png, one row per type.
 */
public final class ItemData {

    public int id;
    public String name;
    public String tooltip;
    public byte type;
    public byte iconIndex;
    /** Body sub-sprite of a hand piece, and the aura drawn with it. */
    public String spritePath;
    public String auraPath;
    public short hpBonus;
    public short mpBonus;
    public short attack;
    public short defense;
    public short hitBonus;
    public short critBonus;
    public short defenseBonus;
    public short skillBonus;
    public short luck;
    public short agility;
    public short resistance;
    public short evasion;
    public short magicPower;
    /** Percent added to the stat of the type (1 agility, 2 luck, 3 resistance, 4 evasion). */
    public short categoryBonus;
    public short expBonus;
    public short dropBonus;
    private static Image iconImage;
    /** One icon cell, for its size. */
    public static Sprite iconCell;

    static {
        iconCell = Drawing.createSprite(iconImage = Drawing.loadImage("/images/equip.png"), 16, 16);
    }

    /**
     * The field order is fixed: name, tooltip, type, iconIndex, spritePath, auraPath, then the
     * shorts in the order they are declared.
     */
    public ItemData(int id, DataInputStream input) {
        this.id = id;
        try {
            this.name = input.readUTF();
            this.tooltip = input.readUTF();
            this.type = input.readByte();
            this.iconIndex = input.readByte();
            this.spritePath = input.readUTF();
            this.auraPath = input.readUTF();
            this.hpBonus = input.readShort();
            this.mpBonus = input.readShort();
            this.attack = input.readShort();
            this.defense = input.readShort();
            this.hitBonus = input.readShort();
            this.critBonus = input.readShort();
            this.defenseBonus = input.readShort();
            this.skillBonus = input.readShort();
            this.luck = input.readShort();
            this.agility = input.readShort();
            this.resistance = input.readShort();
            this.evasion = input.readShort();
            this.magicPower = input.readShort();
            this.categoryBonus = input.readShort();
            this.expBonus = input.readShort();
            this.dropBonus = input.readShort();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A piece held in the hand: a weapon or a shield. */
    public final boolean isHandPiece() {
        return this.type >= 0 && this.type <= 4;
    }

    /** A sprite whose only frame is the icon in column iconIndex of the type's row. */
    public static Sprite createSprite(int type, int iconIndex) {
        int size = iconCell.getWidth();
        return new Sprite(Image.createImage(iconImage, iconIndex * size, type * size, size, size, Sprite.TRANS_NONE));
    }
}
