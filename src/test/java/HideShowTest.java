import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HideShowTest {

    private static Displayable hidden;

    /** The system puts another screen in front of the game (a call, a message). */
    private static void hide() {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        hidden = display.getCurrent();
        display.setCurrent(new Form("away"));
    }

    private static void show() {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(hidden);
    }

    private static boolean inGame() throws Exception {
        int top = Game.top();
        for (int screen : (int[]) Game.get("costTable")) {
            if (screen == top) {
                return (Boolean) Game.get("carLaunched");
            }
        }
        return false;
    }

    @Test
    public void hidingShiftsTimersStopsAndResumesMusicAndPausesARunningGame() throws Exception {
        Game.toMainMenu();
        long pressTime = (Long) Game.get("lastPressMillis");
        hide();
        Thread.sleep(300);
        assertNull(Game.get("musicPlayer"));
        Thread.sleep(1200);
        show();
        Thread.sleep(300);
        // the timers move on by the time spent hidden, and the menu music (cue 4) plays again
        long shift = (Long) Game.get("lastPressMillis") - pressTime;
        assertTrue("shift " + shift, shift >= 1400 && shift < 2500);
        assertNotNull(Game.get("musicPlayer"));
        assertEquals(4, Game.getInt("currentSound"));

        // the first daily test: its message, the category page, the loading pass, the game's
        // intro, then the game
        Game.tap(100, 200);
        for (int i = 0; i < 60 && Game.top() != 60; i++) {
            Thread.sleep(400);
            if (Game.top() == 53 || Game.top() == 61) {
                Game.tap(180, 500);
            }
        }
        assertEquals(60, Game.top());
        Thread.sleep(500);
        Game.tap(180, 320);
        // in the game for 400 ms in a row (the countdown's paint steps down to the game's screen for
        // a moment in each frame, and hiding during the countdown pauses nothing)
        assertTrue(Game.waitFor(() -> inGame() && !Game.waitFor(() -> !inGame(), 400), 20000));
        hide();
        Thread.sleep(500);
        show();
        assertTrue(Game.waitFor(() -> Game.top() == 13, 10000));
    }
}
