/*
 * Hosts the game on a full-screen canvas: it reads settings and credit lines from a resource, then
 * runs a loop on its own thread that builds and runs the loading, title and game screens picked by
 * the static screenState. Screens draw through the static graphics and instance set here, and end
 * each frame in flushGraphics, which measures frame time, counts frames per second and caps the
 * rate. Key and pointer callbacks store one pending key code under the object's lock; getKeyStates
 * and pollKey take and clear it, translating device codes by keyLayout.
 */
package core;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.ScreenSizeProbe;

public final class GameView extends GameCanvas implements Runnable {
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public String[] infoLines = new String[]{"Nhà sản xuất:  Lotus Games", 
		"Tên: ARPG", 
		"www.studio-site.example", 
		"(01)2345-6789"};
	public String[] creditLines = new String[]{"DEFAULT"};
	public int topRed = 162;
	public int topGreen = 71;
	public int topBlue = 16;
	public int bottomRed = 29;
	public int bottomGreen = 14;
	public int bottomBlue = 6;
	private byte keyLayout;
	public static Graphics graphics;
	public static GameView instance;
	private Font font = Font.getFont(0, 0, 8);
	public static boolean keyRepeating = false;
	private boolean paused = false;
	/**
	 * 1 runs the loading screen, 2 the title screen and 3 the game screen.
	 */
	public static byte screenState = 1;
	public static String manPath = "/animation/man/";
	public static String interfacePath = "/animation/interface1/";
	public static byte mode;
	public static byte keyEventType = -1;
	public boolean debugFps;
	private int frameCount = 0;
	private int fps = 0;
	public static long frameDelta;
	private long lastFrameTime = System.currentTimeMillis();
	private long elapsedMs = 0L;
	public static boolean flagged;
	private static String digits = "0123456789";
	private int pendingKey;
	private int keyPollCount = 0;
	// touch areas as {left, top, right, bottom}
	private short[][] touchAreas = new short[][]{
		{(short)0, (short)300, (short)33, (short)320}, 
		{(short)216, (short)309, (short)240, (short)320}, 
		{(short)0, (short)0, (short)33, (short)20}, 
		{(short)216, (short)0, (short)240, (short)11}
	};

	GameView() {
		super(false);
		new ScreenSizeProbe();
		this.loadInitData();
		this.setFullScreenMode(true);
		Display.getDisplay(GameMIDlet.instance).setCurrent(this);
		// graphics and instance must be set before the thread starts, because run passes both to
		// every screen.
		graphics = this.getGraphics();
		instance = this;
		graphics.setFont(this.font);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		new Thread(this).start();
	}

