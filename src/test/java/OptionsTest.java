import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Options (state 50) from the main menu: music and effects on/off, edit profile and erase data
 * (closed before the first test, then each asking first), language and credits.
 */
public class OptionsTest {

    @Test
    public void optionsToggleSoundAndOpenTheirScreens() throws Exception {
        Game.toMainMenu();
        Thread.sleep(1000);
        Game.tapTo(100, 598, 50);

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

        Game.tapTo(100, 408, 73);
        Game.keyTo(Game.RIGHT_SOFT, 50);
        Game.tapTo(100, 475, 69);
        Game.keyTo(Game.RIGHT_SOFT, 50);
        Game.keyTo(Game.RIGHT_SOFT, 2);

        // with everything unlocked (code *#1397) both ask first; "no" stays in the options
        Game.type("*#1397");
        Game.tapTo(100, 598, 50);
        Game.tapTo(100, 274, 40);
        assertEquals(464, Game.getInt("textIndex"));
        Game.tapTo(180, 372, 50);
        Game.tapTo(100, 341, 40);
        assertEquals(59, Game.getInt("textIndex"));
        Game.tapTo(180, 372, 50);
        Game.tapTo(325, 612, 2);
    }
}
