package unnamed;

import java.io.IOException;
import java.util.Vector;

import core.GameView;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Equipment screen for the party member in screen.homeLane: six equipment slots on top and a paged
 * 4x3 grid of candidate items below. Each frame, update draws the screen and handles at most one
 * key.
 */
final class EquipmentMenu implements Scene
{

  /**
   * Sets up with the cursor on slot 0, not in item selection, on the first grid page. The
   * candidate list is filled at once for that slot.
   */
  public EquipmentMenu(BattleController cb)
  {
    screen = cb;
    actionPending = 0;
    selecting = false;
    slotPage = 0;

    items = new Vector();
    refreshItems();
    
    equippedMarker = Drawing.load("/images/interface1/us.png");

    panel = HudPanel.create("4", GameView.interfacePath);
    equippedItems = new InventoryItem[2];
    
    try
    {
      Image img = Image.createImage("/images/+-.png");
      // The image holds two frames side by side. Frame 0 is the gain arrow and frame 1 the loss
      // arrow.
      arrowSprite = new Sprite(img, img.getWidth() / 2, img.getHeight());
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }

    // One font line tall and 160 px wide, placed 175 px below the menu's top edge.
    tooltip = new TextBox(null, screen.getMapX() + 10, screen.getMapY() + 175, 160, screen.graphics.getFont().getHeight(), 0);
  }

  // Draws a +/- arrow followed by the absolute difference, nothing when the difference is zero
  private void drawAmountArrow(int px, int py, int amount)
  {
    // Frame 0 marks a gain and frame 1 a loss.
    if (amount > 0)
      arrowSprite.setFrame(0);
    else if (amount < 0)
      arrowSprite.setFrame(1);
    
    if (amount != 0)
    {
      arrowSprite.setPosition(px, py);
      arrowSprite.paint(screen.graphics);
    }
    
    // The number starts two arrow widths to the right of the arrow.
    if (amount != 0)
      Drawing.drawStrip(screen.graphics, screen.getNumberSprite(), px + (arrowSprite.getWidth() << 1), py, screen.getNumberSprite().getWidth(), Math.abs(amount), (byte)0);
  }
  
  // Collects the bag and treasure items that fit the currently selected equipment slot
  private void refreshItems()
  {
    items.removeAllElements();
    int slotIndex = getSlotIndex();
    for (int i = 0; i < screen.state.party.bag.length; i++)
    {
      InventoryItem curItem = screen.state.party.bag[i];
      if (curItem == null)
        continue;
      
      // Slot 0 takes categories 0 to 3 and slot 1 takes category 4, both from the bag.
      if (slotIndex == 1 && curItem.getDef().category == 4 || slotIndex == 0 && (curItem.getDef().category == 1 || curItem.getDef().category == 2 || curItem.getDef().category == 0 || curItem.getDef().category == 3))
        items.addElement(curItem);
    }
    for (int i = 0; i < screen.state.party.treasure.length; i++)
    {
      InventoryItem curItem = screen.state.party.treasure[i];
      if (curItem == null)
        continue;

      // Slots 2 to 5 take treasure items. Slots 4 and 5 share category 7, so both show the same
      // list.
      if (slotIndex == 2 && curItem.getDef().category == 5)
        items.addElement(curItem);
      else if (slotIndex == 3 && curItem.getDef().category == 6)
        items.addElement(curItem);
      else if ((slotIndex == 4 || slotIndex == 5) && curItem.getDef().category == 7)
        items.addElement(curItem);
    }
    
    screen.loadLaneIcons();
    screen.refreshIcons();
  }
  
