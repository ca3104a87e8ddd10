package core;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import unnamed.Actor;
import unnamed.Player;

/**
 * Runs the real MIDlet in MicroEmulator's headless host (240x320, record stores in memory), once
 * per JVM, and drives it like a user: keys go to the game's canvas, the screen is read from the
 * canvas buffer.
 */
public final class Phone {
	/** What the game asked of the host: "notifyDestroyed", "platformRequest <url>". */
	public static final List<String> hostCalls = new Vector<String>();
	private static boolean started;

	private Phone() {
	}

	/** Boots the emulator with core.GameMIDlet; returns once GameView.instance exists. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		System.setProperty("java.awt.headless", "true");
		new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "core.GameMIDlet"})).start();
		if (!waitFor(() -> GameView.instance != null && MIDletBridge.getMicroEmulator() != null, 20000)) {
			throw new IllegalStateException("the MIDlet did not start");
		}
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest")) {
							hostCalls.add("platformRequest " + args[0]);
						} else if (m.getName().equals("notifyDestroyed")) {
							hostCalls.add("notifyDestroyed");
						}
						return m.invoke(host, args);
					}
				}));
	}

	/** The key code of a Canvas game action on this device. */
	public static int key(int action) {
		return GameView.instance.getKeyCode(action);
	}

	/** Starts the game and takes title entry 0; returns the new game's player once the scene runs. */
	public static Player newGame() throws Exception {
		start();
		if (!waitFor(() -> GameView.screenState == 2, 30000)) {
			throw new IllegalStateException("no title");
		}
		// A busy machine may let the title miss a press: fire until it shows its menu and leaves.
		for (int i = 0; i < 10 && GameView.screenState == 2; i++) {
			byte title = TitleScreen.screenState;
			press(key(Canvas.FIRE));
			waitFor(() -> GameView.screenState != 2 || TitleScreen.screenState != title, 2000);
		}
		if (!waitFor(() -> Actor.entities.size() > 0 && Actor.entities.elementAt(0) instanceof Player, 60000)) {
			throw new IllegalStateException("the player never appeared");
		}
		return (Player) Actor.entities.elementAt(0);
	}

	/**
	 * Holds the key about as long as a finger does, releases it and lets the game react. The
	 * canvas gets keyPressed before its key state changes, in one go as on a phone: the host's
	 * display would queue keyPressed to another thread, which can lag behind the game's reads.
	 */
	public static void press(int keyCode) throws InterruptedException {
		GameView view = GameView.instance;
		GameCanvasKeyAccess keys = MIDletBridge.getGameCanvasKeyAccess(view);
		int action = view.getGameAction(keyCode);
		view.keyPressed(keyCode);
		if (action != 0) {
			keys.recordKeyPressed(view, action);
		}
		Thread.sleep(100);
		if (action != 0) {
			keys.recordKeyReleased(view, action);
		}
		view.keyReleased(keyCode);
		Thread.sleep(250);
	}

	/** Polls the condition every 10 ms until it holds (true) or ms have passed (false). */
	public static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	/** The RGB at (x, y) of the picture the game draws (GameCanvas's off-screen buffer). */
	public static int pixel(int x, int y) throws Exception {
		Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
		buffer.setAccessible(true);
		int[] rgb = new int[1];
		((Image) buffer.get(GameView.instance)).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
