/*
 * Base for battle participants. It holds a position sprite, hp and mp, status effects and a
 * byte-coded action and state, and supplies the hit and knockback logic that Player and Monster
 * share. takeHit turns an attacker's attack, this actor's defense, a skill's rate row, critical
 * rolls and blocking into damage. It lowers hp through changeHp and, when the subclass allows
 * interruption, picks a reaction through setAction. setAction stores the start point, the clock
 * and the tuning values (animOffset, stepSize, stepCount, phaseDuration); updateMove,
 * isAnimationDone and updateWalk read them on each call to slide, hop or fling the sprite, so a
 * reaction only plays out as those are called. Direction codes 0 to 7 tie getDirection,
 * oppositeDirection and directionToDelta together, and checkCollisionAt tests a foot point against
 * the stage bounds, the top two tile layers, static objects and scene entities.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import core.GameScreen;
import core.GameView;

/**
 * Subclasses supply every stat through the abstract getters. takeHit reads the attacker's
 * getAttack and getCritRate and this actor's getDefense, and changeHp and changeMp clamp against
 * getMaxHp and getMaxMp.
 */
public abstract class Actor implements GameEntity {
    public final int getX() {
        return this.position.x;
    }

    public final int getY() {
        return this.position.y;
    }

    public final int width() {
        return this.position.getWidth();
    }

    public final int height() {
        return this.position.getHeight();
    }

    public final byte getState() {
        return this.state;
    }

    public final byte getAction() {
        return this.action;
    }

    public abstract String getName();

    public abstract int getMaxHp();

    public abstract int getMaxMp();

    public abstract int getSpeed();

    public abstract int getAttack();

    public abstract int getDefense();

    public abstract int getAgility();

    public abstract int getLuck();

    public abstract int getEvasion();

    public abstract int getResistance();

    public abstract int getMagicPower();

    public abstract short getDefenseBonus();

    public abstract short getCritRate();

    // Maps the vector from (n, n2) to (n3, n4) onto one of eight directions
    public static byte getDirection(final int n, final int n2, final int n3, final int n4) {
        // The result is the code whose directionToDelta signs match (n - n3, n2 - n4), so it
        // points from the second point toward the first. 0.41 and 2.41 are roughly tan 22.5° and
        // tan 67.5°, which split the slope -(n2 - n4) / (n - n3) into 45° sectors. Example: (10,
        // 10) against (0, 0) gives slope -1, the second band, and n >= n3 gives 1, whose delta is
        // (1, 1).
        byte direction;
        if (n - n3 != 0) {
            final float n5;
            if ((n5 = -(float)(n2 - n4) / (n - n3)) < -2.41) {
                if (n >= n3) {
                    direction = 0;
                }
                else {
                    direction = 4;
                }
            }
            else if (n5 >= -2.41 && n5 < -0.41) {
                if (n >= n3) {
                    direction = 1;
                }
                else {
                    direction = 5;
                }
            }
            else if (n5 >= -0.41 && n5 < 0.41) {
                if (n >= n3) {
                    direction = 2;
                }
                else {
                    direction = 6;
                }
            }
            else if (n5 >= 0.41 && n5 < 2.41) {
                if (n >= n3) {
                    direction = 3;
                }
                else {
                    direction = 7;
                }
            }
            else if (n >= n3) {
                direction = 4;
            }
            else {
                direction = 0;
            }
        }
        else if (n2 >= n4) {
            direction = 0;
        }
        else {
            direction = 4;
        }
        return direction;
    }

    /**
     * Gives the reverse code, (n + 4) % 8 for codes 0 to 7, so its directionToDelta result is the
     * negated delta; code 1 falls into the final else and gives 5.
     */
    private static byte oppositeDirection(final int n) {
        byte b;
        if (n == 4) {
            b = 0;
        }
        else if (n == 0) {
            b = 4;
        }
        else if (n == 6) {
            b = 2;
        }
        else if (n == 2) {
            b = 6;
        }
        else if (n == 3) {
            b = 7;
        }
        else if (n == 7) {
            b = 3;
        }
        else if (n == 5) {
            b = 1;
        }
        else {
            b = 5;
        }
        return b;
    }

