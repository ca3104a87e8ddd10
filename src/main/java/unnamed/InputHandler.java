package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import core.GameView;

/**
 * The in-game HUD and the digit keys. The keys *, #, 1, 3, 7 and 9 use what the active set holds
 * in its slot columns 0 to 5 (Equipment.extraIds): the skills of columns 2 to 5 as SkillMenu
 * numbers them, and items (ids 11...) put on a key. The HUD shows the player's HP and MP, the six
 * key slots, the soft keys, the message line and the flash of a critical hit.
 */
public final class InputHandler {
    /** Key codes in slot column order. */
    private static final int[] KEYS = {GameView.KEY_STAR, GameView.KEY_POUND, GameView.KEY_NUM1, GameView.KEY_NUM3, GameView.KEY_NUM7, GameView.KEY_NUM9};
    private static final String[] LABELS = {"*", "#", "1", "3", "7", "9"};
    public Sprite leftLayer;
    public Sprite centerLayer;
    private Graphics graphics;
    private Player player;
    private int[] shownIds = new int[KEYS.length];
    private Object[] shown = new Object[KEYS.length];
    private int flashFrames;
    private int flashSize;

    public InputHandler(Graphics graphics, Player player) {
        this.graphics = graphics;
        this.player = player;
        this.leftLayer = Drawing.loadSprite("/images/interface1/softkey.png");
        this.centerLayer = Drawing.loadSprite("/images/interface1/softmenu.png");
    }

    /** What slot column of the active set holds: a SkillInfo, an Item or null. */
    private Object slotContent(int column) {
        Equipment inventory = this.player.inventory;
        int id = inventory.extraIds[inventory.activeSet][column];
        String key = String.valueOf(id);
        if (key.startsWith("17")) {
            return Game.battleLoader.getSkill(id, true);
        }
        return key.startsWith("11") ? Game.battleLoader.getItem(id, true) : null;
    }

    public final void handleKey(int keyCode) {
        for (int column = 0; column < KEYS.length; ++column) {
            if (KEYS[column] == keyCode) {
                Object content = this.slotContent(column);
                if (content instanceof SkillInfo) {
                    this.player.useSkill((SkillInfo) content);
                } else if (content instanceof Item) {
                    this.player.useItem((Item) content);
                }
            }
        }
    }

    /** A white border of size px flashes for frames frames. */
    public final void startFlash(int frames, int size, byte kind) {
        this.flashFrames = frames;
        this.flashSize = size;
    }

    /** Per-frame work: ages combat marks, messages and the flash, and follows the key slots. */
    public final void update() {
        for (int i = Combat.list.size() - 1; i >= 0; --i) {
            Combat mark = (Combat) Combat.list.elementAt(i);
            mark.age += (int) GameView.frameDelta;
            if (mark.age > Combat.LIFE) {
                Combat.list.removeElementAt(i);
            }
        }
        MessageBox.update(GameView.frameDelta);
        if (this.flashFrames > 0) {
            --this.flashFrames;
        }
        Equipment inventory = this.player.inventory;
        for (int column = 0; column < KEYS.length; ++column) {
            if (this.shownIds[column] != inventory.extraIds[inventory.activeSet][column]) {
                this.shownIds[column] = inventory.extraIds[inventory.activeSet][column];
                this.shown[column] = this.slotContent(column);
            }
        }
    }

    /** Draws the HUD shifted by (x, y). */
    public final void drawHud(int x, int y) {
        Graphics g = this.graphics;
        int width = GameView.screenWidth;
        int height = GameView.screenHeight;
        // HP and MP bars in the top right corner.
        this.drawBar(g, x + width - 66, y + 3, this.player.hp, this.player.getMaxHp(), 0xC00000);
        this.drawBar(g, x + width - 66, y + 9, this.player.mp, this.player.getMaxMp(), 0x0040C0);
        // The soft keys in the bottom corners and the key slots between them.
        if (this.leftLayer != null) {
            this.drawLayer(this.leftLayer, x, y + height - this.leftLayer.getHeight(), 0);
            this.drawLayer(this.centerLayer, x + this.leftLayer.getWidth(), y + height - this.centerLayer.getHeight(), 0);
            this.drawLayer(this.leftLayer, x + width - this.leftLayer.getWidth(), y + height - this.leftLayer.getHeight(), 0);
        }
        int left = x + (width - KEYS.length * 20) / 2;
        int top = y + height - 19;
        for (int column = 0; column < KEYS.length; ++column) {
            int cellX = left + column * 20;
            g.setColor(0x303030);
            g.fillRect(cellX, top, 18, 18);
            Sprite icon = null;
            int frame = 0;
            if (this.shown[column] instanceof SkillInfo) {
                icon = SkillInfo.iconSprite;
                frame = ((SkillInfo) this.shown[column]).iconIndex;
            } else if (this.shown[column] instanceof Item) {
                icon = Item.iconSprite;
                frame = ((Item) this.shown[column]).iconIndex;
            }
            if (icon != null) {
                this.drawLayer(icon, cellX + 1, top + 1, frame);
            }
            g.setColor(0xFFFFFF);
            g.drawString(LABELS[column], cellX + 1, top, Graphics.TOP | Graphics.LEFT);
        }
        MessageBox.draw(g, top - 2);
        if (this.flashFrames > 0) {
            g.setColor(0xFFFFFF);
            for (int i = 0; i < this.flashSize; ++i) {
                g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
            }
        }
    }

    private void drawBar(Graphics g, int x, int y, int value, int max, int color) {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, 62, 4);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, 60 * Math.max(value, 0) / Math.max(max, 1), 2);
    }

    /** Draws frame of the sprite with its top left corner at (x, y). */
    public final void drawLayer(Sprite sprite, int x, int y, int frame) {
        sprite.setFrame(frame);
        sprite.setPosition(x, y);
        sprite.paint(this.graphics);
    }
}
