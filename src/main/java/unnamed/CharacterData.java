package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Start data of a playable character, read from /battlefile/character/<index>: name, class, start
 * level, starting gear, body sprite keys and the skills learned on reaching a level.
 */
public final class CharacterData {

    public String name;
    public int classId = -1;
    public short level = 1;
    public int weaponId;
    public int shieldId;
    public int armorId;
    public int accessoryId;
    public char[] walkAnimChars = new char[0];
    public char[] attackAnimChars = new char[0];
    /** Rows of {level, skill id}. */
    public int[][] learnTable = new int[0][2];

    /**
     * Field order: UTF name, int classId, short level, int weapon, shield, armour and accessory
     * ids, UTF walk and attack sprite keys, byte row count, per row short level and int skill id.
     * A missing file throws, which Player.load catches.
     */
    public static CharacterData load(int index) {
        CharacterData data = new CharacterData();
        DataInputStream input = new DataInputStream(CharacterData.class.getResourceAsStream("/battlefile/character/" + index));
        try {
            data.name = input.readUTF();
            data.classId = input.readInt();
            data.level = input.readShort();
            data.weaponId = input.readInt();
            data.shieldId = input.readInt();
            data.armorId = input.readInt();
            data.accessoryId = input.readInt();
            data.walkAnimChars = input.readUTF().toCharArray();
            data.attackAnimChars = input.readUTF().toCharArray();
            data.learnTable = new int[input.readByte()][2];
            for (int i = 0; i < data.learnTable.length; i++) {
                data.learnTable[i][0] = input.readShort();
                data.learnTable[i][1] = input.readInt();
            }
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }
}