    /**
     * Writes the unit step of code b into array[0] (x) and array[1] (y), each -1, 0 or 1; the
     * array needs at least two slots, and a code outside 0 to 7 leaves it untouched. Codes 0 to 3
     * give (0, 1), (1, 1), (1, 0), (1, -1), and codes 4 to 7 are their negations.
     */
    public static void directionToDelta(final byte b, final int[] array) {
        switch (b) {
            case 0: {
                array[0] = 0;
                array[1] = 1;
                break;
            }
            case 4: {
                array[0] = 0;
                array[1] = -1;
                break;
            }
            case 2: {
                array[0] = 1;
                array[1] = 0;
                break;
            }
            case 6: {
                array[0] = -1;
                array[1] = 0;
                break;
            }
            case 1: {
                array[0] = 1;
                array[1] = 1;
                break;
            }
            case 5: {
                array[0] = -1;
                array[1] = -1;
                break;
            }
            case 3: {
                array[0] = 1;
                array[1] = -1;
                break;
            }
            case 7: {
                array[0] = -1;
                array[1] = 1;
                break;
            }
        }
    }

    /**
     * StatusEffect entries ticked by updateEffects; changeHp empties it when hp reaches 0.
     */
    public Vector effects;
    public boolean visible = true;
    protected byte state;
    public byte entityNumber;
    public boolean restartAnimation = false;
    public byte action;
    public byte side;
    /**
     * Length of each nudge in updatePosition, applied along the input vector.
     */
    public byte pushForce = 6;
    public byte facing;
    public boolean flipped;
    /**
     * Box of the actor; its bottom centre is the foot point used for tile cells and collisions.
     */
    public Sprite2 position;
    public Sprite2 shape;
    /**
     * Tile column and row of the foot point, recomputed by updatePosition from tileSize and the
     * background origin.
     */
    public short screenX;
    public short screenY;
    public short offsetX;
    public short offsetY;
    public boolean blocked;
    public short startX;
    public short spawnY;
    public short[][] castDirection;
    public SkillInfo skill = null;
    /**
     * Kept between 0 and getMaxHp by changeHp; mp is likewise kept between 0 and getMaxMp by
     * changeMp.
     */
    public int hp;
    public int mp;
    public byte direction;
    public byte animState = -1;
    public Vector learnedSkills;
    public Vector pendingEffects;
    public byte lastAttacker;
    public byte tileSize;
    /**
     * Effect name played on a critical hit in place of the skill's own effect; the static block
     * sets it.
     */
    public static String effectCode;
    public long lastUpdateTime;
    /**
     * Clock reading taken by setAction; updateMove, isAnimationDone and updateWalk measure elapsed
     * milliseconds against it.
     */
    public long actionStartTime;
    public int actionTimer;
    public int gold = 0;
    public int experience = 0;
    public byte targetIndex = -1;
    /**
     * Set on the attacker by a crit roll in takeHit and cleared once the damage is shown. If it is
     * already true when a hit starts, that hit counts as critical without a roll.
     */
    public boolean critical = false;
    public static Vector entities;
    /** Actors already struck by the current attack or skill, each struck once. */
    public Vector projectiles = new Vector();
    /** A monster's thrown shape strikes with its skill slot targetDir + 1. */
    public byte targetDir;

    public Actor() {
        // startPos must exist before setAction or updateWalk write into it; a fresh actor starts
        // in state 0 with 24-pixel tiles.
        this.startPos = new short[2];
        this.effects = new Vector();
        this.pendingEffects = new Vector();
        this.tileSize = 24;
        this.state = 0;
    }

