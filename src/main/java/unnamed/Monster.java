/*
 * Drives one enemy actor each frame: a four-step AI cycle in aiState (idle wait, pick the nearest
 * target, chase it, fire one skill from the template), followed by the animation or skill motion
 * chosen by state. State 2 plays a hit reaction along hitDirection, state 4 runs a fired skill,
 * and other states loop the plain animation through stepAnimation. The monster shares the static
 * entities list with other actors and uses its projectiles vector as the set of actors already hit
 * by the running skill, emptied when a skill starts or ends. draw plays a blink-then-dissolve
 * sequence once state is 3, using blinkTick and blinkFrame, which placeAt resets so the monster
 * can be placed again. The stat getters read their values from template.
 */
package unnamed;

import core.GameView;
import javax.microedition.lcdui.Graphics;

/**
 * Enemy actor driven by its MonsterData. update runs the AI state machine in aiState, then the
 * animation for the current state.
 */
public class Monster extends Actor {

    /**
     * Source of max hp and mp, the skill table, stats and the sprite id. Every constructor-built
     * monster needs one before placeAt, update or draw run.
     */
    public MonsterData template;
    /**
     * When false, the whole AI switch in update is skipped and only the animation part runs. It
     * starts as the inverse of template.startsAsleep.
     */
    public boolean aiAwake;
    /**
     * Dissolve step, 0 to 6. Each step shrinks every 12-pixel tile by one pixel per side, and
     * passing 6 hides the sprite.
     */
    private byte blinkFrame = 0;
    /**
     * Advances by 50 on each draw call in state 3. It times both the blink phase and the dissolve
     * steps.
     */
    private short blinkTick = 0;
    /**
     * True while the death sequence is in its blink phase. placeAt sets it back so a respawned
     * monster blinks again.
     */
    private boolean blinking = true;
    /**
     * Actor chased in aiState 2. It is set in aiState 1, and the chase starts only if it is
     * non-null.
     */
    private Actor target;
    /**
     * Feet-to-feet distance at which the chase turns into an attack. It is taken from the scan
     * distance and shortened by 0 to 23 when that distance is over 80.
     */
    private short attackRange2;
    /**
     * Result of findNearestIndex, where -1 means none and blocks the chase. aiState 3 also uses
     * this value as the slot into template.skills.
     */
    private byte targetIndex;
    private byte aiState;     // 0=idle, 1=scan, 2=approach, 3=attack
    /**
     * Milliseconds summed from GameView.frameDelta. It times the 3000 ms idle wait and the 10000
     * ms chase limit, and is zeroed at each state change.
     */
    private long stateTimer;
    /**
     * Set when the chase reaches attack range and cleared after one try, so each approach attempts
     * a skill only once.
     */
    private boolean itemPending = false;

    /**
     * Leaves template, position and castDirection unset, so they must be filled before the monster
     * is updated, drawn or placed.
     */
    public Monster() {
    }

    /**
     * The order matters: template is needed by placeAt for maxHp, and position must exist before
     * placeAt calls setPosition on it.
     */
    public Monster(MonsterData template, int x, int y) {
        castDirection = new short[4][2];
        this.template = template;
        flipped = template.startFlipped;
        aiAwake = !template.startsAsleep;
        // The sprite comes from the battle loader's monster effect for template.spriteId.
        position = new Sprite2(Game.battleLoader.getMonsterEffect(template.spriteId));
        // Side 1 keeps this monster out of the side 0 targets that thrown shapes hit.
        side = 1;
        visible = true;
        placeAt(x, y);
        // Registers itself in the shared entity list. entityNumber takes the list size, which includes
        // this monster.
        entities.addElement(this);
        entityNumber = (byte) entities.size();
        changeState((byte) 0);
        System.gc();
    }

    /**
     * Also used to respawn: restores full hp, returns to state 0 and shows the monster again, to
     * blink and dissolve anew at its next death.
     */
    public void placeAt(int x, int y) {
        // Only hp is refilled here, while mp keeps its current value.
        hp = template.maxHp;
        changeState((byte) 0);
        position.setPosition(x, y);
        position.visible = true;
        // Resets the death sequence so draw starts again from the blink phase.
        blinking = true;
        blinkFrame = 0;
        blinkTick = 0;
    }

