import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Options (state 50) from the main menu: music and effects on/off, edit profile and erase data
 * (closed before the first test, then each asking first), language and credits.
 */
public class OptionsTest {

    /** Waits for the state to be on top for 400 ms in a row (paint steps down the stack for a moment). */
    private static boolean waitTop(int state, long millis) throws Exception {
        return Game.waitFor(() -> Game.top() == state && !Game.waitFor(() -> Game.top() != state, 400), millis);
    }

    private static void tapTo(int x, int y, int state) throws Exception {
        Game.tap(x, y);
        assertTrue("tap " + x + "," + y + " did not reach " + state + "; at " + Game.top(), waitTop(state, 15000));
        Thread.sleep(600);
    }

    private static void keyTo(int code, int state) throws Exception {
        Game.key(code);
        assertTrue("key " + code + " did not reach " + state + "; at " + Game.top(), waitTop(state, 10000));
        Thread.sleep(600);
    }

    @Test
    public void optionsToggleSoundAndOpenTheirScreens() throws Exception {
        Game.toMainMenu();
        Thread.sleep(1000);
        tapTo(100, 598, 50);

        boolean music = (Boolean) Game.get("isWaiting");
        boolean effects = (Boolean) Game.get("soundFxEnabled");
        Game.tap(100, 140);
        assertTrue(Game.waitFor(() -> (Boolean) Game.get("isWaiting") != music, 10000));
        Game.tap(100, 207);
        assertTrue(Game.waitFor(() -> (Boolean) Game.get("soundFxEnabled") != effects, 10000));
        assertEquals(!music, Game.get("isWaiting"));

        // before the first daily test, edit profile and erase data do nothing
        Game.tap(100, 274);
        Game.tap(100, 341);
        Thread.sleep(1000);
        assertEquals(50, Game.top());

        tapTo(100, 408, 73);
        keyTo(Game.RIGHT_SOFT, 50);
        tapTo(100, 475, 69);
        keyTo(Game.RIGHT_SOFT, 50);
        keyTo(Game.RIGHT_SOFT, 2);

        // with everything unlocked (code *#1397) both ask first; "no" stays in the options
        for (int code : new int[] {42, 35, 49, 51, 57, 55}) {
            Game.key(code);
        }
        tapTo(100, 598, 50);
        tapTo(100, 274, 40);
        assertEquals(464, Game.getInt("textIndex"));
        tapTo(180, 372, 50);
        tapTo(100, 341, 40);
        assertEquals(59, Game.getInt("textIndex"));
        tapTo(180, 372, 50);
        tapTo(325, 612, 2);
    }
}
