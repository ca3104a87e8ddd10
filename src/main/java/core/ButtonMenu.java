package core;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The title's entries: the image is a grid of columns x rows buttons, drawn the same way at
 * (x, y) with a frame around the selected one. selectNext and selectPrevious step the selection and wrap.
 * The title calls them on every key read while a key is held, so calls that follow each other
 * within PRESS_GAP ms belong to one press and step once.
 */
public final class ButtonMenu {
	private Sprite buttons;
	private int x;
	private int y;
	private int columns;
	private int count;
	private int selected;
	private long lastMove;
	private static final long PRESS_GAP = 150L;

	public final void setup(int x, int y, String imagePath, int columns, int rows) throws IOException {
		Image image = Image.createImage(imagePath);
		this.buttons = new Sprite(image, image.getWidth() / columns, image.getHeight() / rows);
		this.x = x;
		this.y = y;
		this.columns = columns;
		this.count = columns * rows;
		this.selected = 0;
	}

	public final void paint(Graphics g) {
		int w = this.buttons.getWidth();
		int h = this.buttons.getHeight();
		for (int i = 0; i < this.count; ++i) {
			this.buttons.setFrame(i);
			this.buttons.setPosition(this.x + i % this.columns * w, this.y + i / this.columns * h);
			this.buttons.paint(g);
		}

		g.setColor(255, 255, 0);
		g.drawRect(this.x + this.selected % this.columns * w, this.y + this.selected / this.columns * h, w - 1, h - 1);
	}

	public final void selectNext() {
		if (this.newPress()) {
			this.selected = (this.selected + 1) % this.count;
		}
	}

	public final void selectPrevious() {
		if (this.newPress()) {
			this.selected = (this.selected + this.count - 1) % this.count;
		}
	}

	private boolean newPress() {
		long now = System.currentTimeMillis();
		boolean fresh = now - this.lastMove > PRESS_GAP;
		this.lastMove = now;
		return fresh;
	}

	public final int getSelected() {
		return this.selected;
	}
}
