/*
 * Checks the loading screen, the blinking prompt and the five-entry title menu by reading pixels
 * of the game's buffer and pressing keys through Phone. The tests share one MIDlet and run by
 * name, each starting where the previous one left off: b opens the menu that c, d and e use, and f
 * exits. selected, assertSelected and choose also drive the menu for the other test classes.
 */
package core;

import static core.Phone.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import data.TitleData;

/** The start and the title menu, in the order a user meets them, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest {
	// where the placeholders land at 240x320: the push prompt at (1, 265), the buttons at (1, 269)
	static final int PROMPT_Y = 272, BUTTON_Y = 278, CELL = 47;

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	/** Index of the entry with the selection frame, -1 for none. */
	static int selected() throws Exception {
		// Scans the five cells, CELL px apart along BUTTON_Y, for the yellow frame; if more than
		// one matches, the highest index wins.
		int found = -1;
		for (int i = 0; i < 5; i++) {
			if (Phone.pixel(1 + i * CELL, BUTTON_Y) == 0xFFFF00) {
				found = i;
			}
		}
		return found;
	}

	// the test reads the buffer while the game draws into it, so a frame may be caught half drawn
	static void assertSelected(int entry) throws Exception {
		assertTrue("entry " + entry, Phone.waitFor(() -> selected() == entry, 500));
	}

	static void choose(int entry) throws Exception {
		// Right moves one entry and wraps from 4 to 0, so any entry is reached within five
		// presses.
		while (!Phone.waitFor(() -> selected() == entry, 100)) {
			Phone.press(key(Canvas.RIGHT));
		}
		Phone.press(key(Canvas.FIRE));
	}

	@Test
	public void a_opensWithLoadingThenBlinkingTitle() throws Exception {
		// State 1 is the loading screen here, and 2 the title once it has been drawn.
		assertEquals(1, GameView.screenState);
		assertTrue("loading bar", Phone.waitFor(() -> Phone.pixel(40, 160) == 0xFFFFFF, 1000));
		assertTrue("title", Phone.waitFor(() -> Phone.pixel(10, 10) == TitleData.TITLE, 5000));
		assertEquals(2, GameView.screenState);
		// Prompt colour, then bar colour, then the prompt again, each within a second, shows that
		// the prompt blinks.
		assertTrue("prompt shown", Phone.waitFor(() -> Phone.pixel(120, PROMPT_Y) == TitleData.PUSH, 1000));
		assertTrue("prompt hidden", Phone.waitFor(() -> Phone.pixel(120, PROMPT_Y) == TitleData.BAR, 1000));
		assertTrue("prompt back", Phone.waitFor(() -> Phone.pixel(120, PROMPT_Y) == TitleData.PUSH, 1000));
	}

	@Test
	public void b_fireShowsMenu() throws Exception {
		Phone.press(key(Canvas.FIRE));
		assertTrue(Phone.waitFor(() -> Phone.pixel(120, BUTTON_Y) == TitleData.BUTTON, 1000));
		assertSelected(0);
	}

	@Test
	public void c_upAndDownWrapOverFiveEntries() throws Exception {
		// Starting from entry 0, left wraps round to 4 and right from 4 wraps back to 0.
		int[] moves = {Canvas.LEFT, Canvas.LEFT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT};
		int[] expected = {4, 3, 4, 0, 1, 2, 3};
		for (int i = 0; i < moves.length; i++) {
			Phone.press(key(moves[i]));
			assertSelected(expected[i]);
		}
	}

	@Test
	public void d_continueWithoutSaveStaysOnTitle() throws Exception {
		choose(1);
		// Gives the game time to act on the press before the states are read.
		Thread.sleep(500);
		assertEquals(2, GameView.screenState);
		assertEquals(1, TitleScreen.screenState);
		assertSelected(1);
	}

	@Test
	public void e_creditsScrollUntilKeyThenMenu() throws Exception {
		choose(2);
		assertTrue("gradient", Phone.waitFor(() -> Phone.pixel(0, 0) == 0xB45A1E, 1000));
		// First waits for text to rise above row 150, then checks that it keeps rising.
		assertTrue("rows scroll up", Phone.waitFor(() -> topTextRow() < 150, 5000));
		int row = topTextRow();
		assertTrue(Phone.waitFor(() -> topTextRow() < row, 1000));
		// A key press ends the credits and brings back the menu with Credits still framed.
		Phone.press(key(Canvas.UP));
		assertTrue("menu back", Phone.waitFor(() -> Phone.pixel(10, 10) == TitleData.TITLE, 1000));
		assertSelected(2);
	}

	// highest row with a near-white pixel: the credits text
	static int topTextRow() throws Exception {
		for (int y = 0; y < 320; y++) {
			for (int x = 20; x < 220; x++) {
				int p = Phone.pixel(x, y);
				// Near-white means every channel is above 220: 0xE0E0E0 passes, while 0xE0E0C0
				// fails on blue (192).
				if ((p >> 16 & 255) > 220 && (p >> 8 & 255) > 220 && (p & 255) > 220) {
					return y;
				}
			}
		}
		// 320, one past the last row, means no text was found.
		return 320;
	}

	@Test
	public void f_exitEndsMidlet() throws Exception {
		choose(4);
		// hostCalls is shared, so a size of exactly one shows that no other host request came
		// before the exit.
		assertTrue(Phone.waitFor(() -> Phone.hostCalls.contains("notifyDestroyed"), 2000));
		assertTrue(Phone.hostCalls.toString(), Phone.hostCalls.size() == 1);
	}
}
