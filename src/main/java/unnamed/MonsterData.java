package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One monster type read from /battlefile/monster/id: UTF name, short level, int maxHp, maxMp,
 * short attack, defense, defenseBonus, critRate, blockChance, agility, byte statType, UTF spriteId
 * (a sprite under /animation/man/), boolean startFlipped, startsAsleep, byte skill count with an
 * int skill id per slot (0 for an empty slot), byte drop count with int item id and int chance
 * per drop, UTF deathSound (the effect played when it dies), int expReward, int goldReward.
 */
public final class MonsterData {
    public int id;
    public String name;
    public short level;
    public int maxHp;
    public int maxMp;
    public short attack;
    public short defense;
    public short defenseBonus;
    public short critRate;
    public short blockChance;
    public short agility;
    public byte statType;
    public String spriteId;
    public boolean startFlipped;
    public boolean startsAsleep;
    public SkillInfo[] skills;
    public int[][] drops;
    public String deathSound;
    public int expReward;
    public int goldReward;

    public MonsterData(int id, DataInputStream input) {
        this.id = id;
        try {
            this.name = input.readUTF();
            this.level = input.readShort();
            this.maxHp = input.readInt();
            this.maxMp = input.readInt();
            this.attack = input.readShort();
            this.defense = input.readShort();
            this.defenseBonus = input.readShort();
            this.critRate = input.readShort();
            this.blockChance = input.readShort();
            this.agility = input.readShort();
            this.statType = input.readByte();
            this.spriteId = input.readUTF();
            this.startFlipped = input.readBoolean();
            this.startsAsleep = input.readBoolean();
            this.skills = new SkillInfo[input.readByte()];
            for (int i = 0; i < this.skills.length; ++i) {
                int skillId = input.readInt();
                this.skills[i] = skillId > 0 ? Game.battleLoader.getSkill(skillId, true) : null;
            }
            this.drops = new int[input.readByte()][2];
            for (int i = 0; i < this.drops.length; ++i) {
                this.drops[i][0] = input.readInt();
                this.drops[i][1] = input.readInt();
            }
            this.deathSound = input.readUTF();
            this.expReward = input.readInt();
            this.goldReward = input.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
