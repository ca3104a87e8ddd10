package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: images and sprites from resources, the record store, framed panels, wrapped
 * text and numbers drawn from a digit strip.
 */
public class Drawing {

    /** Null, with the error printed, when the image cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("No image " + path + ": " + e);
            return null;
        }
    }

    /** The whole image as one frame. */
    public static Sprite loadSprite(String path) {
        return new Sprite(loadImage(path));
    }

    public static Sprite loadSheet(String path, int frameWidth, int frameHeight) {
        return createSprite(loadImage(path), frameWidth, frameHeight);
    }

    public static Sprite createSprite(Image image, int frameWidth, int frameHeight) {
        return new Sprite(image, frameWidth, frameHeight);
    }

    /** True when the two rectangles overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** True when the store exists and holds a record, i.e. a game was saved under that name. */
    public static boolean recordExists(String name) {
        RecordStore store = openStore(name);
        if (store == null) {
            return false;
        }

        try {
            boolean found = store.getNumRecords() > 0;
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /** The existing store, or null when there is none. */
    public static RecordStore openStore(String name) {
        try {
            return RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes data as record id of the store, creating the store or adding the record if needed. A
     * failure (no data, a full store) comes back as an IOException, so the save reports it.
     */
    public static void saveRecord(String name, byte[] data, int id) throws IOException {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() >= id) {
                store.setRecord(id, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public static int getDigitWidth(Graphics g) {
        return g.getFont().charWidth('0');
    }

    /**
     * Draws value with frames 0..9 of the digit strip, digitWidth apart: from x on with align 0,
     * ending at x with align 1.
     */
    public static void drawValue(Graphics g, Sprite digits, int x, int y, int digitWidth, int value, byte align) {
        int count = String.valueOf(value).length();
        int lastX = align == 1 ? x - digitWidth : x + (count - 1) * digitWidth;
        for (int i = 0; i < count; ++i) {
            digits.setFrame(value % 10);
            digits.setPosition(lastX - i * digitWidth, y);
            digits.paint(g);
            value /= 10;
        }
    }

    /**
     * A panel from a 3x3 frame sheet: corners 0, 2, 6, 8, edges 1, 3, 5, 7 repeated along the
     * sides, and the inside filled with color.
     */
    public static void drawFrame(Graphics g, Sprite frame, int color, int x, int y, int w, int h) {
        int fw = frame.getWidth();
        int fh = frame.getHeight();
        g.setColor(color);
        g.fillRect(x + fw / 2, y + fh / 2, w - fw, h - fh);
        int[] cellX = {x, x + fw, x + w - fw};
        int[] cellY = {y, y + fh, y + h - fh};
        int[] cellW = {fw, w - 2 * fw, fw};
        int[] cellH = {fh, h - 2 * fh, fh};
        for (int i = 0; i < 9; ++i) {
            if (i != 4) {
                frame.setFrame(i);
                tile(g, frame, 0, 0, fw, fh, cellX[i % 3], cellY[i / 3], cellW[i % 3], cellH[i / 3]);
            }
        }
    }

    /**
     * Nine-slice of the sprite's current frame into (x, y, w, h): corners of cornerW x cornerH
     * are kept, the middle parts are repeated to fill.
     */
    public static void drawNineSlice(Graphics g, Sprite sprite, int x, int y, int w, int h, int cornerW, int cornerH) {
        int sw = sprite.getWidth();
        int sh = sprite.getHeight();
        int[] srcX = {0, cornerW, sw - cornerW};
        int[] srcY = {0, cornerH, sh - cornerH};
        int[] srcW = {cornerW, Math.max(1, sw - 2 * cornerW), cornerW};
        int[] srcH = {cornerH, Math.max(1, sh - 2 * cornerH), cornerH};
        int[] dstX = {x, x + cornerW, x + w - cornerW};
        int[] dstY = {y, y + cornerH, y + h - cornerH};
        int[] dstW = {cornerW, w - 2 * cornerW, cornerW};
        int[] dstH = {cornerH, h - 2 * cornerH, cornerH};
        for (int i = 0; i < 9; ++i) {
            tile(g, sprite, srcX[i % 3], srcY[i / 3], srcW[i % 3], srcH[i / 3], dstX[i % 3], dstY[i / 3], dstW[i % 3], dstH[i / 3]);
        }
    }

    // repeats the (sx, sy, sw, sh) part of the sprite's frame over (dx, dy, dw, dh) through the clip
    private static void tile(Graphics g, Sprite sprite, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int ty = dy; sw > 0 && sh > 0 && ty < dy + dh; ty += sh) {
            for (int tx = dx; tx < dx + dw; tx += sw) {
                g.setClip(clipX, clipY, clipW, clipH);
                g.clipRect(tx, ty, Math.min(sw, dx + dw - tx), Math.min(sh, dy + dh - ty));
                sprite.setPosition(tx - sx, ty - sy);
                sprite.paint(g);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Number of lines text takes when wrapped to width. */
    public static int wrapLines(Graphics g, String text, int width) {
        return wrap(g.getFont(), text, width).size();
    }

    /** Draws text wrapped to width from (x, y) down, and returns its height in pixels. */
    public static int drawWrappedText(Graphics g, String text, int x, int y, int width) {
        Vector lines = wrap(g.getFont(), text, width);
        int lineHeight = g.getFont().getHeight();
        for (int i = 0; i < lines.size(); ++i) {
            g.drawString((String)lines.elementAt(i), x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }

        return lines.size() * lineHeight;
    }

    // breaks at '\n', and before a line grows wider than width at its last space (or mid-word)
    private static Vector wrap(Font font, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
            } else {
                if (c == ' ') {
                    space = i;
                }

                if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                    int end = space > start ? space : i;
                    lines.addElement(text.substring(start, end));
                    start = space > start ? space + 1 : i;
                    space = -1;
                }
            }
        }

        lines.addElement(text.substring(start));
        return lines;
    }
}
