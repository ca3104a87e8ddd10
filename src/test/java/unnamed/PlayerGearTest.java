/*
 * Checks a player's gear, consumables, levels, skills, ground drops and save record on the real
 * character data. A boot run once per class starts the phone layer and the game loaders. Each test
 * then loads a fresh player at 100, 100 and works on its inventory directly. Helpers own a piece
 * through addEquipment and switch to set 1 holding the great sword. The save test writes the
 * player to a byte array, loads it back, and compares every set, slot and cell.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import core.GameScreen;
import core.ItemDrops;
import core.Phone;
import data.GearData;

/** The player's gear, items, skills, levels and save record, on the real character data. */
public class PlayerGearTest {
	private Player player;
	private Equipment inv;

	@BeforeClass
	public static void boot() throws Exception {
		// The phone layer is started before Bootstrap, which sets up the loaders the tests read
		// through Game.battleLoader.
		Phone.start();
		new Bootstrap();
	}

	@Before
	public void newGame() {
		// A null stream loads the character from its data rather than from a save; loading with a
		// stream is the other half of the round trip below.
		this.player = Player.load(null, GearData.CHARACTER);
		this.player.moveTo(100, 100);
		this.inv = this.player.inventory;
	}

	private InventoryItem own(int itemId) {
		InventoryItem piece = new InventoryItem(itemId);
		// Asserting here makes a test fail at the first piece the bag refuses.
		assertTrue(this.inv.addEquipment(piece, 1));
		return piece;
	}

	/** Wears the great sword in set 1, then takes that set up as the set key does. */
	private void switchToGreatSword() {
		// Set 1 is made active before equipping, so slot 0 of that set gets the sword; the refresh
		// calls then bring the inventory and sprites in line with it, which the weapon skill and
		// save checks rely on.
		this.inv.activeSet = 1;
		assertTrue(this.player.equipSlot(this.own(GearData.GREATSWORD), 0));
		this.inv.refresh();
		this.player.refreshSprites();
		this.player.updateSprites(true);
	}

