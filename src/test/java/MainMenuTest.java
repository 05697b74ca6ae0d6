import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void bootShowsSplashAndTitleThenReachesMainMenuWithItsTexts() throws Exception {
        Game.start();
        assertTrue(Game.waitScreen(66, 30000));
        assertTrue(Game.waitScreen(3, 15000));
        Game.toMainMenu();
        assertEquals(2, Game.top());
        // the string table loaded from the data pack: the main menu's first row is the daily test
        assertEquals("Daily test", GameLoop.strings[37]);
    }
}