    /**
     * Does nothing without a skill or attacker, while a player attacker has attackLockTimer running, or
     * once this actor is in state 2, which a kill sets below.
     */
    public void takeHit(SkillInfo skill, Actor attacker) {
        if (skill == null || attacker == null) {
            return;
        }
        if ((attacker instanceof Player) && ((Player)attacker).attackLockTimer > 0) {
            return;
        }
        if (this.state == 2) {
            return;
        }
        // b becomes the reaction action handed to setAction and n the damage rate in percent, both
        // read from the skill's requirements table. An attacker that is neither Player nor Monster
        // leaves both at 0, so an unblocked hit from it deals 0.
        byte b = 0;
        int n = 0;
        if (attacker instanceof Player) {
            // A Player in state 8 picks the requirements row by state2: 2 gives row 1, 3 gives row
            // 2 and 6 gives row 3. Any other case, including state2 1, uses row 0.
            int n2 = 0;
            if (((Player)attacker).state == 8 && ((Player)attacker).state2 != 1) {
                if (((Player)attacker).state2 == 2) {
                    n2 = 1;
                }
                else if (((Player)attacker).state2 == 3) {
                    n2 = 2;
                }
                else if (((Player)attacker).state2 == 6) {
                    n2 = 3;
                }
            }
            // The player rate adds one step: a stored 9 gives (9 + 1) * 10 = 100 percent, while
            // the Monster branch below turns the same 9 into 90 percent.
            n = (skill.requirements[n2][0] + 1) * 10;
            b = (byte)skill.requirements[n2][1];
        }
        else if (attacker instanceof Monster) {
            n = skill.requirements[0][0] * 10;
            b = (byte)skill.requirements[0][1];
        }
        // Reaction code 6 becomes action 8, which setAction's switch leaves to its default case,
        // so the previous animOffset, stepSize and phaseDuration stay; 4 and 5 pass through
        // unchanged.
        if (4 == b) {
            b = 4;
        }
        else if (5 == b) {
            b = 5;
        }
        else if (6 == b) {
            b = 8;
        }

        // Called before any damage or state change, so the subclass can keep the state it had
        // before this hit.
        this.saveStateBeforeHit();
        int n3 = 0;
        // Raw damage is attack minus defense and may be negative. A crit scales it by 150 / 100
        // with integer division, so 30 becomes 45 and 7 becomes 10.
        int n4 = attacker.getAttack() - this.getDefense();
        if (Actor.random.nextInt(100) < attacker.getCritRate() || attacker.critical) {
            attacker.critical = true;
            n4 = n4 * 150 / 100;
        }

        if (attacker.critical) {
            Game.battleLoader.playEffect(Actor.effectCode, getX(), getY(), width(), height());
        }
        else if (skill.effectName != null && !skill.effectName.equals("")) {
            Game.battleLoader.playEffect(skill.effectName, getX(), getY(), width(), height());
        }
        // A block keeps 20 percent of the raw damage whatever the skill rate, so 45 becomes 9.
        // Otherwise the skill rate applies: 30 at 50 percent gives 15.
        boolean blocked = this.isBlocked();
        if (blocked) {
            n3 = n4 * 20 / 100;
            Combat.showEffect(this, 0, (byte)4);
            Game.battleLoader.playEffect("5050", getX(), getY(), width(), height());
        }
        else {
            n3 = n4 * n / 100;
        }
        // Clamped so that defense above attack deals 0 rather than raising hp through changeHp.
        n3 = Math.max(n3, 0);
        // Prints the damage inputs; printingDebug is true only while the dump is being written.
        if (Actor.debugMode) {
            Actor.printingDebug = true;
            System.out.println("==================================================");
            System.out.println(new StringBuffer().append("Total damage-(").append(n3).append(")").append("Offensive skills-").append(skill.name).append("Skill damage rate-(").append(n).append(")").toString());
            final int attack = attacker.getAttack();
            final int defense = this.getDefense();
            System.out.println(new StringBuffer().append("Attacker-").append(attacker.getName()).append("-Total Attack (").append(attack).append(")").append("Crit rate-(").append(attacker.critical).append(")").toString());
            System.out.println(new StringBuffer().append("Defender-").append(this.getName()).append("-Total Defense (").append(defense).append(")").append("Whether to grid file-(").append(blocked).append(")").toString());
            System.out.println("==================================================");
            Actor.printingDebug = false;
        }
        // Resetting critical here makes the next hit roll again. A crit also starts a screen flash
        // and shows the number with effect type 1.
        if (attacker.critical) {
            GameScreen.inputHandler.startFlash(7, 2, (byte)0);
            Combat.showEffect(this, (short)n3, (byte)1);
            attacker.critical = false;
        }
        else {
            Combat.showEffect(this, (short)n3, (byte)0);
        }
        final boolean b2 = attacker instanceof Player;
        // hp is lowered before isInterruptible is asked, so that check sees the value after the
        // hit.
        this.changeHp(-n3);
        if (this.isInterruptible()) {
            this.state = 2;
            this.restartAnimation = true;
            // Direction from this actor's foot point toward the attacker's, in the codes of
            // directionToDelta.
            this.hitDirection = getDirection(attacker.getX() + attacker.width() / 2, attacker.getY() + attacker.height(), this.getX() + this.width() / 2, this.getY() + this.height());
            // Monsters never take the block reactions; they play the skill's reaction even when
            // the hit was blocked.
            if (this instanceof Monster) {
                blocked = false;
            }
            // Block reactions map skill reaction 2 to 10, 3 to 111 and anything else to 9.
            // setAction tunes these the same way as 1, 2 and 0.
            if (blocked) {
                if (b == 2) {
                    this.setAction((byte)10);
                }
                else if (b == 3) {
                    this.setAction((byte)111);
                }
                else {
                    this.setAction((byte)9);
                }
            }
            else if (this.action != 7) {
                this.setAction(b);
            }
        }
    }

