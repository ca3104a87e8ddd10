package core;

import javax.microedition.lcdui.Graphics;

/**
 * The first screen: a progress bar that fills over about a second, then runLoop returns and
 * GameView.run moves on to the title.
 */
public final class LoadingScreen {
	private static final long DURATION = 1000L;
	private GameView view;
	private Graphics graphics;

	public LoadingScreen(GameView view, Graphics graphics) {
		this.view = view;
		this.graphics = graphics;
	}

	public final void runLoop() {
		int barWidth = GameView.screenWidth * 2 / 3;
		int barX = (GameView.screenWidth - barWidth) / 2;
		int barY = GameView.screenHeight / 2;
		long elapsed = 0L;
		while (elapsed < DURATION) {
			Graphics g = this.graphics;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
			g.setColor(255, 255, 255);
			g.drawString("Loading...", GameView.screenWidth / 2, barY - g.getFont().getHeight() - 4, Graphics.HCENTER | Graphics.TOP);
			g.drawRect(barX, barY, barWidth, 6);
			g.fillRect(barX + 2, barY + 2, (int)((barWidth - 3) * elapsed / DURATION), 3);
			this.view.flushGraphics();
			elapsed += GameView.frameDelta;
		}
	}
}
