/*
 * Runs a two-mode skill loadout screen inside the battle controller, where each call to update
 * draws one frame and then reads the current key state. Mode 0 shows the learned skills, which
 * rebuildLists sorts into three rows (weapon, misc, consumable). Mode 1 shows the two equipment
 * rows next to a 2-by-4 grid of skill slots, stored in the controller's slots array at columns 2
 * to 5. Assigning a skill crosses both modes: in mode 1 FIRE on a slot opens a popup, and its
 * first option switches to mode 0 with canPlaceSkill set. FIRE on a skill then writes it into the
 * remembered slotRow and slotColumn and returns to mode 1. Keys are read only while the controller
 * reports the menu as highlighted, and handled navigation keys are consumed by resetting the key
 * state to 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import core.GameView;

/**
 * Scene whose update both renders and handles input; all cursor and mode state lives in the fields
 * below and carries over between frames.
 */
final class SkillMenu implements Scene {
    private final BattleController game;
    private Sprite frameSprite;
    /**
     * Active panel: 0 for the learned-skill grid, 1 for the slot panel; LEFT and RIGHT outside
     * selection wrap it between these two values.
     */
    private byte mode;
    /**
     * Vertical pixel offset of the scrolling description, decremented once per tick and reset to 0
     * whenever the highlighted skill changes.
     */
    private int textScroll;
    /**
     * Time of the last scroll step, compared against System.currentTimeMillis so scrolling speed
     * does not depend on frame rate.
     */
    private long lastScrollTime;
    private Vector weaponList;
    private Vector miscList;
    private Vector consumableList;
    /**
     * Rows of the mode 0 grid, indexed by categoryIndex: 0 weapon, 1 misc, 2 consumable.
     */
    private Vector[] itemLists;
    /**
     * Target slot row, 0 or 1. It is kept while mode 0 is used to pick a skill, so placement
     * writes back to the slot chosen earlier in mode 1.
     */
    private byte slotRow;
    /**
     * Target slot column 0 to 3; every access to the slots array adds 2, so these map to slots
     * columns 2 to 5.
     */
    private byte slotColumn;
    private byte categoryIndex;
    /**
     * itemIndex is not reset when categoryIndex changes, so it can exceed a shorter row;
     * selectedItem, the cursor draw and FIRE each check it against the row size before use.
     */
    private byte itemIndex;
    /**
     * True while the cursor moves inside the active panel; while false, LEFT and RIGHT switch
     * panels instead and UP and DOWN are ignored.
     */
    private boolean selecting;
    /**
     * Set to 1 by FIRE in mode 1; the next update shows the slot popup and clears it.
     */
    private byte pendingSelect;
    private Sprite2 cursorFrame;
    private Sprite2 panelBackground;
    /**
     * Armed only by the popup's first option; FIRE in mode 0 places a skill only while it is true,
     * and clears it afterwards.
     */
    private boolean canPlaceSkill;

    /**
     * Builds the skill rows before loading sprites, so game.state.learnedSkills must already be
     * filled when the menu is constructed.
     */
    public SkillMenu(BattleController game) {
        this.game = game;
        this.pendingSelect = 0;
        this.selecting = false;
        this.textScroll = 0;
        this.cursorFrame = null;
        this.weaponList = new Vector();
        this.miscList = new Vector();
        this.consumableList = new Vector();
        // The array holds the same Vector objects as the three fields, so rebuildLists clears and
        // refills them in place; assigning new Vectors would leave itemLists pointing at the old
        // ones.
        this.itemLists = new Vector[]{this.weaponList, this.miscList, this.consumableList};
        this.rebuildLists();
        this.lastScrollTime = System.currentTimeMillis();
        this.panelBackground = Sprite2.load("6", GameView.interfacePath);
        Image img = Drawing.loadImage("/images/interface1/bg8.png");
        this.frameSprite = new Sprite(img);
        this.cursorFrame = Sprite2.load("60", GameView.interfacePath);
    }

