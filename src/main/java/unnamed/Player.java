/*
 * Player is the controllable character. load builds it either from a saved record (the stream that
 * save writes) or from per-character defaults, then runs recalcStats, refreshSprites and
 * updateSprites in that order. After that, update advances it once per frame, and input reaches it
 * through walk, setAction, useSkill, setSkillDirection and useItem; draw and drawEffects render
 * it. The inherited state field picks the branch in update: 2 plays a hit reaction chosen by
 * action, 3 plays death frames, 4 runs a cast begun by useSkill, and 8 runs the slot-0 combo begun
 * by setAction, whose step is kept in state2. The equipment in
 * inventory.equipSlots[inventory.activeSet] feeds every stat getter and decides which body,
 * weapon, shield and aura sprites are loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import core.GameView;
import core.ItemDrops;

public class Player extends Actor implements SceneFigure {
	/**
	 * Key of the body sprite now in position. updateSprites evicts the previous key from
	 * spriteCache when it switches to another one.
	 */
	private String animKey;
	/**
	 * Body sprite key used when no hand item is equipped or showWeapon is false.
	 */
	public String defaultKey = "79";
	/**
	 * walkAnim and attackAnim come from CharacterData in load. updateSprites uses attackAnim when
	 * the main hand is type 3 and walkAnim for any other armed look.
	 */
	public String walkAnim;
	public String attackAnim;
	/**
	 * Set to -1 when CharacterData cannot be loaded. recalcStats then falls back to its fixed
	 * defaults of 200.
	 */
	private int classId;
	public short attack;
	public short baseDefense;
	private short hitRate;
	private short critRate;
	private short dodge;
	private short blockChance;
	private short luck;
	/**
	 * Maximum HP for the current level, returned by getMaxHp. Equipment does not add to it.
	 */
	private int maxHp2;
	public short maxMp2;
	/**
	 * Exp threshold for the next level. A value of 0 or less disables the level-up check in
	 * update, and addExp clamps exp to this value.
	 */
	public short expNeeded;
	private Sprite2 weaponSprite;
	private Sprite2 shieldSprite;
	private Sprite2 auraSprite = null;
	private Sprite2 skillSprite = null;
	/**
	 * Body sprites keyed by name, filled by loadSprite. refreshSprites prunes it to the bodies of
	 * skills still in a slot, and updateSprites evicts outgoing body keys.
	 */
	private Hashtable spriteCache;
	/**
	 * Effect sprites keyed by name, filled by loadTempSprite. refreshSprites clears it and reloads
	 * the effects of the slotted skills.
	 */
	private Hashtable tempSpriteCache;
	/**
	 * Five skill slots. Slot 0 is the basic attack picked from the main-hand type through
	 * classWeaponIds; slots 1 to 4 follow columns 2 to 5 of extraIds for the active set.
	 */
	private SkillInfo[] skillSlots;
	public boolean showWeapon = true;
	public int charIndex;
	public String name;
	public short level;
	public short exp;
	/**
	 * Returned by getSpeed. The constructor sets it to Integer.MAX_VALUE, and nothing else here
	 * assigns it.
	 */
	private int nearestDistance;
	/**
	 * Length of the current cast, set by useSkill, in the same time units as frameDelta. The state
	 * 4 movement in update divides by it.
	 */
	private int castDuration = 1;
	private boolean busy = false;
	/**
	 * advanceState restores pushForce to this value, and combo step 4 with animState 1 or 3 lowers
	 * pushForce to half of it.
	 */
	private byte baseSpeed = 5;
	/**
	 * Monster shown by paintInfo. engageTargets sets it to a nearby actor, walk clears it, and
	 * paintInfo drops it once its hp is negative.
	 */
	private Monster target = null;
	/**
	 * Step of the state 8 combo. Steps 1, 2 and 3 chain through advanceState while counterReady is
	 * set. Step 7 charges through addStateTime and turns into 5 after 1500; update moves 5 to 4,
	 * and 4 to 6 on the release or press it waits for.
	 */
	public byte state2;
	/**
	 * Selects the overlay that draw adds: 1 is missEffect, 2 is critEffect with counterEffect, and
	 * 3 is deathEffect until its animation ends. update resets it to 0 outside state 8.
	 */
	private byte effectPhase;
	private Sprite2 missEffect;
	private Sprite2 counterEffect;
	private Sprite2 deathEffect;
	private Sprite2 critEffect;
	private Sprite2 levelUpEffect = null;
	/**
	 * Sprites started by useItem and played once over the body.
	 */
	private Vector effects2;
	private boolean levelingUp = false;
	public Equipment inventory;
	/**
	 * Time spent in the current combo step. counterReady is armed against a share of the animation
	 * duration, and addStateTime compares it against 1125 and 1500.
	 */
	private int stateTimer;
	/**
	 * Last value passed to setAction, starting at -1. The code tests for 0, 2 and -1; for example,
	 * step 7 keeps charging only while this is 2.
	 */
	private byte pressState = -1;
	/**
	 * Armed once enough of the current combo step has passed with the right press. advanceState
	 * reads it to pick the next step and then clears it.
	 */
	private boolean counterReady = false;
	/**
	 * Basic attack skill ids for main-hand types 0, 1 and 3, in that order, used by refreshSprites
	 * for skillSlots[0].
	 */
	private int[] classWeaponIds = {1701001, 1702001, 1703001};
	/**
	 * Counted down in update by frameDelta. Level-up and useItem set it to 1000, and the end of a
	 * type 3 hit reaction adds 1000.
	 */
	public short attackLockTimer;
	/** The direction keys held this frame, -1, 0 or 1 on each axis. */
	public int dirX;
	public int dirY;

	/**
	 * Builds an empty player. load always goes through here, then restores or initialises
	 * everything else.
	 */
	private Player(int idx) {
		this.charIndex = idx;
		this.inventory = new Equipment();
		this.side = 0;
		this.learnedSkills = new Vector();
		this.spriteCache = new Hashtable();
		this.tempSpriteCache = new Hashtable();
		this.skillSlots = new SkillInfo[5];
		this.nearestDistance = Integer.MAX_VALUE;
		// A one-cell array; only castDirection[0][0] is used, holding the direction a cast turns
		// back to.
		castDirection = new short[1][1];
		// These four overlays are loaded once here and reused by draw for every effectPhase.
		this.missEffect = Sprite2.load("21", GameView.manPath);
		this.counterEffect = Sprite2.load("22", GameView.manPath);
		this.deathEffect = Sprite2.load("23", GameView.manPath);
		this.critEffect = Sprite2.load("24", GameView.manPath);
		this.effects2 = new Vector();
		this.pushForce = 5;

		// Thêm vũ khí phổ thông
		Item item = Game.battleLoader.getItem(1101001, true);
		this.inventory.addItem(item, 5); // THÊM VÀO NGAY LÚC ĐẦU
	}

	/**
	 * Writes the record that load reads, field for field and in the same order: level, hp, mp,
	 * exp, gold, learned skill ids, weapons, accessories, plainItems, timedItems, activeSet,
	 * extraIds, equipped shortIds per set, then showWeapon. Any change must be made on both sides.
	 * An IOException is only printed, leaving a partial record.
	 */
	public final void save(DataOutputStream out) {
		try {
			out.writeShort(level);
			out.writeInt(hp);
			out.writeInt(mp);
			out.writeShort(exp);
			out.writeInt(inventory.gold);
			// writeByte keeps only the low 8 bits, and load reads the count back as a signed byte,
			// so the list round-trips for up to 127 ids.
			out.writeByte(learnedSkills.size());

			for (int i = 0; i < learnedSkills.size(); i++) {
				out.writeInt(((Integer) learnedSkills.elementAt(i)).intValue());
			}

			// An empty slot is written as -1 and -1, so the record length depends only on the
			// array sizes and not on what is equipped.
			for (int i = 0; i < inventory.weapons.length; i++) {
				if (inventory.weapons[i] != null) {
					out.writeShort(inventory.weapons[i].shortId);
					out.writeInt(inventory.weapons[i].itemId);
				} else {
					out.writeShort(-1);
					out.writeInt(-1);
				}
			}

			for (int i = 0; i < inventory.accessories.length; i++) {
				if (inventory.accessories[i] != null) {
					out.writeShort(inventory.accessories[i].shortId);
					out.writeInt(inventory.accessories[i].itemId);
				} else {
					out.writeShort(-1);
					out.writeInt(-1);
				}
			}

			for (int i = 0; i < inventory.plainItems.length; i++) {
				// The inner bound is the length of row 0, which assumes every row has the same
				// length. load reads with the same bounds.
				for (int j = 0; j < inventory.plainItems[0].length; j++) {
					out.writeInt(inventory.plainItems[i][j]);
				}
			}

			for (int i = 0; i < inventory.timedItems.length; i++) {
				for (int j = 0; j < inventory.timedItems[0].length; j++) {
					out.writeInt(inventory.timedItems[i][j]);
				}
			}

			out.writeByte(inventory.activeSet);

			for (int i = 0; i < inventory.extraIds.length; i++) {
				for (int j = 0; j < inventory.extraIds[0].length; j++) {
					out.writeInt(inventory.extraIds[i][j]);
				}
			}

			// Equipped items are stored only by shortId. load finds them again by matching that
			// shortId against weapons or accessories.
			for (int i = 0; i < inventory.equipSlots.length; i++) {
				for (int j = 0; j < inventory.equipSlots[0].length; j++) {
					if (inventory.equipSlots[i][j] != null) {
						out.writeShort(inventory.equipSlots[i][j].shortId);
					} else {
						out.writeShort(-1);
					}
				}
			}

			out.writeBoolean(showWeapon);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the player for character idx. A non-null stream restores a saved record in save's
	 * order; a null stream starts a new character from CharacterData. Both paths then set the name
	 * and animations, recompute stats and rebuild sprites.
	 */
	public static Player load(DataInputStream in, int idx) {
		Player player = new Player(idx);
		player.charIndex = idx;
		CharacterData charData;

		// If the character data fails to load, a blank CharacterData is used, and classId -1 makes
		// recalcStats use its defaults.
		try {
			charData = CharacterData.load(player.charIndex);
			player.classId = charData.classId;
		} catch (Exception e) {
			charData = new CharacterData();
			charData.name = "Nv chính";
			player.classId = -1;
		}

		if (in != null) {
			DataInputStream dis2 = in;
			Player p = player;

			try {
				// Reads must follow save field for field. A missing or extra field shifts every
				// value read after it.
				p.level = dis2.readShort();
				p.hp = dis2.readInt();
				p.mp = dis2.readInt();
				p.exp = dis2.readShort();
				int gold = dis2.readInt();
				p.inventory.gold = gold;

				byte buffCount = dis2.readByte();
				for (int i = 0; i < buffCount; i++) {
					int buff = dis2.readInt();
					p.learnedSkills.addElement(new Integer(buff));
				}

				for (int i = 0; i < p.inventory.weapons.length; i++) {
					short shortId = dis2.readShort();
					int itemId = dis2.readInt();
					// The -1 and -1 written for an empty slot, or any itemId of 0 or less, leave
					// the slot null.
					if (shortId >= 0 && itemId > 0) {
						p.inventory.weapons[i] = new InventoryItem(shortId, itemId);
					}
				}

				for (int i = 0; i < p.inventory.accessories.length; i++) {
					short shortId = dis2.readShort();
					int itemId = dis2.readInt();
					if (shortId >= 0 && itemId > 0) {
						p.inventory.accessories[i] = new InventoryItem(shortId, itemId);
					}
				}

				for (int i = 0; i < p.inventory.plainItems.length; i++) {
					for (int j = 0; j < p.inventory.plainItems[0].length; j++) {
						p.inventory.plainItems[i][j] = dis2.readInt();
					}
				}

				for (int i = 0; i < p.inventory.timedItems.length; i++) {
					for (int j = 0; j < p.inventory.timedItems[0].length; j++) {
						p.inventory.timedItems[i][j] = dis2.readInt();
					}
				}

				p.inventory.activeSet = dis2.readByte();
				for (int i = 0; i < p.inventory.extraIds.length; i++) {
					for (int j = 0; j < p.inventory.extraIds[0].length; j++) {
						p.inventory.extraIds[i][j] = dis2.readInt();
					}
				}

				// Columns 0 and 1 are matched against weapons and the other columns against
				// accessories. A shortId with no match leaves the slot null.
				for (int i = 0; i < p.inventory.equipSlots.length; i++) {
					for (int j = 0; j < p.inventory.equipSlots[i].length; j++) {
						short itemId = dis2.readShort();
						if (itemId >= 0) {
							if (j == 0 || j == 1) {
								for (int k = 0; k < p.inventory.weapons.length; k++) {
									if (p.inventory.weapons[k] != null && p.inventory.weapons[k].shortId == itemId) {
										p.inventory.equipSlots[i][j] = p.inventory.weapons[k];
										break;
									}
								}
							} else {
								for (int k = 0; k < p.inventory.accessories.length; k++) {
									if (p.inventory.accessories[k] != null && p.inventory.accessories[k].shortId == itemId) {
										p.inventory.equipSlots[i][j] = p.inventory.accessories[k];
										break;
									}
								}
							}
						}
					}
				}

				p.showWeapon = dis2.readBoolean();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// New character: level and class come from CharacterData, and each listed item is
			// added to the inventory and equipped.
			player.targetDir = -1;
			player.classId = charData.classId;
			player.level = charData.level;

			// Only ids whose decimal text begins with "12" are used. equipSlot still refuses an
			// item whose type does not fit the slot, leaving the slot empty.
			if (String.valueOf(charData.weaponId).startsWith("12")) {
				InventoryItem item = new InventoryItem(charData.weaponId);
				player.inventory.addEquipment(item, 1);
				player.equipSlot(item, 0); // 0 = vũ khí trang bị
			}

			if (String.valueOf(charData.shieldId).startsWith("12")) {
				InventoryItem item = new InventoryItem(charData.shieldId);
				player.inventory.addEquipment(item, 1);
				player.equipSlot(item, 1); // 1 = khiên trang bị
			}

			if (String.valueOf(charData.armorId).startsWith("12")) {
				InventoryItem item = new InventoryItem(charData.armorId);
				player.inventory.addEquipment(item, 1);
				player.equipSlot(item, 3); // 3 = giáp trang bị
			}

			if (String.valueOf(charData.accessoryId).startsWith("12")) {
				InventoryItem item = new InventoryItem(charData.accessoryId);
				player.inventory.addEquipment(item, 1);
				player.equipSlot(item, 4); // 4 = phụ kiện trang bị
			}
		}

		player.name = charData.name;
		player.walkAnim = new String(charData.walkAnimChars);
		player.attackAnim = new String(charData.attackAnimChars);

		// The order matters. recalcStats fills level stats and learned skills, refreshSprites
		// fills the skill slots from the equipped set, and updateSprites(true) loads the weapon
		// and shield sprites and picks the body sprite.
		player.recalcStats();
		player.refreshSprites();
		player.updateSprites(true);

		// Re-equipping each slot of the active set loads the weapon, shield and aura sprites.
		// equipSlot returns false for null entries and leaves them alone.
		for (int i = 0; i < player.inventory.equipSlots[player.inventory.activeSet].length; i++) {
			player.equipSlot(player.inventory.equipSlots[player.inventory.activeSet][i], i);
		}

		player.inventory.refresh();
		return player;
	}

	/**
	 * Rebuilds the skill slots and both sprite caches from the active equipment set. Sprites for
	 * skills no longer in a slot are dropped.
	 */
	public final void refreshSprites() {
		InventoryItem weapon = this.inventory.equipSlots[this.inventory.activeSet][0];
		// Main-hand type 0, 1 or 3 picks classWeaponIds[0], [1] or [2]. Any other type, or an
		// empty main hand, keeps the previous slot 0.
		if (weapon != null) {
			ItemData data = weapon.getData(false);
			if (data.type == 0) {
				this.skillSlots[0] = Game.battleLoader.getSkill(this.classWeaponIds[0], false);
			} else if (data.type == 1) {
				this.skillSlots[0] = Game.battleLoader.getSkill(this.classWeaponIds[1], false);
			} else if (data.type == 3) {
				this.skillSlots[0] = Game.battleLoader.getSkill(this.classWeaponIds[2], false);
			}
		}

		// Columns 2 to 5 of extraIds map to skill slots 1 to 4, so column 3 feeds skillSlots[2].
		// Ids whose decimal text starts with "17" are loaded, and a slot already holding that id
		// is kept; anything else empties the slot.
		for (int i = 2; i < 6; i++) {
			if (String.valueOf(this.inventory.extraIds[this.inventory.activeSet][i]).startsWith("17")) {
				if (this.skillSlots[i - 2 + 1] != null) {
					if (this.skillSlots[i - 2 + 1].skillId != this.inventory.extraIds[this.inventory.activeSet][i]) {
						this.skillSlots[i - 2 + 1] = Game.battleLoader.getSkill(this.inventory.extraIds[this.inventory.activeSet][i], false);
					}
				} else {
					this.skillSlots[i - 2 + 1] = Game.battleLoader.getSkill(this.inventory.extraIds[this.inventory.activeSet][i], false);
				}
			} else {
				this.skillSlots[i - 2 + 1] = null;
			}
		}

		// Cleared first, so only the effects of the skills slotted now are loaded back.
		this.tempSpriteCache.clear();

		for (int i = 0; i < this.skillSlots.length; i++) {
			if (this.skillSlots[i] != null && this.skillSlots[i].effectName != null && !this.skillSlots[i].effectName.equals("")) {
				this.loadTempSprite(this.skillSlots[i].effectName, true);
			}
		}

		// keep only the cached sprites of the skills still in a slot, stored as key/value pairs
		Vector tempKeys = new Vector();
		for (int i = 0; i < this.skillSlots.length; i++) {
			if (this.skillSlots[i] != null && this.spriteCache.containsKey(this.skillSlots[i].bodySpriteName)) {
				tempKeys.addElement(this.skillSlots[i].bodySpriteName);
				tempKeys.addElement(this.spriteCache.get(this.skillSlots[i].bodySpriteName));
			}
		}

		this.spriteCache.clear();

		// The pairs are stored as key then value, so the loop steps by two and stops before a
		// trailing key.
		for (int i = 0; i < tempKeys.size() - 1; i += 2) {
			this.spriteCache.put(tempKeys.elementAt(i), tempKeys.elementAt(i + 1));
		}

		System.gc();
	}

	/**
	 * Respawns the player at x, y: visible, in state 0, with full hp from getMaxHp and full mp.
	 */
	public final void moveTo(int x, int y) {
		this.visible = true;
		this.state = 0;
		this.hp = this.getMaxHp();
		this.mp = this.maxMp2;
		this.position.setPosition(x, y);
	}

	public final void update(Game game) {
		this.updateEffects(false);

		try {
			// projectiles lists the actors already hit by the current attack. Clearing it outside
			// states 4 and 8 lets the next attack hit them again.
			if (this.getState() != 4 && this.getState() != 8) {
				this.projectiles.removeAllElements();
			}

			// State 2 is a hit reaction; action picks how the body moves and which frame row
			// shows. needsReset ends the reaction.
			switch (this.getState()) {
				case 2: {
					int x = this.position.x;
					int y = this.position.y;
					boolean needsReset = false;

					switch (this.action) {
						case 0: {
							// The reaction lasts 300 ms of wall-clock time. For direction 4,
							// axisDirection gives 4 and frameColumn gives 2, so the frame is 10.
							byte dir = (byte) (frameColumn(axisDirection(this.direction)) + 8);
							if (System.currentTimeMillis() - this.actionStartTime > 300L) {
								needsReset = true;
							}

							if (this.position.frame != dir || this.position.advance(GameView.frameDelta)) {
								this.position.setFrame(dir);
							}
							break;
						}
						case 1:
						case 2: {
							// The facing is read from the current frame, so the knock-back pose
							// keeps the direction the body already showed while updateMove pushes
							// along hitDirection.
							byte dir = frameColumn(this.facingFromFrame());
							if (this.updateMove(super.hitDirection)) {
								needsReset = true;
							}

							dir = (byte) (dir + 8);
							if (this.position.frame != dir || this.position.advance(GameView.frameDelta)) {
								this.position.setFrame(dir);
							}
							break;
						}
						case 3: {
							byte dir = frameColumn(this.facingFromFrame());
							// Result 0 ends the reaction. Result 1 shows row 8, and results 2 and
							// 3 show row 14.
							byte result = this.updateWalk(super.hitDirection);
							switch (result) {
								case 0:
									dir = (byte) (dir + 14);
									needsReset = true;
									// Ending this reaction adds 1000 to attackLockTimer.
									this.attackLockTimer = (short) (this.attackLockTimer + 1000);
									break;
								case 1:
									dir = (byte) (dir + 8);
									break;
								case 2:
									dir = (byte) (dir + 14);
									break;
								case 3:
									dir = (byte) (dir + 14);
									break;
							}

							if (this.position.frame != dir || this.position.advance(GameView.frameDelta)) {
								this.position.setFrame(dir);
							}
							break;
						}
						case 4:
						case 5:
						case 6:
						case 7: {
							// Row 14 plays once; the reaction ends when isAnimationDone reports
							// the end.
							byte dir = (byte) (frameColumn(axisDirection(this.direction)) + 14);
							if (this.isAnimationDone()) {
								needsReset = true;
							}

							if (this.position.frame != dir || this.position.advance(GameView.frameDelta)) {
								this.position.setFrame(dir);
							}
							break;
						}
						case 9:
						case 10:
						case 111: {
							// Row 20 is held while updateMove drives the body along its own facing
							// axis.
							byte dir = (byte) (frameColumn(axisDirection(this.direction)) + 20);
							this.position.setFrame(dir);
							if (this.updateMove(axisDirection(this.direction))) {
								needsReset = true;
							}
							break;
						}
					}

					// Any collision puts the body back where it was at the start of this frame and
					// ends the reaction.
					if (this.checkCollision((Stage) game) != 0) {
						this.position.setPosition(x, y);
						needsReset = true;
					}

					if (needsReset) {
						if (this.hp > 0) {
							// stateBeforeHit and state2BeforeHit hold what saveStateBeforeHit saved.
							// A player hit while in state 8, with state2 4 and animState 1,
							// resumes that stance. Every other case returns to state 0.
							if (this.stateBeforeHit == 8 && this.animState == 1) {
								if (this.state2BeforeHit == 4) {
									this.state = this.stateBeforeHit;
									this.state2 = 4;
									this.setRunFrame();
									break;
								}

								this.updateSprites(false);
								this.state = 0;
								this.state2BeforeHit = 0;
								this.state2 = 0;
								break;
							}

							this.updateSprites(false);
							this.state = 0;
							this.state2BeforeHit = 0;
							this.state2 = 0;
							break;
						}

						// A reaction ending with hp at 0 or below leads to death instead of idle.
						this.state = 3;
					}
					break;
				}
				case 3: {
					// Death uses one of two frames: columns 0 and 1 give 12, and columns 2 and 3
					// give 13.
					byte deathFrame = (byte) (12 + frameColumn(axisDirection(this.direction)) / 2);
					if (this.position.frame != deathFrame) {
						this.position.setFrame(deathFrame);
					}

					// When the death animation finishes, game.timerRunning is set once.
					if (this.position.tick(GameView.frameDelta) && !game.timerRunning) {
						game.timerRunning = true;
					}
					break;
				}
				case 4: {
					boolean needsStateChange = false;
					switch (this.animState) {
						// With animState 2, needsStateChange turns the body each frame to
						// castDirection[0][0], so setSkillDirection can steer the cast.
						case 2:
							needsStateChange = true;
							break;
					}

					if (this.animState != 5) {
						// skillElapsed counts elapsed frameDelta time since the cast began, and
						// castDuration is the cast's total length. A starting speed of 2 *
						// runDistance / castDuration covers runDistance when it falls linearly to zero;
						// runDistance 60 over 300 starts at 0.4.
						if (MathUtil.reached(this.skillElapsed, this.skill.runDistance, this.castDuration)) {
							if (this.position.tick(GameView.frameDelta)) {
								this.state = 0;
								this.restartAnimation = true;
								this.skillElapsed = 0;
								this.updateSprites(false);
							}
						} else if (this.skillElapsed == 0) {
							this.speedScale = this.skill.runDistance * 2.0F / this.castDuration;
						} else {
							float speed = this.skill.runDistance * 2.0F / this.castDuration;
							float accel = MathUtil.deceleration(this.skill.runDistance, this.castDuration);
							// speedScale holds the speed reached at the previous frame's elapsed
							// time (set below). Dividing by accel recovers that time, so n is the
							// time since the last step, about one frameDelta. distance is the
							// travel over n at that speed under accel.
							int n = this.skillElapsed - (int) ((this.speedScale - speed) / accel);
							if (n >= 0) {
								float distance = this.speedScale * n + accel * n * n / 2.0F;
								int tx = MathUtil.arcX(distance, this.direction);
								int ty = MathUtil.arcY(distance, this.direction);
								if (this.animState != 5) {
									this.position.moveBy(tx, ty);
									// Collision types 1 and 2 undo only this frame's step, so the
									// cast keeps going in place.
									switch (this.checkCollision((Stage) game)) {
										case 1:
										case 2:
											this.position.moveBy(-tx, -ty);
											break;
									}
								}
							}

							this.speedScale = speed + accel * this.skillElapsed;
							if (this.position.advance(GameView.frameDelta)) {
								if (this.animState == 4) {
									if (this.position.frame + 4 <= this.position.frames.length) {
										this.direction = (byte) this.castDirection[0][0];
										// Jumps to the start of the next row of four and adds the
										// column for the stored direction. Frame 5 with column 1
										// gives (5 / 4 + 1) * 4 + 1 = 9. direction comes from
										// castDirection[0][0], which useSkill fills and setSkillDirection
										// can change.
										int nextFrame = (this.position.frame / 4 + 1 << 2) + frameColumn(this.direction);
										this.position.setFrame(nextFrame);
									}
								} else if (this.animState == 2) {
									// animState 2 steps one frame whenever the animation reports a
									// pass; this is the four-pass cast set up in useSkill.
									this.position.nextFrame();
								}
							}
						}

						this.skillElapsed = (int) (this.skillElapsed + GameView.frameDelta);
					} else {
						// animState 5: the body plays in place while skillSprite travels outward.
						// Once castDuration has passed, the sprite plays to its end and the cast
						// finishes.
						this.position.tick(GameView.frameDelta);
						this.skillSprite.visible = true;
						if (this.skillElapsed > this.castDuration) {
							if (this.skillSprite.tick(GameView.frameDelta)) {
								this.skillSprite.visible = false;
								this.state = 0;
								this.restartAnimation = true;
								this.skillElapsed = 0;
								this.updateSprites(false);
							}
						} else {
							// Travel grows linearly. With runDistance 60, skillElapsed 150 and
							// castDuration 300, the sprite is 30 along the cast direction.
							int jumpX = MathUtil.arcX(
									this.skill.runDistance * this.skillElapsed / this.castDuration,
									this.direction);
							int jumpY = MathUtil.arcY(
									this.skill.runDistance * this.skillElapsed / this.castDuration,
									this.direction);
							int baseX = this.getX() + (this.position.getWidth() - this.skillSprite.getWidth()) / 2;
							this.getY();
							// Frame 0 shifts the sprite one width left of centre and frame 1 one
							// width right; any other frame keeps it centred. The frame was set
							// from frameColumn in useSkill.
							if (this.skillSprite.frame == 0) {
								this.skillSprite.setPosition(baseX + jumpX - this.skillSprite.getWidth(),
										this.getY() + jumpY);
							} else if (this.skillSprite.frame == 1) {
								this.skillSprite.setPosition(baseX + jumpX + this.skillSprite.getWidth(),
										this.getY() + jumpY);
							} else {
								this.skillSprite.setPosition(baseX + jumpX, this.getY() + jumpY);
							}

							this.skillSprite.tick(GameView.frameDelta);
						}

						this.skillElapsed = (int) (this.skillElapsed + GameView.frameDelta);
					}

					if (needsStateChange) {
						this.direction = (byte) this.castDirection[0][0];
					}

					// Mode 0 tests the body's own collision boxes; mode 1 tests the rectangle of
					// the travelling skillSprite.
					if (this.animState != 5) {
						this.engageTargets(game, 0);
					} else {
						this.engageTargets(game, 1);
					}
					break;
				}
				case 8:
					// Only skill type 0 has combo steps. Steps 1 to 3 and 6 play and strike, 7
					// charges, 5 turns into 4, and 4 waits for input.
					if (this.skill.type == 0) {
						switch (this.animState) {
							case 0: {
								// counterReady is armed once a third of the animation has passed
								// while pressState is 0. At the animation's end, the step advances
								// unless pressState is 0.
								if (this.state2 == 1 || this.state2 == 2 || this.state2 == 3 || this.state2 == 6) {
									this.stateTimer = (int) (this.stateTimer + GameView.frameDelta);
									if (this.tickAnimation()) {
										if (this.pressState != 0) {
											this.advanceState();
										}
									} else if (this.stateTimer >= this.position.getDuration() / 3 && this.pressState == 0) {
										this.counterReady = true;
									}

									this.engageTargets(game, 0);
								} else if (this.state2 == 7) {
									// While pressState stays 2 the charge builds. Any other press
									// drops into step 3 with the overlays reset.
									if (this.pressState == 2) {
										this.addStateTime((int) GameView.frameDelta, 1500);
									} else {
										this.deathEffect.counter = 0;
										this.effectPhase = 0;
										this.restartAnimation = true;
										this.state2 = 3;
									}
								} else if (this.state2 == 5) {
									this.state2 = 4;
								} else if (this.state2 == 4) {
									// With animState 0, step 4 waits for pressState -1 before
									// running step 6.
									if (this.pressState == -1) {
										this.state2 = 6;
										this.restartAnimation = true;
									}
								} else if (this.state2 == 6) {
									if (this.tickAnimation()) {
										this.advanceState();
									}

									this.engageTargets(game, 0);
								}
								break;
							}
							case 1:
							case 3: {
								// Same as for animState 0, but counterReady is armed after a
								// quarter of the animation instead of a third.
								if (this.state2 == 1 || this.state2 == 2 || this.state2 == 3) {
									this.stateTimer = (int) (this.stateTimer + GameView.frameDelta);
									if (this.tickAnimation()) {
										if (this.pressState != 0) {
											this.advanceState();
										}
									} else if (this.stateTimer >= this.position.getDuration() / 4 && this.pressState == 0) {
										this.counterReady = true;
									}

									this.engageTargets(game, 0);
								} else if (this.state2 == 7) {
									if (this.pressState == 2) {
										this.addStateTime((int) GameView.frameDelta, 1500);
									} else {
										this.deathEffect.counter = 0;
										this.effectPhase = 0;
										this.restartAnimation = true;
										this.state2 = 3;
									}
								} else if (this.state2 == 5) {
									this.setRunFrame();
									this.state2 = 4;
								} else if (this.state2 == 4) {
									// With animState 1 or 3, step 4 waits for pressState 0 before
									// running step 6.
									if (this.pressState == 0) {
										this.state2 = 6;
										this.restartAnimation = true;
									}

									// With baseSpeed 5, pushForce drops to 2 while in state2 4;
									// advanceState restores it.
									this.pushForce = (byte) (this.baseSpeed / 2);
								} else if (this.state2 == 6) {
									if (this.tickAnimation()) {
										this.advanceState();
									}

									this.engageTargets(game, 0);
								}
								break;
							}
							case 2: {
								// animState 2 advances at every animation end, and any press other
								// than -1 arms counterReady after a third of the animation.
								if (this.state2 == 1 || this.state2 == 2 || this.state2 == 3 || this.state2 == 6) {
									this.stateTimer = (int) (this.stateTimer + GameView.frameDelta);
									if (this.tickAnimation()) {
										this.advanceState();
									} else if (this.stateTimer >= this.position.getDuration() / 3 && this.pressState != -1) {
										this.counterReady = true;
									}

									this.engageTargets(game, 0);
								}
								break;
							}
						}
					}
					break;
				default:
					break;
			}

			// States 2, 3, 4 and 8 play their frames above. Every other state plays through
			// tickAnimation, restarts at the end of each pass, and turns into death once hp is 0
			// or below.
			if (this.state != 2 && this.state != 8 && this.state != 4 && this.state != 3 && this.tickAnimation()) {
				switch (this.getState()) {
					case 0:
						this.restartAnimation = true;
						break;
					case 1:
					case 5:
						this.restartAnimation = true;
						break;
				}

				if (this.hp <= 0) {
					this.state = 3;
				}
			}

			// Combo overlays exist only in state 8, so leaving it hides them.
			if (this.state != 8) {
				this.effectPhase = 0;
			}

			Player player = this;
			// Level-up. hp and mp are refilled before recalcStats, so they take the old level's
			// maxima. Setting levelingUp lets recalcStats announce the skills learned at the new
			// level.
			if (player.expNeeded > 0 && player.exp >= player.expNeeded && !player.levelingUp) {
				player.exp = 0;
				player.hp = player.maxHp2;
				player.mp = player.maxMp2;
				player.levelUpEffect = null;
				player.level = (short) (player.level + 1);
				player.attackLockTimer = 1000;
				MessageBox.show(null, 0, player.name + "Thăng cấp");
				player.levelingUp = true;
				player.recalcStats();
			}

			// The effect loads on the first frame after level-up. When its animation ends,
			// levelingUp clears, and draw stops showing it.
			if (player.levelingUp) {
				if (player.levelUpEffect == null) {
					player.levelUpEffect = Sprite2.load("5064", GameView.manPath);
				} else if (player.levelUpEffect.advance(GameView.frameDelta)) {
					player.levelingUp = false;
					System.gc();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// attackLockTimer counts down by frameDelta and stops at 0.
		this.attackLockTimer = (short) (this.attackLockTimer - GameView.frameDelta);
		if (this.attackLockTimer < 0) {
			this.attackLockTimer = 0;
		}
	}

	/**
	 * Moves by dx, dy and undoes the step on collision type 1 or 2. A blocked move in state 5
	 * drops to state 1. The facing follows dx, dy even when the step is undone.
	 */
	public final void walk(Game game, int dx, int dy) {
		boolean moved = true;
		this.updatePosition(false, dx, dy, game);
		switch (this.checkCollision((Stage) game)) {
			case 1:
				moved = false;
				break;
			case 2:
				moved = false;
				break;
		}

		if (!moved) {
			this.updatePosition(false, -dx, -dy, game);
			if (this.getState() == 5) {
				this.state = 1;
			}
		}

		this.target = null;

		this.direction = Actor.getDirection(dx, dy, 0, 0);
	}

	public final void setAction(byte press) {
		this.pressState = press;

		// A press of 0 or 2 may start the slot-0 combo, unless a combo, a hit reaction or death is
		// already running.
		if ((this.pressState == 0 || this.pressState == 2) && this.state != 8 && this.state != 2 && this.state != 3) {
			Player p = this;
			InventoryItem weapon = p.inventory.equipSlots[p.inventory.activeSet][0];
			ItemData weaponData = null;
			if (weapon != null) {
				weaponData = weapon.getData(true);
			}

			InventoryItem shield = p.inventory.equipSlots[p.inventory.activeSet][1];
			ItemData shieldData = null;
			if (shield != null) {
				shieldData = shield.getData(true);
			}

			// animState comes from the equipment. Main-hand type 1 gives 2 and wins over a shield;
			// otherwise a type 4 off-hand gives 1, main-hand type 3 gives 3, and anything else
			// gives 0. An empty main hand keeps the previous value.
			if (weaponData != null) {
				if (weaponData.type == 1) {
					p.animState = 2;
				} else if (shieldData != null && shieldData.type == 4) {
					p.animState = 1;
				} else if (weaponData.type == 3) {
					p.animState = 3;
				} else {
					p.animState = 0;
				}
			}

			// The combo needs hp above 0, a slot-0 skill, and a loadable body sprite for that
			// skill.
			if (p.hp > 0 && p.skillSlots[0] != null) {
				SkillInfo skill = p.skillSlots[0];
				InventoryItem mainHand = p.inventory.equipSlots[p.inventory.activeSet][0];
				InventoryItem offHand = p.inventory.equipSlots[p.inventory.activeSet][1];
				if (skill != null && p.loadSprite(skill.bodySpriteName, true) != null) {
					boolean allowed = false;
					// A requirementType other than 0 also needs a main-hand item. That includes
					// type 7, which itself checks only for a type 4 off-hand.
					if (skill.requirementType == 0 || mainHand != null) {
						switch (skill.requirementType) {
							case 0:
								allowed = true;
								break;
							case 1:
								if (mainHand.getData(true).type == 0) {
									allowed = true;
								}
								break;
							case 2:
								if (mainHand.getData(true).type == 0 && offHand != null && offHand.getData(true).type == 4) {
									allowed = true;
								}
								break;
							case 3:
								if (mainHand.getData(true).type == 1) {
									allowed = true;
								}
								break;
							case 4:
								if (mainHand.getData(true).type == 2) {
									allowed = true;
								}
								break;
							case 5:
								if (mainHand.getData(true).type == 2 && offHand != null && offHand.getData(true).type == 4) {
									allowed = true;
								}
								break;
							case 6:
								if (mainHand.getData(true).type == 3) {
									allowed = true;
								}
								break;
							case 7:
								if (offHand != null && offHand.getData(true).type == 4) {
									allowed = true;
								}
								break;
						}

						if (allowed) {
							int x = p.position.x;
							int y = p.position.y;
							// The combo body takes the current position and carries weapon, aura
							// and shield as subs 0, 1 and 2.
							p.position = p.loadSprite(skill.bodySpriteName, true);
							p.position.setPosition(x, y);
							p.position.setSub(p.weaponSprite, 0);
							p.position.setSub(p.auraSprite, 1);
							p.position.setSub(p.shieldSprite, 2);
							p.state = 8;
							p.skill = skill;
							p.restartAnimation = true;
						}
					}
				}
			}
		}

		// This runs in the same call that may have just entered state 8. With animState 2 either
		// press goes from step 0 to step 1. Otherwise press 0 starts step 1 and press 2 starts the
		// charge at step 7.
		if (this.state == 8) {
			if (this.animState == 2) {
				if ((this.pressState == 0 || this.pressState == 2) && this.state2 == 0) {
					this.state2 = 1;
				}
			} else if (this.pressState == 0) {
				if (this.state2 == 0) {
					this.state2 = 1;
				}
			} else if (this.pressState == 2 && this.state2 == 0) {
				this.state2 = 7;
				this.restartAnimation = true;
			}
		} else {
			// Outside the combo the step is always reset to 0.
			this.state2 = 0;
		}
	}

	/**
	 * Allowed from state 0, or from state 8 with state2 4. The skill's hpCost is paid from hp
	 * and its mpCost from mp, and current values must cover both. The skill id must not be found in
	 * the inventory.
	 */
	public final void useSkill(SkillInfo skill) {
		if (skill != null) {
			boolean allowed = false;
			if (this.state == 8 && this.state2 == 4) {
				allowed = true;
			}

			if (this.state == 0) {
				allowed = true;
			}

			if (allowed) {
				// Cleared first, so only an animState 5 cast ends up with a skillSprite.
				this.skillSprite = null;
				if (skill.meetsRequirements(this) && skill.hpCost <= this.hp && skill.mpCost <= this.mp
						&& this.inventory.findTimedEntry(skill.skillId) == null) {
					this.animState = skill.animState;
					int x = this.position.x;
					int y = this.position.y;
					this.changeHp(-skill.hpCost);
					this.changeMp(-skill.mpCost);
					Sprite2 s;
					// If the skill's body sprite cannot be loaded, the current body sprite is kept
					// for the cast.
					if ((s = this.loadSprite(skill.bodySpriteName, true)) != null) {
						this.position = s;
					}

					this.position.setPosition(x, y);
					this.position.setSub(this.weaponSprite, 0);
					this.position.setSub(this.auraSprite, 1);
					this.position.setSub(this.shieldSprite, 2);
					// The cast direction is stored in castDirection[0][0] so the cast can turn back to it.
					this.castDirection[0][0] = this.direction;
					// castDuration is the cast length: one animation pass for animState 1, four
					// passes for 2, 0 for 0 and 300 for 5. Other levels keep the previous value.
					if (this.animState == 1) {
						this.position.setFrame(frameColumn(this.direction));
						this.castDuration = this.position.getDuration();
					} else if (this.animState == 2) {
						this.position.setFrame(frameColumn(this.direction));
						this.castDuration = this.position.getDuration();
						this.castDuration = this.position.getDuration() << 2;
					} else if (this.animState == 0) {
						this.position.setFrame(frameColumn(this.direction));
						this.castDuration = 0;
					} else if (this.animState == 5) {
						this.skillSprite = this.loadTempSprite(skill.effectName, true);
						this.skillSprite.visible = false;
						this.skillSprite.setFrame(frameColumn(axisDirection(this.direction)));
						this.castDuration = 300;
					}

					// runDistance * 2.0F is a float, so a castDuration of 0 yields infinity, or NaN
					// when runDistance is 0, rather than throwing.
					this.speedScale = skill.runDistance * 2.0F / this.castDuration;
					if (this.animState == 5) {
						// An animState 5 cast moves skillSprite linearly instead of the body, so
						// it needs no starting speed.
						this.speedScale = 0.0F;
					}

					this.skill = skill;
					// The frame is reset to the facing column. skillElapsed 0 makes the next
					// update set speedScale again.
					this.state = 4;
					this.position.setFrame(frameColumn(axisDirection(this.direction)));
					this.skillElapsed = 0;
				}
			}
		}
	}

	/**
	 * Only works during a cast. The direction is taken from x, y relative to the origin. Casts
	 * with animState 2 or 4 turn to it.
	 */
	public final void setSkillDirection(int x, int y) {
		if (this.state == 4 && this.skill != null) {
			this.castDirection[0][0] = Actor.getDirection(x, y, 0, 0);
		}
	}

	/**
	 * Ends the current combo step. Step 1 goes to 2 and step 2 to 3 if counterReady is set; step 3
	 * goes to 6 only for animState 2 with counterReady; everything else goes to 0. Step 0 returns
	 * the player to state 0 with the normal body.
	 */
	public final void advanceState() {
		this.deathEffect.counter = 0;
		this.effectPhase = 0;
		if (this.state2 == 1) {
			if (this.counterReady) {
				this.state2 = 2;
			} else {
				this.state2 = 0;
			}
		} else if (this.state2 == 2) {
			if (this.counterReady) {
				this.state2 = 3;
			} else {
				this.state2 = 0;
			}
		} else if (this.state2 == 3) {
			if (this.animState == 2) {
				if (this.counterReady) {
					this.state2 = 6;
				} else {
					this.state2 = 0;
				}
			} else {
				this.state2 = 0;
			}
		} else {
			this.state2 = 0;
		}

		this.counterReady = false;
		this.stateTimer = 0;
		this.restartAnimation = true;
		this.pushForce = this.baseSpeed;
		if (this.state2 == 0) {
			this.state = 0;
			this.updateSprites(false);
		}

		// Clearing the hit list lets the next step hit the same actors again.
		this.projectiles.removeAllElements();
	}

	/**
	 * Adds the frame time to the charge. With frameDelta 50, overlay 2 starts on the 23rd call
	 * (1150) and the charge completes on the 31st (1550), switching to step 5 with overlay 3.
	 */
	private void addStateTime(int remainingTime, int totalTime) {
		this.tickAnimation();
		this.stateTimer += remainingTime;
		if (this.stateTimer > 1500) {
			this.stateTimer = 0;
			this.state2 = 5;
			this.restartAnimation = true;
			this.effectPhase = 3;
		} else if (this.stateTimer > 1125) {
			this.effectPhase = 2;
		} else {
			this.effectPhase = 1;
		}
	}

	/**
	 * entries are [id, remaining ms], and duration is given in seconds, so 30 becomes
	 * 30000.
	 */
	public final boolean useItem(Item item) {
		// Rejected when item is null, the level is too low, the item is not usable, or its id
		// already has a timed entry.
		if (item != null && (item.requiredLevel == 0 || item.requiredLevel <= this.level) && item.usable && this.inventory.findTimedEntry(item.id) == null) {
			int itemId = item.id;
			int durationMs = item.duration * 1000;
			Equipment equipment = this.inventory;
			boolean placed = false;
			boolean found = false;

			// refresh the timer of the item, or put it into the first free timer slot
			for (int i = 0; i < equipment.entries.size(); ++i) {
				int[] entry = (int[]) equipment.entries.elementAt(i);
				if (entry[0] == itemId) {
					entry[1] = durationMs;
					found = true;
					break;
				}

				if (entry[0] <= 0) {
					entry[0] = itemId;
					entry[1] = durationMs;
					placed = true;
					break;
				}
			}

			// With no matching entry and no free entry, entry 0 is overwritten.
			if (!found && !placed) {
				int[] entry = (int[]) equipment.entries.elementAt(0);
				entry[0] = itemId;
				entry[1] = durationMs;
			}

			// Gains go straight into attack and baseDefense. recalcStats reassigns both from the
			// class row on the next level change.
			this.attack += item.attackGain;
			this.baseDefense += item.defenseGain;
			this.changeHp(item.hpChange);
			this.changeMp(item.mpChange);
			// Style 2 shows healing and style 0 shows damage; a zero change shows nothing.
			if (item.hpChange > 0) {
				Combat.showEffect(this, item.hpChange, (byte) 2);
			} else if (item.hpChange < 0) {
				Combat.showEffect(this, item.hpChange, (byte) 0);
			}

			this.inventory.consume(item, 1);
			this.attackLockTimer = 1000;
			if (item.effectName != null && !item.effectName.equals("")) {
				Sprite2 sprite = Sprite2.load(item.effectName, GameView.manPath);
				System.gc();
				if (sprite != null) {
					sprite.setPosition(this.getX() + (this.width() - sprite.getWidth()) / 2, this.getY());
					// drawEffects draws effects2 entries and removes each once its animation ends.
					this.effects2.addElement(sprite);
					sprite.setFrame(0);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	public final void changeState(byte state) {
		this.state = state;
	}

	/**
	 * Draw order: shadow (not while dead), level-up effect, body, then the combo overlay chosen by
	 * effectPhase. An exception from the body is printed so the overlays still draw.
	 */
	public final void draw(Graphics g, int cameraX, int cameraY) {
		int x = this.position.x;
		int y = this.position.y;
		byte state = this.getState();
		int offsetX = this.position.getOffsetX();
		int offsetY = this.position.getOffsetY();
		if (this.position.visible && state != 3) {
			this.drawShadow(g, cameraX + this.position.getOffsetX(), cameraY);
		}

		if (this.levelingUp) {
			this.levelUpEffect.setPosition(x, y);
			this.levelUpEffect.draw(g, cameraX, cameraY);
		}

		try {
			this.position.draw(g, cameraX, cameraY);
		} catch (Exception e) {
			System.out.println(e);
		}

		if (this.effectPhase == 1) {
			this.missEffect.advance(GameView.frameDelta);
			// Centred horizontally over the body. The body's draw offsets are added to the camera
			// so the overlay follows the body.
			this.missEffect.setPosition(x + (this.position.getWidth() - this.missEffect.getWidth()) / 2, y);
			this.missEffect.draw(g, cameraX + offsetX, cameraY + offsetY);
		} else if (this.effectPhase == 2) {
			this.critEffect.advance(GameView.frameDelta);
			// The crit effect takes the spot where counterEffect was placed last frame, before
			// counterEffect is moved. counterEffect is centred using missEffect's width.
			this.critEffect.setPosition(this.counterEffect.x, this.counterEffect.y);
			this.critEffect.draw(g, cameraX + offsetX, cameraY + offsetY);
			this.counterEffect.advance(GameView.frameDelta);
			this.counterEffect.setPosition(x + (this.position.getWidth() - this.missEffect.getWidth()) / 2, y);
			this.counterEffect.draw(g, cameraX + offsetX, cameraY + offsetY);
		} else if (this.effectPhase == 3) {
			// The death overlay draws until its animation ends, then it resets and the overlays
			// stop.
			if (!this.deathEffect.advance(GameView.frameDelta)) {
				this.deathEffect.setPosition(x + (this.position.getWidth() - this.deathEffect.getWidth()) / 2 + offsetX, y + offsetY);
				this.deathEffect.draw(g, cameraX + offsetX, cameraY + offsetY);
			} else {
				this.deathEffect.counter = 0;
				this.effectPhase = 0;
			}
		}
	}

	/**
	 * Sets the level stats from the class row and adds newly reached skills to learnedSkills.
	 * Without a class row, only hp, mp and exp get defaults of 200, and the other stats keep their
	 * values.
	 */
	private void recalcStats() {
		boolean useDefault = true;
		ClassRow row = ClassRow.find(this.classId);
		if (this.classId >= 0 && row != null) {
			useDefault = false;
		}

		if (!useDefault) {
			this.maxHp2 = row.getMaxHp(this.level);
			this.maxMp2 = row.getMaxMp(this.level);
			this.attack = row.getAttack(this.level);
			this.baseDefense = row.getDefense(this.level);
			this.hitRate = row.getHitRate(this.level);
			this.critRate = row.getCritRate(this.level);
			this.blockChance = row.getBlockChance(this.level);
			this.dodge = row.getDodge(this.level);
			this.luck = row.getLuck(this.level);
			this.expNeeded = row.getExpNeeded(this.level);
		} else {
			this.maxHp2 = 200;
			this.maxMp2 = 200;
			this.expNeeded = 200;
		}

		CharacterData charData;

		try {
			charData = CharacterData.load(this.charIndex);
		} catch (Exception e) {
			charData = new CharacterData();
		}

		// learnTable rows are [level, skill id]. Every id reached by the current level is added
		// once to learnedSkills, the saved list of learned skill ids.
		for (int i = 0; i < charData.learnTable.length; ++i) {
			if (charData.learnTable[i][0] <= this.level) {
				boolean isNew = true;

				for (int j = 0; j < this.learnedSkills.size(); ++j) {
					int existingSkillId = ((Integer) this.learnedSkills.elementAt(j)).intValue();
					if (existingSkillId == charData.learnTable[i][1]) {
						isNew = false;
						break;
					}
				}

				if (isNew) {
					this.learnedSkills.addElement(new Integer(charData.learnTable[i][1]));
					// Skills reached at load time are added silently; only a level-up shows a
					// message naming the new skill.
					if (this.levelingUp) {
						SkillInfo skill = Game.battleLoader.getSkill(charData.learnTable[i][1], false);
						MessageBox.show(null, 0, "Tập được" + skill.name);
					}
				}
			}
		}
	}

	/**
	 * Returns whether the item fit the slot. Sprites are loaded here, but attaching them to the
	 * body is left to updateSprites or the combo and cast paths.
	 */
	public final boolean equipSlot(InventoryItem item, int slotIndex) {
		if (item != null) {
			ItemData data = Game.battleLoader.getEquipment(item.itemId, true);
			// A type 4 hand piece in slot 1 becomes the shield. Any other hand piece passed for
			// slot 0 or 1 lands in column 0 as the weapon and replaces the aura, or clears it when
			// the item has none.
			if (data.isHandPiece() && (slotIndex == 0 || slotIndex == 1)) {
				if (data.type == 4 && slotIndex == 1) {
					this.shieldSprite = Sprite2.load(data.spritePath, GameView.manPath);
					this.inventory.equipSlots[this.inventory.activeSet][1] = item;
					return true;
				} else {
					this.weaponSprite = Sprite2.load(data.spritePath, GameView.manPath);
					if (data.auraPath != null && !data.auraPath.equals("")) {
						this.auraSprite = Sprite2.load(data.auraPath, GameView.manPath);
					} else {
						this.auraSprite = null;
					}

					this.inventory.equipSlots[this.inventory.activeSet][0] = item;
					return true;
				}
			} else if (data.type == 5 && slotIndex == 2) {
				this.inventory.equipSlots[this.inventory.activeSet][2] = item;
				return true;
			} else if (data.type == 6 && slotIndex == 3) {
				this.inventory.equipSlots[this.inventory.activeSet][3] = item;
				return true;
			} else if (data.type == 7 && slotIndex == 4) {
				this.inventory.equipSlots[this.inventory.activeSet][4] = item;
				return true;
			} else if (data.type == 7 && slotIndex == 5) {
				this.inventory.equipSlots[this.inventory.activeSet][5] = item;
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Draws the target panel only while a target is set: level, name and an hp bar on a black box
	 * with a three-colour border.
	 */
	public final void paintInfo(Graphics g) {
		if (this.target != null) {
			// The panel is eight '一' glyphs wide and one font line plus 20 tall.
			int width = 8 * g.getFont().charWidth('一');
			int height = g.getFont().getHeight() + 20;
			g.setColor(0, 0, 0);
			g.fillRect(3, 0, width - 6, height);
			g.setColor(255, 255, 255);
			g.drawString("LV", 8, 3, 0);
			GameView.drawNumber(
					16777215,
					this.target.template.level,
					10 + 2 * g.getFont().charWidth('L'),
					3);
			g.drawString(
					this.target.template.name,
					10 + 5 * g.getFont().charWidth('L'),
					3,
					0);
			g.setColor(255, 255, 255);
			g.fillRect(8, 7 + g.getFont().getHeight(), 70, 4);
			g.setColor(153, 0, 0);
			int maxHp = Math.max(this.target.template.maxHp, 1);
			// The bar is 68 px at full hp, so hp 50 of 100 draws 34 px. A maxHp of 0 is raised to
			// 1 to avoid dividing by zero.
			g.fillRect(9, 7 + g.getFont().getHeight() + 1, 68 * this.target.hp / maxHp, 2);

			int i;
			for (i = 0; i < 3; ++i) {
				g.setColor(1839371);
				// Subtracting the translation cancels it, so the border is placed from the device
				// origin. Each pass draws one ring a pixel further out.
				g.fillRect(
						i + 2 - g.getTranslateX(),
						2 - i - g.getTranslateY(),
						width - (i + 2 << 1),
						1);
				g.fillRect(
						i + 2 - g.getTranslateX(),
						height - 3 + i - g.getTranslateY(),
						width - (i + 2 << 1),
						1);
				g.fillRect(
						2 - i - g.getTranslateX(),
						i + 2 - g.getTranslateY(),
						1,
						height - (2 + i << 1));
				g.fillRect(
						width - 3 + i - g.getTranslateX(),
						i + 2 - g.getTranslateY(),
						1,
						height - (2 + i << 1));
			}

			for (i = 1; i < 3; ++i) {
				g.setColor(10920852);
				g.fillRect(
						i + 2 - g.getTranslateX(),
						2 - (i - 1) - g.getTranslateY(),
						width - (i + 2 << 1),
						1);
				g.fillRect(
						i + 2 - g.getTranslateX(),
						height - 3 + (i - 1) - g.getTranslateY(),
						width - (i + 2 << 1),
						1);
				g.fillRect(
						2 - (i - 1) - g.getTranslateX(),
						i + 2 - g.getTranslateY(),
						1,
						height - (2 + i << 1));
				g.fillRect(
						width - 3 + (i - 1) - g.getTranslateX(),
						i + 2 - g.getTranslateY(),
						1,
						height - (2 + i << 1));
			}

			for (i = 2; i < 3; ++i) {
				g.setColor(7956055);
				g.fillRect(4 - g.getTranslateX(), 2 - g.getTranslateY(), width - 8, 1);
				g.fillRect(4 - g.getTranslateX(), height - 3 - g.getTranslateY(), width - 8, 1);
				g.fillRect(2 - g.getTranslateX(), 4 - g.getTranslateY(), 1, height - 8);
				g.fillRect(width - 3 - g.getTranslateX(), 4 - g.getTranslateY(), 1, height - 8);
			}

			// The target is dropped after this draw once its hp is negative.
			if (this.target.hp < 0) {
				this.target = null;
			}
		}
	}

	public final int getSpeed() {
		return this.nearestDistance;
	}

	/**
	 * Maps a direction to a frame column from 0 to 3. With the output of axisDirection,
	 * directions 0, 2, 4 and 6 give columns 3, 1, 2 and 0.
	 */
	private static byte frameColumn(int direction) {
		switch (direction) {
			case 0:
				return 3;
			case 1:
				return 1;
			case 2:
				return 1;
			case 3:
				return 1;
			case 4:
				return 2;
			case 5:
				return 0;
			case 6:
				return 0;
			case 7:
				return 0;
			default:
				return 0;
		}
	}

	/**
	 * Sets the frame row for the state and facing, then reports whether the current play has
	 * finished. State 2 counts 1300 ms of wall-clock time; state 1 advances at double speed, so a
	 * frameDelta of 50 advances by 100.
	 */
	private boolean tickAnimation() {
		byte frameIdx = frameColumn(axisDirection(this.direction));
		switch (this.state) {
			case 1:
				frameIdx = (byte) (frameIdx + 4);
				break;
			case 2:
				switch (this.action) {
					case 0:
					case 1:
					case 2:
						frameIdx = (byte) (frameIdx + 8);
						break;
					case 3:
						frameIdx = (byte) (frameIdx + 14);
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						frameIdx = (byte) (frameIdx + 14);
						break;
					case 9:
					case 10:
					case 111:
						frameIdx = (byte) (frameIdx + 24);
						break;
				}
				break;
			case 3:
				// Death uses frame 12 for columns 0 and 1 and frame 13 for columns 2 and 3,
				// matching update's state 3.
				frameIdx = (byte) (12 + frameIdx / 2);
				break;
			case 4:
				frameIdx = 0;
				break;
			case 5:
				frameIdx = (byte) (frameIdx + 18);
				break;
			case 6:
				frameIdx = (byte) (frameIdx + 14);
				break;
			case 8:
				// Combo rows apply only while the slot-0 skill is running. For column 2 in step 3
				// the frame is 10, and in step 4 with animState 1 it is 26.
				if (this.skill.skillId == this.skillSlots[0].skillId) {
					switch (this.state2) {
						case 1:
							break;
						case 2:
							frameIdx += 4;
							break;
						case 3:
							frameIdx += 8;
							break;
						case 4:
							if (this.animState == 1 || this.animState == 3) {
								frameIdx += 24;
								break;
							}

							frameIdx += 16;
							break;
						case 5:
						case 7:
							frameIdx += 16;
							break;
						case 6:
							frameIdx += 12;
							break;
					}
				}
				break;
			default:
				break;
		}

		// When restartAnimation is set, the frame is reset even if the index did not change, and it
		// is cleared right after. Setting restartAnimation anywhere else therefore
		// restarts the current animation on the next tick.
		if (this.position.frame != frameIdx || this.restartAnimation) {
			this.position.setFrame(frameIdx);
			this.restartAnimation = false;
		}

		if (this.state == 2) {
			return System.currentTimeMillis() - this.actionStartTime > 1300L;
		} else if (this.state == 8) {
			return this.position.tick(GameView.frameDelta);
		} else if (this.state == 1) {
			return this.position.advance((GameView.frameDelta << 2) / 2L);
		} else {
			// Casts step one frame before advancing.
			if (this.state == 4) {
				this.position.nextFrame();
			}

			return this.position.advance(GameView.frameDelta);
		}
	}

	/**
	 * Shows row 20 for the current facing, as used for the resumed step 4 pose.
	 */
	public final void setRunFrame() {
		byte base = frameColumn(axisDirection(this.direction));
		byte frame;
		if ((frame = (byte) (base + 20)) != this.position.frame) {
			this.position.setFrame(frame);
		}
	}

	/**
	 * For every other visible, living actor, tracks the nearest one and applies a hit when the
	 * attack area overlaps it. Each actor is hit once per attack. A killed monster pays exp, gold
	 * and drops.
	 */
	private void engageTargets(Game game, int mode) {
		Actor nearest = null;
		int dist = Integer.MAX_VALUE;
		Stage stage = game;
		CollisionRegion region = this.position.getCollision();
		if (region.boxes != null) {
			for (int i = 0; i < region.boxes.length; ++i) {
				// Collision boxes of type 1 also trigger stage areas under them.
				if (region.boxes[i].type == 1) {
					stage.triggerAtArea(3,
							region.boxes[i].getLeft(this.position.x, this.position.getWidth(), this.position.getHeight(), this.position.getMirror()),
							region.boxes[i].getTop(this.position.y, this.position.getWidth(), this.position.getHeight(), this.position.getMirror()),
							region.boxes[i].getWidth(this.position.getMirror()),
							region.boxes[i].getHeight(this.position.getMirror()));
				}
			}
		}

		for (int i = 0; i < Actor.entities.size(); ++i) {
			boolean hit = false;
			Actor actor = (Actor) Actor.entities.elementAt(i);
			if (!this.equals(actor) && actor.getState() != 3 && actor.position.visible) {
				if (nearest == null) {
					nearest = actor;
					// Distance is half the horizontal gap plus the gap between the feet. A gap of
					// 40 across and 10 between the feet gives 30.
					dist = Math.abs(actor.getX() - this.getX()) / 2 + Math.abs(actor.getY() + actor.height() - this.getY() - this.height());
				} else {
					int newDist = Math.abs(actor.getX() - this.getX()) / 2 + Math.abs(actor.getY() + actor.height() - this.getY() - this.height());
					if (dist > newDist) {
						nearest = actor;
						dist = newDist;
					}
				}

				boolean newHit = true;
				if (mode == 0) {
					if (this.position.getCollision().overlaps(actor.position.x, actor.position.y, actor.position.getWidth(), actor.position.getHeight(), this.position.x, this.position.y, 1)) {
						hit = true;
					}
				} else {
					int rx1 = actor.getX();
					int ry1 = actor.getY();
					int rw1 = actor.width();
					int rh1 = actor.height();
					int rx2 = this.skillSprite.x;
					int ry2 = this.skillSprite.y;
					int rw2 = this.skillSprite.getWidth();
					int rh2 = this.skillSprite.getHeight();
					if (rx1 + rw1 >= rx2 && ry1 + rh1 >= ry2 && rx2 + rw2 >= rx1 && ry2 + rh2 >= ry1) {
						hit = true;
					}
				}

				if (hit) {
					// Actors already in projectiles were hit by this attack and are skipped.
					for (int j = 0; j < this.projectiles.size(); ++j) {
						if (this.projectiles.elementAt(j).equals(actor)) {
							newHit = false;
							break;
						}
					}

					if (newHit) {
						// Hits when a roll of 0 to 99 is at most hit rate minus the target's
						// defense bonus. Hit rate 80 against 20 gives 61 hits in 100 rolls; a
						// difference below 0 never hits.
						if (Actor.random.nextInt(100) <= this.getHitRate() - actor.getDefenseBonus()) {
							game.triggerAt(3, this.getX() + (this.width() >> 1), this.getY() + this.height());
							// The finishing step 6 of the combo marks the hit as critical.
							if (this.state == 8 && this.state2 == 6) {
								this.critical = true;
							}

							actor.takeHit(this.skill, this);
						} else {
							Combat.showEffect(this, 0, (byte) 3);
						}

						this.projectiles.addElement(actor);
						if (actor instanceof Monster) {
							((Monster) actor).aiAwake = true;
							actor.lastAttacker = this.entityNumber;
							if (actor.hp <= 0) {
								Monster monster = (Monster) actor;
								Game.battleLoader.playEffect(monster.template.deathSound, monster.getX(), monster.getY(), monster.width(), monster.height());
								int expBonus = 0;

								for (int k = 0; k < this.inventory.equipSlots[this.inventory.activeSet].length; ++k) {
									if (this.inventory.equipSlots[this.inventory.activeSet][k] != null) {
										expBonus += this.inventory.equipSlots[this.inventory.activeSet][k].getData(true).expBonus;
									}
								}

								// Equipment expBonus values are percentages. An expReward of 50
								// with a 20 bonus gives 60.
								int expGained = monster.template.expReward * (expBonus + 100) / 100;
								int goldGained = monster.template.goldReward * 100 / 100;
								this.addExp(expGained);
								int itemsDropped = 0;
								if (monster.template.drops != null) {
									for (int d = 0; d < monster.template.drops.length; ++d) {
										short dropBonus = 0;

										for (int k = 0; k < this.inventory.equipSlots[this.inventory.activeSet].length; ++k) {
											if (this.inventory.equipSlots[this.inventory.activeSet][k] != null) {
												dropBonus += this.inventory.equipSlots[this.inventory.activeSet][k].getData(true).dropBonus;
											}
										}

										// Chance is luck plus the equipment dropBonus plus the
										// drop's own rate, halved. 30 + 0 + 50 gives 40, which
										// succeeds on 41 of 100 rolls. Only ids starting with "11"
										// or "12" spawn a drop.
										int dropChance = ((short) (this.luck + dropBonus) + monster.template.drops[d][1]) / 2;
										if (dropChance >= Actor.random.nextInt(100)) {
											String idStr = String.valueOf(monster.template.drops[d][0]);
											Object icon;
											if ((idStr.startsWith("12") || idStr.startsWith("11"))
													&& (icon = Game.battleLoader.getObject(monster.template.drops[d][0], true)) != null) {
												boolean dropped = false;

												// place the drop on the first free cell of a 4x4 grid below the monster
												for (int row = 0; row < 4 && !dropped; ++row) {
													for (int col = 0; col < 4 && !dropped; ++col) {
														if (itemsDropped <= (row << 2) + col) {
															int x = monster.getX() + monster.width() / 2 - 48 + (col << 4);
															int y = monster.getY() + monster.height() + row * 16;
															if (Actor.checkCollisionAt(stage, x, y, 16, 16) == 0) {
																ItemDrops.spawn(x, y, 20, icon);
																itemsDropped = (row << 2) + col + 1;
																dropped = true;
															}
														}
													}
												}
											}

											System.gc();
										}
									}
								}

								this.addGold(goldGained);
								MessageBox.show(null, 0, "Exp" + expGained);
								MessageBox.show(null, 0, "Gold " + goldGained);
								actor.changeState((byte) 3);
							}
						}
					}
				}
			}

			// Any actor within half their summed widths plus 30 becomes the target. In the combo,
			// the player also turns toward it.
			if (nearest != null && dist <= (nearest.width() + this.width()) / 2 + 30) {
				if (this.state == 8) {
					this.direction = Actor.getDirection(nearest.getX(), nearest.getY(), this.getX(), this.getY());
				}

				this.target = (Monster) nearest;
			}
		}
	}

	/**
	 * Collapses eight directions into four: 1 to 3 give 2, 5 to 7 give 6, and 0 and 4 stay. Any
	 * other value gives 4.
	 */
	private static byte axisDirection(byte dir) {
		if (dir == 4) {
			return 4;
		} else if (dir == 0) {
			return 0;
		} else {
			return (byte) (dir != 2 && dir != 3 && dir != 1 ? (dir == 6 || dir == 5 || dir == 7 ? 6 : 4) : 2);
		}
	}

	/**
	 * Returns the cached body sprite when present. Otherwise it loads the sprite, caching it only
	 * when cache is true. A missing sprite is reported and returns null without caching, so the
	 * next call tries to load it again.
	 */
	public final Sprite2 loadSprite(String spriteKey, boolean cache) {
		Sprite2 sprite;
		if (this.spriteCache.containsKey(spriteKey)) {
			sprite = (Sprite2) this.spriteCache.get(spriteKey);
			return sprite;
		} else {
			sprite = Sprite2.load(spriteKey, GameView.manPath);
			System.gc();
			if (sprite != null) {
				if (cache) {
					this.spriteCache.put(spriteKey, sprite);
				}

				return sprite;
			} else {
				System.out.println("Tư liệu:" + spriteKey + "Không có tư liệu");
				return null;
			}
		}
	}

	/**
	 * Unlike loadSprite, every sprite that loads is cached here, whatever cache says.
	 */
	private Sprite2 loadTempSprite(String spriteKey, boolean cache) {
		Sprite2 sprite;
		if (this.tempSpriteCache.containsKey(spriteKey)) {
			sprite = (Sprite2) this.tempSpriteCache.get(spriteKey);
			return sprite;
		} else if ((sprite = Sprite2.load(spriteKey, GameView.manPath)) != null) {
			this.tempSpriteCache.put(spriteKey, sprite);
			return sprite;
		} else {
			System.out.println("Tư liệu:" + spriteKey + "Không có tư liệu");
			return null;
		}
	}

	public final boolean addGold(int amount) {
		return this.inventory.addGold(amount);
	}

	/**
	 * The result is clamped to 0..expNeeded; exp 150 with expNeeded 200 plus 80 gives 200. exp is
	 * a short, so the sum is narrowed before the checks.
	 */
	public final void addExp(int amount) {
		this.exp += amount;
		if (this.exp > this.expNeeded) {
			this.exp = this.expNeeded;
		}

		if (this.exp < 0) {
			this.exp = 0;
		}
	}

	public final int getBaseAttack() {
		for (int i = 0; i < this.effects.size(); ++i) {
			this.effects.elementAt(i);
		}

		if (Actor.printingDebug) {
			System.out.println("S.mạnh-" + this.attack * 100 / 100);
		}

		return this.attack * 100 / 100;
	}

	public final int getBaseDefense() {
		for (int i = 0; i < this.effects.size(); ++i) {
			this.effects.elementAt(i);
		}

		if (Actor.printingDebug) {
			System.out.println("Sức nặng -" + this.baseDefense * 100 / 100);
		}

		return this.baseDefense * 100 / 100;
	}

	/**
	 * Returns maxHp2 unchanged; equipment does not add to max hp here.
	 */
	public final int getMaxHp() {
		for (int i = 0; i < this.inventory.equipSlots[this.inventory.activeSet].length; ++i) {
			if (this.inventory.equipSlots[this.inventory.activeSet][i] != null) {
				this.inventory.equipSlots[this.inventory.activeSet][i].getData(true);
			}
		}

		return this.maxHp2;
	}

	public final int getMaxMp() {
		return this.maxMp2;
	}

	/**
	 * Class crit rate plus the critBonus of every equipped item in the active set.
	 */
	public final short getCritRate() {
		short result = 0;

		for (int i = 0; i < this.inventory.equipSlots[this.inventory.activeSet].length; ++i) {
			if (this.inventory.equipSlots[this.inventory.activeSet][i] != null) {
				result += this.inventory.equipSlots[this.inventory.activeSet][i].getData(true).critBonus;
			}
		}

		for (int i2 = 0; i2 < this.effects.size(); ++i2) {
			this.effects.elementAt(i2);
		}

		return (short) (this.critRate + result);
	}

	/**
	 * Dodge plus the defenseBonus of every equipped item. engageTargets subtracts this value from
	 * the attacker's hit rate.
	 */
	public final short getDefenseBonus() {
		short result = 0;

		for (int i = 0; i < this.inventory.equipSlots[this.inventory.activeSet].length; ++i) {
			if (this.inventory.equipSlots[this.inventory.activeSet][i] != null) {
				result += this.inventory.equipSlots[this.inventory.activeSet][i].getData(true).defenseBonus;
			}
		}

		for (int i2 = 0; i2 < this.effects.size(); ++i2) {
			this.effects.elementAt(i2);
		}

		return (short) (this.dodge + result);
	}

	/**
	 * Class hit rate plus equipment hitBonus, plus the skill's hitBonus during a cast or combo.
	 */
	public final short getHitRate() {
		short result = 0;

		for (int i = 0; i < this.inventory.equipSlots[this.inventory.activeSet].length; ++i) {
			if (this.inventory.equipSlots[this.inventory.activeSet][i] != null) {
				result += this.inventory.equipSlots[this.inventory.activeSet][i].getData(true).hitBonus;
			}
		}

		for (int i2 = 0; i2 < this.effects.size(); ++i2) {
			this.effects.elementAt(i2);
		}

		short skillBonus = 0;
		if (this.skill != null && (this.state == 4 || this.state == 8)) {
			skillBonus = (short) (0 + this.skill.hitBonus);
		}

		return (short) (this.hitRate + result + skillBonus);
	}

	/**
	 * Class block chance plus the skillBonus of every equipped item.
	 */
	public final short getBlockChance() {
		short result = 0;

		for (int i = 0; i < this.inventory.equipSlots[this.inventory.activeSet].length; ++i) {
			if (this.inventory.equipSlots[this.inventory.activeSet][i] != null) {
				result += this.inventory.equipSlots[this.inventory.activeSet][i].getData(true).skillBonus;
			}
		}

		for (int i2 = 0; i2 < this.effects.size(); ++i2) {
			this.effects.elementAt(i2);
		}

		return (short) (this.blockChance + result);
	}

	/**
	 * Non-zero only with a type 4 off-hand; isBlocked rolls against it.
	 */
	public final short getShieldBlockChance() {
		if (this.inventory.equipSlots[this.inventory.activeSet][1] != null && this.inventory.equipSlots[this.inventory.activeSet][1].getData(true).type == 4) {
			return this.getBlockChance();
		} else {
			return 0;
		}
	}

	/**
	 * getBaseDefense plus the defense of every equipped item.
	 */
	public final int getDefense() {
		short result = 0;

		for (int i = 0; i < this.inventory.equipSlots[this.inventory.activeSet].length; ++i) {
			if (this.inventory.equipSlots[this.inventory.activeSet][i] != null) {
				result += this.inventory.equipSlots[this.inventory.activeSet][i].getData(true).defense;
			}
		}

		for (int i2 = 0; i2 < this.effects.size(); ++i2) {
			this.effects.elementAt(i2);
		}

		if (Actor.printingDebug) {
			System.out.println("P.ngự -" + result);
		}

		return (this.getBaseDefense() + result) * 100 / 100;
	}

	/**
	 * Base attack plus equipment attack, plus skill damage during a cast or combo. Attack 30,
	 * skill 15 and gear 10 give 55.
	 */
	public final int getAttack() {
		int baseAttack = this.getBaseAttack();
		short skillDmg = 0;
		if ((this.state == 4 || this.state == 8) && this.skill != null) {
			skillDmg = this.skill.damage;
		}

		int slotDmg = 0;

		for (int i = 0; i < this.inventory.equipSlots[this.inventory.activeSet].length; ++i) {
			if (this.inventory.equipSlots[this.inventory.activeSet][i] != null) {
				slotDmg += this.inventory.equipSlots[this.inventory.activeSet][i].getData(true).attack;
			}
		}

		if (Actor.printingDebug) {
			System.out.println("Thể kỹ-" + skillDmg + "S.thương-" + slotDmg);
		}

		for (int i2 = 0; i2 < this.effects.size(); ++i2) {
			this.effects.elementAt(i2);
		}

		return baseAttack + (skillDmg + slotDmg) * 100 / 100;
	}

	/**
	 * The class luck field is not part of this. Skill and equipment luck are summed, then raised
	 * by the categoryBonus percentages of type 2 items: 20 with a bonus of 50 gives 30.
	 */
	public final int getLuck() {
		short postSkill = 0;
		if ((this.state == 4 || this.state == 8) && this.skill != null) {
			postSkill = this.skill.luckBonus;
		}

		int luckSum = 0;
		int categoryBonus = 0;

		for (int i = 0; i < this.inventory.equipSlots[this.inventory.activeSet].length; ++i) {
			if (this.inventory.equipSlots[this.inventory.activeSet][i] != null) {
				ItemData data = this.inventory.equipSlots[this.inventory.activeSet][i].getData(true);
				luckSum += data.luck;
				if (data.type == 2) {
					categoryBonus += data.categoryBonus;
				}
			}
		}

		for (int i2 = 0; i2 < this.effects.size(); ++i2) {
			this.effects.elementAt(i2);
		}

		return (postSkill + luckSum) * (categoryBonus + 100) / 100;
	}

	/**
	 * Same as getLuck, with agility and the categoryBonus of type 1 items.
	 */
	public final int getAgility() {
		short postSkill = 0;
		if ((this.state == 4 || this.state == 8) && this.skill != null) {
			postSkill = this.skill.agilityBonus;
		}

		int agilitySum = 0;
		int categoryBonus = 0;

		for (int i = 0; i < this.inventory.equipSlots[this.inventory.activeSet].length; ++i) {
			if (this.inventory.equipSlots[this.inventory.activeSet][i] != null) {
				ItemData data = this.inventory.equipSlots[this.inventory.activeSet][i].getData(true);
				agilitySum += data.agility;
				if (data.type == 1) {
					categoryBonus += data.categoryBonus;
				}
			}
		}

		for (int i2 = 0; i2 < this.effects.size(); ++i2) {
			this.effects.elementAt(i2);
		}

		return (postSkill + agilitySum) * (categoryBonus + 100) / 100;
	}

	/**
	 * Same as getLuck, with resistance and the categoryBonus of type 3 items.
	 */
	public final int getResistance() {
		short postSkill = 0;
		if ((this.state == 4 || this.state == 8) && this.skill != null) {
			postSkill = this.skill.resistanceBonus;
		}

		int resistanceSum = 0;
		int categoryBonus = 0;

		for (int i = 0; i < this.inventory.equipSlots[this.inventory.activeSet].length; ++i) {
			if (this.inventory.equipSlots[this.inventory.activeSet][i] != null) {
				ItemData data = this.inventory.equipSlots[this.inventory.activeSet][i].getData(true);
				resistanceSum += data.resistance;
				if (data.type == 3) {
					categoryBonus += data.categoryBonus;
				}
			}
		}

		for (int i2 = 0; i2 < this.effects.size(); ++i2) {
			this.effects.elementAt(i2);
		}

		return (postSkill + resistanceSum) * (categoryBonus + 100) / 100;
	}

	/**
	 * Same as getLuck, with evasion and the categoryBonus of type 4 items.
	 */
	public final int getEvasion() {
		short postSkill = 0;
		if ((this.state == 4 || this.state == 8) && this.skill != null) {
			postSkill = this.skill.evasionBonus;
		}

		int evasionSum = 0;
		int categoryBonus = 0;

		for (int i = 0; i < this.inventory.equipSlots[this.inventory.activeSet].length; ++i) {
			if (this.inventory.equipSlots[this.inventory.activeSet][i] != null) {
				ItemData data = this.inventory.equipSlots[this.inventory.activeSet][i].getData(true);
				evasionSum += data.evasion;
				if (data.type == 4) {
					categoryBonus += data.categoryBonus;
				}
			}
		}

		for (int i2 = 0; i2 < this.effects.size(); ++i2) {
			this.effects.elementAt(i2);
		}

		return (postSkill + evasionSum) * (categoryBonus + 100) / 100;
	}

	/**
	 * The highest magicPower among equipped items, with 100 as the floor.
	 */
	public final int getMagicPower() {
		int magicPower = 100;

		for (int i = 0; i < this.inventory.equipSlots[this.inventory.activeSet].length; ++i) {
			if (this.inventory.equipSlots[this.inventory.activeSet][i] != null) {
				magicPower = Math.max(magicPower, this.inventory.equipSlots[this.inventory.activeSet][i].getData(true).magicPower);
			}
		}

		for (int i2 = 0; i2 < this.effects.size(); ++i2) {
			this.effects.elementAt(i2);
			magicPower = Math.max(magicPower, 0);
		}

		return magicPower;
	}

	public final Sprite2 getPosition() {
		return this.position;
	}

	public final String getName() {
		return this.name;
	}

	public final Sprite2 getSprite() {
		return this.position;
	}

	/** The camera centres on the middle of the body. */
	public final int getTargetX() {
		return this.getX() + this.width() / 2;
	}

	public final int getTargetY() {
		return this.getY() + this.height() / 2;
	}

	/**
	 * With a type 4 off-hand, this always blocks in state 8 with animState 1, and otherwise on
	 * rolls below getShieldBlockChance.
	 */
	public final boolean isBlocked() {
		if (this.inventory.equipSlots[this.inventory.activeSet][1] != null
				&& this.inventory.equipSlots[this.inventory.activeSet][1].getData(true).type == 4) {
			if (this.state == 8 && this.animState == 1) {
				return true;
			}

			if (Actor.random.nextInt(100) < this.getShieldBlockChance()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies state and state2 into stateBeforeHit and state2BeforeHit. update reads them back after a hit
	 * reaction, so the player can resume state 8 with state2 4 instead of going idle.
	 */
	public final void saveStateBeforeHit() {
		this.stateBeforeHit = this.state;
		this.state2BeforeHit = this.state2;
	}

	/**
	 * Not interruptible during a hit reaction, during a combo with animState 0, or while charging
	 * at step 7 with animState 1 or 3.
	 */
	public final boolean isInterruptible() {
		if (this.state == 2) {
			return false;
		} else if (this.state == 8) {
			if (this.animState == 0) {
				return false;
			}

			if (this.animState == 3 && this.state2 == 7) {
				return false;
			}

			if (this.animState == 1 && this.state2 == 7) {
				return false;
			}
		}

		return true;
	}

	public final void drawEffects(Graphics g, int cameraX, int cameraY) {
		if (this.skillSprite != null) {
			this.skillSprite.draw(g, cameraX, cameraY);
		}

		// The index steps back after a removal so the next element is not skipped.
		for (int i = 0; i < this.effects2.size(); ++i) {
			Sprite2 effect = (Sprite2) this.effects2.elementAt(i);
			effect.draw(g, cameraX, cameraY);
			if (effect.tick(GameView.frameDelta)) {
				this.effects2.removeElementAt(i--);
			}
		}
	}

	public final void drawHead(Graphics g, int cameraX, int cameraY) {
	}

	/**
	 * Toggles weapon and shield visibility, then lets updateSprites pick the body sprite that
	 * matches.
	 */
	public final void setShowWeapon(boolean show) {
		this.showWeapon = show;
		if (show) {
			if (this.weaponSprite != null) {
				this.weaponSprite.visible = true;
			}

			if (this.shieldSprite != null) {
				this.shieldSprite.visible = true;
			}
		} else {
			if (this.weaponSprite != null) {
				this.weaponSprite.visible = false;
			}

			if (this.shieldSprite != null) {
				this.shieldSprite.visible = false;
			}
		}

		this.updateSprites(false);
	}

	/**
	 * Does nothing during a cast or combo, so their body sprite stays. forceReload reloads the
	 * weapon and shield sprites from the active set before the body sprite is chosen.
	 */
	public final void updateSprites(boolean forceReload) {
		if (this.state != 4 && this.state != 8) {
			InventoryItem weapon = this.inventory.equipSlots[this.inventory.activeSet][0];
			InventoryItem shield = this.inventory.equipSlots[this.inventory.activeSet][1];
			if (forceReload) {
				if (weapon != null) {
					this.weaponSprite = Sprite2.load(Game.battleLoader.getEquipment(weapon.itemId, true).spritePath, GameView.manPath);
				} else {
					this.weaponSprite = null;
				}

				if (shield != null) {
					this.shieldSprite = Sprite2.load(Game.battleLoader.getEquipment(shield.itemId, true).spritePath, GameView.manPath);
				} else {
					this.shieldSprite = null;
				}

				System.gc();
			}

			int x = 0;
			int y = 0;
			// position can still be null when load first calls this, so the sprite then starts at
			// 0, 0.
			if (this.position != null) {
				x = this.position.x;
				y = this.position.y;
			}

			// No hand item, or weapons hidden, selects the default body; a type 3 main hand
			// selects attackAnim; anything else selects walkAnim. The outgoing key is evicted so
			// only the current body stays cached.
			if (weapon == null && shield == null || !this.showWeapon) {
				if (this.animKey == null || !this.animKey.equals(this.defaultKey)) {
					if (this.animKey != null) {
						this.spriteCache.remove(this.animKey);
					}

					this.animKey = this.defaultKey;
				}
			} else if (weapon != null && weapon.getData(true).type == 3) {
				if (this.animKey == null || !this.animKey.equals(this.attackAnim)) {
					if (this.animKey != null) {
						this.spriteCache.remove(this.animKey);
					}

					this.animKey = this.attackAnim;
				}
			} else if (this.animKey == null || !this.animKey.equals(this.walkAnim)) {
				if (this.animKey != null) {
					this.spriteCache.remove(this.animKey);
				}

				this.animKey = this.walkAnim;
			}

			this.position = this.loadSprite(this.animKey, true);
			this.position.setPosition(x, y);
			// walkAnim carries the weapon as sub 0 and the shield as sub 1, attackAnim only the
			// weapon, and the default body none.
			if (this.animKey.equals(this.walkAnim)) {
				this.position.setSub(this.weaponSprite, 0);
				this.position.setSub(this.shieldSprite, 1);
				return;
			}

			if (this.animKey.equals(this.attackAnim)) {
				this.position.setSub(this.weaponSprite, 0);
			}
		}
	}

	/**
	 * Recovers the facing from the current frame, the reverse of frameColumn: columns 0, 1, 2 and
	 * 3 give 6, 2, 4 and 0.
	 */
	private byte facingFromFrame() {
		byte frame = this.position.frame;

		int rawFrame = 0;
		// When the frame count is not a multiple of 4, frames 12 and 13 are single death frames
		// and later rows start at 14. With such a sprite, frame 17 gives (17 - 14) % 4 = 3, which
		// is facing 0.
		if (this.position.frames.length % 4 != 0) {
			if (frame == 12) {
				rawFrame = 0;
			}

			if (frame == 13) {
				rawFrame = 1;
			}

			if (frame < 12) {
				rawFrame = frame % 4;
			}

			if (frame > 13) {
				rawFrame = (frame - 14) % 4;
			}
		} else {
			rawFrame = frame % 4;
		}

		switch (rawFrame) {
			case 0:
				return 6;
			case 1:
				return 2;
			case 2:
				return 4;
			case 3:
				return 0;
			default:
				return 0;
		}
	}
}
