/*
 * Stand-in for the outside portal / more-games / store service that the game opens from its main
 * menu (states 70 and 72). The service itself is not part of the game: this plain stand-in opens,
 * shows a plain screen with a Back box, and closes on the back key or a touch on Back. Nothing is
 * ever bought.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class ExtraContent {

    /** The key code the game hands to check() for its back key. */
    private static final int BACK_KEY = 26;

    private static int screenWidth = 360;
    private static int screenHeight = 640;
    private static boolean open;
    private static boolean backTouched;

    static void setup(MIDlet midlet, Canvas canvas, int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /** Whether the first entry is offered: it always is. */
    static boolean isWide() {
        return true;
    }

    /** Whether the second entry is offered: it always is. */
    static boolean isTall() {
        return true;
    }

    static boolean tryOpenPrimary() {
        return true;
    }

    static boolean tryOpenSecondary() {
        return true;
    }

    static void start(String url, int serviceId) {
        open = true;
        backTouched = false;
    }

    /**
     * State 72 calls this as it opens, so check() then reports the service closed and the game
     * goes back to its menu.
     */
    static void stop() {
        open = false;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x202020);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawRect(backLeft(), backTop(), 69, 54);
        g.drawString("Back", backLeft() + 35, backTop() + 18, Graphics.TOP | Graphics.HCENTER);
    }

    /** Takes the game's key code; true once the service is closed by back. */
    static boolean check(int keyCode) {
        if (keyCode == BACK_KEY || backTouched) {
            stop();
            backTouched = false;
            return true;
        }
        return !open;
    }

    static void onPress(int x, int y) {
    }

    static void onDrag(int x, int y) {
    }

    static void onRelease(int x, int y) {
        backTouched = x >= backLeft() && y >= backTop();
    }

    private static int backLeft() {
        return screenWidth - 70;
    }

    private static int backTop() {
        return screenHeight - 55;
    }
}