	/**
	 * Reads two shorts that are skipped, the key layout byte, the FPS flag, a short count of
	 * credit lines followed by that many UTF strings, then six ints for the top and bottom RGB
	 * colours. A failure is only printed, so fields read before it keep their new values and the
	 * rest keep their defaults.
	 */
	private void loadInitData() {
		try {
			DataInputStream stream;
			(stream = new DataInputStream(this.getClass().getResourceAsStream("/file/initdata"))).readShort();
			stream.readShort();
			this.keyLayout = stream.readByte();
			this.debugFps = stream.readBoolean();
			this.creditLines = new String[stream.readShort()];

			for(int i = 0; i < this.creditLines.length; ++i) {
				this.creditLines[i] = stream.readUTF();
			}

			this.topRed = stream.readInt();
			this.topGreen = stream.readInt();
			this.topBlue = stream.readInt();
			this.bottomRed = stream.readInt();
			this.bottomGreen = stream.readInt();
			this.bottomBlue = stream.readInt();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * State 1 runs once and moves on to 2; the title and game states are rerun for as long as
	 * screenState stays the same, so leaving them relies on the screen changing it, as TitleScreen
	 * does with 3.
	 */
	public final void run() {
		while(true) {
			switch(screenState) {
			case 1:
				new LoadingScreen(instance, graphics).runLoop();
				screenState = 2;
				break;
			case 2:
				new TitleScreen(instance, graphics).runLoop();
				break;
			case 3:
				new GameScreen(instance, graphics).runLoop();
			}

			System.gc();
		}
	}

	public final int getWidth() {
		return screenWidth;
	}

	public final int getHeight() {
		return screenHeight;
	}

	public final void flushGraphics() {
		// A frame longer than 100 ms is counted as 100 so timers driven by frameDelta do not jump.
		frameDelta = System.currentTimeMillis() - this.lastFrameTime;
		if (frameDelta > 100L) {
			frameDelta = 100L;
		}

		this.elapsedMs += frameDelta;
		// Once a second has accumulated, the count becomes the shown fps and the remainder carries
		// over; the frame that rolls over is not counted.
		if (this.elapsedMs / 1000L > 0L) {
			this.elapsedMs %= 1000L;
			this.fps = this.frameCount;
			this.frameCount = 0;
		} else {
			++this.frameCount;
		}

		this.lastFrameTime = System.currentTimeMillis();
		if (this.debugFps) {
			drawNumber(16711680, this.fps, 0, 0);
		}

		super.flushGraphics();

		try {
			// Pads each frame to about 30 ms: a 12 ms frame sleeps 18 ms, while a slower frame
			// still sleeps 1 ms.
			if (frameDelta < 30L) {
				Thread.sleep((int)(30L - frameDelta));
				return;
			}

			Thread.sleep(1L);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// draws the decimal digits of value, the first one at (x, y)
	public static void drawNumber(int color, int value, int x, int y) {
		// Digits are counted first so drawing can start at the rightmost position and move left;
		// for 305 with 6-pixel digits at x 0, lastX is 12 and 5, 0 and 3 land at 12, 6 and 0. Zero
		// is drawn as one digit and negative values draw nothing.
		int digitCount = 0;
		int rest = value;
		int charWidth = graphics.getFont().charWidth('9');

		while(rest > 0) {
			rest = (rest - rest % 10) / 10;
			++digitCount;
		}

		int lastX = x + (digitCount - 1) * charWidth;
		graphics.setColor(color);
		if (value == 0) {
			graphics.drawChar(digits.charAt(0), x, y, 0);
		}

		int index = 0;
		while(value > 0) {
			int digit = value % 10;
			graphics.drawChar(digits.charAt(digit), lastX - index * charWidth, y, 0);
			value = (value - digit) / 10;
			++index;
		}

	}

	/**
	 * Clears the queued key, then blocks the calling thread until the canvas reports no key held.
	 */
	public final void clearKeys() {
		this.pendingKey = 0;

		while(super.getKeyStates() != 0) {
			;
		}

	}

	/**
	 * Returns true on every second call: the counter goes to 1 (false), then 2 (true, reset to 0);
	 * getKeyStates and TitleScreen share this counter.
	 */
	public final boolean pollTick() {
		if (++this.keyPollCount > 1) {
			this.keyPollCount = 0;
			return true;
		} else {
			return false;
		}
	}

	// maps device key codes to key state bits; -1111101 and -1111102 are the left and right soft keys
	public final synchronized int getKeyStates() {
		// On a tick the pending key stays queued and 0 is returned, so it is read on the next call
		// instead.
		if (this.pollTick()) {
			return 0;
		}

		int key = this.pendingKey;
		this.pendingKey = 0;
		// Layouts 0 and 1 turn navigation and fire codes into the GameCanvas bits UP 2, LEFT 4,
		// RIGHT 32, DOWN 64 and FIRE 256; layouts 3 and 4 map fewer codes depending on screen
		// height, and every layout falls through to the digit keys below.
		if (this.keyLayout == 0) {
			switch(key) {
			case -7:
				return -1111102;
			case -6:
				return -1111101;
			case -5:
				return 256;
			case -4:
				return 32;
			case -3:
				return 4;
			case -2:
				return 64;
			case -1:
				return 2;
			default:
				break;
			}
		} else if (this.keyLayout == 1) {
			switch(key) {
			case -22:
				return -1111102;
			case -21:
				return -1111101;
			case -20:
				return 256;
			case -6:
				return 64;
			case -5:
				return 32;
			case -2:
				return 4;
			case -1:
				return 2;
			default:
				break;
			}
		} else if (this.keyLayout == 3) {
			if (screenHeight == 204) {
				switch(key) {
				case -7:
					return -1111101;
				case -6:
					return -1111102;
				default:
					break;
				}
			}
		} else if (this.keyLayout == 4) {
			if (screenHeight == 320) {
				switch(key) {
				case -22:
					return -1111102;
				case -21:
					return -1111101;
				default:
					break;
				}
			} else {
				switch(key) {
				case -22:
					return -1111102;
				case -21:
					return -1111101;
				case -20:
					return 256;
				case -6:
					return 64;
				case -5:
					return 32;
				case -2:
					return 4;
				case -1:
					return 2;
				default:
					break;
				}
			}
		}

		// Digits 2, 4, 5, 6 and 8 act as up, left, fire, right and down; any other code, including
		// 0 for no key, is returned unchanged.
		switch(key) {
		case 50:
			return 2;
		case 52:
			return 4;
		case 53:
			return 256;
		case 54:
			return 32;
		case 56:
			return 64;
		default:
			return key;
		}
	}

	/**
	 * Only soft keys are translated here, and navigation comes from the canvas's own held-key
	 * state rather than from the queued code.
	 */
	public final int pollKey() {
		int key;
		// Read and cleared in one step, so a key pressed in between is not lost.
		synchronized(this) {
			key = this.pendingKey;
			this.pendingKey = 0;
		}
		if (this.keyLayout == 0) {
			switch(key) {
			case -7:
				return -1111102;
			case -6:
				return -1111101;
			default:
				break;
			}
		} else if (this.keyLayout == 1) {
			switch(key) {
			case -22:
				return -1111102;
			case -21:
				return -1111101;
			default:
				break;
			}
		} else if (this.keyLayout == 3) {
			if (screenHeight == 204) {
				switch(key) {
				case -7:
					return -1111101;
				case -6:
					return -1111102;
				default:
					break;
				}
			}
		} else if (this.keyLayout == 4) {
			if (screenHeight == 320) {
				switch(key) {
				case -22:
					return -1111102;
				case -21:
					return -1111101;
				default:
					break;
				}
			} else {
				switch(key) {
				case -22:
					return -1111102;
				case -21:
					return -1111101;
				default:
					break;
				}
			}
		}

		// keys 0, 1, 3, 7, 9, # and * are passed through as raw codes, and so are the soft-key codes
		// a touch area queues
		if (key != 48 && key != 49 && key != 51 && key != 55 && key != 57 && key != 35 && key != 42 && key != -1111101 && key != -1111102) {
			return super.getKeyStates();
		}

		this.clearKeys();
		return key;
	}

	/**
	 * keyEventType is 0 for a press, 2 for a repeat and 1 for a release; a release leaves
	 * pendingKey as it was.
	 */
	public final synchronized void keyPressed(int keyCode) {
		this.pendingKey = keyCode;
		keyEventType = 0;
		keyRepeating = false;
	}

	public final synchronized void keyRepeated(int keyCode) {
		this.pendingKey = keyCode;
		keyEventType = 2;
		keyRepeating = true;
	}

	public final synchronized void keyReleased(int keyCode) {
		keyEventType = 1;
		keyRepeating = false;
	}

	/**
	 * Only the first two touch areas are tested, with inclusive bounds; a release at (10, 310)
	 * falls in area 0 and queues the left soft key code.
	 */
	protected final synchronized void pointerReleased(int x, int y) {
		if (x >= this.touchAreas[0][0] && x <= this.touchAreas[0][2] && y >= this.touchAreas[0][1] && y <= this.touchAreas[0][3]) {
			this.pendingKey = -1111101;
		}

		if (x >= this.touchAreas[1][0] && x <= this.touchAreas[1][2] && y >= this.touchAreas[1][1] && y <= this.touchAreas[1][3]) {
			this.pendingKey = -1111102;
		}

	}
}