    /**
     * Sorts each learned skill by type and requirementType: type 0 is dropped and type 2 goes to
     * consumables. Otherwise requirementType 0, 1, 2, 4 or 5 goes to weapons, 6 goes to misc, and
     * any other value is dropped, so a type 1 skill with requirementType 3 appears in no row.
     */
    private void rebuildLists() {
        this.weaponList.removeAllElements();
        this.miscList.removeAllElements();
        this.consumableList.removeAllElements();
        Object none = null;

        for(int i = 0; i < this.game.state.learnedSkills.size(); ++i) {
            SkillInfo skill;
            if ((skill = Game.battleLoader.getSkill((Integer)this.game.state.learnedSkills.elementAt(i), false)).type != 0) {
                if (skill.type == 2) {
                    this.consumableList.addElement(skill);
                } else if (skill.requirementType != 0 && skill.requirementType != 1 && skill.requirementType != 2 && skill.requirementType != 4 && skill.requirementType != 5) {
                    if (skill.requirementType == 6) {
                        this.miscList.addElement(skill);
                    }
                } else {
                    this.weaponList.addElement(skill);
                }
            }
        }

        System.gc();
    }

    /**
     * In mode 0 returns the highlighted grid skill, or null when itemIndex is past the row end; in
     * mode 1 reads the cursor slot directly, which holds null after the popup empties it.
     */
    private SkillInfo selectedItem() {
        if (this.mode == 0) {
            return this.itemIndex < this.itemLists[this.categoryIndex].size() ? (SkillInfo)this.itemLists[this.categoryIndex].elementAt(this.itemIndex) : null;
        } else {
            return (SkillInfo)this.game.slots[this.slotRow][this.slotColumn + 2];
        }
    }

