package data;

import static data.ArtData.open;
import static data.ArtData.png;
import static data.ArtData.shorts;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the player's data: character 1301001 and its class 1, the equipment and consumables, the
 * player's skills (in SkillInfo's layout), their icons and the sprites they name. Body, weapon and
 * combo sprites carry 28 animations: Player's rows reach column 3 + 24.
 */
public final class GearData {
	public static final int CHARACTER = 1301001, CLASS = 1;
	public static final int SWORD = 1201001, GREATSWORD = 1202001, SHIELD = 1204001, ARMOUR = 1206001, RING = 1207001, AMULET = 1207002;
	public static final int POTION = 1101001, TONIC = 1101002;
	/** Learned at level 1 and at level 2 (CharacterData's learn table). */
	public static final int DASH = 1705001, SLASH = 1705002, LEARN2 = 2;
	/** Class level rows: maxHp, maxMp, attack, defense, hitRate, critRate, blockChance, dodge, luck, expNeeded. */
	public static final int[] LEVEL1 = {200, 80, 20, 5, 90, 5, 10, 5, 10, 50};

	public static void main(String[] args) throws IOException {
		DataOutputStream out = open("/battlefile/character/" + CHARACTER);
		out.writeUTF("Ki\u1ebfm kh\u00e1ch");
		out.writeInt(CLASS);
		out.writeShort(1);
		for (int id : new int[] {SWORD, SHIELD, ARMOUR, RING}) {
			out.writeInt(id);
		}
		out.writeUTF("80");
		out.writeUTF("81");
		out.writeByte(2);
		out.writeShort(1);
		out.writeInt(DASH);
		out.writeShort(LEARN2);
		out.writeInt(SLASH);
		out.close();

		out = open("/battlefile/class/" + CLASS);
		out.writeByte(10);
		for (int level = 0; level < 10; level++) {
			for (int i = 0; i < LEVEL1.length; i++) {
				out.writeShort(LEVEL1[i] + LEVEL1[i] * level / 5);
			}
		}
		out.close();

		// type, icon, sprite, attack, defense, hitBonus, defenseBonus, expBonus, dropBonus
		equipment(SWORD, "Ki\u1ebfm s\u1eaft", 0, 0, "1201001", 8, 0, 5, 0, 0, 0);
		equipment(GREATSWORD, "\u0110\u1ea1i \u0111ao", 1, 1, "1202001", 16, 0, 0, 0, 0, 0);
		equipment(SHIELD, "Khi\u00ean g\u1ed7", 4, 0, "1204001", 0, 4, 0, 5, 0, 0);
		equipment(ARMOUR, "\u00c1o da", 6, 0, "", 0, 6, 0, 0, 0, 0);
		equipment(RING, "Nh\u1eabn", 7, 0, "", 0, 0, 0, 0, 20, 0);
		equipment(AMULET, "B\u00f9a", 7, 1, "", 0, 0, 0, 0, 0, 20);

		item(POTION, "B\u00ecnh m\u00e1u", 0, 50, 0, 0, 0, 0, "");
		item(TONIC, "Thu\u1ed1c l\u1ef1c", 1, 0, 20, 5, 2, 30, "5070");

		// weapon skills: 4 combo rows {damage code, action on a kill}; requirement 1, 3, 6 = weapon type 0, 1, 3
		int[][] combo = {{9, 1}, {10, 1}, {12, 2}, {15, 3}};
		skill(1701001, "Ki\u1ebfm ph\u00e1p", 0, 0, 0, 0, 0, 0, 0, combo, 1);
		skill(1702001, "\u0110ao ph\u00e1p", 0, 1, 0, 0, 4, 0, 0, combo, 3);
		skill(1703001, "Cung ph\u00e1p", 0, 2, 0, 0, 2, 0, 0, combo, 6);
		// learned: hp cost, mp cost, damage, runDistance (px), animState 1, for a weapon of type 0 or any
		skill(DASH, "\u0110\u1ed9t k\u00edch", 1, 3, 0, 10, 15, 60, 1, new int[][] {{12, 2}}, 1);
		skill(SLASH, "Tr\u1ea3m phong", 1, 4, 10, 20, 30, 30, 1, new int[][] {{14, 3}}, 0);

		for (String key : new String[] {"79", "80", "81", "1201001", "1202001", "1204001", "1701001", "1702001", "1703001"}) {
			ArtData.writeSprite("man", key, 24, 32, 28, key.startsWith("12") ? 0x909090 : 0x3050C0);
		}
		ArtData.writeSprite("man", "1705001", 24, 32, 4, 0x3070E0);
		ArtData.writeSprite("man", "1705002", 24, 32, 4, 0x3090E0);
		ArtData.writeSprite("man", "17", 16, 8, 1, 0xFFFF00); // over a drop that fire picks up
		for (String key : new String[] {"21", "22", "23", "24", "26", "5050", "5070"}) {
			ArtData.writeSprite("man", key, 24, 24, 4, 0xFFFFFF);
		}
		ArtData.writeSprite("man", "5064", 32, 48, 1, 0xFFE040); // level up
		png("/images/skillicon.png", 80, 16, 0x40C0FF);
		png("/images/item.png", 32, 16, 0xE04040);
		png("/images/equip.png", 32, 128, 0xC0C0C0); // a row of two icons per type 0 to 7
	}

