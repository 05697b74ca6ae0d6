import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The daily brain test once five tests are done (the game's own code *#1397): the mode menu, the
 * intro and the question of the day, five games each through its interstitial, intro, countdown,
 * a right answer (*##1) and the time-up (*#363), then the results, the tip, the answer to the
 * question and the post-test menu.
 */
public class DailyTestTest {

    private static int savedShort(int index) throws Exception {
        return ((Game.saved(index) & 255) << 8) | (Game.saved(index + 1) & 255);
    }

    @Test
    public void dailyTestGoesFromTheQuestionThroughFiveGamesToResultsTipAnswerAndMenu() throws Exception {
        Game.toMainMenu();
        Game.type("*#1397");
        assertEquals(5, Game.saved(327));
        int tests = Game.saved(83);

        // daily side of the mode menu; its first row by touch
        Game.tap(115, 200);
        assertTrue(Game.waitFor(() -> Game.top() == 41, 10000));
        Thread.sleep(600);
        Game.tap(185, 200);
        assertTrue(Game.waitFor(() -> Game.top() == 57, 10000));
        Thread.sleep(300);
        // intro, then the question of the day (an odd text id); "False" by touch answers it
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.getInt("hintState") == 2, 10000));
        int question = Game.getInt("randomLevel");
        assertTrue(question >= 125 && question <= 223 && question % 2 == 1);
        Thread.sleep(300);
        Game.tap(110, 420);
        assertTrue(Game.waitFor(() -> Game.getInt("hintState") == 1, 10000));
        assertEquals(1, Game.getInt("expectedVal"));
        Game.key(Game.FIRE);

        for (int stage = 0; stage < 5; stage++) {
            // interstitial of the game's area, loading, the game's intro, the countdown
            assertTrue("interstitial " + stage, Game.waitFor(() -> Game.top() == 61, 10000));
            int game = Game.getInt("currentLevel");
            assertEquals(game, Game.saved(312 + stage));
            Thread.sleep(300);
            Game.key(Game.FIRE);
            assertTrue(Game.waitFor(() -> Game.top() == 60, 20000));
            Thread.sleep(300);
            Game.key(Game.FIRE);
            assertTrue(Game.waitFor(() -> Game.top() == 10, 10000));
            assertTrue(Game.waitFor(() -> (Boolean) Game.get("active") && Game.top() != 10, 10000));
            assertEquals(50000, ((Number) Game.get("timeLeft")).longValue(), 5000);
            // *##1: a right answer on the overlay, with its points and time bonus
            Game.type("*##1");
            assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
            assertEquals(1, Game.getInt("goodAnswers"));
            assertEquals(1, Game.getInt("streak"));
            assertTrue(Game.getInt("rawScore") > 0);
            assertTrue(Game.getInt("bonusTime") > 0);
            assertTrue(Game.waitFor(() -> Game.top() != 11, 10000));
            // *#363: time is up; the stage score (1000) is kept for the results
            Game.type("*#363");
            assertTrue(Game.waitFor(() -> Game.top() == 12, 10000));
            final int next = stage < 4 ? 61 : 44;
            assertTrue(Game.fireUntil(() -> Game.top() == next, 12000));
            assertEquals(1000, savedShort(317 + 2 * stage));
        }

        // results: the area scores go into the history at once, a new record is kept, and a
        // comment is chosen; confirm skips the count-up, then shows the bar chart, then leaves
        assertEquals(tests + 1, Game.saved(83));
        int[] skills = (int[]) Game.get("bonusQueue");
        int score = (skills[0] + skills[1] + skills[2] + skills[3] + skills[4]) / 50;
        assertTrue(score > 0);
        assertEquals(score / 5, Game.saved(403));
        assertTrue((Boolean) Game.get("loading"));
        int comment = Game.getInt("resultTextId");
        assertTrue(comment >= 445 && comment <= 450);
        assertTrue(Game.fireUntil(() -> Game.getInt("phase") == 0, 30000));
        assertEquals(score * 10, Game.getInt("displayedPercent"));
        assertTrue(Game.fireUntil(() -> Game.top() == 68, 20000));

        // the tip: one of the two texts chosen with the results, then the answer to the question
        Thread.sleep(300);
        Game.key(Game.FIRE);
        int tip = Game.getInt("phase") == 1 ? Game.getInt("optionA") : Game.getInt("optionB");
        assertTrue(tip >= 451 && tip <= 460);
        assertTrue(Game.fireUntil(() -> Game.top() == 58, 10000));
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.getInt("hintState") == 5, 10000));
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.getInt("hintState") == 1, 10000));
        Thread.sleep(500);
        // everything is open already, so no unlock notice: the day counter moves on and the
        // post-test menu follows; its first row (graphs) by the fire key
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == 67, 10000));
        assertEquals(6, Game.saved(327));
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == 49, 10000));
    }
}
