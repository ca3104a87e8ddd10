package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A one-line box that shows its text in the current colour, clipped to the box. Text wider than
 * the box runs from right to left, one pixel every 40 ms, and starts again when it has gone by.
 */
final class TextBox
{
    private int x;
    private int y;
    private int width;
    private int height;
    private int indent;
    private String text = "";
    private int scroll;
    private long lastStep;

    TextBox(Scene owner, int x, int y, int width, int height, int indent)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.indent = indent;
    }

    /** A new text starts again at the left edge; the same text keeps its place. */
    final void setText(String text)
    {
        if (text == null)
        {
            text = "";
        }

        if (!text.equals(this.text))
        {
            this.text = text;
            this.scroll = 0;
            this.lastStep = System.currentTimeMillis();
        }
    }

    /** Moves the running text on by the time gone since the last step; paintAt draws it. */
    final void advance(Graphics g)
    {
        int textWidth = g.getFont().stringWidth(this.text);
        long now = System.currentTimeMillis();

        if (textWidth + this.indent > this.width)
        {
            this.scroll += (int)((now - this.lastStep) / 40);

            if (this.scroll > textWidth + this.indent)
            {
                this.scroll = -this.width;
            }
        }
        else
        {
            this.scroll = 0;
        }

        this.lastStep = now - (now - this.lastStep) % 40;
    }

    /** Draws the box moved by dx and dy, leaving the clip as it was. */
    final void paintAt(Graphics g, int dx, int dy)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(this.x + dx, this.y + dy, this.width, this.height);
        g.drawString(this.text, this.x + dx + this.indent - this.scroll, this.y + dy + 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
