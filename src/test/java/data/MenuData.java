package data;

import java.io.IOException;

/**
 * Writes the game menu's interface1 panels (sprites 1, 2, 4, 6, 60; the panels as large as the
 * 176x208 frame map) and the flat one-colour images the menu screens load, at the sizes and frame
 * counts their code cuts them into.
 */
public final class MenuData {
	/** Colours of the screens' panels and titles, the hurt icon, dialogs, the cursor and the volume bars. */
	public static final int STATUS = 0xc8a878, EQUIPMENT = 0xb89870, SKILLS = 0xb0a0b8, TITLE = 0x907050,
			HURT = 0xc04040, DIALOG = 0x402020, CURSOR = 0xffe000, BAR = 0x40ff40, VOLUME = 0x503020;
	/** {path under /images, width, height, rgb} */
	private static final Object[][] IMAGES = {
		{"interface1/number_1.png", 60, 9, 0xffffff}, // ten 6x9 digits
		{"interface1/cursor.png", 8, 8, CURSOR},
		{"interface1/Lattice.png", 20, 20, 0x806040},
		{"interface1/Lattice_b.png", 20, 20, 0x3060ff},
		{"interface1/Lattice_r.png", 20, 20, 0xff3030},
		{"interface1/set_star.png", 12, 12, 0xffd000},
		{"interface1/set1.png", 28, 12, 0x40a0ff},
		{"interface1/set2.png", 28, 12, 0x40ffa0},
		{"interface1/fframe_s.png", 31, 16, 0xc0c0c0},
		{"interface1/fframe_m.png", 24, 24, DIALOG}, // 3x3 frames of 8x8
		{"interface1/defense.png", 16, 16, 0x4080c0},
		{"interface1/hurt.png", 16, 16, HURT},
		{"interface1/bat_cancel.png", 30, 16, 0x804040},
		{"interface1/bg8.png", 24, 24, 0x604020}, // 3x3 frames of 8x8
		{"interface1/us.png", 6, 6, 0x00ff00},
		{"interface1/rightMenu/Confir_1.png", 40, 15, 0x40c040},
		{"interface1/rightMenu/Confir_2.png", 40, 15, 0x206020},
		{"interface1/rightMenu/Cancel_1.png", 40, 15, 0xc05050},
		{"interface1/rightMenu/Cancel_2.png", 40, 15, 0x602020},
		{"interface1/rightMenu/rem_1.png", 40, 15, 0xc0a040},
		{"interface1/rightMenu/rem_2.png", 40, 15, 0x605020},
		{"interface1/rightMenu/hotuse.png", 138, 12, 0xe0e0e0}, // six 23x12 labels
		{"+-.png", 14, 7, 0xffffff}, // gain and loss arrows
		{"volume.png", 120, 20, VOLUME},
		{"volume_bar.png", 48, 14, BAR}, // six 8x14 bars
	};

	public static void main(String[] args) throws IOException {
		ArtData.writeSprite("interface1", "1", 176, 208, 1, STATUS); // status backdrop
		ArtData.writeSprite("interface1", "2", 176, 24, 10, TITLE); // titles: 2n plain, 2n+1 highlighted
		ArtData.writeSprite("interface1", "4", 176, 208, 1, EQUIPMENT); // equipment panel
		ArtData.writeSprite("interface1", "6", 176, 208, 1, SKILLS); // skill panel
		ArtData.writeSprite("interface1", "60", 60, 16, 4, 0x907050); // skill tabs: 2i plain, 2i+1 active
		for (int i = 0; i < IMAGES.length; i++) {
			int w = ((Integer) IMAGES[i][1]).intValue();
			int h = ((Integer) IMAGES[i][2]).intValue();
			int rgb = ((Integer) IMAGES[i][3]).intValue();
			ArtData.png("/images/" + IMAGES[i][0], w, h, rgb);
		}
	}
}
