/*
 * Boots the shared MIDlet, waits for the title, opens its menu and takes entry 3, then checks the
 * host calls that Phone's proxy logged.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import data.TitleData;

/** Entry 3 asks the host to open the studio's page, then ends the MIDlet. */
public class StudioPageTest {
	@Test
	public void studioPageThenEnd() throws Exception {
		Phone.start();
		assertTrue(Phone.waitFor(() -> Phone.pixel(10, 10) == TitleData.TITLE, 5000));
		Phone.press(Phone.key(Canvas.FIRE));
		TitleScreenTest.choose(3);
		// Waits for both calls so that the list is compared only once it is complete and in order.
		assertTrue(Phone.waitFor(() -> Phone.hostCalls.size() == 2, 2000));
		assertEquals(Arrays.asList("platformRequest http://game.studio-site.example/", "notifyDestroyed"), Phone.hostCalls);
	}
}
