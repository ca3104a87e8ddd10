package unnamed;

import core.GameView;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

public class editFullScreen extends Canvas {
    public editFullScreen() {
        ((Canvas) this).setFullScreenMode(true);
        // Full-screen mode is set first so the stored size covers the whole display, not the area
        // left beside title and soft-key bars.
        GameView.screenWidth = ((Displayable) this).getWidth();
        GameView.screenHeight = ((Displayable) this).getHeight();
    }
}
