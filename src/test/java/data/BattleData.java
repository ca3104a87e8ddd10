package data;

import static data.ArtData.open;
import static data.ArtData.png;
import static data.ArtData.shorts;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the monster type SceneData places (/battlefile/monster/MONSTER, as unnamed.MonsterData
 * reads it), its two skills (/battlefile/skill/1704001 and 1704002, in SkillInfo's layout), the
 * shared AI table /battlefile/ai/-1, the monster's sprites and the HUD's soft key images.
 */
public final class BattleData {
	public static final int MONSTER = SceneData.MONSTER;
	/**
	 * Slot 0: a lunge (animState 1) out and back; slot 1: a charge (animState 3) that runs moveDistance
	 * px and adds 8 attack. Both strike through the monster's sprite boxes.
	 */
	public static final int LUNGE = 1704001, CHARGE = 1704002;
	/** Drops {item id, chance}: the consumable 1101001 and the equipment piece 1201001. */
	public static final int[][] DROPS = {{1101001, 60}, {1201001, 30}};
	/** AI: sight 40 px per unit (findNearest(m, 3) notices within 120 px); per slot {distance, weight}. */
	public static final int SIGHT = 40;
	public static final int[][] SLOTS = {{36, 3}, {90, 1}};

	public static void main(String[] args) throws IOException {
		DataOutputStream out = open("/battlefile/monster/" + MONSTER);
		out.writeUTF("Slime");
		out.writeShort(1); // level
		out.writeInt(60); // maxHp
		out.writeInt(0); // maxMp
		shorts(out, 24, 3, 10, 5, 10, 70); // attack, defense, defenseBonus, critRate, blockChance, agility
		out.writeByte(0); // statType
		out.writeUTF("6001");
		out.writeBoolean(false); // startFlipped
		out.writeBoolean(false); // startsAsleep: the AI runs from the start
		out.writeByte(2);
		out.writeInt(LUNGE);
		out.writeInt(CHARGE);
		out.writeByte(DROPS.length);
		for (int[] drop : DROPS) {
			out.writeInt(drop[0]);
			out.writeInt(drop[1]);
		}
		out.writeUTF("23"); // deathSound: the effect sprite played when it dies
		out.writeInt(30); // expReward
		out.writeInt(15); // goldReward
		out.close();

		// Each hit deals 100% (row 0 value 10) and pushes the player back with action 1.
		skill(LUNGE, "C\u1eafn", 1, 0, 50);
		skill(CHARGE, "H\u00fac", 3, 8, 100);

		out = open("/battlefile/ai/-1");
		out.writeShort(SIGHT);
		out.writeByte(SLOTS.length);
		for (int[] slot : SLOTS) {
			out.writeShort(slot[0]);
			out.writeByte(slot[1]);
		}
		out.close();

		// Monster rows: idle 0, walk and dying 4, hit 8, bounce 12, skill 16 and its second row 20.
		ArtData.writeSprite("man", "6001", 32, 32, 24, 0xC04080);
		png("/images/interface1/softkey.png", 32, 16, 0x404040);
		png("/images/interface1/softmenu.png", 32, 16, 0x806020);
	}

	/** A monster skill with no cost: animState is its motion, moveDistance how far it moves. */
	private static void skill(int id, String name, int animState, int attackBonus, int moveDistance) throws IOException {
		DataOutputStream out = open("/battlefile/skill/" + id);
		out.writeUTF(name);
		out.writeByte(0); // type
		out.writeByte(0); // iconIndex
		out.writeUTF(name);
		out.writeByte(0);
		out.writeByte(0);
		shorts(out, 0, 0); // mpCost, hpCost
		out.writeInt(0);
		out.writeShort(0); // damage
		out.writeByte(0);
		out.writeBoolean(false);
		out.writeByte(10); // element: added to the monster's agility for its hit roll
		out.writeByte(0);
		shorts(out, 0, attackBonus, 0, 0, 0); // duration, manaCost (attack bonus), runDistance, luckBonus, resistanceBonus
		out.writeByte(animState);
		out.writeByte(1);
		for (int v : new int[] {10, 1, 0, 0}) {
			out.writeInt(v);
		}
		out.writeByte(0); // targetType
		out.writeUTF(""); // effectName
		out.writeUTF(""); // shapeSpriteName: no thrown shape
		out.writeByte(0); // requirementType
		out.writeUTF(""); // bodySpriteName
		out.writeByte(moveDistance);
		out.close();
	}

}
