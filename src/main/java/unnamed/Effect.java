package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A timed picture queued on a stage (Stage.actionQueue): it advances, draws itself over the
 * scene, and is dropped once finished.
 */
public interface Effect {

    void update(long delta);

    void draw(Graphics g);

    boolean isFinished();
}
