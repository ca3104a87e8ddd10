/*
 * Checks start-up state, key mapping and saved-game records on one game that is booted once for
 * the whole class. The key test changes the private keyLayout by reflection and resets it to 0 in
 * a finally block, so later tests see the default layout again.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import data.TitleData;
import unnamed.Drawing;

/** The rules the start rests on: /file/initdata, the key codes per layout, the saved-game check. */
public class GameViewTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	@Test
	public void initDataIsRead() throws Exception {
		GameView v = GameView.instance;
		assertEquals(0, layout().getByte(v));
		assertFalse(v.debugFps);
		assertArrayEquals(TitleData.CREDITS, v.creditLines);
		assertArrayEquals(TitleData.GRADIENT, new int[] {v.topRed, v.topGreen, v.topBlue, v.bottomRed, v.bottomGreen, v.bottomBlue});
	}

	static Field layout() throws Exception {
		// keyLayout is private; setAccessible lets the tests read and write it on the running
		// instance.
		Field f = GameView.class.getDeclaredField("keyLayout");
		f.setAccessible(true);
		return f;
	}

	/** Rows of {layout, key code, key state}; run while the loading screen reads no keys. */
	@Test
	public void keyCodesMapPerLayout() throws Exception {
		int soft1 = -1111101, soft2 = -1111102;
		// The same code maps differently per layout: -5 gives 256 under layout 0 but 32 under
		// layout 1, and rows such as {3, -6, -6} expect the code itself back.
		int[][] cases = {
			{0, -1, 2}, {0, -2, 64}, {0, -3, 4}, {0, -4, 32}, {0, -5, 256}, {0, -6, soft1}, {0, -7, soft2},
			{0, 50, 2}, {0, 52, 4}, {0, 53, 256}, {0, 54, 32}, {0, 56, 64}, {0, 35, 35}, {0, 42, 42},
			{1, -1, 2}, {1, -2, 4}, {1, -5, 32}, {1, -6, 64}, {1, -20, 256}, {1, -21, soft1}, {1, -22, soft2},
			{3, -6, -6}, {3, -7, -7}, {4, -21, soft1}, {4, -22, soft2}, {4, -20, -20}, {4, 53, 256}};
		GameView v = GameView.instance;
		assertEquals("still loading", 1, GameView.screenState);
		try {
			for (int[] c : cases) {
				// Set before every press, so each row is read under its own layout.
				layout().setByte(v, (byte) c[0]);
				v.keyPressed(c[1]);
				int state = v.getKeyStates();
				if (state == 0) {
					state = v.getKeyStates(); // every second call skips the key
				}
				assertEquals("layout " + c[0] + " key " + c[1], c[2], state);
			}
		} finally {
			layout().setByte(v, (byte) 0);
		}
	}

	@Test
	public void savedGameIsFoundOnlyAfterSaving() throws Exception {
		// Needs no arpg record to be left over from an earlier test or run.
		assertFalse(Drawing.recordExists("arpg"));
		// The third argument picks the record: the third call rewrites record 1 and leaves record
		// 2, so the store ends with {4} and {2, 3}.
		Drawing.saveRecord("arpg", new byte[] {1}, 1);
		Drawing.saveRecord("arpg", new byte[] {2, 3}, 2);
		Drawing.saveRecord("arpg", new byte[] {4}, 1);
		assertTrue(Drawing.recordExists("arpg"));
		RecordStore store = RecordStore.openRecordStore("arpg", false);
		assertArrayEquals(new byte[] {4}, store.getRecord(1));
		assertArrayEquals(new byte[] {2, 3}, store.getRecord(2));
		store.closeRecordStore();
	}
}