    /**
     * Draws the whole screen, then handles at most one key per call through the if-else chain
     * below; it returns 0 on every path, including after a caught exception.
     */
    public final byte update() {
        try {
            SkillMenu menu = this;
            SkillInfo selected = null;
            // Tab highlight: its x moves right by one frame width per mode step, so the mode 1
            // highlight sits one tab width to the right of mode 0.
            Drawing.drawNineSlice(menu.game.graphics, BattleController.getFrameSmall(menu.game), BattleController.getMapX(menu.game) + 15 + BattleController.getFrameSmall(menu.game).getWidth() * menu.mode, BattleController.getMapY(menu.game) + 26, BattleController.getFrameSmall(menu.game).getWidth(), BattleController.getFrameSmall(menu.game).getHeight() << 1, 0, BattleController.getFrameSmall(menu.game).getHeight() / 2);

            for(int i = 0; i < 2; ++i) {
                int highlight = 0;
                if (menu.mode == i) {
                    highlight = 1;
                }

                // Each tab owns two frames at (i << 1) plus highlight: tab 0 uses 0 or 1, tab 1
                // uses 2 or 3, and the odd frame marks the active mode.
                menu.cursorFrame.setFrame((i << 1) + highlight);
                menu.cursorFrame.setPosition(BattleController.getMapX(menu.game), BattleController.getMapY(menu.game));
                menu.cursorFrame.draw(menu.game.graphics, 0, 0);
            }

            int gridX = BattleController.getMapX(menu.game) + 44;
            int gridY = BattleController.getMapY(menu.game) + 50;
            // Centres the 160-pixel description frame horizontally in the map area; for example a
            // map width of 240 gives an offset of 40.
            int frameX = BattleController.getMapX(menu.game) + (BattleController.getMapWidth(menu.game) - 160) / 2;
            if (menu.mode == 1) {
                menu.panelBackground.setPosition(BattleController.getMapX(menu.game), BattleController.getMapY(menu.game));
                menu.panelBackground.draw(menu.game.graphics, 0, 0);
            }

            // The nine-slice border takes a third of the source image's width and height as its
            // corner size.
            Drawing.drawNineSlice(menu.game.graphics, menu.frameSprite, frameX, BattleController.getMapY(menu.game) + BattleController.getMapHeight(menu.game) - 158, 160, 79, menu.frameSprite.getWidth() / 3, menu.frameSprite.getHeight() / 3);
            if (menu.mode == 0) {
                menu.panelBackground.setPosition(BattleController.getMapX(menu.game), BattleController.getMapY(menu.game));
                menu.panelBackground.draw(menu.game.graphics, 0, 0);

                // Empty cells are drawn first for every entry, with column spacing of lattice
                // width plus 5 and row spacing of lattice height plus 2. The icon loop below
                // reuses this spacing, so each icon lands inside its cell.
                for(int row = 0; row < menu.itemLists.length; ++row) {
                    for(int col = 0; col < menu.itemLists[row].size(); ++col) {
                        ((Layer) BattleController.getLattice(menu.game)).setPosition(BattleController.getMapX(menu.game) + 44 + col * (((Layer) BattleController.getLattice(menu.game)).getWidth() + 5), BattleController.getMapY(menu.game) + 50 + row * (((Layer) BattleController.getLattice(menu.game)).getHeight() + 2));
                        BattleController.getLattice(menu.game).paint(menu.game.graphics);
                    }
                }

                // Icons are clipped to the description frame's rectangle; the full-screen clip is
                // restored after the loop so later drawing is not cut off.
                menu.game.graphics.setClip(frameX, BattleController.getMapY(menu.game) + BattleController.getMapHeight(menu.game) - 158, 160, 79);
                // Centres the icon inside a cell; with a 20-pixel cell and a 16-pixel icon each
                // offset is 2.
                int iconOffsetX = (((Layer) BattleController.getLattice(menu.game)).getWidth() - ((Layer) SkillInfo.iconSprite).getWidth()) / 2;
                int iconOffsetY = (((Layer) BattleController.getLattice(menu.game)).getHeight() - ((Layer) SkillInfo.iconSprite).getHeight()) / 2;

                for(int row = 0; row < menu.itemLists.length; ++row) {
                    for(int col = 0; col < menu.itemLists[row].size(); ++col) {
                        SkillInfo skill = (SkillInfo)menu.itemLists[row].elementAt(col);
                        ((Layer) SkillInfo.iconSprite).setPosition(gridX + iconOffsetX + col * (((Layer) BattleController.getLattice(menu.game)).getWidth() + 5), gridY + iconOffsetY + row * (((Layer) BattleController.getLattice(menu.game)).getHeight() + 2));
                        SkillInfo.iconSprite.setFrame(skill.iconIndex);
                        SkillInfo.iconSprite.paint(menu.game.graphics);
                        // The selected skill is picked up during the drawing pass instead of
                        // through selectedItem; both give null when itemIndex lies beyond the row.
                        if (menu.itemIndex == col && menu.categoryIndex == row) {
                            selected = skill;
                        }
                    }
                }

                menu.game.graphics.setClip(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
            } else {
                // In mode 1 the detail panel shows the skill in the cursor slot.
                selected = menu.selectedItem();

                // Equipment grid of two columns by two rows with 22-pixel column and 40-pixel row
                // spacing, read from equipSlots[row][col]. These are the same two items that
                // canUse checks for skills placed in that row.
                for(int col = 0; col < 2; ++col) {
                    for(int row = 0; row < 2; ++row) {
                        int x = BattleController.getMapX(menu.game) + 15 + col * 22;
                        int y = BattleController.getMapY(menu.game) + 55 + row * 40;
                        ((Layer) BattleController.getLattice(menu.game)).setPosition(x, y);
                        BattleController.getLattice(menu.game).paint(menu.game.graphics);
                        InventoryItem item;
                        if ((item = menu.game.state.inventory.equipSlots[row][col]) != null) {
                            ItemData data;
                            Sprite sprite;
                            (sprite = ItemData.createSprite((data = item.getData(true)).type, data.iconIndex)).setPosition(x + (BattleController.getLattice(menu.game).getWidth() - sprite.getWidth()) / 2, y + (BattleController.getLattice(menu.game).getHeight() - sprite.getHeight()) / 2);
                            sprite.paint(menu.game.graphics);
                        }
                    }
                }

                int badgeOffsetX = (((Layer) BattleController.getLattice(menu.game)).getWidth() - ((Layer) Badge.sprite).getWidth()) / 2;
                int badgeOffsetY = (((Layer) BattleController.getLattice(menu.game)).getHeight() - ((Layer) Badge.sprite).getHeight()) / 2;

                // Skill slot grid of four columns starting 75 pixels right, matching slotColumn 0
                // to 3 and slotRow 0 to 1. It uses the same 22 by 40 spacing as the red cursor and
                // the popup anchor.
                for(int col = 0; col < 4; ++col) {
                    for(int row = 0; row < 2; ++row) {
                        int x = BattleController.getMapX(menu.game) + 75 + col * 22;
                        int y = BattleController.getMapY(menu.game) + 55 + row * 40;
                        ((Layer) BattleController.getLattice(menu.game)).setPosition(x, y);
                        BattleController.getLattice(menu.game).paint(menu.game.graphics);
                        if (menu.game.slots[row][col + 2] instanceof SkillInfo) {
                            SkillInfo skill = (SkillInfo)menu.game.slots[row][col + 2];
                            SkillInfo.iconSprite.setFrame(skill.iconIndex);
                            ((Layer) SkillInfo.iconSprite).setPosition(x + badgeOffsetX, y + badgeOffsetY);
                            SkillInfo.iconSprite.paint(menu.game.graphics);
                        }

                        ((Layer) BattleController.getNumberSprite(menu.game)).setPosition(x + 1, y + 1);
                        // Slot labels skip a block of number frames: columns 0 to 3 get frames 1,
                        // 3, 7 and 9.
                        if (col < 2) {
                            BattleController.getNumberSprite(menu.game).setFrame((col << 1) + 1);
                        } else {
                            BattleController.getNumberSprite(menu.game).setFrame((col << 1) + 3);
                        }

                        BattleController.getNumberSprite(menu.game).paint(menu.game.graphics);
                    }
                }

                ((Layer) BattleController.getSetIcon1(menu.game)).setPosition(BattleController.getMapX(menu.game) + 15, BattleController.getMapY(menu.game) + 45);
                BattleController.getSetIcon1(menu.game).paint(menu.game.graphics);
                ((Layer) BattleController.getSetIcon2(menu.game)).setPosition(BattleController.getMapX(menu.game) + 15, BattleController.getMapY(menu.game) + 85);
                BattleController.getSetIcon2(menu.game).paint(menu.game.graphics);
                // The popup is anchored at the centre of the cursor slot and pulled left when it
                // would cross the map's right edge; its width is taken as cursor width plus 33.
                if (menu.pendingSelect == 1) {
                    int popupX = BattleController.getMapX(menu.game) + 75 + menu.slotColumn * 22 + ((Layer) BattleController.getLattice(menu.game)).getWidth() / 2;
                    int popupY = BattleController.getMapY(menu.game) + 55 + menu.slotRow * 40 + ((Layer) BattleController.getLattice(menu.game)).getHeight() / 2;
                    if (popupX + (((Layer) BattleController.getCursorSprite(menu.game)).getWidth() + 23 + 10) >= BattleController.getMapX(menu.game) + BattleController.getMapWidth(menu.game)) {
                        popupX = BattleController.getMapX(menu.game) + BattleController.getMapWidth(menu.game) - (((Layer) BattleController.getCursorSprite(menu.game)).getWidth() + 23 + 10);
                    }

                    byte choice;
                    // Options are passed as the codes 1, 5 and 3. Returned index 0 starts skill
                    // placement in mode 0, index 1 empties the slot and zeroes its saved id in
                    // extraIds, and any other result leaves the slot unchanged.
                    if ((choice = menu.game.chooseAction(popupX, popupY, new byte[]{1, 5, 3})) == 0) {
                        menu.mode = 0;
                        menu.canPlaceSkill = true;
                    } else if (choice == 1) {
                        menu.game.slots[menu.slotRow][menu.slotColumn + 2] = null;
                        menu.game.state.inventory.extraIds[menu.slotRow][menu.slotColumn + 2] = 0;
                    }

                    // Cleared after a single chooseAction call, so FIRE must be pressed again to
                    // reopen the popup.
                    menu.pendingSelect = 0;
                }
            }

            // The detail panel is drawn only when some skill is selected; an empty slot or an
            // index past the row end shows nothing.
            if (selected != null) {
                if (selected.description != null) {
                    // The description is drawn into a 152 by 38 window and shifted up by
                    // textScroll; the clip hides whatever falls outside the window.
                    menu.game.graphics.setClip(BattleController.getMapX(menu.game) + 13, BattleController.getMapY(menu.game) + 154, 152, 38);
                    menu.game.graphics.setColor(55, 24, 24);
                    int textTop = BattleController.getMapY(menu.game) + 154;
                    int textHeight = Drawing.drawWrappedText(menu.game.graphics, selected.description, BattleController.getMapX(menu.game) + 13, textTop + menu.textScroll, 152);
                    menu.game.graphics.setClip(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
                    // Scrolls at most one pixel per 100 ms. Once the text's bottom has passed the
                    // window top (scroll plus height below 0), it restarts at 38, just below the
                    // window; a 50-pixel text scrolls from 0 down to -51, then jumps to 38.
                    if (System.currentTimeMillis() - menu.lastScrollTime > 100L) {
                        menu.lastScrollTime = System.currentTimeMillis();
                        --menu.textScroll;
                        if (menu.textScroll + textHeight < 0) {
                            menu.textScroll = 38;
                        }
                    }
                }

                // Name and the three numeric stats are drawn whether or not a description exists.
                menu.game.graphics.drawString(selected.name, BattleController.getMapX(menu.game) + 13, BattleController.getMapY(menu.game) + 120, 0);
                Drawing.drawValue(menu.game.graphics, BattleController.getNumberSprite(menu.game), BattleController.getMapX(menu.game) + 137, BattleController.getMapY(menu.game) + 125, BattleController.getNumberSprite(menu.game).getWidth(), selected.manaCost, (byte)1);
                Drawing.drawValue(menu.game.graphics, BattleController.getNumberSprite(menu.game), BattleController.getMapX(menu.game) + 137, BattleController.getMapY(menu.game) + 137, BattleController.getNumberSprite(menu.game).getWidth(), selected.damage, (byte)1);
                Drawing.drawValue(menu.game.graphics, BattleController.getNumberSprite(menu.game), BattleController.getMapX(menu.game) + 28, BattleController.getMapY(menu.game) + 141, BattleController.getNumberSprite(menu.game).getWidth(), selected.mpCost, (byte)0);
            }

            // The red cursor marks the current cell only while selecting; in mode 0 it is skipped
            // when itemIndex is past the row end.
            if (menu.selecting) {
                if (menu.mode == 0) {
                    if (menu.itemIndex < menu.itemLists[menu.categoryIndex].size()) {
                        ((Layer) BattleController.getLatticeRed(menu.game)).setPosition(gridX + menu.itemIndex * (((Layer) BattleController.getLattice(menu.game)).getWidth() + 5), gridY + menu.categoryIndex * (((Layer) BattleController.getLattice(menu.game)).getHeight() + 2));
                        BattleController.getLatticeRed(menu.game).paint(menu.game.graphics);
                    }
                } else if (menu.mode == 1) {
                    ((Layer) BattleController.getLatticeRed(menu.game)).setPosition(BattleController.getMapX(menu.game) + 75 + menu.slotColumn * 22, BattleController.getMapY(menu.game) + 55 + menu.slotRow * 40);
                    BattleController.getLatticeRed(menu.game).paint(menu.game.graphics);
                }
            }

            // Key states follow GameCanvas: UP=2, LEFT=4, RIGHT=32, DOWN=64, FIRE=256
            if (BattleController.isHighlighted(this.game)) {
                // RIGHT moves the cursor inside the panel while selecting; otherwise it switches
                // to the other mode, wrapping from 1 back to 0.
                if (BattleController.getKeyState(menu.game) == 32) {
                    if (menu.selecting) {
                        if (menu.mode == 0) {
                            // Moving right clamps at the row's last item instead of wrapping, and
                            // resets the scroll only when the index actually changed; an empty row
                            // leaves itemIndex untouched.
                            int lastIndex = menu.itemLists[menu.categoryIndex].size() - 1;
                            if (menu.itemLists[menu.categoryIndex].size() > 0) {
                                ++menu.itemIndex;
                                if (menu.itemIndex > lastIndex) {
                                    menu.itemIndex = (byte)lastIndex;
                                } else {
                                    menu.textScroll = 0;
                                }
                            }
                        } else if (menu.mode == 1) {
                            // Slot columns wrap in both directions: 3 goes to 0 going right, and 0
                            // goes to 3 going left.
                            ++menu.slotColumn;
                            if (menu.slotColumn > 3) {
                                menu.slotColumn = 0;
                            }
                        }

                        BattleController.setKeyState(menu.game, 0);
                    } else if (BattleController.isHighlighted(menu.game)) {
                        ++menu.mode;
                        if (menu.mode > 1) {
                            menu.mode = 0;
                        }

                        BattleController.setKeyState(menu.game, 0);
                    }
                } else if (BattleController.getKeyState(menu.game) == 4) {
                    if (menu.selecting) {
                        if (menu.mode == 0) {
                            // Moving left clamps at 0 but always resets the scroll, even when the
                            // cursor is already on the first item.
                            --menu.itemIndex;
                            if (menu.itemIndex < 0) {
                                menu.itemIndex = 0;
                            }

                            menu.textScroll = 0;
                        } else if (menu.mode == 1) {
                            --menu.slotColumn;
                            if (menu.slotColumn < 0) {
                                menu.slotColumn = 3;
                            }
                        }

                        BattleController.setKeyState(menu.game, 0);
                    } else if (BattleController.isHighlighted(menu.game)) {
                        --menu.mode;
                        if (menu.mode < 0) {
                            menu.mode = 1;
                        }

                        BattleController.setKeyState(menu.game, 0);
                    }
                } else if (BattleController.getKeyState(menu.game) == 2) {
                    // UP and DOWN act only while selecting; outside selection they are ignored and
                    // the key state is left set.
                    if (menu.selecting) {
                        if (menu.mode == 0) {
                            --menu.categoryIndex;
                            if (menu.categoryIndex < 0) {
                                menu.categoryIndex = 2;
                            }

                            // Skips empty rows but stops at row 0 even if it is empty, so the loop
                            // ends within two steps; with row sizes 3, 0, 0, UP from row 0 goes to
                            // 2, then 1, then stops at 0.
                            while(menu.itemLists[menu.categoryIndex].size() == 0 && menu.categoryIndex != 0) {
                                --menu.categoryIndex;
                                if (menu.categoryIndex < 0) {
                                    menu.categoryIndex = 2;
                                }
                            }

                            menu.textScroll = 0;
                        } else if (menu.mode == 1) {
                            --menu.slotRow;
                            if (menu.slotRow < 0) {
                                menu.slotRow = 1;
                            }
                        }

                        BattleController.setKeyState(menu.game, 0);
                    }
                } else if (BattleController.getKeyState(menu.game) == 64) {
                    if (menu.selecting) {
                        if (menu.mode == 0) {
                            ++menu.categoryIndex;
                            if (menu.categoryIndex > 2) {
                                menu.categoryIndex = 0;
                            }

                            // The same skipping applies going down; with sizes 2, 0, 4, DOWN from
                            // row 0 passes over row 1 and stops at row 2.
                            while(menu.itemLists[menu.categoryIndex].size() == 0 && menu.categoryIndex != 0) {
                                ++menu.categoryIndex;
                                if (menu.categoryIndex > 2) {
                                    menu.categoryIndex = 0;
                                }
                            }

                            menu.textScroll = 0;
                        } else if (menu.mode == 1) {
                            ++menu.slotRow;
                            if (menu.slotRow > 1) {
                                menu.slotRow = 0;
                            }
                        }

                        BattleController.setKeyState(menu.game, 0);
                    }
                } else if (BattleController.getKeyState(menu.game) == 256) {
                    // FIRE outside selection enters it, except in mode 0 when all three rows are
                    // empty; update then returns early without clearing the key.
                    if (!menu.selecting) {
                        if (menu.mode == 0) {
                            if (menu.miscList.size() + menu.consumableList.size() + menu.weaponList.size() == 0) {
                                return 0;
                            }
                        }

                        menu.selecting = true;
                        BattleController.setKeyState(menu.game, 0);
                    } else if (menu.mode == 0 && menu.canPlaceSkill) {
                        if (menu.itemIndex < menu.itemLists[menu.categoryIndex].size()) {
                            SkillInfo skill = menu.selectedItem();
                            // The weapon check uses the two equipment items of the target slot's
                            // row, so the same skill can be accepted in one row and refused in the
                            // other.
                            if (BattleController.canUse(skill, menu.game.state.inventory.equipSlots[menu.slotRow][0], menu.game.state.inventory.equipSlots[menu.slotRow][1])) {
                                menu.game.setSlotSkill((SkillInfo)menu.itemLists[menu.categoryIndex].elementAt(menu.itemIndex), menu.slotRow, menu.slotColumn + 2);
                            } else {
                                menu.game.showMessage("This weapon cannot use this skill");
                            }

                            // Whether placement succeeded or was refused, the menu returns to the
                            // slot panel, and the popup must be used again before another
                            // placement.
                            menu.canPlaceSkill = false;
                            menu.mode = 1;
                        }
                    } else if (menu.mode == 1) {
                        // Only raises the flag; the popup is drawn and answered inside the mode 1
                        // drawing branch of the next update.
                        menu.pendingSelect = 1;
                    }
                } else if (BattleController.getKeyState(menu.game) == -1111102) {
                    // Key state -1111102 first leaves selection; a press with selection already
                    // off calls clearHighlight(game, false) instead.
                    if (menu.selecting) {
                        menu.selecting = false;
                        BattleController.setKeyState(menu.game, 0);
                    } else if (BattleController.isHighlighted(menu.game)) {
                        BattleController.clearHighlight(menu.game, false);
                        BattleController.setKeyState(menu.game, 0);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions during drawing or input are printed and swallowed, so a failing frame
            // still returns 0 and the next call starts over.
            e.printStackTrace();
        }

        return 0;
    }
}