    /**
     * Every reaction goes through changeState(2), records the current position as startPos, resets
     * stepCount and restarts the clock, so the move and hop routines start fresh.
     */
    private void setAction(final byte action) {
        this.changeState((byte)2);
        this.action = action;
        // Player sprites refresh only for unblocked reactions; the three block actions keep the
        // current sprites.
        if (action != 111 && action != 10 && action != 9 && this instanceof Player) {
            ((Player)this).updateSprites(false);
        }
        this.startPos[0] = (short)this.position.x;
        this.startPos[1] = (short)this.position.y;
        this.stepCount = 0;
        this.actionStartTime = System.currentTimeMillis();
        switch (this.action) {
            case 0:
            case 9: {
                // Math.max lets a larger animOffset left by an earlier reaction survive instead of
                // being lowered.
                this.animOffset = (byte)Math.max(0, this.animOffset);
                this.stepSize = 0;
                this.phaseDuration = 3;
                break;
            }
            case 1:
            case 10: {
                this.animOffset = (byte)Math.max(7, this.animOffset);
                this.stepSize = 2;
                this.phaseDuration = 5;
                break;
            }
            case 2:
            case 111: {
                this.animOffset = (byte)Math.max(15, this.animOffset);
                this.stepSize = 2;
                this.phaseDuration = 10;
                break;
            }
            // Action 3 is the fling of updateWalk. reversing false makes it start with the arc,
            // and stepSize 12 gives a 100 * 12 / 3 = 400 ms arc window.
            case 3: {
                this.reversing = false;
                this.stepSize = 12;
                this.animOffset = 0;
                this.phaseDuration = 15;
                break;
            }
            // Actions 4 to 7 are hops for isAnimationDone: animOffset 0 selects the three-part
            // first bounce, stepSize 15 sets its height, and phaseDuration sets the rest after
            // landing.
            case 4: {
                this.stepSize = 15;
                this.animOffset = 0;
                this.phaseDuration = 10;
                break;
            }
            case 5: {
                this.stepSize = 15;
                this.animOffset = 0;
                this.phaseDuration = 15;
                break;
            }
            case 6: {
                this.stepSize = 15;
                this.animOffset = 0;
                this.phaseDuration = 10;
                break;
            }
            case 7: {
                this.stepSize = 15;
                this.animOffset = 0;
                this.phaseDuration = 15;
                break;
            }
            default: {}
        }
    }

    /**
     * Clamps to the range 0 to getMaxHp; a drop to 0 or below also discards every status effect,
     * so none of them ticks on a defeated actor.
     */
    public final void changeHp(final int n) {
        this.hp += n;
        if (this.hp > this.getMaxHp()) {
            this.hp = this.getMaxHp();
        }
        if (this.hp <= 0) {
            this.hp = 0;
            this.effects.removeAllElements();
        }
    }

    /**
     * Clamps to the range 0 to getMaxMp and, unlike changeHp, leaves effects alone at 0.
     */
    public final void changeMp(final int n) {
        this.mp += n;
        if (this.mp > this.getMaxMp()) {
            this.mp = this.getMaxMp();
        }
        if (this.mp < 0) {
            this.mp = 0;
        }
    }

    /**
     * Walks backwards so removing the current entry does not shift entries not yet visited. Each
     * effect gets this frame's GameView.frameDelta added to elapsed before update, then leaves the
     * list when shouldRemove(false) says so.
     */
    public final void updateEffects(final boolean b) {
        for (int i = this.effects.size() - 1; i >= 0; --i) {
            final StatusEffect effect2 = (StatusEffect)this.effects.elementAt(i);
            effect2.elapsed += GameView.frameDelta;
            effect2.update(this);
            if (effect2.shouldRemove(false)) {
                this.effects.removeElementAt(this.effects.indexOf(effect2));
            }
        }
    }

    public final void updatePosition(final boolean b, final int n, final int n2, final Stage stage) {
        // The move is (n, n2) scaled by pushForce over MathUtil.length(n, n2, 0, 0), with each
        // part truncated toward zero; zero input skips the move but still refreshes the tile cell.
        if (n != 0 || n2 != 0) {
            final float n3 = MathUtil.length(n, n2, 0.0f, 0.0f);
            this.position.moveBy((int)(this.pushForce * n / n3), (int)(this.pushForce * n2 / n3));
        }

        // Example: x 100, width 20 and background left 0 give column (100 + 10 - 0) / 24 = 4.
        this.screenX = (short)((this.position.x + this.position.getWidth() / 2 - stage.background.getLeft()) / this.tileSize);
        this.screenY = (short)((this.position.y + this.position.getHeight() - stage.background.getTop()) / this.tileSize);
    }

