package data;

import static data.ArtData.shorts;
import static data.TitleData.write;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the first scene: /file/other (start header GameScreen reads, then Stage's level table),
 * the level stream /file/scene/1 as Stage.loadLevel and SceneEntity read it, the entity sprites and the
 * level music.
 */
public class SceneData {
	/** Start: scene 1, the player's lower edge at (START_X, START_Y). */
	public static final int SWITCHES = 4, FLAGS = 4, COUNTERS = 2, START_X = 96, START_Y = 96;
	/**
	 * Entity 0 walks from tile (8, 5) to column NPC_TO, plays animation 1 once and waits; entity 1 is
	 * a plate over tiles (6, 8) and (7, 8) that, stepped on once, shows animation 1 and slides the player PUSH down.
	 */
	public static final int NPC_X = 128, NPC_Y = 80, NPC_TO = 10, PLATE_X = 96, PLATE_Y = 128, PUSH = 32;
	/** The monster type placed three times (issue 4), at MONSTERS. */
	public static final int MONSTER = 1501001;
	public static final int[][] MONSTERS = {{400, 400}, {480, 430}, {420, 500}};

	public static void main(String[] args) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		shorts(out, SWITCHES, FLAGS, COUNTERS, 1, 0, START_X, START_Y);
		out.writeBoolean(true); // the player is shown
		shorts(out, 1, 1, 1); // level table: scene 1 keeps one entity state byte
		write("/file/other", bytes.toByteArray());

		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		out.writeUTF("m1");
		out.writeUTF("m1.mid");
		out.writeBoolean(false);
		out.writeShort(2 + MONSTERS.length);
		entity(out, NPC_X, NPC_Y, 16, "n1", 0, false);
		out.writeByte(1); // one script: state 0, fire, keep the state, solid
		out.write(new byte[] {0, 0, -1, 0});
		sequence(out, 0, 64, 3); // on entity 0 at 64 pixels per second: walk, animate, wait
		out.writeByte(4);
		shorts(out, NPC_TO, NPC_Y / 16);
		out.writeByte(2);
		shorts(out, 100, 1, 1);
		out.writeByte(3);
		out.writeShort(300);
		entity(out, PLATE_X, PLATE_Y, 32, "n2", 0, true);
		out.writeByte(2); // two scripts for state 0 when stepped on, then state 1, walked over
		out.write(new byte[] {0, 1, 1, 1});
		sequence(out, 1, 0, 1); // on entity 1: show animation 1
		out.writeByte(1);
		out.writeShort(1);
		out.write(new byte[] {0, 1, 1, 1});
		sequence(out, -2, 128, 1); // on the player: slide PUSH pixels down
		out.writeByte(0);
		shorts(out, 0, PUSH);
		for (int[] m : MONSTERS) {
			entity(out, m[0], m[1], 16, "", MONSTER, false);
			out.writeByte(0);
		}
		out.writeShort(0);
		out.writeBoolean(false);
		write("/file/scene/1", bytes.toByteArray());

		ArtData.writeSprite("man", "n1", 16, 24, 8, 0x2040C0);
		ArtData.writeSprite("man", "n2", 32, 16, 2, 0xC0C020);
		write("/music/m1.mid", TitleData.midi(64));
	}

	/** A SceneEntity up to its script count: a w x 16 box, sprite, monster type, persistence, state 0. */
	private static void entity(DataOutputStream out, int x, int y, int w, String sprite, int monster, boolean persistent) throws IOException {
		shorts(out, x, y, w, 16);
		out.writeUTF(sprite);
		out.writeInt(monster);
		out.writeBoolean(persistent);
		out.writeByte(0);
	}

	/** An ActionSequence header: target entity, the byte it skips, speed, action count. */
	private static void sequence(DataOutputStream out, int target, int speed, int actions) throws IOException {
		out.writeShort(target);
		out.writeByte(0);
		shorts(out, speed, actions);
	}

}
