import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first start (no saved game): Daily test explains itself (message 105) and runs the first
 * test: the five preset games, untimed, each from level 0 and ended after three answers (two by
 * *##1 and one played: a *##1 answer only moves the level and never ends the game itself), then
 * its results, the profile (name, picture, birth date) and the main menu with its "profile saved"
 * message.
 */
public class FirstTestTest {

    private static int answers() throws Exception {
        return Game.getInt("goodAnswers") + Game.getInt("colEnd");
    }

    @Test
    public void firstTestLeadsToTheProfileAndCountsAsDone() throws Exception {
        Game.toMainMenu();
        assertEquals(0, Game.saved(327));
        // Daily test by touch: message 105 first; left soft closes it and the test starts
        Game.tap(115, 200);
        assertTrue(Game.waitFor(() -> Game.top() == 53 && Game.getInt("selectedEntry") == 105
                && Game.getInt("scrollDirection") == 1, 10000));
        Game.key(Game.LEFT_SOFT);

        // the preset games, one per area; each game's keys for a played answer (whether right or
        // wrong): number order and sum pieces pick pieces, overtaking's pad takes a digit, the maze
        // is walked back and forth until it ends, fit shapes takes a press
        int[] games = {7, 3, 19, 24, 0};
        int[] screens = {19, 14, 32, 37, 9};
        int[][] play = {{Game.FIRE, '6'}, {'1'}, {'4', '6', '2', '8'}, {Game.FIRE}, {Game.FIRE, '6'}};
        for (int stage = 0; stage < 5; stage++) {
            assertTrue("interstitial " + stage, Game.waitFor(() -> Game.top() == 61, 10000));
            assertEquals(games[stage], Game.getInt("currentLevel"));
            assertEquals(games[stage], Game.saved(312 + stage));
            Thread.sleep(300);
            Game.key(Game.FIRE);
            assertTrue(Game.waitFor(() -> Game.top() == 60, 20000));
            Thread.sleep(300);
            Game.key(Game.FIRE);
            final int screen = screens[stage];
            assertTrue(Game.waitFor(() -> (Boolean) Game.get("active") && Game.top() == screen
                    && GameLoop.screenId == screen, 10000));
            assertEquals(0, Game.getInt("level"));
            // *##1 twice: right answers that raise the level one step each
            for (int right = 1; right <= 2; right++) {
                Game.type("*##1");
                final int good = right;
                assertTrue(Game.waitFor(() -> Game.getInt("goodAnswers") == good && Game.getInt("level") == good
                        && Game.top() == screen, 10000));
            }
            if (stage == 0) {
                // no clock in the first test: the time stays while the game waits for a move
                long time = ((Number) Game.get("timeLeft")).longValue();
                Thread.sleep(2000);
                assertEquals(time, ((Number) Game.get("timeLeft")).longValue());
            }
            // the third answer, played, ends the game (12), which moves on by itself
            long end = System.currentTimeMillis() + 90000;
            for (int i = 0; answers() < 3 && System.currentTimeMillis() < end; i++) {
                Game.key(play[stage][i % play[stage].length]);
            }
            assertEquals(3, answers());
            assertTrue(Game.waitFor(() -> Game.top() == 12, 15000));
        }

        // results, then straight to the profile (no tip, no question of the day)
        assertTrue(Game.waitFor(() -> Game.top() == 44, 10000));
        assertTrue(Game.fireUntil(() -> Game.getInt("phase") == 0, 30000));
        assertTrue(Game.fireUntil(() -> Game.top() == 0 || Game.top() == 54, 20000));
        assertTrue(Game.waitFor(() -> Game.top() == 54, 20000));
        assertEquals(0, Game.saved(327));
        Thread.sleep(300);

        // name "BO": B by keys, O by touch; OK on the left soft key
        Game.key('6');
        Game.key(Game.FIRE);
        Game.tap(150, 290);
        assertEquals("BO", Game.get("bannerText"));
        Game.key(Game.LEFT_SOFT);
        assertTrue(Game.waitFor(() -> Game.top() == 55, 10000));
        // the second picture by touch
        Thread.sleep(300);
        Game.tap(255, 195);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == 56, 10000));
        // birth date 5 January 1980
        Thread.sleep(300);
        for (int i = 0; i < 4; i++) {
            Game.key('6');
        }
        assertArrayEquals(new int[] {5, 1, 1980}, (int[]) Game.get("dateFields"));
        Game.key(Game.FIRE);

        // the main menu, with the "profile saved" message over it
        assertTrue(Game.waitFor(() -> Game.top() == 53 && Game.getInt("selectedEntry") == 417, 5000));
        assertEquals(5, Game.getInt("menuState"));
        // saved: name, picture, date (month.day.year digits) and their flags; the first test
        // counts as done and its five area skills are the first entry of the history
        byte[] name = {'B', 'O', -1, -1, -1, -1, -1, -1};
        byte[] date = {0, 1, '.', 0, 5, '.', 1, 9, 8, 0};
        int[] skills = (int[]) Game.get("bonusQueue");
        for (byte[] data : new byte[][] {(byte[]) Game.get("saveData"), Game.record()}) {
            for (int i = 0; i < 8; i++) {
                assertEquals("name byte " + i, name[i], data[373 + i]);
            }
            assertEquals(1, data[382]);
            for (int i = 0; i < 10; i++) {
                assertEquals("date byte " + i, date[i], data[383 + i]);
            }
            assertEquals(7, data[394]);
            assertEquals(1, data[327]);
            assertEquals(1, data[83]);
            for (int area = 0; area < 5; area++) {
                assertEquals(skills[area], ((data[3 + 2 * area] & 255) << 8) | (data[4 + 2 * area] & 255));
            }
        }
        assertTrue(skills[0] + skills[1] + skills[2] + skills[3] + skills[4] > 0);
    }

}
