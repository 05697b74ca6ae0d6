import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The stress test and the vision test, open once five daily tests are done (the game's own code
 * *#1397): three games each, ended by the time-up (*#363), then the result screen with its scale
 * (stress 0..100 %, vision 20..70), saved in the record, and the way back to the menus.
 */
public class StressVisionTest {

    /** From the daily side of the mode menu, runs the test on the given row; returns its score. */
    private static int runTest(int row, int[] games) throws Exception {
        Game.tap(115, 200);
        assertTrue(Game.waitFor(() -> Game.top() == 41, 10000));
        Thread.sleep(600);
        for (int i = 0; i < row; i++) {
            Game.key(Game.DOWN);
            Thread.sleep(600);
        }
        assertEquals(row, Game.getInt("selectedIndex"));
        Game.key(Game.FIRE);
        for (int stage = 0; stage < 3; stage++) {
            assertTrue(Game.waitFor(() -> Game.top() == 60, 20000));
            assertEquals(games[stage], Game.getInt("currentLevel"));
            // the intro's panel describes the game; the stress test gives its stress-list version
            String text = GameLoop.strings[row == 1 ? 364 + stage : 334 + games[stage]];
            assertTrue(Game.waitFor(() -> text.equals(Game.get("currentText")), 5000));
            Thread.sleep(300);
            Game.tap(180, 320);
            assertTrue(Game.waitFor(() -> (Boolean) Game.get("active") && Game.top() != 10
                    && Game.top() != 60, 8000));
            Game.type("*#363");
            assertTrue(Game.waitFor(() -> Game.top() == 12, 10000));
            assertTrue(Game.fireUntil(() -> Game.top() != 12, 12000));
        }
        assertTrue(Game.waitFor(() -> Game.top() == 45, 20000));
        assertEquals(row, Game.getInt("modeB"));
        return Game.getInt("scaleValue");
    }

    @Test
    public void stressAndVisionTestsPlayThreeGamesAndSaveTheirScores() throws Exception {
        Game.toMainMenu();
        Game.type("*#1397");
        assertEquals(5, Game.saved(327));

        // stress test: the first one has fixed games; full marks give 100 %
        int stress = runTest(1, new int[] {7, 8, 19});
        int[] marks = (int[]) Game.get("slotMarks");
        int total = marks[0] + marks[1] + marks[2];
        assertTrue(stress >= 0 && stress <= 100);
        assertEquals(total * 100 / 18, stress, 2);
        assertEquals(1, Game.saved(84));
        assertEquals(stress, Game.saved(94));
        // the count-up is skipped, and after it a confirm closes the screen
        assertTrue(Game.fireUntil(() -> Game.top() != 45, 15000));
        assertTrue(Game.waitFor(() -> Game.top() == 67, 20000));
        assertEquals(1, Game.saved(328));
        Thread.sleep(500);
        Game.tap(185, 202);
        assertTrue(Game.waitFor(() -> Game.top() == 2, 10000));
        Thread.sleep(1000);

        // vision test: its own fixed games and the 20..70 scale
        int vision = runTest(2, new int[] {1, 16, 5});
        marks = (int[]) Game.get("slotMarks");
        total = marks[0] + marks[1] + marks[2];
        assertTrue(vision >= 20 && vision <= 70);
        assertEquals(20 + total * 50 / 18, vision, 1);
        assertEquals(1, Game.saved(85));
        assertEquals(vision, Game.saved(86));
        assertTrue(Game.fireUntil(() -> Game.top() != 45, 15000));
        assertTrue(Game.waitFor(() -> Game.top() == 67, 20000));
        assertEquals(1, Game.saved(329));
    }
}
