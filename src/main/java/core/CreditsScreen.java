/*
 * Scrolls the info lines, an application property and the credit lines upward over a precomputed
 * gradient, one pixel per frame, until the last row has left the top of the screen or a fresh key
 * press ends it. Each row's y is the view height plus its row index times the font height minus
 * scrollOffset, and the same formula decides both where a row is drawn and when the loop stops.
 */
package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class CreditsScreen {
  private long frameDelay;
  private boolean done;
  private GameView view;
  private Graphics graphics;
  private short scrollOffset;
  private Image background;

  public CreditsScreen(GameView view, Graphics graphics) {
    this.view = view;
    this.graphics = graphics;
    view.setFullScreenMode(true);
    this.frameDelay = 33L;

    try {
      this.createBackground();
    } catch (Exception e) {
      System.out.println("");
    }

    // Starting at half the height puts row 0 at the middle of the screen on the first frame
    // instead of just below the bottom edge.
    this.scrollOffset = (short)(view.getHeight() / 2);
  }

  // vertical gradient from the top colour to the bottom colour in 10-pixel bands
  private void createBackground() {
    this.background = Image.createImage(this.view.getWidth(), this.view.getHeight());
    Graphics bg = this.background.getGraphics();

    for(int band = 0; band <= this.view.getHeight() / 10; ++band) {
      // Each channel moves linearly from the top value to the bottom value over height / 10 bands;
      // with a height of 320 and the default reds 162 and 29, band 16 gets 162 - 16 * 133 / 32 =
      // 96.
      bg.setColor(this.view.topRed - band * (this.view.topRed - this.view.bottomRed) / (this.view.getHeight() / 10), this.view.topGreen - band * (this.view.topGreen - this.view.bottomGreen) / (this.view.getHeight() / 10), this.view.topBlue - band * (this.view.topBlue - this.view.bottomBlue) / (this.view.getHeight() / 10));
      bg.fillRect(0, band * 10, this.view.getWidth(), 10);
    }

  }

  public final void runLoop() {
    while(!this.done) {
      try {
        // There are infoLines.length + creditLines.length + 2 rows; with a 320 height, a 16-pixel
        // font, four info lines and one credit line, this passes once scrollOffset reaches 320 + 7
        // * 16 = 432, about 272 frames after the start value of 160.
        if (this.view.getHeight() + (this.view.infoLines.length + this.view.creditLines.length + 2) * this.graphics.getFont().getHeight() - this.scrollOffset <= 0) {
          this.done = true;
        }

        // A held, repeating key does not end the credits; since getKeyStates returns 0 on every
        // other call, a press may take two frames to be seen.
        if (!GameView.keyRepeating && this.view.getKeyStates() != 0) {
          this.done = true;
          GameView.instance.clearKeys();
        }

        Graphics g = this.graphics;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.view.getWidth(), this.view.getHeight());
        g.drawImage(this.background, 0, 0, 20);
        g.setColor(255, 255, 255);

        int line;
        for(line = 0; line < 2; ++line) {
          // A row is drawn only while its top lies between -10 and the screen height; anchor 17
          // centres the text on x with y as its top.
          if (this.view.getHeight() + line * g.getFont().getHeight() - this.scrollOffset > -10 && this.view.getHeight() + line * g.getFont().getHeight() - this.scrollOffset < this.view.getHeight()) {
            g.drawString(this.view.infoLines[line], this.view.getWidth() / 2, this.view.getHeight() + line * g.getFont().getHeight() - this.scrollOffset, 17);
          }
        }

        // Row 2 holds an application property, which pushes the remaining info lines one row down.
        if (this.view.getHeight() + 2 * g.getFont().getHeight() - this.scrollOffset > -10 && this.view.getHeight() + 2 * g.getFont().getHeight() - this.scrollOffset < this.view.getHeight()) {
          g.drawString("" + ((MIDlet)GameMIDlet.instance).getAppProperty(""), this.view.getWidth() / 2, this.view.getHeight() + 2 * g.getFont().getHeight() - this.scrollOffset, 17);
        }

        for(line = 2; line < this.view.infoLines.length; ++line) {
          if (this.view.getHeight() + (line + 1) * g.getFont().getHeight() - this.scrollOffset > -10 && this.view.getHeight() + (line + 1) * g.getFont().getHeight() - this.scrollOffset < this.view.getHeight()) {
            g.drawString(this.view.infoLines[line], this.view.getWidth() / 2, this.view.getHeight() + (line + 1) * g.getFont().getHeight() - this.scrollOffset, 17);
          }
        }

        for(line = 0; line < this.view.creditLines.length; ++line) {
          // Credit rows start at infoLines.length + 2, leaving one empty row after the last info
          // row; with four info lines the first credit is on row 6.
          if (this.view.getHeight() + (this.view.infoLines.length + line + 2) * g.getFont().getHeight() - this.scrollOffset > -10 && this.view.getHeight() + (this.view.infoLines.length + line + 2) * g.getFont().getHeight() - this.scrollOffset < this.view.getHeight()) {
            g.drawString(this.view.creditLines[line], this.view.getWidth() / 2, this.view.getHeight() + (this.view.infoLines.length + line + 2) * g.getFont().getHeight() - this.scrollOffset, 17);
          }
        }

        ++this.scrollOffset;
        this.view.flushGraphics();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        // This pause comes on top of the one flushGraphics already takes.
        Thread.sleep(this.frameDelay);
      } catch (InterruptedException e) {
      }
    }
  }
}
