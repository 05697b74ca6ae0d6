import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu's two portal entries through the stand-in (stubs/ExtraContent.java): 70 shows its
 * plain screen until a touch on Back (the back key: MainMenuRowsTest); 72 stops the service as it
 * opens, so it comes straight back. Each goes back to the main menu through a loading pass and
 * marks its save byte.
 */
public class PortalTest {

    /** Through the loading pass back to the main menu (past a message it may show first). */
    private static void backToMenu() throws Exception {
        assertTrue(Game.waitFor(() -> GameLoop.screenId == 0, 10000));
        for (int i = 0; i < 60 && !Game.waitTop(2, 500); i++) {
            if (Game.top() == 53) {
                Game.tap(180, 500);
            }
        }
        assertTrue(Game.waitTop(2, 10000));
        Thread.sleep(1000);
    }

    @Test
    public void portalEntriesOpenAndComeBack() throws Exception {
        Game.toMainMenu();
        Thread.sleep(1000);
        assertEquals(0, Game.saved(690));
        assertEquals(0, Game.saved(693));

        Game.tap(100, 412);
        assertTrue(Game.waitTop(70, 10000));
        assertEquals(1, Game.saved(690));
        Thread.sleep(1000);
        assertEquals(70, Game.top());
        Game.tap(325, 612);
        backToMenu();

        Game.tap(100, 474);
        assertTrue(Game.waitFor(() -> Game.saved(693) == 1, 10000));
        backToMenu();
    }
}