    /**
     * Runs checkCollisionAt on the actor's own box.
     */
    public final byte checkCollision(final Stage stage) {
        return checkCollisionAt(stage, this.getX(), this.getY(), this.position.getWidth(), this.position.getHeight());
    }

    // Returns 0 when the foot point is free, 1 when outside the map and 2 when blocked
    public static byte checkCollisionAt(final Stage stage, final int n, final int n2, final int n3, final int n4) {
        // The foot point is the bottom centre of the box, (n + n3 / 2, n2 + n4). Any exception
        // raised during the checks is printed, and the point is then reported as 0, free.
        try {
            final int n5 = n + n3 / 2;
            final int n6 = n2 + n4;
            if (n5 < stage.background.getLeft() || n6 < stage.background.getTop() || n5 > stage.background.bounds.getRight() || n6 > stage.background.bounds.getBottom()) {
                return 1;
            }
            // Only the last two layers are tested, at the four corners of a 16 by 16 square
            // standing on the foot point: x ± 8 on the foot row and 16 pixels above it. A tile
            // value of 1 blocks.
            for (int i = 0; i < 2; ++i) {
                if (stage.background.layers[stage.background.layers.length - 1 - i].getTileAt(n5 + 8, n6) == 1 || stage.background.layers[stage.background.layers.length - 1 - i].getTileAt(n5 - 8, n6 - 16) == 1 || stage.background.layers[stage.background.layers.length - 1 - i].getTileAt(n5 - 8, n6) == 1 || stage.background.layers[stage.background.layers.length - 1 - i].getTileAt(n5 + 8, n6 - 16) == 1) {
                    return 2;
                }
            }
            // Static object rectangles block only when they contain the foot point itself, edges
            // included.
            if (stage.background.bounds.objects != null) {
                for (int j = 0; j < stage.background.bounds.objects.length; ++j) {
                    final Sprite2 t1;
                    if ((t1 = stage.background.bounds.objects[j]) != null && n5 >= t1.x && n6 >= t1.y && n5 <= t1.x + t1.width && n6 <= t1.y + t1.height) {
                        return 2;
                    }
                }
            }
            // A scene entity blocks when it has an owner that is not hidden and it overlaps the
            // same 16 by 16 square; an entity without an owner is skipped.
            for (int k = 0; k < stage.entities.length; ++k) {
                final SceneEntity z1 = stage.entities[k];
                if (!(z1.owner == null ? true : z1.owner.hidden) && z1.overlaps(n5 - 8, n6 - 16, 16, 16)) {
                    return 2;
                }
            }
        }
        catch (Exception crap) {System.out.println(crap);}
        return 0;
    }
    /**
     * Casts game to Stage, so any other Game throws ClassCastException. Returns false only when n
     * and n2 exceed the background's left and top, and n3 and n4 stay under left plus bounds right
     * and top plus bounds bottom.
     */
    public static boolean isOutside(final Game game, final int n, final int n2, final int n3, final int n4) {
        if (n > ((Stage) game).background.getLeft() && n2 > ((Stage) game).background.getTop() && n3 < ((Stage) game).background.getLeft() + ((Stage) game).background.bounds.getRight() && n4 < ((Stage) game).background.getTop() + ((Stage) game).background.bounds.getBottom()) {
            for (int i = 0; i < 2; ++i) {
                ((Stage) game).background.layers[((Stage) game).background.layers.length - 1 - i].getTileAt(n + n3 / 2, n2 + n4 / 2);
            }
            return false;
        }
        return true;
    }

