import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The mode menu on both sides, with the stress and vision rows open once five daily tests are done
 * (the game's own code *#1397, typed on the title so that the main menu starts unlocked).
 */
public class ModeMenuTest {

    private static int[][] rows() throws Exception {
        return (int[][]) Game.get("frameTable");
    }

    private static String panel() throws Exception {
        return (String) Game.get("currentText");
    }

    /** Confirms the selected row with the touch area in the middle of the wheel. */
    private static void confirm() throws Exception {
        Game.tap(185, 200);
    }

    private static void back(int screen) throws Exception {
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitFor(() -> Game.top() == screen, 10000));
        Thread.sleep(600);
    }

    @Test
    public void bothSidesOpenTheirEntriesWhenFiveDailyTestsAreDone() throws Exception {
        Game.start();
        assertTrue(Game.waitScreen(3, 30000));
        Thread.sleep(500);
        Game.type("*#1397");
        assertEquals(5, ((byte[]) Game.get("saveData"))[327]);
        Game.toMainMenu();

        // daily side: today's test, stress test and vision test, all three open
        Game.tap(115, 200);
        assertTrue(Game.waitFor(() -> Game.top() == 41, 10000));
        Thread.sleep(600);
        assertEquals(1, Game.getInt("gameMode2"));
        assertEquals(1, rows()[1][2]);
        assertEquals(1, rows()[2][2]);
        assertEquals(GameLoop.strings[225], panel());
        Game.key(Game.DOWN);
        assertTrue(Game.waitFor(() -> Game.getInt("selectedIndex") == 1, 10000));
        assertTrue(Game.waitFor(() -> GameLoop.strings[226].equals(panel()), 10000));
        back(2);

        // training side: the area list, the stress list and the vision list
        Game.tap(115, 280);
        assertTrue(Game.waitFor(() -> Game.top() == 41, 10000));
        Thread.sleep(600);
        assertEquals(0, Game.getInt("gameMode2"));
        assertEquals(GameLoop.strings[228], panel());
        confirm();
        assertTrue(Game.waitFor(() -> Game.top() == 5, 10000));
        Thread.sleep(600);
        back(41);
        int[] lists = {42, 43};
        for (int row = 1; row <= 2; row++) {
            final int selected = row;
            Game.key(Game.DOWN);
            assertTrue(Game.waitFor(() -> Game.getInt("selectedIndex") == selected, 10000));
            Thread.sleep(300);
            assertEquals(GameLoop.strings[228 + row], panel());
            confirm();
            final int list = lists[row - 1];
            assertTrue(Game.waitFor(() -> Game.top() == list, 10000));
            assertEquals(row + 1, Game.getInt("gameMode2"));
            Thread.sleep(600);
            back(41);
        }
        back(2);
    }
}
