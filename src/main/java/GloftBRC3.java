/*
 * MIDlet entry point: the first start binds the display, creates one GameLoop, hands it this
 * MIDlet, shows it and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftBRC3 extends MIDlet {

    static GameLoop gameLoop = null;
    static Display display = null;

    public final void startApp() {

        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (gameLoop == null) {
            gameLoop = new GameLoop();
            GameLoop.engine = this;
            display.setCurrent(gameLoop);
            (new Thread(gameLoop)).start();
        } else {
            // Later starts, such as resuming, reuse the existing loop instead of starting a second
            // thread.
            display.setCurrent(gameLoop);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
