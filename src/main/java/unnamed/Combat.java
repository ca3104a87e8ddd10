package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A floating combat mark over an actor: kind 0 damage, 1 critical damage, 2 heal, 3 miss and
 * 4 block. Marks rise for LIFE ms; InputHandler.update ages them and drops the old ones.
 */
public final class Combat {
    public static final int LIFE = 800;
    public static Vector list = new Vector();
    public byte kind;
    public int value;
    public int x;
    public int y;
    public int age;

    public static void showEffect(Actor actor, int value, byte kind) {
        Combat mark = new Combat();
        mark.kind = kind;
        mark.value = value;
        mark.x = actor.getX() + actor.width() / 2;
        mark.y = actor.getY();
        list.addElement(mark);
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        String text;
        int color;
        if (this.kind == 3) {
            text = "Tr\u01b0\u1ee3t";
            color = 0xC0C0C0;
        } else if (this.kind == 4) {
            text = "\u0110\u1ee1";
            color = 0x60A0FF;
        } else if (this.kind == 2) {
            text = "+" + this.value;
            color = 0x40FF40;
        } else {
            text = String.valueOf(this.value);
            color = this.kind == 1 ? 0xFFD000 : 0xFF3030;
        }
        Font font = g.getFont();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, this.kind == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, this.kind == 1 ? Font.SIZE_LARGE : Font.SIZE_SMALL));
        g.setColor(color);
        // Blocks sit a line above the damage they come with.
        int rise = this.age * 24 / LIFE + (this.kind == 4 ? g.getFont().getHeight() : 0);
        g.drawString(text, this.x + cameraX, this.y + cameraY - rise, Graphics.BOTTOM | Graphics.HCENTER);
        g.setFont(font);
    }
}
