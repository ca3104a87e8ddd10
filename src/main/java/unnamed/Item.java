package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

/**
 * A consumable read from /battlefile/thing/<id>. Using one changes hp, mp, attack and defense and
 * starts a timed entry of duration seconds. Icons are 16x16 frames of /images/item.png.
 */
public final class Item {

    public int id;
    public String name;
    public byte iconIndex;
    public boolean usable;
    public short requiredLevel;
    public short hpChange;
    public short mpChange;
    public short attackGain;
    public short defenseGain;
    public short duration;
    /** Effect sprite played on the player when used, or "". */
    public String effectName;
    public static Sprite iconSprite;

    static {
        iconSprite = Drawing.loadSheet("/images/item.png", 16, 16);
    }

    /** The field order is fixed: the fields in the order they are declared, from name. */
    public Item(int id, DataInputStream input) {
        this.id = id;
        try {
            this.name = input.readUTF();
            this.iconIndex = input.readByte();
            this.usable = input.readBoolean();
            this.requiredLevel = input.readShort();
            this.hpChange = input.readShort();
            this.mpChange = input.readShort();
            this.attackGain = input.readShort();
            this.defenseGain = input.readShort();
            this.duration = input.readShort();
            this.effectName = input.readUTF();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
