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

    /** Waits for the state to be on top for 400 ms in a row (paint steps down the stack for a moment). */
    private static boolean waitTop(int state, long millis) throws Exception {
        return Game.waitFor(() -> Game.top() == state && !Game.waitFor(() -> Game.top() != state, 400), millis);
    }

    private static byte saved(int index) throws Exception {
        return ((byte[]) Game.get("saveData"))[index];
    }

    /** Through the loading pass back to the main menu (past a message it may show first). */
    private static void backToMenu() throws Exception {
        assertTrue(Game.waitFor(() -> GameLoop.screenId == 0, 10000));
        for (int i = 0; i < 60 && !waitTop(2, 500); i++) {
            if (Game.top() == 53) {
                Game.tap(180, 500);
            }
        }
        assertTrue(waitTop(2, 10000));
        Thread.sleep(1000);
    }

    @Test
    public void portalEntriesOpenAndComeBack() throws Exception {
        Game.toMainMenu();
        Thread.sleep(1000);
        assertEquals(0, saved(690));
        assertEquals(0, saved(693));

        Game.tap(100, 412);
        assertTrue(waitTop(70, 10000));
        assertEquals(1, saved(690));
        Thread.sleep(1000);
        assertEquals(70, Game.top());
        Game.tap(325, 612);
        backToMenu();

        Game.tap(100, 474);
        assertTrue(Game.waitFor(() -> saved(693) == 1, 10000));
        backToMenu();
    }
}