  /**
   * Always returns 0. Any exception is printed and the rest of the frame is skipped.
   */
  public byte update()
  {
    try
    {
      panel.moveTo(screen.getMapX(), screen.getMapY());
      panel.paint(screen.graphics, 0, 0);
      
      // Marks the member being edited. Member icons are 31 px apart.
      screen.getFrameSmall().setPosition(screen.getMapX() + 23 +  screen.homeLane * 31, screen.getMapY() + 25);
      screen.getFrameSmall().paint(screen.graphics);
      screen.getStarIcon().setPosition(screen.getMapX() + 10, screen.getMapY() + 25);
      screen.getStarIcon().paint(screen.graphics);
      screen.getSetIcon1().setPosition(screen.getMapX() + 25, screen.getMapY() + 27);
      screen.getSetIcon1().paint(screen.graphics);
      screen.getSetIcon2().setPosition(screen.getMapX() + 56, screen.getMapY() + 27);
      screen.getSetIcon2().paint(screen.graphics);
      
      screen.getHud().setFrame(GameView.frameDelta);
      screen.getHud().moveTo(screen.getMapX() + 35, screen.getMapY() + 35);
      screen.getHud().paint(screen.graphics, 0, 0);
      int mx = 0;
      int my = 0;
      
      int lpadX = (screen.getLattice().getWidth() - ItemData.slotFrame.getWidth()) / 2;
      int lpadY = (screen.getLattice().getHeight() - ItemData.slotFrame.getHeight()) / 2;
      // Three rows of two slots. The left column holds even slots and the right column odd slots,
      // as getSlotIndex expects.
      for (int i = 0; i < 3; i++)
      {
        int px = screen.getMapX() + 6;
        int py = screen.getMapY() + 41 + i * 20;
        
        screen.getLattice().setPosition(px, py);
        screen.getLattice().paint(screen.graphics);
        InventoryItem item;
        if ((item = screen.state.party.equipped[screen.homeLane][i << 1]) != null)
        {
          ItemData dataItem = item.getData(false);
          Sprite spr;
          (spr = ItemData.makeSprite(dataItem.category, dataItem.iconIndex)).setPosition(px + lpadX, py + lpadY);
          spr.paint(screen.graphics);
        }
        
        px = screen.getMapX() + 69;
        py = screen.getMapY() + 41 + i * 20;
        
        screen.getLattice().setPosition(px, py);
        screen.getLattice().paint(screen.graphics);
        if ((item = screen.state.party.equipped[screen.homeLane][1 + (i << 1)]) != null)
        {
          ItemData dataItem = item.getData(false);
          Sprite spr;
          (spr = ItemData.makeSprite(dataItem.category, dataItem.iconIndex)).setPosition(px + lpadX, py + lpadY);
          spr.paint(screen.graphics);
        }
      }
      
      // Empty frames for the 4x3 item grid, 21 px by 20 px per cell.
      for (int i = 0; i < 4; i++)
        for (int j = 0; j < 3; j++)
        {
          int px = screen.getMapX() + 6 + i * 21;
          int py = screen.getMapY() + 107 + j * 20;
          
          screen.getLattice().setPosition(px, py);
          screen.getLattice().paint(screen.graphics);
        }
      
      InventoryItem[] equipped = getEquippedItems();
      
      // 84 x 60 is exactly 4 cells of 21 by 3 rows of 20. Icons scrolled outside the grid are
      // clipped away.
      screen.graphics.setClip(screen.getMapX() + 6, screen.getMapY() + 107, 84, 60);
      for (int i = 0; i < items.size(); i++)
      {
        int x = screen.getMapX() + 6 + (i % 4) * 21 + lpadX;
        // A page scrolls by one row. On page 1, item 4 is drawn in the top row and items 0 to 3
        // are clipped.
        int y = screen.getMapY() + 107 + (i / 4 - slotPage) * 20 + lpadY;
        InventoryItem item = (InventoryItem)items.elementAt(i);
        ItemData dataItem = item.getData(false);
        Sprite s;
        (s = ItemData.makeSprite(dataItem.category, dataItem.iconIndex)).setPosition(x, y);
        s.paint(screen.graphics);
        
        for (int k = 0; k < equipped.length; k++)
          if (equipped[k] != null && equipped[k].id == item.id)
          {
            // Puts the marker at the icon's bottom-right corner on every item that is already
            // equipped.
            equippedMarker.setPosition(x + ((Layer)s).getWidth() - equippedMarker.getHeight(), y + ((Layer)s).getHeight() - equippedMarker.getHeight());
            equippedMarker.paint(screen.graphics);
          }
      }
      
      // The clip has to be reset before the stats are drawn outside the grid.
      screen.graphics.setClip(0, 0, screen.canvas.getWidth(), screen.canvas.getHeight());
      panel.setFrame(0);
      
      int bx = screen.getMapX() + screen.getBarX();
      // Stat rows, in order: HP, MP, level, experience, attack, defense, speed and luck. Rows from
      // level down sit 5 px lower.
      Drawing.drawStrip(screen.graphics, screen.getNumberSprite(), bx, screen.getMapY() + screen.getRowHeight(), screen.getNumberSprite().getWidth(), screen.state.getHp(), (byte)0);
      Drawing.drawStrip(screen.graphics, screen.getNumberSprite(), bx, screen.getMapY() + screen.getRowHeight() + screen.getCellWidth(), screen.getNumberSprite().getWidth(), screen.state.getMp(), (byte)0);
      Drawing.drawStrip(screen.graphics, screen.getNumberSprite(), bx, screen.getMapY() + screen.getRowHeight() + 5 + (screen.getCellWidth() << 1), screen.getNumberSprite().getWidth(), screen.state.getLevel(), (byte)0);
      Drawing.drawStrip(screen.graphics, screen.getNumberSprite(), bx, screen.getMapY() + screen.getRowHeight() + 5 + screen.getCellWidth() * 3, screen.getNumberSprite().getWidth(), screen.state.getExp(), (byte)0);
      Drawing.drawStrip(screen.graphics, screen.getNumberSprite(), bx, screen.getMapY() + screen.getRowHeight() + 5 + (screen.getCellWidth() << 2), screen.getNumberSprite().getWidth(), screen.state.getAttack(), (byte)0);
      Drawing.drawStrip(screen.graphics, screen.getNumberSprite(), bx, screen.getMapY() + screen.getRowHeight() + 5 + screen.getCellWidth() * 5, screen.getNumberSprite().getWidth(), screen.state.getDefense(), (byte)0);
      Drawing.drawStrip(screen.graphics, screen.getNumberSprite(), bx, screen.getMapY() + screen.getRowHeight() + 5 + screen.getCellWidth() * 6, screen.getNumberSprite().getWidth(), screen.state.getSpeed(), (byte)0);
      Drawing.drawStrip(screen.graphics, screen.getNumberSprite(), bx, screen.getMapY() + screen.getRowHeight() + 5 + screen.getCellWidth() * 7, screen.getNumberSprite().getWidth(), screen.state.getLuck(), (byte)0);
      if (selecting)
      {
        // Show how the stats change when the equipped item is swapped for the selected one
        int bx2 = bx + (screen.getNumberSprite().getWidth() * 3);
        // Compares only against the item in the cursor slot. For slots 4 and 5 the other accessory
        // slot is not considered.
        InventoryItem firstItem = getEquippedItems()[0];
        ItemData firstData = null;
        if (firstItem != null)
          firstData = firstItem.getData(false);
        
        InventoryItem secondItem;
        if ((secondItem = getSelectedItem()) != null)
        {
          ItemData secondData = secondItem.getData(false);
          short oldValue;
          short newValue;
          
          oldValue = firstData != null ? firstData.hpBonus : (short)0;
          newValue = secondData != null ? secondData.hpBonus : (short)0;
          drawAmountArrow(bx2, screen.getMapY() + screen.getRowHeight(), newValue - oldValue);
          
          oldValue = firstData != null ? firstData.mpBonus : (short)0;
          newValue = secondData != null ? secondData.mpBonus : (short)0;
          drawAmountArrow(bx2, screen.getMapY() + screen.getRowHeight() + screen.getCellWidth(), newValue - oldValue);
          // Level and experience always get 0, so nothing is drawn on those rows.
          drawAmountArrow(bx2, screen.getMapY() + screen.getRowHeight() + 5 + (screen.getCellWidth() << 1), 0);
          drawAmountArrow(bx2, screen.getMapY() + screen.getRowHeight() + 5 + screen.getCellWidth() * 3, 0);
          
          oldValue = firstData != null ? firstData.attackBonus : (short)0;
          newValue = secondData != null ? secondData.attackBonus : (short)0;
          drawAmountArrow(bx2, screen.getMapY() + screen.getRowHeight() + 5 + (screen.getCellWidth() << 2), newValue - oldValue);
          
          oldValue = firstData != null ? firstData.defenseBonus : (short)0;
          newValue = secondData != null ? secondData.defenseBonus : (short)0;
          drawAmountArrow(bx2, screen.getMapY() + screen.getRowHeight() + 5 + screen.getCellWidth() * 5, newValue - oldValue);
          
          oldValue = firstData != null ? firstData.speedBonus : (short)0;
          newValue = secondData != null ? secondData.speedBonus : (short)0;
          drawAmountArrow(bx2, screen.getMapY() + screen.getRowHeight() + 5 + screen.getCellWidth() * 6, newValue - oldValue);
          
          oldValue = firstData != null ? firstData.luckBonus : (short)0;
          newValue = secondData != null ? secondData.luckBonus : (short)0;
          drawAmountArrow(bx2, screen.getMapY() + screen.getRowHeight() + 5 + screen.getCellWidth() * 7, newValue - oldValue);
        }
      }
      
      if (screen.isHighlighted() && !selecting)
      {
        // The two slot columns are 63 px apart (x = 6 and x = 69).
        screen.getLatticeRed().setPosition(screen.getMapX() + 6 + cursorCol * 63, screen.getMapY() + 41 + cursorRow * 20);
        screen.getLatticeRed().paint(screen.graphics);
      }
      else if (screen.isHighlighted() && selecting)
      {
        screen.getLatticeBlue().setPosition(screen.getMapX() + 6 + cursorCol * 63, screen.getMapY() + 41 + cursorRow * 20);
        screen.getLatticeBlue().paint(screen.graphics);
        screen.getLatticeRed().setPosition(screen.getMapX() + 6 + slotCol * 21, screen.getMapY() + 107 + slotRow * 20);
        screen.getLatticeRed().paint(screen.graphics);
      }
      
      // Fire sets this flag on one frame and it is handled here on the next, after drawing. It is
      // reset below, so the choice menu opens only once.
      if (actionPending == 1)
      {
        byte result;
        // Result 0 enters item selection. Any other result empties the cursor slot.
        if ((result = screen.chooseItem(screen.getMapX() + 6 + cursorCol * 63 + screen.getLattice().getWidth(), screen.getMapY() + 41 + cursorRow * 20 + screen.getLattice().getHeight(), new byte[] { 4, 5 })) == 0)
        {
          if (!selecting)
          {
            selecting = true;
            
            screen.setKeyState(0);
          }
        }
        else
        {
          screen.state.party.equipped[screen.homeLane][(cursorRow << 1) + cursorCol] = null;
          refreshItems();
          screen.switchLane(screen.homeLane);
        }
        
        actionPending = 0;
      }
      
      // equipTip is true when the tip describes the equipped item and false when it describes the
      // grid item under the cursor.
      boolean showTip = false;
      boolean equipTip = true;
      ItemData tipItem = null;
      if (screen.isHighlighted() && !selecting)
      {
        InventoryItem item;
        if ((item = getEquippedItems()[0]) != null)
        {
          showTip = true;
          tipItem = item.getData(true);
          equipTip = true;
        }
      }
      else if (screen.isHighlighted() && selecting)
      {
        screen.graphics.setColor(55, 24, 24);
        
        InventoryItem item;
        if ((item = getSelectedItem()) != null)
        {
          showTip = true;
          tipItem = item.getData(true);
          equipTip = false;
        }
      }
      
      if (showTip)
      {
        screen.graphics.setColor(55, 24, 24);
        tooltip.setText(tipItem.tooltip);
        tooltip.paint(screen.graphics);
        tooltip.paintAt(screen.graphics, 0, 0);
        if (tipItem.name != null && !tipItem.name.equals(""))
        {
          int px;
          int py;
          
          // Counts every character as one full-width glyph wide. With a 12 px glyph and a
          // 4-character name, w = 54.
          int w = screen.graphics.getFont().charWidth('一') * tipItem.name.length() + 6;
          int h = screen.graphics.getFont().getHeight() + 6;
          
          int prow = 0;
          int pcol = 0;
          if (equipTip)
          {
            // The name box starts 8 px right of and 16 px below the highlighted cell.
            px = screen.getMapX() + 6 + cursorCol * 63 + 8;
            py = screen.getMapY() + 41 + cursorRow * 20 + 16;
          }
          else
          {
            px = screen.getMapX() + 6 + slotCol * 21 + 8;
            py = screen.getMapY() + 107 + slotRow * 20 + 16;
          }
          
          // Keep the name box inside the menu area
          if (py + h >= screen.getMapY() + 170)
          {
            py = screen.getMapY() + 170 - h;
            px += 8;
          }
          if (px + w >= screen.getMapX() + screen.getMapWidth())
            px = screen.getMapX() + screen.getMapWidth() - w;
          
          Drawing.drawPanel(screen.graphics, screen.getPanelFrame(), screen.getPanelColor(), px, py, w, h);
          screen.graphics.setColor(255, 255, 255);
          screen.graphics.drawString(tipItem.name, px + 3, py + 3, 0);
        }
      }
      // GameCanvas key-state bits are used here: 2 is up, 64 down, 4 left, 32 right and 256 fire.
      // Each handled key is cleared with setKeyState(0) so it acts once.
      if (screen.getKeyState() == 2)
      {
        if (screen.isHighlighted())
          if (selecting)
          {
            // From the bottom row of page 1, up scrolls back to page 0 and the cursor stays put.
            // Otherwise the row is clamped at 0.
            if (slotRow != 2 || slotPage != 1)
            {
              if (--slotRow < 0)
                slotRow = 0;
            }
            else
              slotPage = 0;
            screen.setKeyState(0);
          }
          else
          {
            // Slot rows wrap around within 0..2.
            if (--cursorRow < 0)
              cursorRow = 2;
            // The candidate list depends on the cursor slot, so it is rebuilt after every slot
            // move.
            refreshItems();
            
            screen.setKeyState(0);
          }
      }
      else if (screen.getKeyState() == 64)
      {
        if (screen.isHighlighted())
          if (selecting)
          {
            // Down past row 2 scrolls one row instead. slotPage never goes above 1, so only
            // indices 0..15 can be reached.
            if (++slotRow > 2)
            {
              slotRow = 2;
              if (slotPage == 0)
                slotPage++;
            }
            screen.setKeyState(0);
          }
          else
          {
            if (++cursorRow > 2)
              cursorRow = 0;
            refreshItems();
            
            screen.setKeyState(0);
          }
      }
      else if (screen.getKeyState() == 4)
      {
        if (selecting)
        {
          // Grid columns wrap around within 0..3.
          if (--slotCol < 0)
            slotCol = 3;
          
          screen.setKeyState(0);
        }
        else
        {
          // Slot columns wrap around within 0..1.
          if (--cursorCol < 0)
            cursorCol = 1;
          refreshItems();
          
          screen.setKeyState(0);
        }
      }
      else if (screen.getKeyState() == 32)
      {
        if (selecting)
        {
          if (++slotCol > 3)
            slotCol = 0;
          
          screen.setKeyState(0);
        }
        else
        {
          if (++cursorCol > 1)
            cursorCol = 0;
          refreshItems();
          
          screen.setKeyState(0);
        }
      }
      else if (screen.getKeyState() == 256)
      {
        InventoryItem item;
        if (selecting)
        {
          InventoryItem sitem2;
          
          // The same item cannot be worn in both accessory slots
          if (getSlotIndex() == 4 || getSlotIndex() == 5)
          {
            InventoryItem sitem1 = getSelectedItem();
            sitem2 = null;
            sitem2 = screen.state.party.equipped[screen.homeLane][4];
            if (((sitem1 != null) && (sitem2 != null) && (sitem1.id == sitem2.id)) || (((sitem2 = screen.state.party.equipped[screen.homeLane][5]) != null) && (sitem1 != null) && (sitem1.id == sitem2.id)))
            {
              // Refused without leaving selection mode, so another item can be picked.
              return 0;
            }
          }
          
          // On an empty cell nothing changes, but selection mode still ends below.
          if ((item = getSelectedItem()) != null)
          {
            item = (InventoryItem)items.elementAt(getItemIndex());
            screen.state.party.equipped[screen.homeLane][getSlotIndex()] = item;
            // A two-handed item also empties slot 1.
            if (item.isTwoHanded())
              screen.state.party.equipped[screen.homeLane][1] = null;
          }
          
          refreshItems();
          screen.switchLane(screen.homeLane);
          selecting = false;
        }
        else
        {
          // Slot 1 cannot be chosen while slot 0 holds a two-handed item. In every other case the
          // choice menu opens on the next frame.
          if (actionPending == 0)
            if (getSlotIndex() == 1)
            {
              if ((screen.state.party.equipped[screen.homeLane][0] != null))
              {
                item = screen.state.party.equipped[screen.homeLane][0];
                if (item != null && item.isTwoHanded())
                  screen.showMessage("Two-handed weapons cannot be equipped with shields");
                else
                  actionPending = 1;
              }
              else
                actionPending = 1;
            }
            else
              actionPending = 1;
          screen.setKeyState(0);
        }
      }
      else if (screen.getKeyState() == 42)
      {
        if (!selecting)
        {
          if (screen.homeLane == 0)
          {
            screen.homeLane = 1;
          }
          else
          {
            screen.homeLane = 0;
          }
          // Keeps the party's selected member in step with the member shown.
          screen.state.party.selectedMember = screen.homeLane;
          screen.switchLane(screen.homeLane);
          screen.setKeyState(0);
        }
      }
      else if (screen.getKeyState() == 35)
      {
        if (!selecting)
        {
          // Canvas key code 35 ('#') is consumed with no effect outside item selection.
          screen.setKeyState(0);
        }
      }
      else if (screen.getKeyState() == -1111102)
        if (selecting)
        {
          // This key backs out one level: first out of item selection, then out of the highlight.
          selecting = false;
          screen.setKeyState(0);
        }
        else if (screen.isHighlighted())
        {
          screen.clearHighlight(false);
          screen.setKeyState(0);
        }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return 0;
  }
  private Vector items;
  private HudPanel panel;
  private final BattleController screen;
  private Sprite arrowSprite;
  private Sprite equippedMarker;
  private byte cursorRow;
  private byte cursorCol;
  private byte slotRow;
  private byte slotCol;
  private byte slotPage;
  private InventoryItem[] equippedItems;
  private TextBox tooltip;
  private byte actionPending;
  private boolean selecting;
  
  /**
   * Slot index 0..5 from the 3x2 slot cursor. For example, row 2, column 1 gives 5.
   */
  private int getSlotIndex()
  {
    return (cursorRow << 1) + cursorCol;
  }
  
  // Index into items of the cell under the cursor, including the scrolled page
  private int getItemIndex()
  {
    // Page 1, row 2, column 3 gives 4 + 8 + 3 = 15, the last reachable index.
    return (slotPage << 2) + (slotRow << 2) + slotCol;
  }
  
  /**
   * Returns a shared array that every call reuses. Index 0 holds the cursor slot's item. For slot
   * 4 or 5, index 1 holds the item in the other of those two slots.
   */
  private InventoryItem[] getEquippedItems()
  {
    equippedItems[0] = screen.state.party.equipped[screen.homeLane][getSlotIndex()];
    if (getSlotIndex() == 4)
      equippedItems[1] = screen.state.party.equipped[screen.homeLane][getSlotIndex() + 1];
    if (getSlotIndex() == 5)
      equippedItems[1] = screen.state.party.equipped[screen.homeLane][getSlotIndex() - 1];
    return equippedItems;
  }
  
  /**
   * Null when the cursor cell lies past the end of the candidate list.
   */
  private InventoryItem getSelectedItem()
  {
    int idx;
    if ((idx = getItemIndex()) < items.size())
      return (InventoryItem)items.elementAt(idx);
    return null;
  }
}
