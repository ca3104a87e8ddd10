/*
 * Runs one equipment screen that is redrawn and fed keys by its controller once per call to
 * update, showing six equip slots for the active set, a scrolling grid of matching items and the
 * current stats. Each key press moves either the slot cursor or, in picking mode, the item cursor,
 * and fire opens an action choice that leads to picking an item or emptying the slot. refreshItems
 * rebuilds the candidate list whenever the chosen slot changes, and the equip helpers read the
 * inventory's equipSlots array for the current homeLane. Equipping or unequipping writes straight
 * into that array and then asks the controller to switch to the lane again.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import core.GameView;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Menu state lives in a handful of byte cursors and two flags, all changed only inside update.
 */
final class EquipmentMenu implements Scene
{

  /**
   * The constructor fills items before the sprites load, so the first list is for slot 0
   * (cursorRow and cursorCol start at 0); the arrow image is cut into two frames of half its
   * width, and the tooltip box sits 10 right of and 175 below the map origin, one font line tall.
   */
  public EquipmentMenu(BattleController cb)
  {
    screen = cb;
    actionPending = 0;
    selecting = false;
    slotPage = 0;

    items = new Vector();
    refreshItems();
    
    equippedMarker = Drawing.loadSprite("/images/interface1/us.png");

    panel = Sprite2.load("4", GameView.interfacePath);
    equippedItems = new InventoryItem[2];
    
    try
    {
      Image img = Image.createImage("/images/+-.png");
      arrowSprite = new Sprite(img, img.getWidth() / 2, img.getHeight());
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }

    tooltip = new TextBox(null, BattleController.getMapX(screen) + 10, BattleController.getMapY(screen) + 175, 160, screen.graphics.getFont().getHeight(), 0);
  }

  // Draws a +/- arrow followed by the absolute difference, nothing when the difference is zero
  private void drawAmountArrow(int px, int py, int amount)
  {
    // Frame 0 marks a gain and frame 1 a loss. For example, amount -3 picks frame 1 and then
    // prints 3 two arrow widths to the right.
    if (amount > 0)
      arrowSprite.setFrame(0);
    else if (amount < 0)
      arrowSprite.setFrame(1);
    
    if (amount != 0)
    {
      arrowSprite.setPosition(px, py);
      arrowSprite.paint(screen.graphics);
    }
    
    if (amount != 0)
      Drawing.drawValue(screen.graphics, BattleController.getNumberSprite(screen), px + (arrowSprite.getWidth() << 1), py, BattleController.getNumberSprite(screen).getWidth(), Math.abs(amount), (byte)0);
  }
  
  // Collects the bag and treasure items that fit the currently selected equipment slot
  private void refreshItems()
  {
    // The list is cleared first so moving between slots never mixes the old slot's candidates with
    // the new ones.
    items.removeAllElements();
    int slotIndex = getSlotIndex();
    for (int i = 0; i < screen.state.inventory.weapons.length; i++)
    {
      InventoryItem curItem = screen.state.inventory.weapons[i];
      if (curItem == null)
        continue;
      
      // Slot 0 takes weapon types 0 to 3 and slot 1 takes type 4, both from the weapons array.
      // Items keep their array order, which is the order they fill the grid.
      if (slotIndex == 1 && curItem.getData(false).type == 4 || slotIndex == 0 && (curItem.getData(false).type == 1 || curItem.getData(false).type == 2 || curItem.getData(false).type == 0 || curItem.getData(false).type == 3))
        items.addElement(curItem);
    }
    for (int i = 0; i < screen.state.inventory.accessories.length; i++)
    {
      InventoryItem curItem = screen.state.inventory.accessories[i];
      if (curItem == null)
        continue;

      // Slots 2 and 3 take accessory types 5 and 6, while slots 4 and 5 share type 7, so both of
      // those slots see the same candidate list.
      if (slotIndex == 2 && curItem.getData(false).type == 5)
        items.addElement(curItem);
      else if (slotIndex == 3 && curItem.getData(false).type == 6)
        items.addElement(curItem);
      else if ((slotIndex == 4 || slotIndex == 5) && curItem.getData(false).type == 7)
        items.addElement(curItem);
    }
    
    // The controller's lane icons are reloaded after each rebuild.
    screen.loadLaneIcons();
    screen.refreshIcons();
  }
  
