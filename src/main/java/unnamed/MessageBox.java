/*
 * Keeps a small static message queue shared by all callers: show appends, update ages entries by
 * the frame delta and drops expired ones, and draw stacks what remains as centred boxes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import core.GameView;

/**
 * The message line: the last few messages, each with an optional icon frame, shown for LIFE ms
 * above the bottom of the screen. InputHandler draws and ages them.
 */
public final class MessageBox {
    public static final int LIFE = 2500;
    public static final int LINES = 3;
    public static Vector list = new Vector();
    public Sprite icon;
    public int frame;
    public String text;
    public int age;

    public static void show(Sprite icon, int frame, String text) {
        MessageBox message = new MessageBox();
        message.icon = icon;
        message.frame = frame;
        message.text = text;
        list.addElement(message);
        // One entry is added per call, so one removal keeps at most LINES; a fourth message drops
        // the oldest.
        if (list.size() > LINES) {
            list.removeElementAt(0);
        }
    }

    /** Draws the lines upward from y, newest at the bottom. */
    public static void draw(Graphics g, int y) {
        // A 12-pixel font gives max(12, 16) + 2 = 18.
        int lineHeight = Math.max(g.getFont().getHeight(), 16) + 2;
        for (int i = list.size() - 1; i >= 0; --i) {
            MessageBox message = (MessageBox) list.elementAt(i);
            y -= lineHeight;
            // Text width plus 18 for an icon and 4 of padding each side; right-aligned text leaves
            // the icon in the left gap.
            int width = g.getFont().stringWidth(message.text) + (message.icon != null ? 18 : 0) + 8;
            int x = (GameView.screenWidth - width) / 2;
            g.setColor(0x202020);
            g.fillRect(x, y, width, lineHeight - 1);
            if (message.icon != null) {
                message.icon.setFrame(message.frame);
                message.icon.setPosition(x + 4, y + (lineHeight - 1 - message.icon.getHeight()) / 2);
                message.icon.paint(g);
            }
            g.setColor(0xFFFFFF);
            g.drawString(message.text, x + width - 4, y + 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static void update(long delta) {
        // Walking backward keeps removal from skipping the next entry.
        for (int i = list.size() - 1; i >= 0; --i) {
            MessageBox message = (MessageBox) list.elementAt(i);
            message.age += (int) delta;
            // Strictly greater, so an age of exactly LIFE survives one more update.
            if (message.age > LIFE) {
                list.removeElementAt(i);
            }
        }
    }
}
