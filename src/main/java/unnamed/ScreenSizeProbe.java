package unnamed;

import core.GameView;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ScreenSizeProbe extends Canvas {
    public ScreenSizeProbe() {
        ((Canvas) this).setFullScreenMode(true);
        // Full-screen mode is set first so the stored size covers the whole display, not the area
        // left beside title and soft-key bars.
        GameView.screenWidth = ((Displayable) this).getWidth();
        GameView.screenHeight = ((Displayable) this).getHeight();
    }

    // Never made current: it is built only to measure the full screen, so it paints it blank.
    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());
    }
}
