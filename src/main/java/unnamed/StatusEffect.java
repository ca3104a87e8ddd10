package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A timed status on an actor (Actor.effects), shown as one icon in the row over a monster.
 * It ends once elapsed passes duration.
 */
public final class StatusEffect {
    /** One icon; the row over an actor steps by its width. */
    public static Image iconImage = Image.createImage(8, 8);
    public long elapsed;
    public int duration;

    public final void update(Actor actor) {
    }

    public final boolean shouldRemove(boolean force) {
        return force || this.elapsed >= this.duration;
    }

    public final void draw(Graphics g, int x, int y) {
        g.drawImage(iconImage, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
