import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Training (issue 8): the mode menu's training side, the stress and vision lists (42, 43), the
 * category list (5), its games (4), the difficulty (6), a game, and the session results (25) with
 * the best score, the mark and the play count it keeps.
 */
public class TrainingTest {

    @Test
    public void listsDifficultyGameAndSessionResults() throws Exception {
        Game.toMainMenu();
        // Training opens after the first daily test; *#1397 unlocks it, and the main menu reads
        // that when it is built again (More games and back reloads it).
        Game.type("*#1397");
        Game.tap(95, 412);
        assertTrue(Game.waitFor(() -> Game.top() == 70, 10000));
        Game.tap(325, 612);
        assertTrue(Game.waitFor(() -> Game.top() == 2 && GameLoop.screenId == 2, 20000));
        Thread.sleep(1000);
        Game.tap(115, 280);
        at(41);

        // the stress list (row 1), its second game, and the difficulty screen in its colours
        Game.tap(50, 280);
        Thread.sleep(500);
        Game.tap(180, 200);
        at(42);
        assertEquals(2, Game.getInt("gameMode2"));
        assertEquals(7, Game.getInt("currentLevel"));
        Game.key(Game.DOWN);
        Thread.sleep(500);
        assertEquals(8, Game.getInt("currentLevel"));
        Game.key(Game.FIRE);
        at(6);
        Game.tap(325, 612);
        at(42);
        Game.tap(325, 612);
        at(41);
        // the vision list (row 2) and its first game
        Game.tap(50, 280);
        Thread.sleep(500);
        Game.tap(180, 200);
        at(43);
        assertEquals(3, Game.getInt("gameMode2"));
        assertEquals(1, Game.getInt("currentLevel"));
        Game.key(Game.RIGHT_SOFT);
        at(41);

        // Categories (row 0) -> the fifth category -> its second game, Number Series (23) -> Hard
        Game.key(Game.UP);
        Game.key(Game.UP);
        Thread.sleep(500);
        Game.tap(180, 200);
        at(5);
        for (int i = 0; i < 4; i++) {
            Game.tap(50, 280);
            Thread.sleep(400);
        }
        // all five categories stand in the wheel, none pinned to its edge (past 524288) over another
        assertTrue(Game.waitFor(() -> {
            int[] steps = (int[]) Game.get("levelIds");
            int far = 0;
            for (int i = 0; i < Game.getInt("cursorPos"); i++) {
                far = Math.max(far, Math.abs(steps[2 * i + 1]));
            }
            return Game.getInt("cursorPos") == 5 && far <= 524288;
        }, 5000));
        Game.tap(180, 200);
        at(4);
        assertEquals(4, Game.getInt("colorIndex3"));
        Game.tap(50, 280);
        Thread.sleep(500);
        assertEquals(11, Game.getInt("currentLevel"));
        Game.tap(180, 200);
        at(6);
        Game.tap(50, 280);
        Thread.sleep(400);
        Game.tap(50, 280);
        Thread.sleep(500);
        Game.tap(180, 200);
        assertTrue(Game.waitFor(() -> Game.top() == 60, 20000));
        Thread.sleep(500);
        assertEquals(2, Game.getInt("answerSlot"));
        Game.tap(180, 320);
        assertTrue(Game.waitFor(() -> Game.top() == 23, 10000));
        assertEquals(66, Game.getInt("level"));

        // *#363 ends the session at once with 1000 points: time up (12), then the results (25)
        assertTrue(Game.waitFor(() -> (Boolean) Game.get("active"), 10000));
        Game.type("*#363");
        assertTrue(Game.waitFor(() -> Game.top() == 25, 10000));
        byte[] save = (byte[]) Game.get("saveData");
        // best score of game 11, Hard: short at 102 + 6 * 11 + 2 * 2
        assertEquals(1000, (save[172] & 255) << 8 | save[173] & 255);
        // Number Series is slot 21 (category 4, entry 1): its Hard mark (7 = none yet) and its play
        // count (the mark is worked out at time-up and again for the results, each time counted)
        int slot = 21;
        assertEquals(Game.getInt("finalMark"), save[404 + 3 * slot + 2]);
        assertTrue(save[404 + 3 * slot + 2] < 7);
        assertEquals(7, save[404 + 3 * slot]);
        assertTrue(readInt(save, 521 + 4 * slot) > 0);
        Thread.sleep(1500);
        Game.key(Game.FIRE);
        Thread.sleep(500);
        Game.key(Game.FIRE);
        // training plays the same game again, through its instructions
        assertTrue(Game.waitFor(() -> Game.top() == 60, 20000));
        assertEquals(11, Game.getInt("currentLevel"));
    }

    private static void at(int screen) throws Exception {
        assertTrue("not at " + screen + " but " + Game.top(), Game.waitFor(() -> Game.top() == screen, 10000));
        Thread.sleep(700);
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }
}
