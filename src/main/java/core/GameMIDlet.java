package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It builds the one GameView, whose thread runs every screen, and
 * ends the application when a screen asks for it.
 */
public class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;
	public Display display;

	public GameMIDlet() {
		instance = this;
		this.display = Display.getDisplay(this);
	}

	// The host calls startApp again after a pause; the view and its thread are built only once.
	protected void startApp() {
		if (GameView.instance == null) {
			new GameView();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exitApp() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