	private static void equipment(int id, String name, int type, int icon, String sprite, int attack, int defense,
			int hitBonus, int defenseBonus, int expBonus, int dropBonus) throws IOException {
		DataOutputStream out = open("/battlefile/equipment/" + id);
		out.writeUTF(name);
		out.writeUTF(name);
		out.writeByte(type);
		out.writeByte(icon);
		out.writeUTF(sprite);
		out.writeUTF(""); // auraPath
		// hpBonus, mpBonus, attack, defense, hitBonus, critBonus, defenseBonus, skillBonus, luck, agility,
		// resistance, evasion, magicPower, categoryBonus, expBonus, dropBonus
		shorts(out, 0, 0, attack, defense, hitBonus, 0, defenseBonus, type == 4 ? 20 : 0, 0, 0, 0, 0, type == 6 ? 1000 : 100, 0, expBonus, dropBonus);
		out.close();
	}

	private static void item(int id, String name, int icon, int hp, int mp, int attack, int defense, int seconds, String effect)
			throws IOException {
		DataOutputStream out = open("/battlefile/thing/" + id);
		out.writeUTF(name);
		out.writeByte(icon);
		out.writeBoolean(true);
		shorts(out, 0, hp, mp, attack, defense, seconds); // requiredLevel, hpChange, mpChange, attackGain, defenseGain, duration
		out.writeUTF(effect);
		out.close();
	}

	/** bodySpriteName is the skill's body sprite, named by its id. */
	private static void skill(int id, String name, int type, int icon, int hpCost, int mpCost, int damage, int runDistance,
			int animState, int[][] rows, int requirement) throws IOException {
		DataOutputStream out = open("/battlefile/skill/" + id);
		out.writeUTF(name);
		out.writeByte(type);
		out.writeByte(icon);
		out.writeUTF(name);
		out.writeByte(0); // hitBonus
		out.writeByte(0); // agilityBonus
		shorts(out, mpCost, hpCost); // mpCost, hpCost
		out.writeInt(0);
		out.writeShort(damage);
		out.writeByte(0); // evasionBonus
		out.writeBoolean(false);
		out.writeByte(0); // element
		out.writeByte(0);
		shorts(out, 0, mpCost, runDistance, 0, 0); // duration, manaCost, runDistance, luckBonus, resistanceBonus
		out.writeByte(animState);
		out.writeByte(rows.length);
		for (int[] row : rows) {
			for (int v : new int[] {row[0], row[1], 0, 0}) {
				out.writeInt(v);
			}
		}
		out.writeByte(0); // targetType
		out.writeUTF(""); // effectName
		out.writeUTF("");
		out.writeByte(requirement);
		out.writeUTF(String.valueOf(id));
		out.writeByte(1);
		out.close();
	}

}
