/*
 * Runs a blocking, full-screen menu over one player's equipment, items and skills. The constructor
 * resolves inventory data through id-keyed caches and loads the interface art. runLoop then polls
 * keys on each pass and keeps one sub-screen object that matches menuIndex (0 to 4). It draws the
 * frame, the title tab, that screen and the soft-key layers, and flushes, until finish sets
 * finished. switchLane and loadLaneIcons rebuild the character figure from one of two equipment
 * lanes, and switchLane also clears slotted skills that the lane's gear no longer allows, writing
 * through setSlotSkill so slots and inventory.extraIds stay in step. askConfirm, showMessage and
 * chooseAction each run their own draw-and-poll loop, while sub-screens share keyState,
 * highlighted and the layout values through the static accessors at the end.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import core.GameScreen;
import core.GameView;

/**
 * One instance serves one menu session and draws only through the Graphics it was given. finished
 * is never set back to false, so calling runLoop again after finish returns at once.
 */
public final class BattleController
{
    /**
     * Set only by finish; runLoop tests it at the top of each pass, so the pass that calls finish
     * still completes its drawing.
     */
    boolean finished = false;

    /**
     * Player whose inventory, hp, mp and exp are read and changed; the constructor reads
     * state.inventory before the try block, so it must not be null.
     */
    Player state;

    /**
     * Character sprite shown by the screens; switchLane replaces it and attaches weaponFigure as
     * sub 0 and shieldFigure as sub 1.
     */
    private Sprite2 figure;

    private Sprite2 weaponFigure;

    private Sprite2 shieldFigure;

    core.GameView canvas;

    Graphics graphics;

    private TileMap map;

    /**
     * While true, cycling tabs with the non-numeric left/right codes and leaving with the -1111102
     * code are ignored, and the title uses its odd frame. The 256 code sets it; changing tabs or
     * calling clearHighlight clears it.
     */
    private boolean highlighted;

    /**
     * mapX and mapY are the top-left corner that centres the frame map on the canvas; every dialog
     * and bar is placed relative to them.
     */
    private short mapX;

    private short mapY;

    private short mapWidth;

    private short mapHeight;

    private Sprite2 titleIcon;

    /**
     * Selects the sub-screen in runLoop and must stay in 0..4; the tab keys wrap it inside that
     * range.
     */
    private byte menuIndex;

    /**
     * Cursor index owned by the sub-screens through the increment, decrement and set accessors; no
     * bounds are kept here.
     */
    private byte subIndex;

    private Sprite numberSprite;

    private Sprite cursorSprite;

    /**
     * This value and the next six are fixed layout offsets that the sub-screens read through the
     * static getters.
     */
    private short barX = 118;

    private short rowHeight = 29;

    private short cellWidth = 14;

    private short labelY = 25;

    private short panelY = 55;

    private short textY = 122;

    private short spacing = 18;

    private Sprite lattice;

    /**
     * Byte value changed only through the accessors, with no bounds here: incrementing past 127
     * wraps to -128.
     */
    private byte sliderValue;

    private Sprite[] confirmButtons;

    private Sprite[] cancelButtons;

    private Sprite[] removeButtons;

    private Sprite cancelIcon;

    /**
     * Column focus starts at 2, not 0; sub-screens move it through the accessors.
     */
    private byte focusColumn = 2;

    private byte focusRow;

    private Sprite defenseIcon;

    private Sprite hurtIcon;

    private Sprite starIcon;

    private Sprite setIcon1;

    private Sprite setIcon2;

    private Sprite frameSmall;

    private Sprite panelFrame;

    /**
     * ARGB of the single pixel at the centre of the medium frame image, passed to
     * Drawing.drawFrame as the panel's fill colour.
     */
    private int panelColor;

    private Sprite latticeBlue;

    private Sprite latticeRed;

    /**
     * Two lanes of eight entries, each an ItemData, Item or SkillInfo chosen by the id prefix in
     * loadSlots, or null. Entries 2 to 5 are read as SkillInfo by switchLane.
     */
    public Object[][] slots;

    /**
     * Lane that was active when the menu opened; resetLane shows this lane when tab 2 is selected.
     */
    public byte homeLane;

    /**
     * Index-aligned with inventory.plainItems[0]; an entry stays null where the stored id is 0 or
     * less. bottomItems mirrors timedItems[0] in the same way.
     */
    public Item[] topItems;

    public Item[] bottomItems;

    /**
     * The three caches are keyed by the decimal string of an id, so each id is looked up through
     * Game.battleLoader only once per session.
     */
    private Hashtable itemCache;

    private Hashtable badgeCache;

    private Hashtable effectCache;

    private GameScreen gameScreen;

    /**
     * Last polled key state. Handlers set it to 0 once a key is used, so a sub-screen that reads
     * it later in the same pass sees the key as consumed.
     */
    private int keyState;

    /**
     * Copy of activeSet taken at construction; runLoop writes it back into inventory.activeSet on
     * every pass where the equipment screen is not active.
     */
    private byte savedLane;

    /**
     * Current sub-screen; runLoop creates a new one only when menuIndex names a different class,
     * so a screen keeps its state while its tab stays selected.
     */
    private Scene screen;

