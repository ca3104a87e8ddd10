package data;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the start and title resources into src/main/resources: /file/initdata, the title images
 * and the icon, bg.png and over.png as flat one-colour placeholders, and the title and game-over
 * music as minimal MIDI files.
 */
public class TitleData {
	public static final String[] CREDITS = {"Programming: placeholder", "Art: placeholder", "Music: placeholder"};
	public static final int TITLE = 0x3060A0, BAR = 0x000000, PUSH = 0xFFFFFF, BUTTON = 0xC08040;
	/** Credits gradient: top red, green, blue, then bottom red, green, blue. */
	public static final int[] GRADIENT = {180, 90, 30, 30, 15, 60};

	public static void main(String[] args) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeShort(0);
		out.writeByte(0); // key layout 0: MicroEmulator's key codes
		out.writeBoolean(false); // debugFps
		out.writeShort(CREDITS.length);
		for (String line : CREDITS) {
			out.writeUTF(line);
		}
		for (int c : GRADIENT) {
			out.writeInt(c);
		}
		write("/file/initdata", bytes.toByteArray());

		ArtData.png("/images/title/title.png", 240, 320, TITLE);
		ArtData.png("/images/title/title_black.png", 240, 40, BAR);
		ArtData.png("/images/title/title_push.png", 238, 16, PUSH);
		ArtData.png("/images/title/title_button.png", 235, 18, BUTTON); // five 47x18 entries side by side
		ArtData.png("/icon.png", 16, 16, TITLE);
		ArtData.png("/images/bg.png", 48, 48, 0x604020);
		ArtData.png("/images/over.png", 160, 40, 0x800000);
		write("/music/sys_title.mid", midi(60));
		write("/music/sys_gameover.mid", midi(48));
	}

	/** A format 0 MIDI file: one quarter note of the given pitch, then end of track. */
	public static byte[] midi(int note) {
		int[] track = {0, 0xC0, 0, 0, 0x90, note, 100, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0};
		int[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 'M', 'T', 'r', 'k', 0, 0, 0, track.length};
		byte[] data = new byte[head.length + track.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i < head.length ? head[i] : track[i - head.length]);
		}
		return data;
	}

	static void write(String path, byte[] data) throws IOException {
		DataOutputStream out = ArtData.open(path);
		out.write(data);
		out.close();
	}
}
