/*
 * Loads battle resources (effect sprites, skills, equipment, monsters, AI tables and items) and
 * keeps them in Hashtables, one per kind, keyed by sprite name or by the id as a decimal string.
 * Each getter checks its table first. On a miss it either loads the sprite with Sprite2.load or
 * opens a classpath resource under /battlefile/ and passes the DataInputStream to the matching
 * data constructor, storing the result where the call allows it. playEffect resolves a sprite
 * through getEffect and claims one of 20 fixed slots, recording it in activeEffects. clearCaches
 * empties all seven tables, both lists and the slot flags in one pass.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import core.GameView;

public final class BattleDataLoader {
    /**
     * Filled only by getEffect, keyed by sprite name; monsterEffectCache loads from the same path
     * but is a separate table.
     */
    private Hashtable effectCache;
    private Hashtable skillCache;
    private Hashtable aiCache;
    private Hashtable itemCache;
    private Hashtable equipmentCache;
    private Hashtable monsterEffectCache;
    private Hashtable monsterCache;
    private Vector loadedEntries;
    /**
     * Alternating entries: an effect name String followed by that effect's short[5] slot array, so
     * readers must step through it in pairs.
     */
    public Vector activeEffects;
    /**
     * 20 slots of 5 shorts: x, y, two values zeroed when claimed, and an in-use flag at index 4 (1
     * used, 0 free).
     */
    private short[][] effectSlots;

    public BattleDataLoader() {
        new Vector();
        effectSlots = new short[20][5];
        activeEffects = new Vector();
        effectCache = new Hashtable();
        skillCache = new Hashtable();
        aiCache = new Hashtable();
        itemCache = new Hashtable();
        equipmentCache = new Hashtable();
        monsterEffectCache = new Hashtable();
        monsterCache = new Hashtable();
        loadedEntries = new Vector();
        this.clearCaches();
    }

    /**
     * Only index 4 of each slot is reset. The other values are overwritten when playEffect
     * reclaims the slot, and activeEffects is emptied in the same call so it never points at freed
     * slots.
     */
    public final void clearCaches() {
        effectCache.clear();
        skillCache.clear();
        itemCache.clear();
        equipmentCache.clear();
        aiCache.clear();
        monsterEffectCache.clear();
        monsterCache.clear();
        loadedEntries.removeAllElements();
        activeEffects.removeAllElements();
        for (int slot = 0; slot < effectSlots.length; ++slot) {
            effectSlots[slot][4] = 0;
        }
        System.gc();
    }

    /**
     * A failed load is not cached, so every later call with the same name tries Sprite2.load again
     * and returns null again.
     */
    public final Sprite2 getEffect(String name) {
        if (effectCache.containsKey(name)) {
            return (Sprite2) effectCache.get(name);
        } else {
            Sprite2 effect;
            if ((effect = Sprite2.load(name, GameView.manPath)) != null) {
                effectCache.put(name, effect);
                return effect;
            } else {
                System.out.println("Special effects" + name + "no information");
                return null;
            }
        }
    }

    /**
     * Centres the sprite in the given box with truncating division, for example x=10, width=40,
     * effect width 20 gives x=20, and a 21-wide sprite in a 16-wide box gives an offset of -2. If
     * all 20 slots are in use, the effect is dropped without any message.
     */
    public final void playEffect(String name, int x, int y, int width, int height) {
        Sprite2 effect = this.getEffect(name);
        x += (width - effect.width) / 2;
        y += (height - effect.height) / 2;

        // Take the first free slot; slot[4] marks it as in use
        for (int slot = 0; slot < effectSlots.length; ++slot) {
            if (effectSlots[slot][4] == 0) {
                effectSlots[slot][0] = (short) x;
                effectSlots[slot][1] = (short) y;
                effectSlots[slot][2] = 0;
                effectSlots[slot][3] = 0;
                effectSlots[slot][4] = 1;
                // The name goes in before the slot array, which keeps the pair order that
                // activeEffects relies on.
                activeEffects.addElement(name);
                activeEffects.addElement(effectSlots[slot]);
                return;
            }
        }

    }

    /**
     * With cache false, the skill is read from the resource on every call and not retained. The
     * stream is closed after SkillInfo has read it, and a failed close is only printed, so the
     * skill is still returned.
     */
    public final SkillInfo getSkill(int id, boolean cache) {
        String key = String.valueOf(id);
        if (skillCache.containsKey(key)) {
            return (SkillInfo) skillCache.get(key);
        } else {
            InputStream input;
            if ((input = this.getClass().getResourceAsStream("/battlefile/skill/" + id)) != null) {
                DataInputStream stream = new DataInputStream(input);
                SkillInfo skill = new SkillInfo(id, stream);
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cache) {
                    skillCache.put(key, skill);
                }

                return skill;
            } else {
                System.out.println("Skill number" + id + "no information");
                return null;
            }
        }
    }

    /**
     * An id of 0 or below returns null at once, without touching the cache or any resource.
     */
    public final ItemData getEquipment(int id, boolean cache) {
        if (id > 0) {
            String key = String.valueOf(id);
            if (equipmentCache.containsKey(key)) {
                return (ItemData) equipmentCache.get(key);
            } else {
                InputStream input;
                if ((input = this.getClass().getResourceAsStream("/battlefile/equipment/" + id)) != null) {
                    DataInputStream stream = new DataInputStream(input);
                    ItemData equipment = new ItemData(id, stream);
                    if (cache) {
                        equipmentCache.put(key, equipment);
                    }

                    return equipment;
                } else {
                    System.out.println("Equipment number" + id + "no information");
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    // Loaded monsters are not stored in the cache
    public final MonsterData getMonster(int id) {
        String key = String.valueOf(id);
        if (monsterCache.containsKey(key)) {
            return (MonsterData) monsterCache.get(key);
        } else {
            InputStream input;
            if ((input = this.getClass().getResourceAsStream("/battlefile/monster/" + id)) != null) {
                DataInputStream stream = new DataInputStream(input);
                // As in getSkill, a failed close is printed and the monster is still returned.
                MonsterData monster = new MonsterData(id, stream);

                try {
                    stream.close();
                } catch (Exception e) {
                    Exception error = e;
                    e.printStackTrace();
                }

                return monster;
            } else {
                System.out.println("Monster number" + id + "no information");
                return null;
            }
        }
    }

    /**
     * Shares GameView.manPath with getEffect but not its table, so a name requested through both
     * getters is loaded and held twice.
     */
    public final Sprite2 getMonsterEffect(String name) {
        if (monsterEffectCache.containsKey(name)) {
            return (Sprite2) monsterEffectCache.get(name);
        } else {
            Sprite2 effect;
            if ((effect = Sprite2.load(name, GameView.manPath)) != null) {
                monsterEffectCache.put(name, effect);
                return effect;
            } else {
                System.out.println("monster" + name + "no information");
                return null;
            }
        }
    }

    // Always uses the shared AI table with id -1, whatever id is passed
    public final AiData getAi(int id) {
        String key = String.valueOf(-1);
        if (aiCache.containsKey(key)) {
            return (AiData) aiCache.get(key);
        } else {
            InputStream input;
            if ((input = this.getClass().getResourceAsStream("/battlefile/ai/" + -1)) != null) {
                DataInputStream stream = new DataInputStream(input);
                AiData ai = new AiData(-1, stream);
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                aiCache.put(key, ai);
                return ai;
            } else {
                // When the /battlefile/ai/-1 resource is missing, a default AiData from the
                // no-argument constructor is cached under the same key. Later calls then return it
                // without looking for the resource again.
                key = String.valueOf(-1);
                if (aiCache.containsKey(key)) {
                    return (AiData) aiCache.get(key);
                } else {
                    AiData ai = new AiData();
                    aiCache.put(key, ai);
                    return ai;
                }
            }
        }
    }

    // Ids starting with 11 are items, with 12 equipment
    public final Object getObject(int id, boolean cache) {
        // Tests the decimal text, not the numeric range. For example, 1105 gives an item, 1203
        // gives equipment, and 11 itself gives an item, while 13 or any negative id gives null.
        String key;
        if ((key = String.valueOf(id)).startsWith("11")) {
            return this.getItem(id, cache);
        } else {
            return key.startsWith("12") ? this.getEquipment(id, cache) : null;
        }
    }

    public final Item getItem(int id, boolean cache) {
        String key = String.valueOf(id);
        Item item;
        if (itemCache.containsKey(key)) {
            return (Item) itemCache.get(key);
        } else {
            InputStream input;
            if ((input = this.getClass().getResourceAsStream("/battlefile/thing/" + id)) != null) {
                DataInputStream stream = new DataInputStream(input);
                item = new Item(id, stream);
                if (cache) {
                    itemCache.put(key, item);
                }

                return item;
            } else {
                System.out.println("Item number" + id + "no information");
                return null;
            }
        }
    }
}
