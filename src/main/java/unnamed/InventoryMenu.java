package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import core.GameView;

/**
 * Game-menu screen 1: the player's consumables with their counts, in two rows of cells. The top
 * row, marked with the hurt icon, holds the items without a duration (Equipment.plainItems and the
 * controller's topItems); the bottom row, marked with the defense icon, the timed ones (timedItems
 * and bottomItems). Below them are the active set's two item keys, * and #. Fire on an item
 * offers to use it, to put it on the key of its row (* for the top row, # for the bottom one) or
 * to remove it, which is asked first.
 */
final class InventoryMenu implements Scene
{
    private final BattleController owner;

    InventoryMenu(BattleController owner)
    {
        this.owner = owner;
    }

    private int[][] table(int row)
    {
        return row == 0 ? this.owner.state.inventory.plainItems : this.owner.state.inventory.timedItems;
    }

    private Item[] rowItems(int row)
    {
        return row == 0 ? this.owner.topItems : this.owner.bottomItems;
    }

    /** Empties the items of cells whose count ran out, so they show empty. */
    private void refresh()
    {
        for (int row = 0; row < 2; row++)
        {
            int[][] ids = this.table(row);

            for (int col = 0; col < ids[0].length; col++)
            {
                if (ids[0][col] <= 0)
                {
                    this.rowItems(row)[col] = null;
                }
            }
        }
    }

    private void drawCell(Graphics g, Sprite lattice, int x, int y, Object content)
    {
        lattice.setPosition(x, y);
        lattice.paint(g);

        if (content instanceof Item)
        {
            Item.iconSprite.setFrame(((Item)content).iconIndex);
            Item.iconSprite.setPosition(x + (lattice.getWidth() - Item.iconSprite.getWidth()) / 2, y + (lattice.getHeight() - Item.iconSprite.getHeight()) / 2);
            Item.iconSprite.paint(g);
        }
    }

    public byte update()
    {
        try
        {
            BattleController c = this.owner;
            Graphics g = c.graphics;
            Equipment inventory = c.state.inventory;
            Sprite lattice = BattleController.getLattice(c);
            Sprite digits = BattleController.getNumberSprite(c);
            int left = BattleController.getMapX(c) + 8;
            int top = BattleController.getMapY(c) + 50;
            int cellWidth = lattice.getWidth() + 4;
            int rowHeight = lattice.getHeight() + digits.getHeight() + 6;

            byte row = BattleController.getFocusRow(c);
            byte col = BattleController.getFocusColumn(c);

            // Each row: its icon, then the cells with the count below the icon's right edge; the
            // focused cell, while the screen is highlighted, in the red lattice.
            for (int r = 0; r < 2; r++)
            {
                Sprite icon = r == 0 ? BattleController.getHurtIcon(c) : BattleController.getDefenseIcon(c);
                icon.setPosition(left, top + r * rowHeight + (lattice.getHeight() - icon.getHeight()) / 2);
                icon.paint(g);
                int[][] ids = this.table(r);

                for (int i = 0; i < ids[0].length; i++)
                {
                    int x = left + 20 + i * cellWidth;
                    int y = top + r * rowHeight;
                    boolean focused = BattleController.isHighlighted(c) && r == row && i == col;
                    this.drawCell(g, focused ? BattleController.getLatticeRed(c) : lattice, x, y, this.rowItems(r)[i]);

                    if (this.rowItems(r)[i] != null)
                    {
                        Drawing.drawValue(g, digits, x + lattice.getWidth(), y + lattice.getHeight() + 2, digits.getWidth(), ids[1][i], (byte)1);
                    }
                }
            }

            // The active set's item keys, * and #, as InputHandler uses them.
            int keyY = top + 2 * rowHeight + 4;
            g.setColor(55, 24, 24);

            for (int key = 0; key < 2; key++)
            {
                int x = left + 20 + key * 3 * cellWidth;
                g.drawString(key == 0 ? "*" : "#", x - 10, keyY, Graphics.TOP | Graphics.LEFT);
                this.drawCell(g, lattice, x, keyY, c.slots[inventory.activeSet][key]);
            }

            Item item = this.rowItems(row)[col];
            int cellX = left + 20 + col * cellWidth;
            int cellY = top + row * rowHeight;

            if (BattleController.isHighlighted(c) && item != null)
            {
                g.drawString(item.name, left, keyY + lattice.getHeight() + 8, Graphics.TOP | Graphics.LEFT);
            }

            if (!BattleController.isHighlighted(c))
            {
                return 0;
            }

            // Up and down switch rows, left and right move along a row; all of them wrap.
            int key = BattleController.getKeyState(c);

            if (key == GameView.UP_PRESSED || key == GameView.DOWN_PRESSED)
            {
                BattleController.setFocusRow(c, (byte)(1 - row));
                BattleController.setKeyState(c, 0);
            }
            else if (key == GameView.LEFT_PRESSED)
            {
                if (BattleController.decrementFocusColumn(c) < 0)
                {
                    BattleController.setFocusColumn(c, (byte)(this.table(row)[0].length - 1));
                }

                BattleController.setKeyState(c, 0);
            }
            else if (key == GameView.RIGHT_PRESSED)
            {
                if (BattleController.incrementFocusColumn(c) >= this.table(row)[0].length)
                {
                    BattleController.setFocusColumn(c, (byte)0);
                }

                BattleController.setKeyState(c, 0);
            }
            else if (key == GameView.FIRE_PRESSED)
            {
                BattleController.setKeyState(c, 0);

                if (item != null)
                {
                    // Sheet frames: 0 use, 1 put on a key, 5 remove.
                    byte choice = c.chooseAction(cellX + lattice.getWidth(), cellY + lattice.getHeight(), new byte[] {0, 1, 5});

                    if (choice == 0)
                    {
                        c.state.useItem(item);
                    }
                    else if (choice == 1)
                    {
                        c.slots[inventory.activeSet][row] = item;
                        inventory.extraIds[inventory.activeSet][row] = item.id;
                    }
                    else if (c.askConfirm("Remove this item?", item))
                    {
                        inventory.consume(item, this.table(row)[1][col]);
                    }

                    this.refresh();
                }
            }
            else if (key == -1111102)
            {
                BattleController.clearHighlight(c, false);
                BattleController.setKeyState(c, 0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return 0;
    }
}