	@Test
	public void saveAndLoadKeepEverything() throws Exception {
		assertEquals(GearData.SWORD, this.inv.equipSlots[0][0].itemId);
		assertEquals(GearData.SHIELD, this.inv.equipSlots[0][1].itemId);
		assertEquals(GearData.ARMOUR, this.inv.equipSlots[0][3].itemId);
		assertEquals(GearData.RING, this.inv.equipSlots[0][4].itemId);
		assertEquals(GearData.POTION, this.inv.plainItems[0][0]);
		// Plain items read as ids in row 0 and counts in row 1, so the five starting potions sit
		// in cell 0.
		assertEquals(5, this.inv.plainItems[1][0]);

		this.switchToGreatSword();
		assertTrue(this.player.equipSlot(this.own(GearData.AMULET), 5));
		this.inv.extraIds[1][2] = GearData.DASH;
		this.inv.addItem(Game.battleLoader.getItem(GearData.TONIC, true), 2);
		this.inv.addGold(40);
		// Gold is 40 here, so taking 41 would go below zero; the call is refused and the copy
		// still reads 40.
		assertFalse(this.inv.addGold(-41));
		this.player.exp = 7;
		this.player.hp -= 3;
		this.player.setShowWeapon(false);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		this.player.save(new DataOutputStream(bytes));
		Player copy = Player.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), GearData.CHARACTER);

		assertEquals(this.player.level, copy.level);
		assertEquals(this.player.hp, copy.hp);
		assertEquals(this.player.mp, copy.mp);
		assertEquals(7, copy.exp);
		assertEquals(40, copy.inventory.gold);
		assertEquals(this.player.learnedSkills, copy.learnedSkills);
		assertEquals(1, copy.inventory.activeSet);
		assertFalse(copy.showWeapon);
		for (int set = 0; set < 2; set++) {
			for (int slot = 0; slot < 6; slot++) {
				InventoryItem piece = this.inv.equipSlots[set][slot];
				InventoryItem copied = copy.inventory.equipSlots[set][slot];
				// -1 stands for an empty slot, so a null on both sides compares equal and present
				// pieces are matched by shortId.
				assertEquals(piece == null ? -1 : piece.shortId, copied == null ? -1 : copied.shortId);
				assertEquals(this.inv.extraIds[set][slot], copy.inventory.extraIds[set][slot]);
			}
			for (int cell = 0; cell < 6; cell++) {
				assertEquals(this.inv.plainItems[set][cell], copy.inventory.plainItems[set][cell]);
				assertEquals(this.inv.timedItems[set][cell], copy.inventory.timedItems[set][cell]);
			}
		}
		// worn pieces are the owned ones, not copies
		assertSame(copy.inventory.weapons[2], copy.inventory.equipSlots[1][0]);
		assertEquals(GearData.GREATSWORD, copy.inventory.weapons[2].itemId);
	}

	@Test
	public void equipRules() {
		InventoryItem great = this.own(GearData.GREATSWORD);
		assertTrue(great.isTwoHanded());
		// The starting sword in set 0 is one-handed, unlike the great sword.
		assertFalse(this.inv.equipSlots[0][0].isTwoHanded());
		// each slot takes only its kind of piece
		InventoryItem ring = this.own(GearData.RING);
		// Armour is refused in hand slot 0 and a ring in armour slot 3, while slot 5 takes the
		// ring.
		assertFalse(this.player.equipSlot(this.own(GearData.ARMOUR), 0));
		assertFalse(this.player.equipSlot(ring, 3));
		assertTrue(this.player.equipSlot(ring, 5));
		// two rings of one kind stay two pieces, so one ring cannot fill both ring slots
		assertEquals(GearData.RING, this.inv.equipSlots[0][4].itemId);
		assertNotEquals(this.inv.equipSlots[0][4].shortId, this.inv.equipSlots[0][5].shortId);
		// the bag holds 16 hand pieces
		while (this.inv.weapons[15] == null) {
			// Swords are added until weapons[15], the sixteenth cell, is filled; a seventeenth
			// piece is then refused.
			this.own(GearData.SWORD);
		}
		assertFalse(this.inv.addEquipment(new InventoryItem(GearData.SWORD), 1));
	}

	@Test
	public void consumablesStartTimedEntries() {
		Item potion = Game.battleLoader.getItem(GearData.POTION, true);
		Item tonic = Game.battleLoader.getItem(GearData.TONIC, true);
		this.inv.addItem(tonic, 2);
		int attack = this.player.attack;
		// mp is lowered by 30 first, and the checks measure the tonic's gain from that new value.
		int mp = this.player.mp - 30;
		this.player.mp = mp;
		assertTrue(this.player.useItem(tonic));
		assertEquals(attack + tonic.attackGain, this.player.attack);
		assertEquals(mp + tonic.mpChange, this.player.mp);
		// The count row drops from 2 to 1 after one use.
		assertEquals(1, this.inv.timedItems[1][0]);
		int[] running = this.inv.findTimedEntry(GearData.TONIC);
		// The running entry's second field reads 30000 right after use.
		assertEquals(30000, running[1]);
		// refused while its entry runs
		assertFalse(this.player.useItem(tonic));
		// the last one used up leaves its key
		this.inv.extraIds[1][0] = GearData.TONIC;
		// With one tonic left, consuming one empties its cell: the id row reads 0 and the bound
		// key goes back to -1.
		this.inv.consume(tonic, 1);
		assertEquals(0, this.inv.timedItems[0][0]);
		assertEquals(-1, this.inv.extraIds[1][0]);

		// From 100 hp the potion brings the player to 150, and its stack of 5 goes to 4.
		this.player.hp = 100;
		assertTrue(this.player.useItem(potion));
		assertEquals(150, this.player.hp);
		assertEquals(4, this.inv.plainItems[1][0]);
		// each item takes one entry of its own
		int tonics = 0;
		for (int i = 0; i < this.inv.entries.size(); i++) {
			// Entries are int arrays with the item id first; only one tonic entry exists, although
			// a second use was tried.
			tonics += ((int[]) this.inv.entries.elementAt(i))[0] == GearData.TONIC ? 1 : 0;
		}
		assertEquals(1, tonics);
		assertNotNull(this.inv.findTimedEntry(GearData.POTION));
	}

	@Test
	public void itemsAskTheirLevelAsAMinimum() {
		// A separate Item is read straight from the resource, so the requiredLevel edits stay on
		// this instance.
		Item potion = new Item(GearData.POTION, new DataInputStream(this.getClass().getResourceAsStream("/battlefile/thing/" + GearData.POTION)));
		this.player.level = 3;
		potion.requiredLevel = 4;
		// At level 3 an item asking for level 4 is refused, and one asking for level 2 is used.
		assertFalse(this.player.useItem(potion));
		potion.requiredLevel = 2;
		assertTrue(this.player.useItem(potion));
	}

	@Test
	public void unloadableCharacterGetsTheDefaults() {
		Player stranger = Player.load(null, 1);
		assertEquals(200, stranger.getMaxHp());
		assertEquals("Nv ch\u00ednh", stranger.name);
	}

	@Test
	public void levelUpRaisesStatsAndTeachesSkill() {
		// addExp stops exp at expNeeded. The level rises only on the next update, which resets exp
		// to 0, raises max hp by a fifth (a base of 200 gives 240) and teaches slash.
		this.player.addExp(1000);
		assertEquals(this.player.expNeeded, this.player.exp);
		this.player.update(null);
		assertEquals(GearData.LEARN2, this.player.level);
		assertEquals(0, this.player.exp);
		assertEquals(GearData.LEVEL1[0] * 6 / 5, this.player.getMaxHp());
		assertTrue(this.player.learnedSkills.contains(new Integer(GearData.SLASH)));
		String learned = "T\u1eadp \u0111\u01b0\u1ee3c" + Game.battleLoader.getSkill(GearData.SLASH, true).name;
		// The newest message box holds a fixed prefix followed by the learned skill's name.
		assertEquals(learned, ((MessageBox) MessageBox.list.lastElement()).text);
	}

	@Test
	public void skillsPayCostsAndNeedTheirWeapon() {
		SkillInfo dash = Game.battleLoader.getSkill(GearData.DASH, true);
		SkillInfo slash = Game.battleLoader.getSkill(GearData.SLASH, true);
		this.player.mp = 15;
		// With 15 mp slash is refused, leaving state 0 and mp untouched, while dash puts the
		// player in state 4 and takes its mpCost.
		this.player.useSkill(slash);
		assertEquals(0, this.player.getState());
		assertEquals(15, this.player.mp);
		this.player.useSkill(dash);
		assertEquals(4, this.player.getState());
		assertEquals(15 - dash.mpCost, this.player.mp);

		// newGame is called directly so each part starts from fresh starting gear.
		this.newGame();
		int hp = this.player.hp;
		this.player.useSkill(slash);
		// Slash is paid in hp, by its hpCost.
		assertEquals(hp - slash.hpCost, this.player.hp);

		this.newGame();
		this.switchToGreatSword();
		// With the great sword worn, dash is refused and the state stays 0.
		this.player.useSkill(dash);
		assertEquals(0, this.player.getState());
	}

	@Test
	public void weaponSetPicksItsWeaponSkill() {
		// With the starting sword, action 0 gives state 8 and skill 1701001. changeState(0)
		// returns to state 0 before the switch. With the great sword, the same action picks skill
		// 1702001 and animState 2.
		this.player.setAction((byte) 0);
		assertEquals(8, this.player.getState());
		assertEquals(1701001, this.player.skill.skillId);
		this.player.changeState((byte) 0);
		this.switchToGreatSword();
		this.player.setAction((byte) 0);
		assertEquals(1702001, this.player.skill.skillId);
		assertEquals(2, this.player.animState);
	}

	@Test
	public void dropsLieApartAndExpireInStep() throws Exception {
		// The game is booted again before spawning; the size check of 2 needs the item list empty
		// at that point.
		new Bootstrap();
		Item potion = Game.battleLoader.getItem(GearData.POTION, true);
		// The drop spawned with 20 stays after 1100 ms, while the one spawned with 1 is gone.
		// itemPositions loses its row along with items, leaving the first drop's 10, 20 at index
		// 0.
		ItemDrops.spawn(10, 20, 20, potion);
		ItemDrops.spawn(30, 40, 1, potion);
		assertEquals(2, GameScreen.items.size());
		assertEquals(30, ((short[]) GameScreen.itemPositions.elementAt(1))[0]);
		Thread.sleep(1100);
		GroundItem.clearDeadItems();
		assertEquals(1, GameScreen.items.size());
		assertSame(potion, ((GroundItem) GameScreen.items.elementAt(0)).item);
		assertEquals(20, ((short[]) GameScreen.itemPositions.elementAt(0))[1]);
	}
}