    /**
     * Plays the knockback slide set up by setAction. It returns false during the first 300 +
     * phaseDuration * 100 ms (800 ms for phaseDuration 5) and true after, and moves the sprite
     * only inside that window.
     */
    public final boolean updateMove(final byte b) {
        if (System.currentTimeMillis() - this.actionStartTime <= 300 + this.phaseDuration * 100) {
            if (this.animOffset > 0) {
                final int scale;
                if ((scale = MathUtil.scale(this.animOffset, this.stepSize)) > 0) {
                    // Steps are spaced MathUtil.scale(300, scale) ms apart and counted by
                    // stepCount. The first step adds stepSize back before subtracting it, so the
                    // first move uses the full animOffset: 7, then 5, then 3 with stepSize 2.
                    if ((System.currentTimeMillis() - this.actionStartTime) / MathUtil.scale(300, scale) >= this.stepCount) {
                        if (this.stepCount == 0) {
                            this.animOffset += this.stepSize;
                        }
                        ++this.stepCount;
                        this.animOffset -= this.stepSize;
                        // Each move goes against the delta of code b: b 0, whose delta is (0, 1),
                        // moves by (0, -animOffset).
                        switch (b) {
                            case 0: {
                                this.position.moveBy(0, -this.animOffset);
                                break;
                            }
                            case 1: {
                                this.position.moveBy(-this.animOffset, -this.animOffset);
                                break;
                            }
                            case 2: {
                                this.position.moveBy(-this.animOffset, 0);
                                break;
                            }
                            case 3: {
                                this.position.moveBy(-this.animOffset, this.animOffset);
                                break;
                            }
                            case 4: {
                                this.position.moveBy(0, this.animOffset);
                                break;
                            }
                            case 5: {
                                this.position.moveBy(this.animOffset, this.animOffset);
                                break;
                            }
                            case 6: {
                                this.position.moveBy(this.animOffset, 0);
                                break;
                            }
                            case 7: {
                                this.position.moveBy(this.animOffset, -this.animOffset);
                                break;
                            }
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Plays the hop of actions 4 to 7 and returns true when it is done. Actions 4 and 6 need two
     * bounces and 5 and 7 need three, counted in animOffset; other actions skip the bounces and
     * only wait. Each call places the sprite n2 pixels above startPos.
     */
    public final boolean isAnimationDone() {
        int n = 0;
        switch (this.action) {
            case 4:
            case 6: {
                n = 2;
                break;
            }
            case 5:
            case 7: {
                n = 3;
                break;
            }
        }
        if (this.animOffset < n) {
            int n2 = 0;
            if (this.animOffset == 0) {
                // The first bounce rises by stepSize * c - 3c²/2 up to c = stepSize / 3, then
                // gains 1 per step for 10 steps, then falls on the rise curve shifted by 10 steps.
                // With stepSize 15 the rise reaches 75 - 37 = 38 at c 5, and the fall lands at c
                // 21, where 15 * 11 - 181 + 16 = 0.
                if (this.stepSize / 3 >= this.stepCount) {
                    n2 = this.stepSize * this.stepCount - 3 * this.stepCount * this.stepCount / 2;
                }
                else if (this.stepSize / 3 < this.stepCount && this.stepSize / 3 + 10 >= this.stepCount) {
                    n2 = this.stepSize * (this.stepSize / 3) - 2 * (this.stepSize / 3) * (this.stepSize / 3) / 2 + this.stepCount - this.stepSize / 3;
                }
                else {
                    n2 = this.stepSize * (this.stepCount - 10) - 3 * (this.stepCount - 10) * (this.stepCount - 10) / 2 + this.stepCount - this.stepSize / 3;
                }
            }
            else {
                // Later bounces use stepSize * c - c² and land at c = stepSize. After the first
                // landing stepSize is 15 * 2 / 3 = 10, so the second bounce peaks at 25 and lands
                // at c 10.
                n2 = this.stepSize * this.stepCount - 2 * this.stepCount * this.stepCount / 2;
            }
            this.position.setPosition(this.startPos[0], this.startPos[1] - n2);
            // A landing, n2 at or below 0 after the first step, shrinks stepSize to two thirds,
            // restarts the step count and counts one bounce.
            if (n2 <= 0 && this.stepCount > 0) {
                this.stepSize = (byte)((this.stepSize << 1) / 3);
                this.stepCount = 0;
                ++this.animOffset;
            }
            // stepCount advances by at most one per call, and only while the milliseconds since
            // actionStartTime divided by 50 are at least stepCount.
            if ((System.currentTimeMillis() - this.actionStartTime) / 50L >= this.stepCount) {
                ++this.stepCount;
            }
        }
        else if (System.currentTimeMillis() - this.actionStartTime > (this.stepCount - 1) * 50 + this.phaseDuration * 100) {
            return true;
        }
        return false;
    }

    public final boolean tickEffects() {
        for (int i = 0; i < this.effects.size(); ++i) {
            this.effects.elementAt(i);
        }
        return true;
    }

    static Random random;
    public byte stateBeforeHit;
    public byte state2BeforeHit;
    public byte hitDirection;
    public float speedScale = 0.0F;
    public short skillDuration = 0;
    public static boolean debugMode;
    public static boolean printingDebug;
    int skillElapsed;
    private byte attackRange = 30;
    public short mpRegenCounter;
    public short hpRegenCounter;

    /**
     * Plays the fling of action 3 against the delta of code b and reports its phase: 1 in the
     * first half of the arc window, 2 in the second half, 3 while bouncing after it, and 0 once
     * settled or on an exception. The window is 100 * stepSize / 3 ms, which is 400 ms for
     * stepSize 12.
     */
    public final byte updateWalk(final byte b) {
        try {
            if (System.currentTimeMillis() - this.actionStartTime > 100 * this.stepSize / 3) {
                // On the first call past the window, the current spot becomes startPos and the
                // bounce starts with height factor 7 and a fresh step count; setting reversing
                // stops this from repeating.
                if (!this.reversing) {
                    this.reversing = true;
                    this.startPos[0] = (short)this.position.x;
                    this.startPos[1] = (short)this.position.y;
                    this.animOffset = 7;
                    this.stepCount = 0;
                }
                int n2 = 0;
                // Bounce height is animOffset * c - c², so factor 7 lands at c 7; each landing
                // halves the factor through 7, 3 and 1, and 0 ends the walk.
                final int n = this.animOffset * this.stepCount - 2 * this.stepCount * this.stepCount / 2;
                final byte oppositeDirection;
                // Each call also slides startPos one pixel along the delta of
                // oppositeDirection(b), so the actor keeps drifting while it bounces.
                if ((oppositeDirection = oppositeDirection(b)) == 4) {
                    --this.startPos[1];
                    this.position.setPosition(this.startPos[0], this.startPos[1] + n);
                }
                else if (oppositeDirection == 0) {
                    ++this.startPos[1];
                    this.position.setPosition(this.startPos[0], this.startPos[1] - n);
                }
                else if (oppositeDirection == 6) {
                    --this.startPos[0];
                    this.position.setPosition(this.startPos[0], this.startPos[1] - n);
                }
                else if (oppositeDirection == 2) {
                    ++this.startPos[0];
                    this.position.setPosition(this.startPos[0], this.startPos[1] - n);
                }
                else if (oppositeDirection == 5) {
                    --this.startPos[0];
                    --this.startPos[1];
                    this.position.setPosition(this.startPos[0], this.startPos[1] - n);
                }
                else if (oppositeDirection == 3) {
                    ++this.startPos[0];
                    --this.startPos[1];
                    this.position.setPosition(this.startPos[0], this.startPos[1] - n);
                }
                else if (oppositeDirection == 7) {
                    --this.startPos[0];
                    ++this.startPos[1];
                    this.position.setPosition(this.startPos[0], this.startPos[1] - n);
                }
                else if (oppositeDirection == 1) {
                    ++this.startPos[0];
                    ++this.startPos[1];
                    this.position.setPosition(this.startPos[0], this.startPos[1] - n);
                }
                // A landing halves animOffset and restarts stepCount at 0.
                if (n <= 0 && this.stepCount > 0) {
                    this.animOffset /= 2;
                    this.stepCount = (byte)n2;
                }
                if ((System.currentTimeMillis() - this.actionStartTime) / 50L >= this.stepCount) {
                    ++this.stepCount;
                }
                if (this.animOffset > 0) {
                    return 3;
                }
                return 0;
            }
            else {
                if (System.currentTimeMillis() - this.actionStartTime > 100 * this.stepSize / 3) {
                    return 0;
                }
                boolean b2 = false;
                if (System.currentTimeMillis() - this.actionStartTime > 50 * this.stepSize / 3) {
                    b2 = true;
                    this.position.setPosition(this.position.x, this.position.y + this.height() / 2);
                }
                // n3 is the ground travel, 2/3 of stepSize per step, and n4 is the arc height
                // stepSize * c - 3c²/2; with stepSize 12 at c 4 they are 32 and 48 - 24 = 24.
                final int n3 = this.stepSize * this.stepCount * 2 / 3;
                final int n4 = this.stepSize * this.stepCount - 3 * this.stepCount * this.stepCount / 2;
                if ((System.currentTimeMillis() - this.actionStartTime) / 50L >= this.stepCount) {
                    ++this.stepCount;
                }
                // Codes 0 and 4 travel vertically with no height added. The diagonal codes rotate
                // (n3, n4) with 0.866 and 0.5, cos 30° and sin 30°, so the arc still lifts the
                // sprite on screen while it heads sideways.
                switch (oppositeDirection(b)) {
                    case 0: {
                        this.position.setPosition(this.startPos[0], this.startPos[1] + n3);
                        break;
                    }
                    case 1: {
                        this.position.setPosition(this.startPos[0] + (int)(0.866 * n3 + 0.5 * n4), this.startPos[1] - (int)(-0.5 * n3 + 0.866 * n4));
                        break;
                    }
                    case 2: {
                        this.position.setPosition(this.startPos[0] + n3, this.startPos[1] - n4);
                        break;
                    }
                    case 3: {
                        this.position.setPosition(this.startPos[0] + (int)(0.866 * n3 - 0.5 * n4), this.startPos[1] - (int)(0.5 * n3 + 0.866 * n4));
                        break;
                    }
                    case 4: {
                        this.position.setPosition(this.startPos[0], this.startPos[1] - n3);
                        break;
                    }
                    case 5: {
                        this.position.setPosition(this.startPos[0] - (int)(0.866 * n3 - 0.5 * n4), this.startPos[1] - (int)(0.5 * n3 + 0.866 * n4));
                        break;
                    }
                    case 6: {
                        this.position.setPosition(this.startPos[0] - n3, this.startPos[1] - n4);
                        break;
                    }
                    case 7: {
                        this.position.setPosition(this.startPos[0] - (int)(0.866 * n3 + 0.5 * n4), this.startPos[1] - (int)(-0.5 * n3 + 0.866 * n4));
                        break;
                    }
                }
                if (b2) {
                    return 2;
                }
                return 1;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Fills an ellipse centred on x + width / 2 and resting on the bottom edge of the box, shifted
     * by (n, n2).
     */
    public final void drawShadow(final Graphics graphics, final int n, final int n2) {
        // An actor that has dissolved (hidden) leaves no shadow.
        if (!this.position.visible) {
            return;
        }
        final int x = this.position.x;
        final int y = this.position.y;
        final int width = this.position.getWidth();
        final int height = this.position.getHeight();
        int min = 0;
        int min2 = 0;
        graphics.setColor(2960685);
        // Math.min(20, 10) / 2 is 5, so this test holds and the shadow is 20 by 10 pixels.
        if (0 < Math.min(20, 10) / 2) {
            min = 20;
            min2 = 10;
        }
        else {
            min = 20 - Math.min(20, 10) / 2;
            min2 = 10 - Math.min(min, 10) / 2;
        }
        graphics.fillArc(x + (width - min) / 2 + n, y + height - min2 + n2, min, min2, 0, 360);
    }

    public abstract Sprite2 getPosition();

    public abstract void update(final Game p0);

    /**
     * takeHit uses this to choose 20 percent damage and the block reactions.
     */
    public abstract boolean isBlocked();

    /**
     * Gate in takeHit for entering state 2 and starting a reaction; damage is applied either way.
     */
    public abstract boolean isInterruptible();

    public abstract void drawHead(final Graphics p0, final int p1, final int p2);

    public abstract void drawEffects(final Graphics p0, final int p1, final int p2);

    public abstract void draw(final Graphics p0, final int p1, final int p2);

    /**
     * takeHit calls this before applying damage and before any changeState.
     */
    public abstract void saveStateBeforeHit();

    /**
     * setAction calls this with 2 before storing the new action.
     */
    public abstract void changeState(final byte p0);

    static {
        // random is shared by all actors for crit rolls, and debugMode false keeps takeHit from
        // printing.
        Actor.effectCode = "26";
        Actor.entities = new Vector();
        Actor.random = new Random();
        Actor.debugMode = false;
        Actor.printingDebug = false;
    }

    /**
     * Holds the distance per step for updateMove, the bounce count for isAnimationDone and the
     * bounce height factor for updateWalk, depending on the action.
     */
    public byte animOffset = 0;
    /**
     * Per-step decrement in updateMove, curve height in isAnimationDone and arc scale in
     * updateWalk; setAction sets it.
     */
    private byte stepSize = 0;
    /**
     * Steps taken in the current phase; setAction and each landing reset it.
     */
    private byte stepCount;
    /**
     * Tenths of a second added to the timing windows of updateMove and isAnimationDone.
     */
    private byte phaseDuration;
    /**
     * Anchor point for hops and flings, taken from position in setAction and again when updateWalk
     * starts bouncing.
     */
    private short[] startPos;
    /**
     * False during updateWalk's arc and true once it has switched to bouncing; only action 3 in
     * setAction resets it.
     */
    private boolean reversing = false;
}
