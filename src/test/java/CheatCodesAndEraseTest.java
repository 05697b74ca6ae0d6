import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The debug codes typed after '*' (*#1397 unlocks everything, *##1 and *##2 answer right and
 * wrong at once, *#363 gives 1000 points and ends the time) and "erase all data" from the options
 * (dialog 59), with what each leaves in saveData and in the saved record "BC3".
 */
public class CheatCodesAndEraseTest {

    @Test
    public void codesAndEraseChangeTheGameAndItsRecord() throws Exception {
        Game.toMainMenu();
        Game.type("*#1397");
        byte[] save = (byte[]) Game.get("saveData");
        byte[] record = Game.record();
        assertEquals(5, save[327]);
        assertEquals(5, record[327]);
        for (int entry = 0; entry < 35; entry++) {
            assertEquals(2, save[336 + entry]);
            assertEquals(2, record[336 + entry]);
        }

        // Options, "Erase all data" (row 3, open now that the first test counts as done), Yes
        Game.tap(95, 600);
        assertTrue(Game.waitFor(() -> Game.top() == 50, 10000));
        Thread.sleep(700);
        Game.tap(95, 350);
        assertTrue(Game.waitFor(() -> Game.top() == 40 && Game.getInt("textIndex") == 59, 10000));
        Thread.sleep(500);
        Game.tap(180, 312);
        assertTrue(Game.waitFor(() -> Game.top() == 53, 10000));
        save = (byte[]) Game.get("saveData");
        record = Game.record();
        assertEquals(0, save[327]);
        assertEquals(0, record[327]);
        // only the first game of each area is open again, and no mark is kept
        for (int entry = 0; entry < 35; entry++) {
            int open = entry < 25 && entry % 5 == 0 ? 2 : 0;
            assertEquals(open, save[336 + entry]);
            assertEquals(open, record[336 + entry]);
        }
        assertEquals(7, record[404]);
        // the message, then the first-start notice over the main menu, whose Training row is off
        for (int i = 0; i < 20 && !(Game.top() == 2 && GameLoop.screenId == 2); i++) {
            Game.key(Game.top() == 53 && Game.getInt("selectedEntry") == 412 ? Game.LEFT_SOFT : '5');
            Thread.sleep(500);
        }
        assertEquals(2, Game.top());
        assertEquals(0, ((int[][]) Game.get("itemSlots"))[1][2]);

        // The first daily test: its first game is Number Order (screen 19)
        Thread.sleep(700);
        Game.tap(115, 200);
        for (int i = 0; i < 20 && Game.top() != 61; i++) {
            Game.key('5');
            Thread.sleep(500);
        }
        assertEquals(61, Game.top());
        Thread.sleep(700);
        Game.tap(180, 500);
        assertTrue(Game.waitFor(() -> Game.top() == 60, 20000));
        Thread.sleep(700);
        Game.tap(180, 320);
        assertTrue(Game.waitFor(() -> Game.top() == 19 && (Boolean) Game.get("active"), 10000));
        Thread.sleep(500);

        Game.type("*##1");
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertTrue(Game.waitFor(() -> Game.top() == 19, 10000));
        Game.type("*##2");
        Game.judgedWrong();
        assertTrue(Game.waitFor(() -> Game.top() == 19, 10000));
        Game.type("*#363");
        Thread.sleep(300);
        assertEquals(1000, Game.getInt("bonusTime"));
        assertEquals(0L, ((Number) Game.get("timeLeft")).longValue());
    }

}
