/*
 * Plays a scripted list of actions, loaded from a stream, one after another against either a scene
 * entity picked by targetIndex or the stage's loaded scene figure. run blocks the caller: it
 * repeatedly calls step with a frame delta capped at 30 ms, then renders the stage and flushes the
 * canvas, until isFinished reports that currentIndex has passed the last action. Each action kind
 * decides for itself when it is complete, and only then does step advance currentIndex. reset
 * rewinds the sequence and re-initialises every action so it can be replayed.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import core.GameView;

public final class ActionSequence extends Sequence {

    /**
     * Index into stage.entities of the entity being driven; the value -2 selects the stage's
     * loaded scene figure instead, and step then receives a null actor.
     */
    private short targetIndex = 0;
    /**
     * Passed to the update and isDone calls of collect and actor-move actions, so the same actions
     * play faster or slower per sequence.
     */
    private int speed;
    private Action[] actions;
    /**
     * Action being played; step advances it, while reset and isFinished set it back to 0.
     */
    private short currentIndex;

    /**
     * Stream order is target index short, one discarded byte, speed short, action count short,
     * then each action through Action.load; a read failure only prints the stack trace.
     */
    public ActionSequence(DataInputStream input) {
        try {
            this.targetIndex = input.readShort();
            input.readByte();
            this.speed = input.readShort();
            this.actions = new Action[input.readShort()];

            for (int i = 0; i < this.actions.length; ++i) {
                this.actions[i] = Action.load(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls init on every action so per-action progress, such as a repeat counter, starts fresh
     * before the sequence plays again.
     */
    public final void reset(Stage stage) {
        this.currentIndex = 0;

        for (int i = 0; i < this.actions.length; ++i) {
            this.actions[i].init();
        }
    }

    /**
     * Resets currentIndex to 0 as a side effect when the end is reached. With 3 actions and
     * currentIndex 3 it returns true and rewinds, so the next call returns false; with an empty
     * action list it always returns true.
     */
    public final boolean isFinished() {
        boolean finished;
        if (finished = this.currentIndex >= this.actions.length) {
            this.currentIndex = 0;
        }

        return finished;
    }

    public final String toString() {
        return "Đặt sự kiện (người phẳng phẳng) chuyển động: tốc độ" + this.speed;
    }

    public final void run(Stage stage, SceneEntity actor) {
        while (!this.isFinished()) {
            // Caps the step delta at 30 ms so one slow frame cannot push a move or wait far past
            // its target; render still receives the uncapped frameDelta.
            long delta = Math.min(GameView.frameDelta, 30L);
            if (this.targetIndex == -2) {
                this.step(stage, null, delta);
            } else {
                this.step(stage, stage.entities[this.targetIndex], delta);
            }

            stage.render(stage.graphics, GameView.frameDelta);
            stage.canvas.flushGraphics();
        }

    }

    public final void step(Stage stage, SceneEntity actor, long delta) {
        // Starts with the scene figure's sprite and swaps in the actor's sprite when an actor is
        // given, so every branch below animates whichever object is being driven.
        Sprite2 sprite = stage.loadedScene.getSprite();
        if (actor != null) {
            sprite = actor.getSprite();
        }

        // While a collect action runs it sits in the rewards vector of the actor, or of the stage
        // when there is no actor, which is what Stage.getTotalScore and getTotalBonus sum. The
        // contains check keeps it from being added once per tick.
        if (this.actions[this.currentIndex] instanceof CollectAction) {
            CollectAction collect;
            (collect = (CollectAction)this.actions[this.currentIndex]).update(this.speed, delta);
            Vector rewards = stage.rewards;
            if (actor != null) {
                rewards = actor.rewards;
            }

            if (!rewards.contains(collect)) {
                rewards.addElement(collect);
            }

            // On completion the accumulated gainX and gainY are applied once, to the actor's
            // position or by moving the scene sprite, before the action leaves the rewards vector
            // and the sequence advances.
            if (collect.isDone(this.speed)) {
                if (actor != null) {
                    actor.posX = (int)(actor.posX + collect.gainX);
                    actor.posY = (int)(actor.posY + collect.gainY);
                } else {
                    stage.loadedScene.getSprite().moveBy((int)collect.gainX, (int)collect.gainY);
                }

                rewards.removeElement(collect);
                ++this.currentIndex;
            }

        } else {
            // Item actions finish in a single tick: the frame is set, when there is a sprite, and
            // the sequence moves on at once.
            if (this.actions[this.currentIndex] instanceof ItemAction) {
                ItemAction item = (ItemAction)this.actions[this.currentIndex];
                if (sprite != null) {
                    sprite.setFrame(item.animation);
                }

                ++this.currentIndex;
            } else if (this.actions[this.currentIndex] instanceof PlayAnimAction) {
                PlayAnimAction playAnim = (PlayAnimAction)this.actions[this.currentIndex];
                sprite.animSpeed = playAnim.speed;
                // setFrame is called only when the frame differs, so a running animation is not
                // set again on every tick.
                if (sprite.frame != playAnim.animation) {
                    sprite.setFrame(playAnim.animation);
                }

                // advance returning true counts as one completed cycle; with repeat 2 the action
                // ends on the tick of the second completed cycle.
                if (sprite.advance(delta)) {
                    playAnim.count++;
                }

                boolean looped;
                if (playAnim.count >= playAnim.repeat) {
                    // The counter is cleared on completion so the same action instance can be
                    // played again later.
                    playAnim.count = 0;
                    looped = true;
                } else {
                    looped = false;
                }

                if (looped) {
                    ++this.currentIndex;
                }

            } else if (this.actions[this.currentIndex] instanceof WaitAction) {
                WaitAction wait;
                // tick returns true once the wait has used up its time, which ends the action.
                if ((wait = (WaitAction)this.actions[this.currentIndex]).tick(delta)) {
                    ++this.currentIndex;
                }

            } else {
                if (this.actions[this.currentIndex] instanceof ActorAction) {
                    ActorAction move = (ActorAction)this.actions[this.currentIndex];
                    // Falls back to a 16-pixel height when no sprite is available.
                    int height = 16;
                    if (sprite != null) {
                        height = sprite.getHeight();
                    }

                    if (actor != null) {
                        move.moveTo(stage, actor.posX, actor.posY);
                    } else {
                        // For the scene figure the remaining distance is shortened by the sprite
                        // height minus the tile height, floored at 0: remaining 40, height 32,
                        // tileHeight 16 gives 40 - 32 + 16 = 24.
                        move.remaining = (short)Math.max(move.remaining - height + stage.tileHeight, 0);
                        move.moveTo(stage, stage.loadedScene.getTargetX(), stage.loadedScene.getTargetY());
                    }

                    move.update(stage, this.speed, delta);
                    if (actor != null) {
                        // The facing frame is updated only in phase 0. A frame of -1 becomes 0,
                        // and frames 0 to 3 are lifted by 4, so frame 1 becomes 5 before the
                        // direction switch.
                        if (move.phase == 0) {
                            byte dir = move.dir;
                            if (sprite != null) {
                                int anim;
                                if ((anim = sprite.frame) == -1) {
                                    ++anim;
                                }

                                if (anim < 4) {
                                    anim += 4;
                                }

                                // turn the walking animation to match the direction
                                if (dir == 0) {
                                    // For an actor only certain frames are remapped: direction 1
                                    // turns 6 into 5, and a frame the switch does not list keeps
                                    // its value.
                                    switch (anim) {
                                        case 4:
                                            anim = 7;
                                            break;
                                        case 5:
                                            anim = 6;
                                    }
                                } else if (dir == 1) {
                                    switch (anim) {
                                        case 6:
                                            anim = 5;
                                            break;
                                        case 7:
                                            anim = 4;
                                    }
                                } else if (dir == 2) {
                                    switch (anim) {
                                        case 5:
                                            anim = 4;
                                            break;
                                        case 6:
                                            anim = 5;
                                    }
                                } else if (dir == 3) {
                                    switch (anim) {
                                        case 4:
                                            anim = 5;
                                            break;
                                        case 7:
                                            anim = 6;
                                    }
                                }

                                if (sprite.frame != anim) {
                                    sprite.setFrame(anim);
                                }
                            }
                        }

                        // The actor follows the move's coordinates every tick, truncated to int.
                        actor.posX = (int)move.moveX;
                        actor.posY = (int)move.moveY;
                    } else {
                        if (move.phase == 0) {
                            byte dir = move.dir;
                            if (sprite != null) {
                                int anim;
                                if ((anim = sprite.frame) == -1) {
                                    ++anim;
                                }

                                if (anim < 4) {
                                    anim += 4;
                                }

                                // Unlike the actor branch, the scene figure's frame depends only
                                // on the direction: 0 gives 6, 1 gives 7, 2 gives 4, 3 gives 5.
                                if (dir == 0) {
                                    anim = 6;
                                } else if (dir == 1) {
                                    anim = 7;
                                } else if (dir == 2) {
                                    anim = 4;
                                } else if (dir == 3) {
                                    anim = 5;
                                }

                                if (sprite.frame != anim) {
                                    sprite.setFrame(anim);
                                }
                            }
                        }

                        // Here the scene sprite is both positioned and advanced in this step; the
                        // actor branch only sets posX and posY.
                        sprite.setPosition((int)move.moveX, (int)move.moveY);
                        sprite.advance(delta);
                    }

                    // The action ends when isDone reports completion for this speed.
                    if (move.isDone(this.speed)) {
                        ++this.currentIndex;
                    }
                }

            }
        }
    }
}