    /**
     * Writes state only when it differs. It has no other side effect, so a repeated call is a
     * no-op.
     */
    public void changeState(byte newState) {
        if (state != newState) {
            state = newState;
        }
    }

    /**
     * AI tick for monster behavior and animation.
     */
    public void update(Game game) {
        // Any exception raised during the tick is caught and printed, so the rest of that frame's
        // work is dropped instead of leaving update.
        try {
            // The AI runs only while state is not 3 and the sprite is still shown. Once the
            // dissolve hides the sprite, the AI stops until placeAt.
            if (state != 3 && position.visible) {
                // aiAwake gates the whole AI switch below. Monsters that start asleep with a negative
                // lastAttacker are kept out of it.
                if (super.lastAttacker < 0 && template.startsAsleep) {
                    aiAwake = false;
                }

                if (aiAwake) {
                    // aiState cycles 0, 1, 2, 3 and returns to 0. Scan failures, a chase timeout
                    // or the end of a skill also send it back to 0.
                    switch (aiState) {
                        case 0:
                            stateTimer += GameView.frameDelta;
                            // The test is strictly greater than 3000. At a steady 50 ms per frame
                            // the idle state lasts 61 frames, because 60 frames give exactly 3000.
                            if (stateTimer > 3000L) {
                                aiState = 1;
                                stateTimer = 0L;
                            }
                            break;
                        case 1:
                            // The target and its index come from two separate lookups, and both
                            // must succeed. The chase also waits while state is 2 (hit reaction),
                            // and on any failure the monster idles again for 3000 ms.
                            target = AiData.findNearest(this, 3);
                            targetIndex = AiData.findNearestIndex(this);
                            if (target != null && targetIndex != -1 && state != 2) {
                                attackRange2 = (short) AiData.distanceTo(this, targetIndex);
                                // For example, a distance of 100 becomes a range between 77 and
                                // 100, because nextInt(24) yields 0 to 23. A distance of 60 is
                                // kept as 60.
                                if (attackRange2 > 80) {
                                    attackRange2 -= random.nextInt(24);
                                }
                                aiState = 2;
                            } else {
                                aiState = 0;
                            }
                            // Zeroed in both branches so the chase limit or the next idle wait
                            // counts from zero.
                            stateTimer = 0L;
                            break;
                        case 2:
                            stateTimer += GameView.frameDelta;
                            // Chasing stops after 10000 ms even if the target was never reached,
                            // and the cycle returns to idle.
                            if (stateTimer < 10000L) {
                                AiData.chase(this, target, entities, game, 24);
                                // Measures between the bottom-centre points of both actors and
                                // compares against attackRange2 jittered by -5 to +4. For example,
                                // a range of 77 gives a threshold between 72 and 81.
                                if (MathUtil.length(
                                        getX() + width() / 2,
                                        getY() + height(),
                                        target.getX() + target.width() / 2,
                                        target.getY() + target.height()
                                ) < attackRange2 + random.nextInt(10) - 5) {
                                    stateTimer = 0L;
                                    aiState = 3;
                                    itemPending = true;
                                    // The direction is used later by facingIndex and by
                                    // the skill movement projection.
                                    direction = getDirection(
                                            target.getX(), target.getY(),
                                            getX(), getY()
                                    );
                                }
                            } else {
                                aiState = 0;
                                stateTimer = 0L;
                            }
                            break;
                        case 3:
                            // The timer is unused in this state and is held at zero.
                            stateTimer = 0L;
                            if (itemPending) {
                                // The skill slot is the scanned targetIndex, so that value must be
                                // a valid index into template.skills.
                                byte slot = targetIndex;
                                Monster monster = this;
                                // A skill fires only from a filled slot and only when no skill is
                                // already running (state 4).
                                boolean canAttack = monster.template.skills[slot] != null && monster.state != 4;

                                if (canAttack) {
                                    SkillInfo item = monster.template.skills[slot];
                                    // item.hpCost is charged against hp and item.mpCost against
                                    // mp. The skill fires only if both are affordable, and it may
                                    // bring hp to exactly 0.
                                    if (item.hpCost <= monster.hp && item.mpCost <= monster.mp) {
                                        // The shape sprite is reloaded only when the skill changed
                                        // or no shape is loaded. A null or empty shapeSpriteName
                                        // keeps whatever shape was loaded before.
                                        if (monster.skill == null || (monster.skill != null && !monster.skill.equals(item)) || monster.shape == null) {
                                            if (item.shapeSpriteName != null && !item.shapeSpriteName.equals("")) {
                                                monster.shape = Sprite2.load(item.shapeSpriteName, GameView.manPath);
                                            }
                                        }

                                        // The skill's animState picks both the duration basis
                                        // below and the motion branch used in state 4.
                                        monster.animState = item.animState;
                                        monster.changeHp(-item.hpCost);
                                        monster.changeMp(-item.mpCost);

                                        // The frame combines the facing column (0 to 3) with the
                                        // skill row from frameForState(4), which is 16. For
                                        // example, facing column 2 gives frame 18.
                                        int frame = monster.facingIndex(monster.direction);
                                        frame += frameForState(4);
                                        monster.position.setFrame(frame);

                                        // skillDuration is the skill's duration in ms and the divisor
                                        // for speedScale. Each animState picks its own basis: one
                                        // frame cycle, four cycles, two frame sets, or a fixed 700
                                        // for the thrown shape. animState 0 leaves it at 0.
                                        if (monster.animState == 0) {
                                            monster.skillDuration = 0;
                                        } else if (monster.animState == 1) {
                                            monster.skillDuration = (short) monster.position.getDuration();
                                        } else if (monster.animState == 2) {
                                            monster.skillDuration = (short) (monster.position.getDuration() << 2);
                                        } else if (monster.animState == 3) {
                                            monster.skillDuration = (short) monster.position.getDuration();
                                            // animState 3 adds the durations of two frame sets and
                                            // leaves the sprite on the second set, frame + 4.
                                            monster.position.setFrame(frame + 4);
                                            Sprite2 sprite = monster.position;
                                            monster.skillDuration += (short) sprite.getDuration();
                                        } else if (monster.animState == 4) {
                                            monster.skillDuration = (short) monster.position.getDuration();
                                        } else if (monster.animState == 5) {
                                            // The thrown shape starts at frame 0 on the monster's
                                            // own position.
                                            monster.shape.setFrame(0);
                                            monster.shape.setPosition(monster.position.x, monster.position.y);
                                            monster.skillDuration = 700;
                                        }

                                        // This is the start speed that covers moveDistance in
                                        // skillDuration ms while slowing linearly to zero (d = v·t/2).
                                        // For example, moveDistance 60 over skillDuration 600 gives 0.2
                                        // per ms.
                                        monster.speedScale = item.moveDistance * 2.0F / monster.skillDuration;
                                        monster.skill = item;
                                        // State 4 hands control to the skill branch below, and
                                        // skillElapsed restarts as its clock.
                                        monster.state = 4;
                                        monster.skillElapsed = 0;
                                        // A skill cut short by a hit never reaches the clear at its end.
                                        monster.projectiles.removeAllElements();
                                    }
                                }
                                // Cleared whether or not the skill fired, so the attempt happens
                                // once per approach. aiState stays 3 until state is neither 4 nor
                                // 8, then the cycle restarts at idle.
                                itemPending = false;
                            } else if (state != 4 && state != 8) {
                                aiState = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // === Animation ===
            if (state == 2) {
                Game game2 = game;
                Monster monster = this;
                // The start position is kept so a collision can undo this frame's movement.
                int prevX = monster.position.x;
                int prevY = monster.position.y;
                // dirBase is the current facing column (0 to 3). Adding 8 or 12 to it picks the
                // reaction row while keeping that facing.
                int dirBase = monster.position.frame % 4;
                boolean animFinished = false;

                // action chooses how the reaction ends. Action 0 ends after 1500 ms from
                // actionStartTime, actions 1 and 2 end when updateMove reports arrival, action 3
                // ends when updateWalk returns 0, and actions 4 to 7 end when the animation is
                // done.
                switch (monster.action) {
                    case 0: {
                        int walkFrame = dirBase + 8;
                        if (System.currentTimeMillis() - monster.actionStartTime > 1500L) {
                            animFinished = true;
                        }
                        // The frame is set again when it differs or when tick returns true, which
                        // restarts the reaction frame.
                        if (monster.position.frame != walkFrame || monster.position.tick(GameView.frameDelta)) {
                            monster.position.setFrame(walkFrame);
                        }
                        break;
                    }
                    case 1:
                    case 2: {
                        int walkFrame = dirBase + 8;
                        if (monster.updateMove(monster.hitDirection)) {
                            animFinished = true;
                        }
                        if (monster.position.frame != walkFrame || monster.position.tick(GameView.frameDelta)) {
                            monster.position.setFrame(walkFrame);
                        }
                        break;
                    }
                    case 3: {
                        int opp = 0;
                        // Results 0 and 3 show row 12, and results 1 and 2 show row 8. Result 0
                        // also ends the reaction, using the fall-through.
                        switch (monster.updateWalk(monster.hitDirection)) {
                            case 0:
                                animFinished = true;
                                // falls through
                            case 3:
                                opp = dirBase + 12;
                                break;
                            case 1:
                            case 2:
                                opp = dirBase + 8;
                                break;
                            default:
                                break;
                        }
                        if (monster.position.frame != opp || monster.position.tick(GameView.frameDelta)) {
                            monster.position.setFrame(opp);
                        }
                        break;
                    }
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        int attackFrame = dirBase + 8;
                        if (monster.isAnimationDone()) {
                            animFinished = true;
                        }
                        if (monster.position.frame != attackFrame || monster.position.tick(GameView.frameDelta)) {
                            monster.position.setFrame(attackFrame);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Any non-zero collision code moves the sprite back to its start position and ends
                // the reaction early.
                if (monster.checkCollision((Stage) game2) != 0) {
                    monster.position.setPosition(prevX, prevY);
                    animFinished = true;
                }

                // An ended reaction goes back to state 0 while hp is positive, or to 3 otherwise.
                // The return ends this tick.
                if (animFinished) {
                    if (monster.hp > 0) {
                        monster.changeState((byte) 0);
                    } else {
                        monster.changeState((byte) 3);
                    }
                    return;
                }
            } else if (state == 4) {
                // === Skill Execution ===
                Game game2 = game;
                Monster monster = this;

                // animState 5 sends the shape along direction over skillDuration ms. It then plays the
                // shape's own animation once and ends the skill.
                if (super.animState == 5) {
                    // While the shape flies, only the monster's own sprite animates. The shape is
                    // made visible so drawEffects can draw it.
                    monster.position.tick(GameView.frameDelta);
                    monster.shape.visible = true;

                    // After the flight time, the shape's own animation plays until its tick
                    // returns true. The skill then ends: the hit set is cleared, the shape is
                    // hidden, and state becomes 0, or 3 with actionStartTime recorded.
                    if (monster.skillElapsed > monster.skillDuration) {
                        if (monster.shape.tick(GameView.frameDelta)) {
                            monster.projectiles.removeAllElements();
                            monster.shape.visible = false;
                            if (monster.hp > 0) {
                                monster.changeState((byte) 0);
                            } else {
                                monster.changeState((byte) 3);
                                monster.actionStartTime = System.currentTimeMillis();
                            }
                            monster.skillElapsed = 0;
                            // The skill has ended: no hit test follows, so the cleared list stays empty.
                            return;
                        }
                    } else {
                        // The shape travels linearly: skillElapsed/skillDuration of moveDistance. For example, 60
                        // × 350 / 700 = 30.
                        int dx = MathUtil.arcX(monster.skill.moveDistance * monster.skillElapsed / monster.skillDuration, monster.direction);
                        int dy = MathUtil.arcY(monster.skill.moveDistance * monster.skillElapsed / monster.skillDuration, monster.direction);
                        monster.shape.setPosition(monster.getX() + dx, monster.getY() + dy);
                        monster.shape.tick(GameView.frameDelta);
                    }
                } else if (MathUtil.reached(monster.skillElapsed, monster.skill.moveDistance, monster.skillDuration)) {
                    if (monster.position.tick(GameView.frameDelta)) {
                        monster.projectiles.removeAllElements();
                        monster.restartAnimation = true;
                        if (monster.hp > 0) {
                            monster.changeState((byte) 0);
                        } else {
                            monster.changeState((byte) 3);
                            monster.actionStartTime = System.currentTimeMillis();
                        }
                        monster.skillElapsed = 0;
                        return;
                    }
                } else if (monster.skillElapsed == 0) {
                    monster.speedScale = monster.skill.moveDistance * 2.0F / monster.skillDuration;
                } else {
                    // baseSpeed is the same start speed used when the skill fired, and ratio is
                    // the rate at which speedScale changes per ms.
                    float baseSpeed = monster.skill.moveDistance * 2.0F / monster.skillDuration;
                    float ratio = MathUtil.deceleration(100.0F, monster.skillDuration);
                    // elapsed recovers the time since the previous step. The last step stored
                    // speedScale as baseSpeed + ratio * skillElapsed, so (speedScale - baseSpeed) / ratio
                    // gives back that earlier skillElapsed. For example, an earlier skillElapsed of 100 and a
                    // current skillElapsed of 133 give elapsed = 33 ms.
                    int elapsed = monster.skillElapsed - (int) ((monster.speedScale - baseSpeed) / ratio);

                    // dist is the constant-rate motion formula v·t + a·t²/2. For example,
                    // speedScale 0.2 and elapsed 33 give 6.6 plus the ratio term.
                    if (elapsed >= 0) {
                        float dist = monster.speedScale * elapsed + ratio * elapsed * elapsed / 2.0F;
                        int dx = MathUtil.arcX(dist, monster.direction);
                        int dy = MathUtil.arcY(dist, monster.direction);

                        if (super.animState != 5) {
                            // The step is undone only for collision codes 1 and 2. Any other code
                            // keeps the move.
                            monster.position.moveBy(dx, dy);
                            int collision = monster.checkCollision((Stage) game2);
                            switch (collision) {
                                case 1:
                                case 2:
                                    monster.position.moveBy(-dx, -dy);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            monster.shape.moveBy(dx, dy);
                            if (Actor.checkCollisionAt(game2, monster.shape.x, monster.shape.y, monster.shape.getWidth(), monster.shape.getHeight()) != 0) {
                                monster.shape.moveBy(-dx, -dy);
                            }
                        }
                    }

                    // speedScale is stored as a straight-line function of skillElapsed, which lets
                    // the next tick recover its time step from it.
                    monster.speedScale = baseSpeed + ratio * monster.skillElapsed;

                    // When the sprite cycle ends, animStates 1 and 2 reset it to loop, while 3
                    // stays on its last frame set and 4 is excluded.
                    if (monster.position.tick(GameView.frameDelta) && super.animState != 4) {
                        if (super.animState == 2) {
                            monster.position.reset();
                        } else if (super.animState == 1) {
                            monster.position.reset();
                        }
                    }
                }

                // skillElapsed advances by frame time on every tick in state 4, and serves as the skill's
                // elapsed ms.
                monster.skillElapsed = (int) (monster.skillElapsed + GameView.frameDelta);

                // Hit detection
                if (super.animState != 5) {
                    // Melee hit test: each Player not in state 3 whose box overlaps the monster
                    // sprite's collision region can be hit.
                    Monster monster2 = monster;
                    for (int i = 0; i < entities.size(); i++) {
                        Actor other = (Actor) entities.elementAt(i);
                        if ((other instanceof Player) && other.state != 3) {
                            CollisionRegion playerMask = monster2.position.getCollision();
                            Sprite2 otherPos = other.position;
                            if (playerMask.overlaps(
                                    otherPos.x, otherPos.y, other.position.getWidth(), other.position.getHeight(),
                                    monster2.getX(), monster2.getY(), 1
                            )) {
                                // projectiles holds the actors already hit by this skill, so each
                                // player is hit at most once per skill.
                                boolean isNew = true;
                                for (int j = 0; j < monster2.projectiles.size(); j++) {
                                    if (monster2.projectiles.elementAt(j).equals(other)) {
                                        isNew = false;
                                        break;
                                    }
                                }

                                if (isNew) {
                                    monster2.projectiles.addElement(other);
                                    // Damage uses skills[0] whichever slot fired the skill.
                                    SkillInfo item = monster2.template.skills[0];
                                    // The hit roll is 0 to 99 against agility (skill.element plus
                                    // template.agility) minus the target's defense bonus. For
                                    // example, agility 70 and defense bonus 10 hit on rolls 0 to
                                    // 60, which is 61%.
                                    int skillAgi = random.nextInt(100);
                                    Monster monster3 = monster2;
                                    short agility = 0;
                                    for (int j = 0; j < monster3.effects.size(); j++) {
                                        monster3.effects.elementAt(j);
                                    }
                                    if (monster3.skill != null) {
                                        agility = (short) (agility + monster3.skill.element);
                                    }
                                    agility = (short) (agility + monster3.template.agility);
                                    short defenseBonus = other.getDefenseBonus();

                                    if (skillAgi <= agility - defenseBonus) {
                                        other.takeHit(item, monster2);
                                    } else {
                                        // On a miss, effect 3 is shown on the monster.
                                        Combat.showEffect(monster2, 0, (byte) 3);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Shape hit test: every side 0 actor whose box touches the shape's box is hit
                    // once, with the same hit set as the melee branch.
                    monster.shape.reset();
                    Monster monster2 = monster;
                    for (int i = 0; i < entities.size(); i++) {
                        Actor other = (Actor) entities.elementAt(i);
                        // Only actors with side 0 are targets. Monsters set side 1 in
                        // the constructor.
                        if (other.side == 0) {
                            int otherX = other.getX();
                            int otherY = other.getY();
                            int otherWidth = other.width();
                            int otherHeight = other.height();

                            int shapeX = monster2.shape.x;
                            int shapeY = monster2.shape.y;
                            int shapeWidth = monster2.shape.getWidth();
                            int shapeHeight = monster2.shape.getHeight();

                            // The comparisons use >=, so boxes that only touch at an edge still
                            // count as overlapping.
                            if (otherX + otherWidth >= shapeX && otherY + otherHeight >= shapeY && shapeX + shapeWidth >= otherX && shapeY + shapeHeight >= otherY) {
                                boolean isNew = true;
                                for (int j = 0; j < monster2.projectiles.size(); j++) {
                                    if (monster2.projectiles.elementAt(j).equals(other)) {
                                        isNew = false;
                                        break;
                                    }
                                }

                                if (isNew) {
                                    monster2.projectiles.addElement(other);
                                    // The skill slot here is targetDir + 1, not the slot that
                                    // fired.
                                    SkillInfo item = monster2.template.skills[monster2.targetDir + 1];
                                    other.takeHit(item, monster2);
                                    // The effect plays over the target's box, and only for a
                                    // non-empty effectName.
                                    if (item.effectName != null && !item.effectName.equals("")) {
                                        Game.battleLoader.playEffect(item.effectName, otherX, otherY, otherWidth, otherHeight);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // In the remaining states, restartAnimation is set. stepAnimation sees it,
                // forces setFrame, and clears it on its next call.
                if (stepAnimation()) {
                    // When the cycle ends in state 0, the animation restarts and the tick goes on.
                    // In states 1 and 5 it restarts and update returns.
                    int animState2 = getState();
                    switch (animState2) {
                        case 0: {
                            restartAnimation = true;
                            break;
                        }
                        case 1:
                        case 5: {
                            restartAnimation = true;
                            return;
                        }
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // The error is only printed, and the monster keeps whatever state it had reached.
            e.printStackTrace();
        }
    }

    /**
     * Draws the sprite; once dead it blinks and then dissolves tile by tile.
     */
    public void draw(Graphics graphics, int x, int y) {
        // A hidden sprite draws nothing, which is also how the finished dissolve leaves the
        // monster.
        if (!position.visible) {
            return;
        }

        byte animState = getState();
        if (animState == 3) {
            // Blinking draws only in even 150-unit windows of blinkTick, which is 3 calls each. It
            // ends once blinkTick/150 exceeds 7, that is at 1200 after 24 calls, of which 12 were
            // drawn.
            if (blinking) {
                if (blinkTick / 150 > 7) {
                    blinkTick = 0;
                    blinkFrame = 0;
                    blinking = false;
                } else if (blinkTick / 150 % 2 == 0) {
                    position.draw(graphics, x, y);
                }
            } else {
                // The sprite is split into 12-pixel tiles, and width/12 drops any leftover edge
                // strip. Each tile is clipped inset by blinkFrame on every side, so at blinkFrame
                // 6 the clip side 12 - 12 is 0.
                int spriteX = position.x;
                int spriteY = position.y;
                int width = position.getWidth() / 12;
                int height = position.getHeight() / 12;

                if (blinkFrame <= 6) {
                    for (int col = 0; col < width; col++) {
                        for (int row = 0; row < height; row++) {
                            int clipX = spriteX + col * 12 + blinkFrame + x;
                            int clipY = spriteY + row * 12 + blinkFrame + y;
                            graphics.setClip(clipX, clipY, 12 - (blinkFrame << 1), 12 - (blinkFrame << 1));
                            position.draw(graphics, x, y);
                        }
                    }
                }

                // The check runs before the +50 at the end, so blinkFrame advances every fifth
                // call, when blinkTick reads 250.
                if (blinkTick > 200) {
                    blinkFrame++;
                    if (blinkFrame > 6) {
                        // Past step 6 the sprite is hidden, which stops both drawing and the AI
                        // until placeAt shows it again.
                        position.visible = false;
                    }
                    blinkTick = 0;
                }

                // Restores the full-screen clip that the tile loop narrowed.
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            }

            blinkTick += 50;
        } else {
            position.draw(graphics, x, y);
        }
    }

    public final int getSpeed() {
        // A fixed speed of 200 for every monster.
        return 200;
    }

    public final int getMaxHp() {
        return template.maxHp;
    }

    public final int getMaxMp() {
        return template.maxMp;
    }

    /**
     * Sets the frame for the current facing and state, then reports whether the animation cycle
     * ended.
     */
    public boolean stepAnimation() {
        int frame = facingIndex(direction);
        frame += frameForState(state);

        // restartAnimation forces the frame to be set again even when the index is unchanged, and is
        // cleared here.
        if (position.frame != frame || restartAnimation) {
            position.setFrame(frame);
            restartAnimation = false;
        }

        // In state 2 the end is signalled by action 50 instead of by the sprite tick.
        if (state == 2) {
            return getAction() == 50;
        }
        return position.tick(GameView.frameDelta);
    }

    /**
     * Row offset added to the facing column: state 0 gives 0, states 1 and 3 give 4, state 2 gives
     * 8, and any other state gives 16.
     */
    private static byte frameForState(int nState) {
        if (nState == 0) {
            return 0;
        }
        if (nState == 1) {
            return 4;
        }
        if (nState == 3) {
            return 4;
        }
        if (nState == 2) {
            return 8;
        }
        return 16;
    }

    /**
     * Maps direction d (0 to 7) to a facing column 0 to 3, using the current column (frame % 4) as
     * the tie-breaker. Odd directions map directly: 1 to column 1, 3 to 2, 5 to 3 and 7 to 0. Even
     * directions lie between two columns and keep the current one if it is one of them; otherwise
     * they pick the nearer one. For example, column 2 with direction 0 gives column 1. An unknown
     * direction gives column 3.
     */
    private byte facingIndex(int d) {
        int key = d;
        int kind = position.frame % 4;
        if (kind == 0) {
            kind = 7;
        } else if (kind == 1) {
            kind = 1;
        } else if (kind == 2) {
            kind = 3;
        } else {
            kind = 5;
        }

        switch (key) {
            case 0:
                if (kind == 7) {
                    kind = 7;
                } else if (kind == 1) {
                    kind = 1;
                } else if (kind == 3) {
                    kind = 1;
                } else if (kind == 5) {
                    kind = 7;
                } else {
                    kind = 5;
                }
                break;
            case 1:
                kind = 1;
                break;
            case 2:
                if (kind == 1) {
                    kind = 1;
                } else if (kind == 3) {
                    kind = 3;
                } else if (kind == 5) {
                    kind = 3;
                } else if (kind == 7) {
                    kind = 1;
                } else {
                    kind = 5;
                }
                break;
            case 3:
                kind = 3;
                break;
            case 4:
                if (kind != 3) {
                    if (kind == 5) {
                        kind = 5;
                    } else if (kind == 1) {
                        kind = 3;
                    } else {
                        kind = 5;
                    }
                } else {
                    kind = 3;
                }
                break;
            case 5:
                kind = 5;
                break;
            case 6:
                if (kind == 7) {
                    kind = 7;
                } else if (kind != 5) {
                    if (kind == 3) {
                        kind = 5;
                    } else if (kind == 1) {
                        kind = 7;
                    } else {
                        kind = 5;
                    }
                } else {
                    kind = 5;
                }
                break;
            case 7:
                kind = 7;
                break;
            default:
                kind = 5;
        }

        if (kind == 7) {
            return 0;
        } else if (kind == 1) {
            return 1;
        } else if (kind == 3) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * The result comes from template.critRate alone.
     */
    public final short getCritRate() {
        for (int i = 0; i < effects.size(); i++) {
            effects.elementAt(i);
        }
        return (short) template.critRate;
    }

    /**
     * The result comes from template.defenseBonus alone.
     */
    public final short getDefenseBonus() {
        for (int i = 0; i < effects.size(); i++) {
            effects.elementAt(i);
        }
        return (short) template.defenseBonus;
    }

    public final int getDefense() {
        for (int i = 0; i < effects.size(); i++) {
            effects.elementAt(i);
        }
        return template.defense * 100 / 100;
    }

    /**
     * Adds the running skill's manaCost while in state 4 or 8. For example, attack 30 and manaCost
     * 12 give 42.
     */
    public final int getAttack() {
        Monster monster = this;
        for (int i = 0; i < monster.effects.size(); i++) {
            monster.effects.elementAt(i);
        }
        short attackBonus = 0;
        if ((monster.state == 4 || monster.state == 8) && monster.skill != null) {
            attackBonus = monster.skill.manaCost;
        }

        if (Actor.printingDebug) {
            String attackStr = new StringBuffer().append("").append(attackBonus).append("").append(monster.template.attack).toString();
            System.out.println(attackStr);
        }

        return (monster.template.attack + attackBonus) * 100 / 100;
    }

    public final int getLuck() {
        for (int i = 0; i < effects.size(); i++) {
            effects.elementAt(i);
        }

        // Returns statType itself, which is 2, only when statType is 2, and 0 otherwise.
        if (template.statType == 2) {
            return template.statType * 100 / 100;
        }
        return 0;
    }

    public final int getAgility() {
        for (int i = 0; i < effects.size(); i++) {
            effects.elementAt(i);
        }

        // Returns 1 only when statType is 1, and 0 otherwise.
        if (template.statType == 1) {
            return template.statType * 100 / 100;
        }
        return 0;
    }

    public final int getResistance() {
        for (int i = 0; i < effects.size(); i++) {
            effects.elementAt(i);
        }

        // Returns 3 only when statType is 3, and 0 otherwise.
        if (template.statType == 3) {
            return template.statType * 100 / 100;
        }
        return 0;
    }

    public final int getEvasion() {
        for (int i = 0; i < effects.size(); i++) {
            effects.elementAt(i);
        }

        // Returns 4 only when statType is 4, and 0 otherwise.
        if (template.statType == 4) {
            return template.statType * 100 / 100;
        }
        return 0;
    }

    public final int getMagicPower() {
        // The result is always 100, because max(100, 0) keeps the starting value.
        int magicBonus = 100;
        for (int i = 0; i < effects.size(); i++) {
            effects.elementAt(i);
            magicBonus = Math.max(magicBonus, 0);
        }
        return magicBonus;
    }

    public final Sprite2 getPosition() {
        return position;
    }

    public final String getName() {
        return template.name;
    }

    public boolean isBlocked() {
        // A roll of 0 to 99 below blockChance blocks. For example, blockChance 25 blocks 25% of
        // hits.
        int blockRoll = random.nextInt(100);
        Monster monster = this;
        for (int i = 0; i < monster.effects.size(); i++) {
            monster.effects.elementAt(i);
        }
        return blockRoll < (short) monster.template.blockChance;
    }

    public void saveStateBeforeHit() {
    }

    public boolean isInterruptible() {
        // Only the hit reaction (state 2) cannot be interrupted.
        return state != 2;
    }

    public void drawEffects(Graphics graphics, int x, int y) {
        // The thrown shape is drawn only while a state 4 skill with animState 5 runs and a shape
        // is loaded.
        if (state == 4 && super.animState == 5 && shape != null) {
            shape.draw(graphics, x, y);
        }
    }

    public void drawHead(Graphics graphics, int x, int y) {
    }
}