    public BattleController(GameScreen gameScreen, GameView canvas, Graphics graphics, Player state)
    {
        this.gameScreen = gameScreen;
        this.canvas = canvas;
        this.graphics = graphics;
        this.state = state;
        // Taken before the try block, so the lane values survive even if loading fails.
        this.homeLane = state.inventory.activeSet;
        this.savedLane = this.homeLane;
        
        try
        {
            // Refreshes the inventory before any of it is read below.
            state.inventory.refresh();
            // The caches must exist before loadAssets and loadSlots, which both go through
            // findItem and the caches.
            this.itemCache = new Hashtable();
            this.badgeCache = new Hashtable();
            this.effectCache = new Hashtable();
            // Allocated before loadSlots fills it. Its 2×8 shape bounds inventory.extraIds, whose
            // rows and columns loadSlots walks.
            this.slots = new Object[2][8];
            new Vector();
            new Vector();
            // loadAssets attaches ItemData to equipped entries first; later code such as
            // switchLane calls getData(false) on those entries.
            loadAssets();
            loadSlots();

            this.cancelIcon = Drawing.loadSprite("/images/interface1/bat_cancel.png");

            BattleController self = this;
            self.confirmButtons = new Sprite[2];
            self.cancelButtons = new Sprite[2];
            self.removeButtons = new Sprite[2];
            self.confirmButtons[0] = Drawing.loadSprite("/images/interface1/rightMenu/Confir_1.png");
            self.confirmButtons[1] = Drawing.loadSprite("/images/interface1/rightMenu/Confir_2.png");
            self.cancelButtons[0] = Drawing.loadSprite("/images/interface1/rightMenu/Cancel_1.png");
            self.cancelButtons[1] = Drawing.loadSprite("/images/interface1/rightMenu/Cancel_2.png");
            self.removeButtons[0] = Drawing.loadSprite("/images/interface1/rightMenu/rem_1.png");
            self.removeButtons[1] = Drawing.loadSprite("/images/interface1/rightMenu/rem_2.png");

            // Any exception up to the end of this block skips every load after it and is only
            // printed. The later fields stay null, while screen and menuIndex below are still set.
            this.map = TileMap.load("frame.map", GameView.interfacePath, 0, 0);
            // Centres the map grid: for example, a 240-wide canvas and a 176-wide grid give mapX =
            // (240 - 176) / 2 = 32.
            this.mapX = (short)((canvas.getWidth() - this.map.grid.getWidth()) / 2);
            this.mapY = (short)((canvas.getHeight() - this.map.grid.getHeight()) / 2);
            this.mapWidth = (short)this.map.grid.getWidth();
            this.mapHeight = (short)this.map.grid.getHeight();
            this.titleIcon = Sprite2.load("2", GameView.interfacePath);
            this.numberSprite = Drawing.loadSheet("/images/interface1/number_1.png", 6, 9);
            this.cursorSprite = Drawing.loadSprite("/images/interface1/cursor.png");
            this.lattice = Drawing.loadSprite("/images/interface1/Lattice.png");
            this.starIcon = Drawing.loadSprite("/images/interface1/set_star.png");
            this.setIcon1 = Drawing.loadSprite("/images/interface1/set1.png");
            this.setIcon2 = Drawing.loadSprite("/images/interface1/set2.png");
            this.frameSmall = Drawing.loadSprite("/images/interface1/fframe_s.png");
            this.defenseIcon = Drawing.loadSprite("/images/interface1/defense.png");
            this.hurtIcon = Drawing.loadSprite("/images/interface1/hurt.png");

            Image frameImg = Drawing.loadImage("/images/interface1/fframe_m.png");
            // Cuts the image into a 3×3 grid of equal frames for Drawing.drawFrame.
            this.panelFrame = new Sprite(frameImg, frameImg.getWidth() / 3, frameImg.getHeight() / 3);
            int[] rgb = new int[1];
            // Reads one pixel at the image centre into rgb[0], which becomes panelColor.
            frameImg.getRGB(rgb, 0, 1, frameImg.getWidth() / 2, frameImg.getHeight() / 2, 1, 1);
            this.panelColor = rgb[0];
            this.latticeBlue = Drawing.loadSprite("/images/interface1/Lattice_b.png");
            this.latticeRed = Drawing.loadSprite("/images/interface1/Lattice_r.png");

            this.figure = new Sprite2(state.position);
            this.figure.setFrame(3);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Starts on the screen class that runLoop expects for menuIndex 0, so the first pass does
        // not replace it.
        this.screen = new SkillDescriptionPanel(this);
        this.menuIndex = 0;
    }

    /**
     * Rebuilds the figure for the given lane. With no items it uses the default sprite. A first
     * item loads weaponFigure and picks attackAnim when its data type is 3, otherwise walkAnim. A
     * second item loads shieldFigure and always switches to walkAnim, overriding the attack
     * choice.
     */
    public final void switchLane(int lane)
    {
        InventoryItem first = this.state.inventory.equipSlots[lane][0];
        InventoryItem second = this.state.inventory.equipSlots[lane][1];
        // Cleared first, so an empty hand in this lane detaches any sub sprite left from the
        // previous lane.
        this.weaponFigure = null;
        this.shieldFigure = null;

        if (first == null && second == null)
        {
            this.figure = new Sprite2(this.state.loadSprite(this.state.defaultKey, false));
        }
        else
        {
            if (first != null)
            {
                ItemData data = first.getData(false);
                this.weaponFigure = Sprite2.load(data.spritePath, GameView.manPath);

                if (data.type == 3)
                {
                    this.figure = new Sprite2(this.state.loadSprite(this.state.attackAnim, false));
                }
                else
                {
                    this.figure = new Sprite2(this.state.loadSprite(this.state.walkAnim, false));
                }
            }

            if (second != null)
            {
                this.shieldFigure = Sprite2.load(second.getData(false).spritePath, GameView.manPath);
                this.figure = new Sprite2(this.state.loadSprite(this.state.walkAnim, false));
            }
        }

        // Frame 3 is set after the sprite is replaced, because each new Sprite2 would otherwise
        // start on its own default frame.
        this.figure.setFrame(3);
        this.figure.setSub(this.weaponFigure, 0);
        this.figure.setSub(this.shieldFigure, 1);
        BattleController self = this;

        // Drop skills that the equipment of either lane no longer allows
        for (int laneIndex = 0; laneIndex < 2; laneIndex++)
        {
            // Each lane's skills are checked against that lane's own items, not against the lane
            // being shown.
            InventoryItem x = self.state.inventory.equipSlots[laneIndex][0];
            InventoryItem y = self.state.inventory.equipSlots[laneIndex][1];

            for (int slot = 2; slot < 6; slot++)
            {
                // The cast requires these four entries to hold a SkillInfo or null; any other type
                // there throws ClassCastException.
                SkillInfo skill = (SkillInfo)self.slots[laneIndex][slot];

                if (skill != null && skill.type != 2 && !canUse(skill, x, y))
                {
                    // Goes through setSlotSkill so that extraIds records -1 for the cleared entry.
                    self.setSlotSkill(null, laneIndex, slot);
                }
            }
        }

        // Asks the VM to collect the sprites replaced above.
        System.gc();
    }

    /**
     * Keeps slots and inventory.extraIds together: a null skill is stored as -1 in extraIds, and
     * "-1" matches no prefix in loadSlots, so the entry loads back as null.
     */
    public final void setSlotSkill(SkillInfo skill, int lane, int slot)
    {
        this.slots[lane][slot] = skill;

        if (skill != null)
        {
            this.state.inventory.extraIds[lane][slot] = skill.skillId;
        }
        else
        {
            this.state.inventory.extraIds[lane][slot] = -1;
        }
    }

    /**
     * Each pass polls keys, syncs the sub-screen with menuIndex, applies the global keys, draws
     * the frame and title, restores activeSet, updates the screen, draws the soft-key layers and
     * flushes. It leaves only when finished is set or screen is null.
     */
    public final void runLoop()
    {
        while (!this.finished)
        {
            this.keyState = GameView.instance.getKeyStates();

            // A menuIndex outside 0..4 matches no case and leaves the previous screen in place.
            switch (this.menuIndex)
            {
                case 0:
                    if (!(this.screen instanceof SkillDescriptionPanel))
                    {
                        this.screen = new SkillDescriptionPanel(this);
                    }
                    break;

                case 1:
                    if (!(this.screen instanceof InventoryMenu))
                    {
                        this.screen = new InventoryMenu(this);
                    }
                    break;

                case 2:
                    if (!(this.screen instanceof EquipmentMenu))
                    {
                        this.screen = new EquipmentMenu(this);
                    }
                    break;

                case 3:
                    if (!(this.screen instanceof SkillMenu))
                    {
                        this.screen = new SkillMenu(this);
                    }
                    break;

                case 4:
                    if (!(this.screen instanceof OptionsMenu))
                    {
                        this.screen = new OptionsMenu(this);
                    }
                    break;
            }

            BattleController self = this;

            // The next three codes act only when debugFps is set, but clearKeys and the zeroed
            // keyState consume them either way.
            if (self.keyState == 48)
            {
                if (GameView.instance.debugFps)
                {
                    self.state.addExp(100);
                    MessageBox.show(null, 0, "Điểm kinh nghiệm 100");
                }

                GameView.instance.clearKeys();
                self.keyState = 0;
            }
            else if (self.keyState == 55)
            {
                if (GameView.instance.debugFps)
                {
                    Actor.debugMode = !Actor.debugMode;
                    System.out.println("Mởra thông tin");
                }

                GameView.instance.clearKeys();
                self.keyState = 0;
            }
            else if (self.keyState == 57)
            {
                if (GameView.instance.debugFps)
                {
                    GameScreen.drawPlayer = !GameScreen.drawPlayer;
                }

                GameView.instance.clearKeys();
                self.keyState = 0;
            }
            else if (self.keyState == -1111101)
            {
                this.finish();
            }
            else if (self.keyState == -1111102)
            {
                if (!this.highlighted)
                {
                    this.finish();
                }
            }
            else if (self.keyState == 49)
            {
                BattleController copy = self;
                this.highlighted = false;

                if (--self.menuIndex < 0)
                {
                    self.menuIndex = 4;
                }

                if (self.menuIndex == 5)
                {
                    self.menuIndex = 3;
                }

                this.resetLane();
                self.keyState = 0;
            }
            else if (self.keyState == 51)
            {
                BattleController copy = self;
                this.highlighted = false;

                if (++self.menuIndex > 4)
                {
                    self.menuIndex = 0;
                }

                if (self.menuIndex == 5)
                {
                    self.menuIndex = 4;
                }

                this.resetLane();
                self.keyState = 0;
            }
            else if (!this.highlighted)
            {
                if (self.keyState == 4)
                {
                    BattleController copy = self;
                    this.highlighted = false;

                    if (--self.menuIndex < 0)
                    {
                        self.menuIndex = 4;
                    }

                    if (self.menuIndex == 5)
                    {
                        self.menuIndex = 3;
                    }

                    this.resetLane();
                    self.keyState = 0;
                }
                else if (self.keyState == 32)
                {
                    BattleController copy = self;
                    this.highlighted = false;

                    if (++self.menuIndex > 4)
                    {
                        self.menuIndex = 0;
                    }

                    if (self.menuIndex == 5)
                    {
                        self.menuIndex = 4;
                    }

                    this.resetLane();
                    self.keyState = 0;
                }
                else if (self.keyState == 256)
                {
                    this.highlighted = true;
                    self.keyState = 0;
                }
            }

            BattleController current = this;
            // The frame map is drawn on every pass, before the title and the screen, so those are
            // painted over it.
            current.map.draw(current.graphics, current.mapX, current.mapY, GameView.frameDelta);

            if (!current.highlighted)
            {
                // Two title frames per tab: for example, menuIndex 3 shows frame 6, or frame 7
                // when highlighted.
                current.titleIcon.setFrame((current.menuIndex << 1));
            }
            else
            {
                current.titleIcon.setFrame(1 + (current.menuIndex << 1));
            }

            current.titleIcon.setPosition(current.mapX, current.mapY);
            Sprite2 title = current.titleIcon;
            Graphics graphics = current.graphics;
            Sprite2 titleRef = title;
            title.draw(graphics, 0, 0);

            // This runs before screen.update, so a lane change made by any other screen lasts only
            // until the next pass.
            if (!(this.screen instanceof EquipmentMenu))
            {
                this.state.inventory.activeSet = this.savedLane;
            }

            if (this.screen == null)
            {
                this.state.inventory.activeSet = this.savedLane;
                break;
            }

            // The sub-screen draws after the frame and title and may read or consume keyState
            // through the accessors.
            this.screen.update();
            byte leftMargin = 0;
            // The left layer sits at the bottom-left, one pixel in, with the centre layer
            // immediately to its right.
            int buttonBaseY = GameView.screenHeight - ((Layer)GameScreen.inputHandler.leftLayer).getHeight();
            GameScreen.inputHandler.drawLayer(GameScreen.inputHandler.leftLayer, leftMargin + 1, buttonBaseY, 0);
            int buttonX = leftMargin + 1 + ((Layer)GameScreen.inputHandler.leftLayer).getWidth();
            int buttonY = GameView.screenHeight - ((Layer)GameScreen.inputHandler.centerLayer).getHeight();
            GameScreen.inputHandler.drawLayer(GameScreen.inputHandler.centerLayer, buttonX, buttonY, 0);
            // The same left layer is drawn again at the bottom-right, one pixel from the edge.
            buttonX = GameView.screenWidth - 1 - ((Layer)GameScreen.inputHandler.leftLayer).getWidth();
            buttonY = GameView.screenHeight - ((Layer)GameScreen.inputHandler.leftLayer).getHeight();
            GameScreen.inputHandler.drawLayer(GameScreen.inputHandler.leftLayer, buttonX, buttonY, 0);
            // The cancel icon sits flush against the left side of the left layer's current x.
            buttonX = ((Layer)GameScreen.inputHandler.leftLayer).getX() - ((Layer)this.cancelIcon).getWidth();
            buttonY = GameView.screenHeight - ((Layer)this.cancelIcon).getHeight();
            GameScreen.inputHandler.drawLayer(this.cancelIcon, buttonX, buttonY, 0);
            GameView.instance.flushGraphics();
        }
    }

    /**
     * Only tabs 0 and 2 rebuild the figure: tab 0 shows the current activeSet and tab 2 shows
     * homeLane. Other tabs keep the previous figure.
     */
    private void resetLane()
    {
        if (this.menuIndex == 0)
        {
            this.switchLane(this.state.inventory.activeSet);
        }
        else if (this.menuIndex == 2)
        {
            this.switchLane(this.homeLane);
        }
    }

    /**
     * Draws hp, mp and exp bars at map offsets y 134, 152 and 170. Each bar is two 2-pixel strips:
     * an outer strip up to 53 px wide at x+25 and an inner one up to 49 px at x+27. Widths scale
     * with value/max; for example, hp 30 of 120 gives 53*30/120 = 13 and 49*30/120 = 12.
     */
    public final void drawHud(Graphics g)
    {
        g.setColor(9974018);
        // Flooring the divisor at 1 avoids division by zero when the maximum is 0.
        int maxHp = Math.max(this.state.getMaxHp(), 1);
        Player player = this.state;
        int hpWidth = 53 * player.hp / maxHp;
        player = this.state;
        g.fillRect((int)(this.mapX + 25), (int)(this.mapY + 134), hpWidth, 2);
        g.setColor(16086825);
        player = this.state;
        hpWidth = 49 * player.hp / maxHp;
        player = this.state;
        g.fillRect((int)(this.mapX + 27), (int)(this.mapY + 134), hpWidth, 2);
        // The mp bar divides by maxMp2.
        maxHp = Math.max(this.state.maxMp2, 1);
        g.setColor(152984);
        player = this.state;
        int mpWidth = 53 * player.mp / maxHp;
        player = this.state;
        g.fillRect((int)(this.mapX + 25), (int)(this.mapY + 152), mpWidth, 2);
        g.setColor(2729205);
        player = this.state;
        mpWidth = 49 * player.mp / maxHp;
        player = this.state;
        g.fillRect((int)(this.mapX + 27), (int)(this.mapY + 152), mpWidth, 2);
        int maxExp = Math.max(this.state.expNeeded, 1);
        g.setColor(7435635);
        player = this.state;
        int expWidth = 53 * player.exp / maxExp;
        player = this.state;
        g.fillRect((int)(this.mapX + 25), (int)(this.mapY + 170), expWidth, 2);
        g.setColor(16777215);
        player = this.state;
        expWidth = 49 * player.exp / maxExp;
        player = this.state;
        g.fillRect((int)(this.mapX + 27), (int)(this.mapY + 170), expWidth, 2);
    }

    /**
     * Shows a yes/no dialog and blocks until the 256 code arrives. It returns true when the left
     * button (choice 0) is chosen and false for the right one. When setter is an Item,
     * InventoryItem or SkillInfo, a row with its icon and name is shown above the message.
     */
    public final boolean askConfirm(String message, Object setter)
    {
        int choice = 0;
        int dialogWidth = 160;
        byte ignored = 0;
        Sprite icon = null;
        String name = null;
        int totalHeight = 0;

        if (setter instanceof Item || setter instanceof InventoryItem || setter instanceof SkillInfo)
        {
            // The icon row's height is taken from Item.iconSprite for all three setter types.
            totalHeight += Math.max(((Layer)Item.iconSprite).getHeight(), graphics.getFont().getHeight());
        }

        // The number of wrapped lines sizes the dialog
        int textHeight = Drawing.wrapLines(this.graphics, message, dialogWidth - 20);
        // Example: 2 wrapped lines in a 12-px font give (2 + 1) * 12 = 36; a 16-px button then
        // adds 16 + 20, so the dialog is 72 px tall before any icon row.
        totalHeight += (textHeight + 1) * graphics.getFont().getHeight();
        totalHeight += ((Layer)this.confirmButtons[0]).getHeight() + 20;

        // Centres the dialog inside the frame map, not the whole canvas.
        int dialogX = mapX + (mapWidth - dialogWidth) / 2;
        int dialogY = mapY + (mapHeight - totalHeight) / 2;

        do
        {
            Drawing.drawFrame(graphics, this.panelFrame, panelColor, dialogX, dialogY, dialogWidth, totalHeight);

            if (setter instanceof Item)
            {
                Item item = (Item)setter;
                Item.iconSprite.setFrame(item.iconIndex);
                icon = Item.iconSprite;
                name = item.name;
            }
            else if (setter instanceof InventoryItem)
            {
                InventoryItem invItem = (InventoryItem)setter;
                icon = ItemData.createSprite(invItem.getData(false).type, invItem.getData(false).iconIndex);
                name = invItem.getData(false).name;
            }
            else if (setter instanceof SkillInfo)
            {
                SkillInfo skill = (SkillInfo)setter;
                SkillInfo.iconSprite.setFrame(skill.iconIndex);
                icon = SkillInfo.iconSprite;
                name = skill.name;
            }
            else
            {
                icon = null;
            }

            int drawX = dialogX + 10;
            int drawY = dialogY + 5;

            if (icon != null)
            {
                ((Layer)icon).setPosition((int)drawX, (int)drawY);
                // The icon comes from a shared sprite whose frame was just set, so it must be
                // painted before another frame is chosen.
                icon.paint(graphics);
                graphics.setColor(255, 255, 255);
                graphics.drawString(name, drawX + ((Layer)icon).getWidth() + 2, drawY, 0);
                drawY += Math.max(((Layer)icon).getHeight(), graphics.getFont().getHeight()) + 5;
            }

            Drawing.drawWrappedText(graphics, message, drawX, drawY, dialogWidth - 20);
            // Buttons sit in two 70-px cells, each centred in its cell: a 50-px button gives an
            // offset of (70 - 50) / 2 = 10.
            int buttonOffset = (70 - ((Layer)this.confirmButtons[0]).getWidth()) / 2;
            drawY = dialogY + totalHeight - ((Layer)this.confirmButtons[0]).getHeight() - 2;

            // Index 0 of each button pair is drawn for the focused button and index 1 for the
            // other.
            if (choice == 0)
            {
                ((Layer)this.confirmButtons[0]).setPosition((int)(drawX + buttonOffset), (int)drawY);
                this.confirmButtons[0].paint(graphics);
                ((Layer)this.cancelButtons[1]).setPosition((int)(drawX + buttonOffset + 70), (int)drawY);
                this.cancelButtons[1].paint(graphics);
            }
            else
            {
                ((Layer)this.confirmButtons[1]).setPosition((int)(drawX + buttonOffset), (int)drawY);
                this.confirmButtons[1].paint(graphics);
                ((Layer)this.cancelButtons[0]).setPosition((int)(drawX + buttonOffset + 70), (int)drawY);
                this.cancelButtons[0].paint(graphics);
            }

            ((Layer)this.cursorSprite).setPosition((int)(drawX + buttonOffset + choice * 70 - ((Layer)this.cursorSprite).getWidth()), (int)drawY);
            this.cursorSprite.paint(graphics);
            this.keyState = GameView.instance.getKeyStates();

            // The codes 4 and 32 toggle choice between 0 and 1, wrapping at each end.
            if (this.keyState == 4)
            {
                if (--choice < 0)
                {
                    choice = 1;
                }

                this.keyState = 0;
            }
            else if (this.keyState == 32)
            {
                if (++choice > 1)
                {
                    choice = 0;
                }

                this.keyState = 0;
            }
            else if (this.keyState == 256)
            {
                if (choice == 0)
                {
                    this.keyState = 0;
                    // Returns before the flush below, so the final dialog frame is not flushed by
                    // this method.
                    return true;
                }

                if (choice == 1)
                {
                    this.keyState = 0;
                    return false;
                }
            }

            GameView.instance.flushGraphics();
        }
        while (true);
    }

    /**
     * Draws the message in a centred frame and returns on the first pass where the polled key
     * state is non-zero. A key still held when it opens therefore closes it after one frame.
     */
    public final void showMessage(String title)
    {
        int confirmed = 0;
        int textLineCount = Drawing.wrapLines(this.graphics, title, 140) + 1;
        // One extra line of padding: 2 wrapped lines and a 12-px font give 3 * (12 + 5) + 5 = 56
        // px.
        int totalHeight = textLineCount * (this.graphics.getFont().getHeight() + 5) + 5;
        int dialogWidth = 160;
        int dialogX = this.mapX + (this.mapWidth - dialogWidth) / 2;
        int dialogY = this.mapY + (this.mapHeight - totalHeight) / 2;

        while (confirmed == 0)
        {
            Drawing.drawFrame(this.graphics, this.panelFrame, this.panelColor, dialogX, dialogY, dialogWidth, totalHeight);
            this.graphics.setColor(255, 255, 255);
            int textTop = 5;
            Drawing.drawWrappedText(this.graphics, title, dialogX + 10, dialogY + textTop, dialogWidth - 20);
            this.keyState = GameView.instance.getKeyStates();

            if (this.keyState != 0)
            {
                confirmed = 1;
            }

            GameView.instance.flushGraphics();
        }
    }

    /**
     * Shows a vertical menu at (x, y) and returns the chosen index into options, not the option
     * value. Each option value picks a frame of a 23×12 sheet that is loaded again on every call.
     * options must not be empty for the returned index to be valid.
     */
    public final byte chooseAction(int x, int y, byte[] options)
    {
        Sprite numberIcon = Drawing.loadSheet("/images/interface1/rightMenu/hotuse.png", 23, 12);
        byte selected = 0;
        byte maxIndex = (byte)(options.length - 1);
        int done = 0;
        int iconWidth = ((Layer)this.cursorSprite).getWidth();
        // Row height is the taller of the cursor and the option icon, so the two always line up.
        int lineHeight = Math.max(((Layer)this.cursorSprite).getHeight(), ((Layer)numberIcon).getHeight());
        int frameWidth = iconWidth + ((Layer)numberIcon).getWidth() + 4;

        while (done == 0)
        {
            this.keyState = GameView.instance.getKeyStates();
            byte firstIndex = 0;
            Drawing.drawFrame(this.graphics, this.panelFrame, panelColor, x + 2, y, frameWidth, lineHeight * (maxIndex + 1));

            for (int optionLoop = 0; optionLoop < options.length; optionLoop++)
            {
                if (selected == optionLoop)
                {
                    ((Layer)this.cursorSprite).setPosition((int)(x + 2), (int)(y + lineHeight * selected));
                    this.cursorSprite.paint(this.graphics);
                }

                numberIcon.setFrame(options[optionLoop]);
                ((Layer)numberIcon).setPosition((int)(x + 2 + iconWidth), (int)(y + lineHeight * optionLoop));
                numberIcon.paint(this.graphics);
            }

            // The codes 64 and 2 move the selection down and up, wrapping between 0 and maxIndex;
            // 256 accepts it.
            if (this.keyState == 64)
            {
                if (++selected > maxIndex)
                {
                    selected = firstIndex;
                }

                this.keyState = 0;
            }
            else if (this.keyState == 2)
            {
                if (--selected < firstIndex)
                {
                    selected = maxIndex;
                }

                this.keyState = 0;
            }
            else if (this.keyState == 256)
            {
                done = 1;
                this.keyState = 0;
            }

            GameView.instance.flushGraphics();
        }

        // Returned after the loop's flush, so the last frame shown includes the selection.
        return selected;
    }

    /**
     * Detaches loaded data from every weapon, every accessory and the equipment of the lane that
     * is not active, then ends runLoop. Example: with activeSet 1, lane 0's entries are cleared
     * and lane 1 keeps its data.
     */
    private void finish()
    {
        Equipment inv = this.state.inventory;
        inv.dataCache.clear();
        BattleController self = this;

        for (int i = 0; i < self.state.inventory.weapons.length; i++)
        {
            if (self.state.inventory.weapons[i] != null)
            {
                self.state.inventory.weapons[i].setData(null);
            }
        }

        for (int i = 0; i < self.state.inventory.accessories.length; i++)
        {
            if (self.state.inventory.accessories[i] != null)
            {
                self.state.inventory.accessories[i].setData(null);
            }
        }

        byte currentLane = self.state.inventory.activeSet;
        byte otherLane;

        if (currentLane == 0)
        {
            otherLane = 1;
        }
        else
        {
            otherLane = 0;
        }

        for (int i = 0; i < self.state.inventory.equipSlots[otherLane].length; i++)
        {
            if (self.state.inventory.equipSlots[otherLane][i] != null)
            {
                self.state.inventory.equipSlots[otherLane][i].setData(null);
            }
        }

        this.finished = true;
    }

    /**
     * Fills slots from inventory.extraIds by the decimal prefix of each id: "12" gives ItemData
     * through findItem, "11" gives an Item through badgeCache, and "17" gives a SkillInfo through
     * effectCache. For example, id 1105 loads an Item. Any other prefix, including "-1", leaves
     * the entry null.
     */
    private void loadSlots()
    {
        for (int lane = 0; lane < this.state.inventory.extraIds.length; lane++)
        {
            // Every lane uses the column count of row 0, so all rows of extraIds are assumed to
            // have the same length.
            for (int slot = 0; slot < this.state.inventory.extraIds[0].length; slot++)
            {
                int id = this.state.inventory.extraIds[lane][slot];
                String idStr = String.valueOf(id);

                // The id prefix tells which registry the entry comes from
                if (idStr.startsWith("12"))
                {
                    this.slots[lane][slot] = this.findItem(id);
                }
                else if (idStr.startsWith("11"))
                {
                    this.slots[lane][slot] = this.badgeCache.containsKey(String.valueOf(id)) ? (Item)this.badgeCache.get(String.valueOf(id)) : Game.battleLoader.getItem(id, false);

                    // The cache is filled only on a miss, so later lanes that use the same id
                    // share one object.
                    if (!this.badgeCache.containsKey(String.valueOf(id)))
                    {
                        this.badgeCache.put(String.valueOf(id), this.slots[lane][slot]);
                    }
                }
                else if (idStr.startsWith("17"))
                {
                    this.slots[lane][slot] = this.effectCache.containsKey(String.valueOf(id)) ? (SkillInfo)this.effectCache.get(String.valueOf(id)) : Game.battleLoader.getSkill(id, false);

                    if (!this.effectCache.containsKey(String.valueOf(id)))
                    {
                        this.effectCache.put(String.valueOf(id), this.slots[lane][slot]);
                    }
                }
            }
        }
    }

    /**
     * Sizes topItems and bottomItems to row 0 of the plain and timed item tables, and loads an
     * Item for each id above 0. It also attaches ItemData to every weapon, accessory and equipped
     * entry in both lanes through the shared findItem cache.
     */
    private void loadAssets()
    {
        Equipment inv = this.state.inventory;
        this.bottomItems = new Item[inv.timedItems[0].length];
        this.topItems = new Item[inv.plainItems[0].length];

        int i;

        for (i = 0; i < inv.weapons.length; i++)
        {
            if (inv.weapons[i] != null)
            {
                inv.weapons[i].setData(this.findItem(inv.weapons[i].itemId));
            }
        }

        for (i = 0; i < inv.accessories.length; i++)
        {
            if (inv.accessories[i] != null)
            {
                inv.accessories[i].setData(this.findItem(inv.accessories[i].itemId));
            }
        }

        for (i = 0; i < this.topItems.length; i++)
        {
            if (inv.plainItems[0][i] > 0)
            {
                this.topItems[i] = Game.battleLoader.getItem(inv.plainItems[0][i], false);
            }
        }

        for (i = 0; i < this.bottomItems.length; i++)
        {
            if (inv.timedItems[0][i] > 0)
            {
                this.bottomItems[i] = Game.battleLoader.getItem(inv.timedItems[0][i], false);
            }
        }

        BattleController self = this;
        byte start = 0;

        // Both lanes are resolved here; finish later detaches only the lane that is not active.
        for (i = 0; i < self.state.inventory.equipSlots.length; i++)
        {
            for (int j = 0; j < self.state.inventory.equipSlots[0].length; j++)
            {
                if (self.state.inventory.equipSlots[i][j] != null)
                {
                    int itemId = self.state.inventory.equipSlots[i][j].itemId;
                    self.state.inventory.equipSlots[i][j].setData(self.findItem(itemId));
                }
            }
        }

    }

    /**
     * Loads only the weapon and shield sprites of homeLane into the fields and leaves figure
     * untouched; refreshIcons must be called afterwards to attach them. It relies on loadAssets
     * having attached data to those equipped entries.
     */
    public final void loadLaneIcons()
    {
        InventoryItem slot = this.state.inventory.equipSlots[this.homeLane][0];
        ItemData data = null;

        if (slot != null)
        {
            this.weaponFigure = Sprite2.load(slot.getData(false).spritePath, GameView.manPath);
        }
        else
        {
            this.weaponFigure = null;
        }

        slot = this.state.inventory.equipSlots[this.homeLane][1];

        if (slot != null)
        {
            this.shieldFigure = Sprite2.load(slot.getData(false).spritePath, GameView.manPath);
        }
        else
        {
            this.shieldFigure = null;
        }

        System.gc();
    }

    /**
     * Attaches whatever weaponFigure and shieldFigure hold now, so a null field removes that sub
     * sprite.
     */
    public final void refreshIcons()
    {
        this.figure.setSub(this.weaponFigure, 0);
        this.figure.setSub(this.shieldFigure, 1);
    }

    /**
     * Memoises Game.battleLoader.getEquipment by the decimal string of the id, so repeated ids
     * within one session return the same ItemData object.
     */
    private ItemData findItem(int id)
    {
        String key = String.valueOf(id);

        if (this.itemCache.containsKey(key))
        {
            return (ItemData)this.itemCache.get(key);
        }

        ItemData data = Game.battleLoader.getEquipment(id, false);
        this.itemCache.put(key, data);
        return data;
    }

    public static boolean canUse(SkillInfo skill, InventoryItem first, InventoryItem second)
    {
        // Type 2 skills pass whatever is equipped. Otherwise requirementType picks the rule on
        // item kinds: 0 always passes, 1 and 4 need a first item of kind 0 or 2, 3 needs kind 1,
        // and 6 needs kind 3; any other value fails. With no first item only rule 0 passes.
        if (skill.type == 2)
        {
            return true;
        }
        else if (first == null)
        {
            return skill.requirementType == 0;
        }
        else
        {
            // A first item is present here, so each rule below tests its kind.
            switch (skill.requirementType)
            {
                case 0:
                    return true;

                case 1:
                case 4:
                    if (first.getKind() == 0 || first.getKind() == 2)
                    {
                        return true;
                    }
                    break;

                // These rules also need a second item. They pass when the first item's kind is 0,
                // or when it is kind 2 and the second is kind 4, because && binds tighter than ||.
                case 2:
                case 5:
                    if (second != null && (first.getKind() == 0 || first.getKind() == 2 && second.getKind() == 4))
                    {
                        return true;
                    }
                    break;

                case 3:
                    if (first.getKind() == 1)
                    {
                        return true;
                    }
                    break;

                case 6:
                    if (first.getKind() == 3)
                    {
                        return true;
                    }
                    break;
            }

            return false;
        }
    }

    /**
     * The static accessors from here on give the sub-screens package-level access to this
     * controller's private fields.
     */
    static short getMapX(BattleController controller)
    {
        return controller.mapX;
    }

    static short getMapY(BattleController controller)
    {
        return controller.mapY;
    }

    static TileMap getMap(BattleController controller)
    {
        return controller.map;
    }

    static Sprite2 getFigure(BattleController controller)
    {
        return controller.figure;
    }

    static Sprite getNumberSprite(BattleController controller)
    {
        return controller.numberSprite;
    }

    static short getLabelY(BattleController controller)
    {
        return controller.labelY;
    }

    static short getTextY(BattleController controller)
    {
        return controller.textY;
    }

    static short getPanelY(BattleController controller)
    {
        return controller.panelY;
    }

    static short getSpacing(BattleController controller)
    {
        return controller.spacing;
    }

    static short getRowHeight(BattleController controller)
    {
        return controller.rowHeight;
    }

    static byte getSubIndex(BattleController controller)
    {
        return controller.subIndex;
    }

    static short getCellWidth(BattleController controller)
    {
        return controller.cellWidth;
    }

    static Sprite getCursorSprite(BattleController controller)
    {
        return controller.cursorSprite;
    }

    static short getBarX(BattleController controller)
    {
        return controller.barX;
    }

    static boolean isHighlighted(BattleController controller)
    {
        return controller.highlighted;
    }

    static int getKeyState(BattleController controller)
    {
        return controller.keyState;
    }

    /**
     * Returns the new value after the change; no bounds are kept here, so callers wrap the index
     * themselves.
     */
    static byte decrementSubIndex(BattleController controller)
    {
        return --controller.subIndex;
    }

    static byte setSubIndex(BattleController controller, byte value)
    {
        controller.subIndex = value;
        return value;
    }

    static byte incrementSubIndex(BattleController controller)
    {
        return ++controller.subIndex;
    }

    /**
     * The argument is not used: this always clears highlighted and returns false.
     */
    static boolean clearHighlight(BattleController controller, boolean value)
    {
        controller.highlighted = false;
        return false;
    }

    /**
     * Sub-screens set this to 0 to consume a key, so the key is not handled twice in the same
     * pass.
     */
    static int setKeyState(BattleController controller, int value)
    {
        controller.keyState = value;
        return value;
    }

    static byte getSliderValue(BattleController controller)
    {
        return controller.sliderValue;
    }

    static Sprite getLattice(BattleController controller)
    {
        return controller.lattice;
    }

    /**
     * Returns the value after the increment; a byte wraps from 127 to -128.
     */
    static byte incrementSliderValue(BattleController controller)
    {
        return ++controller.sliderValue;
    }

    static byte setSliderValue(BattleController controller, byte value)
    {
        controller.sliderValue = value;
        return value;
    }

    static byte decrementSliderValue(BattleController controller)
    {
        return --controller.sliderValue;
    }

    static Sprite getLatticeRed(BattleController controller)
    {
        return controller.latticeRed;
    }

    static Sprite getHurtIcon(BattleController controller)
    {
        return controller.hurtIcon;
    }

    static Sprite getDefenseIcon(BattleController controller)
    {
        return controller.defenseIcon;
    }

    static Sprite getLatticeBlue(BattleController controller)
    {
        return controller.latticeBlue;
    }

    /**
     * Like the other setters here, returns its argument so the call can be used inside an
     * expression.
     */
    static byte setFocusColumn(BattleController controller, byte value)
    {
        controller.focusColumn = value;
        return value;
    }

    static byte setFocusRow(BattleController controller, byte value)
    {
        controller.focusRow = value;
        return value;
    }

    static Sprite getPanelFrame(BattleController controller)
    {
        return controller.panelFrame;
    }

    static int getPanelColor(BattleController controller)
    {
        return controller.panelColor;
    }

    static Sprite[] getRemoveButtons(BattleController controller)
    {
        return controller.removeButtons;
    }

    static Sprite getSetIcon1(BattleController controller)
    {
        return controller.setIcon1;
    }

    static Sprite getSetIcon2(BattleController controller)
    {
        return controller.setIcon2;
    }

    static byte getFocusColumn(BattleController controller)
    {
        return controller.focusColumn;
    }

    static byte getFocusRow(BattleController controller)
    {
        return controller.focusRow;
    }

    /**
     * Changes the row focus with no limits, so callers must keep it within their own grid.
     */
    static byte decrementFocusRow(BattleController controller)
    {
        return --controller.focusRow;
    }

    static byte incrementFocusRow(BattleController controller)
    {
        return ++controller.focusRow;
    }

    static byte decrementFocusColumn(BattleController controller)
    {
        return --controller.focusColumn;
    }

    static byte incrementFocusColumn(BattleController controller)
    {
        return ++controller.focusColumn;
    }

    static Sprite getFrameSmall(BattleController controller)
    {
        return controller.frameSmall;
    }

    static short getMapWidth(BattleController controller)
    {
        return controller.mapWidth;
    }

    static short getMapHeight(BattleController controller)
    {
        return controller.mapHeight;
    }

    static Sprite getStarIcon(BattleController controller)
    {
        return controller.starIcon;
    }

    /**
     * Exposes the screen passed into the constructor, for sub-screens that need the main game
     * view.
     */
    static GameScreen getGameScreen(BattleController controller)
    {
        return controller.gameScreen;
    }
}
