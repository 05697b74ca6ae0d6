import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The numeric answer pad (issue 8), as Triangles (game 16, screen 29) runs it: the same pad code
 * as screen 7 (updateFrame, drawButtons). The answer is judged once as many digits as it has are
 * in: the right count by touching the pad's keys, a wrong one by the phone's digit keys.
 */
public class NumberPadTest {

    @Test
    public void padJudgesTouchedAndKeyedAnswers() throws Exception {
        Game.toMainMenu();
        // Training opens after the first daily test: *#1397 unlocks it, More games and back
        // rebuilds the main menu, then Training, Vision training, Triangles, Easy.
        for (char c : "*#1397".toCharArray()) {
            Game.key(c);
        }
        Game.tap(95, 412);
        assertTrue(Game.waitFor(() -> Game.top() == 70, 10000));
        Game.tap(325, 612);
        assertTrue(Game.waitFor(() -> Game.top() == 2 && GameLoop.screenId == 2, 20000));
        Thread.sleep(1000);
        Game.tap(115, 280);
        at(41);
        Game.tap(50, 280);
        Thread.sleep(400);
        Game.tap(50, 280);
        Thread.sleep(500);
        Game.tap(180, 200);
        at(43);
        Game.tap(50, 280);
        Thread.sleep(500);
        assertEquals(16, Game.getInt("currentLevel"));
        Game.tap(180, 200);
        at(6);
        Game.tap(180, 200);
        assertTrue(Game.waitFor(() -> Game.top() == 60, 20000));
        Thread.sleep(500);
        Game.tap(180, 320);

        // the right count, touched on the pad (keys 1-5 in the top row, 6-9 and 0 below)
        String answer = awaitQuestion();
        for (char c : answer.toCharArray()) {
            int d = c - '0';
            int index = d == 0 ? 9 : d - 1;
            Game.tap(12 + 32 + index % 5 * 67, index < 5 ? 462 : 534);
        }
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(Integer.parseInt(answer), Game.getInt("countdown"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertTrue(Game.getInt("bonusTime") > 0);

        // next figure: a wrong count typed on the keys
        answer = awaitQuestion();
        String wrong = "" + (Integer.parseInt(answer) + 1);
        if (wrong.length() > answer.length()) {
            wrong = answer.substring(0, answer.length() - 1) + (answer.charAt(answer.length() - 1) == '0' ? '1' : '0');
        }
        for (char c : wrong.toCharArray()) {
            Game.key(c);
        }
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
    }

    /** Waits for a new figure on screen 29 with an empty pad; returns its answer. */
    private static String awaitQuestion() throws Exception {
        assertTrue(Game.waitFor(() -> Game.top() == 29 && (Boolean) Game.get("active")
                && !(Boolean) Game.get("needsReload") && Game.getInt("enteredDigits") == 0, 10000));
        Thread.sleep(300);
        String answer = "" + Game.getInt("messageTimer");
        assertEquals(answer.length(), Game.getInt("inputLength"));
        return answer;
    }

    private static void at(int screen) throws Exception {
        assertTrue("not at " + screen + " but " + Game.top(), Game.waitFor(() -> Game.top() == screen, 10000));
        Thread.sleep(700);
    }
}
