import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MainMenuRowsTest {

    private static int bigRow() throws Exception {
        return ((int[]) Game.get("layoutSizes"))[9];
    }

    private static int listRow() throws Exception {
        return ((int[]) Game.get("layoutMetrics"))[9];
    }

    private static boolean bigListFocused() throws Exception {
        return (Boolean) Game.get("flagA");
    }

    /** Taps a row whose screen opens on top of the main menu, then goes back with the back key. */
    private static void openAndBack(int x, int y, int screen, long backMillis) throws Exception {
        Game.tap(x, y);
        assertTrue("screen " + screen, Game.waitFor(() -> Game.top() == screen, 10000));
        Game.key(Game.RIGHT_SOFT);
        assertTrue("back from " + screen, Game.waitFor(() -> Game.top() == 2, backMillis));
        Thread.sleep(300);
    }

    @Test
    public void firstStartMessagesListsByKeysRowsByTouchAndBackKey() throws Exception {
        Game.start();
        assertTrue(Game.waitScreen(3, 30000));
        Thread.sleep(500);
        Game.tap(180, 320);
        // first start: the welcome message (104) after the title, then 412 over the main menu
        Set<Integer> messages = new HashSet<>();
        // (412 is drawn over the main menu, which top() can catch while that paints: wait for a
        // main menu that stays)
        for (int i = 0; i < 20; i++) {
            Thread.sleep(400);
            if (Game.top() == 53) {
                messages.add(Game.getInt("selectedEntry"));
                Game.tap(180, 500);
            } else if (messages.contains(412) && Game.top() == 2 && !Game.waitFor(() -> Game.top() != 2, 1000)) {
                break;
            }
        }
        assertTrue(messages.contains(104) && messages.contains(412));
        assertEquals(2, Game.top());

        // keys: down the big list (daily test, training), on into the small list and back up
        assertTrue(bigListFocused());
        Game.key(Game.DOWN);
        assertEquals(1, bigRow());
        Game.key(Game.DOWN);
        assertTrue(!bigListFocused() && listRow() == 0);
        Game.key(Game.DOWN);
        assertEquals(1, listRow());
        Game.key(Game.UP);
        Game.key(Game.UP);
        assertTrue(bigListFocused() && bigRow() == 1);

        // back key: the exit dialog, which opens on "No"; fire keeps the game
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitFor(() -> Game.top() == 40, 10000));
        assertEquals(53, Game.getInt("textIndex"));
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == 2, 10000));
        Thread.sleep(300);

        // touches: training and my progress stay shut before the first daily test
        Game.tap(100, 280);
        Game.tap(100, 352);
        Thread.sleep(500);
        assertEquals(2, Game.top());
        // the small list's touch rows: 1 the first outside service, 3 help, 4 options
        openAndBack(100, 541, 52, 10000);
        openAndBack(100, 604, 50, 10000);
        // row 1 opens the outside service; back reloads the menu, which before the first test
        // shows the welcome message again
        Game.tap(100, 415);
        assertTrue(Game.waitFor(() -> Game.top() == 70, 10000));
        Game.key(Game.RIGHT_SOFT);
        for (int i = 0; i < 60 && Game.top() != 2; i++) {
            Thread.sleep(400);
            if (Game.top() == 53) {
                Game.tap(180, 500);
            }
        }
        assertTrue(Game.waitFor(() -> Game.top() == 2, 10000));
        Thread.sleep(300);
        // the daily test button: before the first test it explains it first (message 105)
        Game.tap(100, 200);
        assertTrue(Game.waitFor(() -> Game.top() == 53, 10000));
        assertEquals(105, Game.getInt("selectedEntry"));
    }
}
