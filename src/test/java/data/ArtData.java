package data;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes sprite and tile map files in the layouts unnamed.Sprite2 and unnamed.TileMap read, with
 * their flat one-colour PNGs.
 *
 * Sprite /animation/set/name: UTF image name (a PNG beside it), short width, height (the sprite's
 * box), short clip count, per clip short x, y, w, h; short animation count (Sprite2.frames), per
 * animation short step count, per step short clip, offsetX, offsetY, time (ms), byte box count,
 * per box byte type, short x, y, w, h (relative to the unmirrored sprite box).
 *
 * Map /animation/set/file: byte layer count, per layer UTF image name ("" for none), short left,
 * top, cols, rows, tileW, tileH, cols*rows tile bytes (0 empty, v draws image cell v-1), short
 * child count, per child UTF sprite name (same folder), short x, y; byte active layer; the bounds:
 * short left, top, width, height, short object count, per object short x, y, w, h.
 */
public final class ArtData {
	public static final String ROOT = "src/main/resources";

	/** Every animation gets two 100 ms steps of the whole image, with one type 1 box over it. */
	public static void writeSprite(String set, String name, int frameW, int frameH, int frameCount, int rgb) {
		try {
			png("/animation/" + set + "/" + name + ".png", frameW, frameH, rgb);
			DataOutputStream out = open("/animation/" + set + "/" + name);
			out.writeUTF(name + ".png");
			out.writeShort(frameW);
			out.writeShort(frameH);
			out.writeShort(1);
			shorts(out, new int[] {0, 0, frameW, frameH});
			out.writeShort(frameCount);
			for (int a = 0; a < frameCount; a++) {
				out.writeShort(2);
				for (int s = 0; s < 2; s++) {
					shorts(out, new int[] {0, 0, 0, 100});
					out.writeByte(1);
					out.writeByte(1);
					shorts(out, new int[] {0, 0, frameW, frameH});
				}
			}
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * layers[i][row][col] are tile values, rgb[i] the colour of layer i's tiles (its image holds as
	 * many tileW x tileH cells as its largest value). children are {name, x, y} sprites of the active
	 * layer, objects {x, y, w, h} the blocking rectangles. The bounds cover the largest layer.
	 */
	public static void writeMap(String set, String file, int tile, int[][][] layers, int[] rgb, int active,
			Object[][] children, int[][] objects) {
		try {
			DataOutputStream out = open("/animation/" + set + "/" + file);
			out.writeByte(layers.length);
			int w = 0;
			int h = 0;
			for (int i = 0; i < layers.length; i++) {
				int rows = layers[i].length;
				int cols = layers[i][0].length;
				int max = 0;
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < cols; c++) {
						max = Math.max(max, layers[i][r][c]);
					}
				}
				String image = max == 0 ? "" : file.replace('.', '_') + "_" + i + ".png";
				if (max > 0) {
					png("/animation/" + set + "/" + image, tile * max, tile, rgb[i]);
				}
				out.writeUTF(image);
				shorts(out, new int[] {0, 0, cols, rows, tile, tile});
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < cols; c++) {
						out.writeByte(layers[i][r][c]);
					}
				}
				Object[][] kids = i == active && children != null ? children : new Object[0][];
				out.writeShort(kids.length);
				for (int k = 0; k < kids.length; k++) {
					out.writeUTF((String) kids[k][0]);
					shorts(out, new int[] {((Integer) kids[k][1]).intValue(), ((Integer) kids[k][2]).intValue()});
				}
				w = Math.max(w, cols * tile);
				h = Math.max(h, rows * tile);
			}
			out.writeByte(active);
			shorts(out, new int[] {0, 0, w, h, objects.length});
			for (int i = 0; i < objects.length; i++) {
				shorts(out, objects[i]);
			}
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A cols x rows layer filled with value. */
	public static int[][] fill(int cols, int rows, int value) {
		int[][] tiles = new int[rows][cols];
		for (int r = 0; r < rows; r++) {
			java.util.Arrays.fill(tiles[r], value);
		}
		return tiles;
	}

	/** Writes map m1 (40x40 tiles of 16 px) and the game menu's frame.map (176x208). */
	public static void main(String[] args) {
		int[][] ground = fill(40, 40, 2);
		int[][] walls = fill(40, 40, 0);
		for (int i = 0; i < 40; i++) {
			walls[0][i] = walls[39][i] = walls[i][0] = walls[i][39] = 1;
		}
		for (int i = 12; i < 20; i++) {
			walls[20][i] = 1;
		}
		int[][] top = fill(40, 40, 0);
		top[30][30] = top[30][31] = 1;
		writeSprite("map", "rock", 32, 32, 1, 0x806040);
		writeMap("map", "m1", 16, new int[][][] {top, walls, ground}, new int[] {0x206020, 0x505050, 0x40a040}, 1,
				new Object[][] {{"rock", Integer.valueOf(320), Integer.valueOf(128)}}, new int[][] {{320, 128, 32, 32}});
		writeMap("interface1", "frame.map", 16, new int[][][] {fill(11, 13, 1)}, new int[] {0xd8c8a0}, 0, null,
				new int[0][]);
	}

	/** A data stream into ROOT + path, its folders made. */
	public static DataOutputStream open(String path) throws IOException {
		File f = new File(ROOT + path);
		f.getParentFile().mkdirs();
		return new DataOutputStream(new FileOutputStream(f));
	}

	/** A w x h PNG of one flat colour at ROOT + path. */
	public static void png(String path, int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		File f = new File(ROOT + path);
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
	}

	public static void shorts(DataOutputStream out, int... values) throws IOException {
		for (int v : values) {
			out.writeShort(v);
		}
	}
}