  public byte update()
  {
    try
    {
      panel.setPosition(BattleController.getMapX(screen), BattleController.getMapY(screen));
      panel.draw(screen.graphics, 0, 0);
      
      // The small frame moves 31 pixels per lane to mark the active set, e.g. homeLane 1 puts it
      // at 54 from the map's left edge.
      BattleController.getFrameSmall(screen).setPosition(BattleController.getMapX(screen) + 23 +  screen.homeLane * 31, BattleController.getMapY(screen) + 25);
      BattleController.getFrameSmall(screen).paint(screen.graphics);
      BattleController.getStarIcon(screen).setPosition(BattleController.getMapX(screen) + 10, BattleController.getMapY(screen) + 25);
      BattleController.getStarIcon(screen).paint(screen.graphics);
      BattleController.getSetIcon1(screen).setPosition(BattleController.getMapX(screen) + 25, BattleController.getMapY(screen) + 27);
      BattleController.getSetIcon1(screen).paint(screen.graphics);
      BattleController.getSetIcon2(screen).setPosition(BattleController.getMapX(screen) + 56, BattleController.getMapY(screen) + 27);
      BattleController.getSetIcon2(screen).paint(screen.graphics);
      
      // The figure is advanced by the frame delta before drawing, so it animates only while update
      // keeps being called.
      BattleController.getFigure(screen).advance(GameView.frameDelta);
      BattleController.getFigure(screen).setPosition(BattleController.getMapX(screen) + 35, BattleController.getMapY(screen) + 35);
      BattleController.getFigure(screen).draw(screen.graphics, 0, 0);
      int mx = 0;
      int my = 0;
      
      // These paddings centre an item icon inside a lattice cell and are reused for both grids.
      int lpadX = (BattleController.getLattice(screen).getWidth() - ItemData.iconCell.getWidth()) / 2;
      int lpadY = (BattleController.getLattice(screen).getHeight() - ItemData.iconCell.getHeight()) / 2;
      for (int i = 0; i < 3; i++)
      {
        int px = BattleController.getMapX(screen) + 6;
        int py = BattleController.getMapY(screen) + 41 + i * 20;
        
        BattleController.getLattice(screen).setPosition(px, py);
        BattleController.getLattice(screen).paint(screen.graphics);
        InventoryItem item;
        // Equip slots form a 3 by 2 grid: the left column holds even indices 0, 2, 4 and the right
        // column odd ones 1, 3, 5, which matches getSlotIndex.
        if ((item = screen.state.inventory.equipSlots[screen.homeLane][i << 1]) != null)
        {
          ItemData dataItem = item.getData(false);
          Sprite spr;
          (spr = ItemData.createSprite(dataItem.type, dataItem.iconIndex)).setPosition(px + lpadX, py + lpadY);
          spr.paint(screen.graphics);
        }
        
        // The right column sits 63 pixels to the right of the left one, the same step the cursor
        // highlight uses per cursorCol.
        px = BattleController.getMapX(screen) + 69;
        py = BattleController.getMapY(screen) + 41 + i * 20;
        
        BattleController.getLattice(screen).setPosition(px, py);
        BattleController.getLattice(screen).paint(screen.graphics);
        if ((item = screen.state.inventory.equipSlots[screen.homeLane][1 + (i << 1)]) != null)
        {
          ItemData dataItem = item.getData(false);
          Sprite spr;
          (spr = ItemData.createSprite(dataItem.type, dataItem.iconIndex)).setPosition(px + lpadX, py + lpadY);
          spr.paint(screen.graphics);
        }
      }
      
      // The item grid is 4 columns of 21 pixels by 3 rows of 20 pixels.
      for (int i = 0; i < 4; i++)
        for (int j = 0; j < 3; j++)
        {
          int px = BattleController.getMapX(screen) + 6 + i * 21;
          int py = BattleController.getMapY(screen) + 107 + j * 20;
          
          BattleController.getLattice(screen).setPosition(px, py);
          BattleController.getLattice(screen).paint(screen.graphics);
        }
      
      InventoryItem[] equipped = getEquippedItems();
      
      // The clip is exactly the 84 by 60 grid, so scrolled-off rows are hidden rather than painted
      // over the stats.
      screen.graphics.setClip(BattleController.getMapX(screen) + 6, BattleController.getMapY(screen) + 107, 84, 60);
      for (int i = 0; i < items.size(); i++)
      {
        int x = BattleController.getMapX(screen) + 6 + (i % 4) * 21 + lpadX;
        // Each page step scrolls by one row of four items. With slotPage 1, item 4 (row 1) is
        // drawn in the top row and items 0 to 3 fall outside the clip.
        int y = BattleController.getMapY(screen) + 107 + (i / 4 - slotPage) * 20 + lpadY;
        InventoryItem item = (InventoryItem)items.elementAt(i);
        ItemData dataItem = item.getData(false);
        Sprite s;
        (s = ItemData.createSprite(dataItem.type, dataItem.iconIndex)).setPosition(x, y);
        s.paint(screen.graphics);
        
        // The marker goes on every grid item whose shortId matches an entry of the equipped
        // buffer, so for accessory slots both worn rings are marked.
        for (int k = 0; k < equipped.length; k++)
          if (equipped[k] != null && equipped[k].shortId == item.shortId)
          {
            equippedMarker.setPosition(x + ((Layer)s).getWidth() - equippedMarker.getWidth(), y + ((Layer)s).getHeight() - equippedMarker.getHeight());
            equippedMarker.paint(screen.graphics);
          }
      }
      
      // The clip is put back to the whole canvas before anything else is drawn.
      screen.graphics.setClip(0, 0, screen.canvas.getWidth(), screen.canvas.getHeight());
      panel.setFrame(0);
      
      int bx = BattleController.getMapX(screen) + BattleController.getBarX(screen);
      // Stat rows are spaced by the controller's cell width, with an extra 5 pixels from the level
      // row downward.
      Drawing.drawValue(screen.graphics, BattleController.getNumberSprite(screen), bx, BattleController.getMapY(screen) + BattleController.getRowHeight(screen), BattleController.getNumberSprite(screen).getWidth(), screen.state.hp, (byte)0);
      Drawing.drawValue(screen.graphics, BattleController.getNumberSprite(screen), bx, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + BattleController.getCellWidth(screen), BattleController.getNumberSprite(screen).getWidth(), screen.state.mp, (byte)0);
      Drawing.drawValue(screen.graphics, BattleController.getNumberSprite(screen), bx, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + 5 + (BattleController.getCellWidth(screen) << 1), BattleController.getNumberSprite(screen).getWidth(), screen.state.level, (byte)0);
      Drawing.drawValue(screen.graphics, BattleController.getNumberSprite(screen), bx, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + 5 + BattleController.getCellWidth(screen) * 3, BattleController.getNumberSprite(screen).getWidth(), screen.state.exp, (byte)0);
      Drawing.drawValue(screen.graphics, BattleController.getNumberSprite(screen), bx, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + 5 + (BattleController.getCellWidth(screen) << 2), BattleController.getNumberSprite(screen).getWidth(), screen.state.getAttack(), (byte)0);
      Drawing.drawValue(screen.graphics, BattleController.getNumberSprite(screen), bx, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + 5 + BattleController.getCellWidth(screen) * 5, BattleController.getNumberSprite(screen).getWidth(), screen.state.getDefense(), (byte)0);
      Drawing.drawValue(screen.graphics, BattleController.getNumberSprite(screen), bx, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + 5 + BattleController.getCellWidth(screen) * 6, BattleController.getNumberSprite(screen).getWidth(), screen.state.getAgility(), (byte)0);
      Drawing.drawValue(screen.graphics, BattleController.getNumberSprite(screen), bx, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + 5 + BattleController.getCellWidth(screen) * 7, BattleController.getNumberSprite(screen).getWidth(), screen.state.getLuck(), (byte)0);
      if (selecting)
      {
        // Show how the stats change when the equipped item is swapped for the selected one
        int bx2 = bx + (BattleController.getNumberSprite(screen).getWidth() * 3);
        // The comparison base is the item in the chosen slot only, and an empty slot counts as all
        // zeros.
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
          
          // For example, equipped hpBonus 10 and selected hpBonus 4 give -6, drawn as a down frame
          // and 6.
          oldValue = firstData != null ? firstData.hpBonus : (short)0;
          newValue = secondData != null ? secondData.hpBonus : (short)0;
          drawAmountArrow(bx2, BattleController.getMapY(screen) + BattleController.getRowHeight(screen), newValue - oldValue);
          
          oldValue = firstData != null ? firstData.mpBonus : (short)0;
          newValue = secondData != null ? secondData.mpBonus : (short)0;
          drawAmountArrow(bx2, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + BattleController.getCellWidth(screen), newValue - oldValue);
          // Level and experience never change with equipment, so these rows get 0 and no arrow is
          // drawn.
          drawAmountArrow(bx2, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + 5 + (BattleController.getCellWidth(screen) << 1), 0);
          drawAmountArrow(bx2, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + 5 + BattleController.getCellWidth(screen) * 3, 0);
          
          oldValue = firstData != null ? firstData.attack : (short)0;
          newValue = secondData != null ? secondData.attack : (short)0;
          drawAmountArrow(bx2, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + 5 + (BattleController.getCellWidth(screen) << 2), newValue - oldValue);
          
          oldValue = firstData != null ? firstData.defenseBonus : (short)0;
          newValue = secondData != null ? secondData.defenseBonus : (short)0;
          drawAmountArrow(bx2, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + 5 + BattleController.getCellWidth(screen) * 5, newValue - oldValue);
          
          oldValue = firstData != null ? firstData.agility : (short)0;
          newValue = secondData != null ? secondData.agility : (short)0;
          drawAmountArrow(bx2, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + 5 + BattleController.getCellWidth(screen) * 6, newValue - oldValue);
          
          oldValue = firstData != null ? firstData.luck : (short)0;
          newValue = secondData != null ? secondData.luck : (short)0;
          drawAmountArrow(bx2, BattleController.getMapY(screen) + BattleController.getRowHeight(screen) + 5 + BattleController.getCellWidth(screen) * 7, newValue - oldValue);
        }
      }
      
      // Outside picking mode only the slot cursor is red; in picking mode the slot turns blue and
      // the red cursor moves to the item grid at slotRow and slotCol as seen on screen.
      if (BattleController.isHighlighted(screen) && !selecting)
      {
        BattleController.getLatticeRed(screen).setPosition(BattleController.getMapX(screen) + 6 + cursorCol * 63, BattleController.getMapY(screen) + 41 + cursorRow * 20);
        BattleController.getLatticeRed(screen).paint(screen.graphics);
      }
      else if (BattleController.isHighlighted(screen) && selecting)
      {
        BattleController.getLatticeBlue(screen).setPosition(BattleController.getMapX(screen) + 6 + cursorCol * 63, BattleController.getMapY(screen) + 41 + cursorRow * 20);
        BattleController.getLatticeBlue(screen).paint(screen.graphics);
        BattleController.getLatticeRed(screen).setPosition(BattleController.getMapX(screen) + 6 + slotCol * 21, BattleController.getMapY(screen) + 107 + slotRow * 20);
        BattleController.getLatticeRed(screen).paint(screen.graphics);
      }
      
      // actionPending is set by fire on an earlier call, so the action choice appears the frame
      // after the press.
      if (actionPending == 1)
      {
        byte result;
        // The choice box is placed at the lower right corner of the selected slot cell, offering
        // options 4 and 5.
        if ((result = screen.chooseAction(BattleController.getMapX(screen) + 6 + cursorCol * 63 + BattleController.getLattice(screen).getWidth(), BattleController.getMapY(screen) + 41 + cursorRow * 20 + BattleController.getLattice(screen).getHeight(), new byte[] { 4, 5 })) == 0)
        {
          // A result of 0 enters picking mode, and the key state is cleared so the same press does
          // not also act inside the grid.
          if (!selecting)
          {
            selecting = true;
            
            BattleController.setKeyState(screen, 0);
          }
        }
        else
        {
          // Any other result empties the slot, after which the list and the controller's lane view
          // are refreshed.
          screen.state.inventory.equipSlots[screen.homeLane][(cursorRow << 1) + cursorCol] = null;
          refreshItems();
          screen.switchLane(screen.homeLane);
        }
        
        // actionPending is reset on every path, so the choice is handled once per fire press.
        actionPending = 0;
      }
      
      boolean showTip = false;
      boolean equipTip = true;
      ItemData tipItem = null;
      // The tooltip shows the equipped item in slot mode or the item under the grid cursor in
      // picking mode, with getData(true) rather than the false used elsewhere.
      if (BattleController.isHighlighted(screen) && !selecting)
      {
        InventoryItem item;
        if ((item = getEquippedItems()[0]) != null)
        {
          showTip = true;
          tipItem = item.getData(true);
          equipTip = true;
        }
      }
      else if (BattleController.isHighlighted(screen) && selecting)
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
        tooltip.advance(screen.graphics);
        tooltip.paintAt(screen.graphics, 0, 0);
        if (tipItem.name != null && !tipItem.name.equals(""))
        {
          int px;
          int py;
          
          // Width assumes every character is as wide as the CJK glyph '一', plus 3 pixels of
          // padding on each side.
          int w = screen.graphics.getFont().charWidth('一') * tipItem.name.length() + 6;
          int h = screen.graphics.getFont().getHeight() + 6;
          
          int prow = 0;
          int pcol = 0;
          if (equipTip)
          {
            // The name box opens 8 right and 16 below the highlighted cell's corner.
            px = BattleController.getMapX(screen) + 6 + cursorCol * 63 + 8;
            py = BattleController.getMapY(screen) + 41 + cursorRow * 20 + 16;
          }
          else
          {
            px = BattleController.getMapX(screen) + 6 + slotCol * 21 + 8;
            py = BattleController.getMapY(screen) + 107 + slotRow * 20 + 16;
          }
          
          // Keep the name box inside the menu area
          if (py + h >= BattleController.getMapY(screen) + 170)
          {
            // When the box would reach 170 below the map origin it is lifted to end there and
            // nudged 8 further right.
            py = BattleController.getMapY(screen) + 170 - h;
            px += 8;
          }
          // The right edge is clamped to the map width, which can pull the box back left over the
          // cell.
          if (px + w >= BattleController.getMapX(screen) + BattleController.getMapWidth(screen))
            px = BattleController.getMapX(screen) + BattleController.getMapWidth(screen) - w;
          
          Drawing.drawFrame(screen.graphics, BattleController.getPanelFrame(screen), BattleController.getPanelColor(screen), px, py, w, h);
          screen.graphics.setColor(255, 255, 255);
          screen.graphics.drawString(tipItem.name, px + 3, py + 3, 0);
        }
      }
      if (BattleController.getKeyState(screen) == GameView.UP_PRESSED)
      {
        if (BattleController.isHighlighted(screen))
          if (selecting)
          {
            // Up in picking mode first scrolls back to page 0 when the cursor is on the bottom row
            // of page 1; otherwise the row goes up and stops at 0.
            if (slotRow != 2 || slotPage != 1)
            {
              if (--slotRow < 0)
                slotRow = 0;
            }
            else
              slotPage = 0;
            BattleController.setKeyState(screen, 0);
          }
          else
          {
            // In slot mode the row wraps around 0 to 2, and the list is rebuilt because the chosen
            // slot changed.
            if (--cursorRow < 0)
              cursorRow = 2;
            refreshItems();
            
            BattleController.setKeyState(screen, 0);
          }
      }
      else if (BattleController.getKeyState(screen) == GameView.DOWN_PRESSED)
      {
        if (BattleController.isHighlighted(screen))
          if (selecting)
          {
            // Down past the bottom row keeps the cursor on row 2 and scrolls to page 1. Pages only
            // go from 0 to 1, so at most four rows, sixteen items, can be reached.
            if (++slotRow > 2)
            {
              slotRow = 2;
              if (slotPage == 0)
                slotPage++;
            }
            BattleController.setKeyState(screen, 0);
          }
          else
          {
            if (++cursorRow > 2)
              cursorRow = 0;
            refreshItems();
            
            BattleController.setKeyState(screen, 0);
          }
      }
      else if (BattleController.getKeyState(screen) == GameView.LEFT_PRESSED)
      {
        // Left and right are handled whether or not the controller is highlighted, unlike up and
        // down.
        if (selecting)
        {
          // The grid column wraps around 0 to 3.
          if (--slotCol < 0)
            slotCol = 3;
          
          BattleController.setKeyState(screen, 0);
        }
        else
        {
          // The slot column wraps between 0 and 1, and the list is rebuilt for the new slot.
          if (--cursorCol < 0)
            cursorCol = 1;
          refreshItems();
          
          BattleController.setKeyState(screen, 0);
        }
      }
      else if (BattleController.getKeyState(screen) == GameView.RIGHT_PRESSED)
      {
        if (selecting)
        {
          if (++slotCol > 3)
            slotCol = 0;
          
          BattleController.setKeyState(screen, 0);
        }
        else
        {
          if (++cursorCol > 1)
            cursorCol = 0;
          refreshItems();
          
          BattleController.setKeyState(screen, 0);
        }
      }
      else if (BattleController.getKeyState(screen) == GameView.FIRE_PRESSED)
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
            sitem2 = screen.state.inventory.equipSlots[screen.homeLane][4];
            if (((sitem1 != null) && (sitem2 != null) && (sitem1.shortId == sitem2.shortId)) || (((sitem2 = screen.state.inventory.equipSlots[screen.homeLane][5]) != null) && (sitem1 != null) && (sitem1.shortId == sitem2.shortId)))
            {
              // The refusal returns at once, leaving picking mode on and nothing changed.
              return 0;
            }
          }
          
          // Fire on an empty grid cell equips nothing but still leaves picking mode below.
          if ((item = getSelectedItem()) != null)
          {
            item = (InventoryItem)items.elementAt(getItemIndex());
            screen.state.inventory.equipSlots[screen.homeLane][getSlotIndex()] = item;
            // A two-handed weapon empties slot 1, the shield slot, in the same set.
            if (item.isTwoHanded())
              screen.state.inventory.equipSlots[screen.homeLane][1] = null;
          }
          
          refreshItems();
          screen.switchLane(screen.homeLane);
          selecting = false;
        }
        else
        {
          // A new action is only queued when none is pending. On the shield slot, a two-handed
          // weapon in slot 0 shows a message instead of opening the choice.
          if (actionPending == 0)
            if (getSlotIndex() == 1)
            {
              if ((screen.state.inventory.equipSlots[screen.homeLane][0] != null))
              {
                item = screen.state.inventory.equipSlots[screen.homeLane][0];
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
          BattleController.setKeyState(screen, 0);
        }
      }
      else if (BattleController.getKeyState(screen) == GameView.KEY_STAR)
      {
        if (!selecting)
        {
          // Star toggles between sets 0 and 1 and stores the choice as the inventory's active set;
          // it is ignored while picking.
          if (screen.homeLane == 0)
          {
            screen.homeLane = 1;
          }
          else
          {
            screen.homeLane = 0;
          }
          screen.state.inventory.activeSet = screen.homeLane;
          screen.switchLane(screen.homeLane);
          BattleController.setKeyState(screen, 0);
        }
      }
      else if (BattleController.getKeyState(screen) == GameView.KEY_POUND)
      {
        // Pound is swallowed without any effect outside picking mode.
        if (!selecting)
        {
          BattleController.setKeyState(screen, 0);
        }
      }
      else if (BattleController.getKeyState(screen) == -1111102)
        if (selecting)
        {
          selecting = false;
          BattleController.setKeyState(screen, 0);
        }
        else if (BattleController.isHighlighted(screen))
        {
          BattleController.clearHighlight(screen, false);
          BattleController.setKeyState(screen, 0);
        }
    }
    catch (Exception e)
    {
      // Any exception during drawing or input is printed and the frame still returns 0.
      e.printStackTrace();
    }
    
    // update returns 0 on every path.
    return 0;
  }
  /**
   * Candidate items for the chosen slot, rebuilt by refreshItems and indexed by getItemIndex.
   */
  private Vector items;
  private Sprite2 panel;
  private final BattleController screen;
  private Sprite arrowSprite;
  private Sprite equippedMarker;
  /**
   * Slot cursor: row 0 to 2 and column 0 to 1 over the equip grid.
   */
  private byte cursorRow;
  private byte cursorCol;
  /**
   * Item cursor: row 0 to 2 and column 0 to 3 within the visible grid, with slotPage 0 or 1 giving
   * the scroll in rows.
   */
  private byte slotRow;
  private byte slotCol;
  private byte slotPage;
  /**
   * A reused two-entry buffer filled by getEquippedItems, so each call overwrites what the last
   * caller received.
   */
  private InventoryItem[] equippedItems;
  private TextBox tooltip;
  /**
   * 1 while an action choice is queued for the next update, otherwise 0.
   */
  private byte actionPending;
  /**
   * True while the item grid has the cursor.
   */
  private boolean selecting;
  
  private int getSlotIndex()
  {
    // Row times two plus column, e.g. row 2 and column 1 give slot 5, the right-hand ring slot.
    return (cursorRow << 1) + cursorCol;
  }
  
  // Index into items of the cell under the cursor, including the scrolled page
  private int getItemIndex()
  {
    // Page and row each step by four items. For example, page 1, row 2 and column 3 give 4 + 8 + 3
    // = 15, the last item update draws in that cell.
    return (slotPage << 2) + (slotRow << 2) + slotCol;
  }
  
  private InventoryItem[] getEquippedItems()
  {
    // Entry 0 is always the chosen slot. For the ring slots, entry 1 is the other ring slot, so
    // both are known when marking or rejecting duplicates; for other slots entry 1 is not
    // rewritten.
    equippedItems[0] = screen.state.inventory.equipSlots[screen.homeLane][getSlotIndex()];
    if (getSlotIndex() == 4)
      equippedItems[1] = screen.state.inventory.equipSlots[screen.homeLane][getSlotIndex() + 1];
    if (getSlotIndex() == 5)
      equippedItems[1] = screen.state.inventory.equipSlots[screen.homeLane][getSlotIndex() - 1];
    return equippedItems;
  }
  
  private InventoryItem getSelectedItem()
  {
    int idx;
    // A cursor past the end of the list gives null, e.g. three items and the cursor at row 0,
    // column 3 give index 3.
    if ((idx = getItemIndex()) < items.size())
      return (InventoryItem)items.elementAt(idx);
    return null;
  }
}
