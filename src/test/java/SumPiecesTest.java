import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** Game 9, sum pieces (Numbers category, low level): pick pieces that add up to the target. */
public class SumPiecesTest {

    @Test
    public void exactSumScoresOverOrUnreachableDoesNot() throws Exception {
        startGame(4, 0, 0, 9);
        assertEquals(0, Game.getInt("level"));
        // the right pieces by keys: the first termCount values are the terms of the target
        int[] terms = cursorsOfTerms();
        for (int cursor : terms) {
            while (Game.getInt("cursorIndex") != cursor) {
                Game.key('6');
            }
            Game.key(Game.FIRE);
        }
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(1, Game.getInt("result"));
        assertEquals(1, Game.getInt("goodAnswers"));
        int score = Game.getInt("bonusTime");
        assertTrue(score > 0);
        // next round: by touch, pieces that never make the target exactly (the round is lost as
        // soon as the target is passed or can no longer be reached)
        String picks = null;
        while (picks == null) {
            assertTrue(Game.waitFor(() -> Game.top() == 9 && !(Boolean) Game.get("needsReload")
                    && Game.getInt("phase") == 2, 10000));
            int count = Game.getInt("valueCount");
            int[] values = new int[count];
            for (int cursor = 0; cursor < count; cursor++) {
                values[cursor] = valueAt(cursor);
            }
            picks = losingPicks(values, Game.getInt("targetSum"), 0, 0);
            if (picks == null) {
                // three equal pieces: any two make the target; this round is won by touch
                for (int cursor : cursorsOfTerms()) {
                    tapButton(cursor);
                }
                assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
            }
        }
        int good = Game.getInt("goodAnswers");
        score = Game.getInt("bonusTime");
        for (char cursor : picks.toCharArray()) {
            tapButton(cursor - '0');
            Thread.sleep(300);
        }
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(good, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
        assertEquals(score, Game.getInt("bonusTime"));
        endSession();
    }

    /** Picks (cursor digits) that lose: no partial sum hits the target, the last one leaves it out of reach. */
    private static String losingPicks(int[] values, int target, int sum, int taken) {
        for (int cursor = 0; cursor < values.length; cursor++) {
            int now = sum + values[cursor];
            if ((taken & 1 << cursor) != 0 || now == target) {
                continue;
            }
            if (now > target || !reachable(values, target - now, taken | 1 << cursor, 0)) {
                return "" + cursor;
            }
            String rest = losingPicks(values, target, now, taken | 1 << cursor);
            if (rest != null) {
                return cursor + rest;
            }
        }
        return null;
    }

    private static boolean reachable(int[] values, int left, int taken, int from) {
        for (int cursor = from; cursor < values.length; cursor++) {
            if ((taken & 1 << cursor) == 0 && (values[cursor] == left
                    || values[cursor] < left && reachable(values, left - values[cursor], taken, cursor + 1))) {
                return true;
            }
        }
        return false;
    }

    /** The value under a cursor position: its slot is the cursor-th occupied one. */
    private static int valueAt(int cursor) throws Exception {
        int[] slotToValue = (int[]) Game.get("slotToValue");
        int[] termValues = (int[]) Game.get("termValues");
        for (int slot = 0, n = -1; slot < slotToValue.length; slot++) {
            if (slotToValue[slot] >= 0 && ++n == cursor) {
                return termValues[slotToValue[slot]];
            }
        }
        throw new AssertionError("no piece " + cursor);
    }

    private static int[] cursorsOfTerms() throws Exception {
        int[] slotToValue = (int[]) Game.get("slotToValue");
        int terms = Game.getInt("termCount");
        int[] cursors = new int[terms];
        for (int slot = 0, n = -1, k = 0; slot < slotToValue.length; slot++) {
            if (slotToValue[slot] >= 0) {
                n++;
                if (slotToValue[slot] < terms) {
                    cursors[k++] = n;
                }
            }
        }
        return cursors;
    }

    /**
     * From the start to a game of the training lists: unlocks everything with the *#1397 code,
     * lets the main menu rebuild (More games and back), opens Training, picks the list (0-4 a
     * category, 6 vision), the game (its index) and the difficulty, confirms the instructions and
     * waits for the first round of the game's screen.
     */
    private static void startGame(int list, int game, int difficulty, int screen) throws Exception {
        Game.toMainMenu();
        for (int code : new int[] {'*', '#', '1', '3', '9', '7'}) {
            Game.key(code);
        }
        Game.tap(80, 412);
        assertTrue(Game.waitFor(() -> Game.top() == 70, 10000));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitFor(() -> Game.top() == 2 && GameLoop.screenId == 2, 20000));
        Thread.sleep(1000);
        Game.tap(60, 280);
        assertTrue(Game.waitFor(() -> Game.top() == 41, 10000));
        choose("selectedIndex", list < 5 ? 0 : list - 4, list < 5 ? 5 : 37 + list);
        if (list < 5) {
            choose("selectedIndex", list, 4);
        }
        choose("currentLevel", game, 6);
        choose("answerSlot", difficulty, 60);
        Thread.sleep(500);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == screen && (Boolean) Game.get("active")
                && !(Boolean) Game.get("needsReload"), 10000));
    }

    private static void choose(String field, int value, int next) throws Exception {
        Thread.sleep(1000);
        for (int i = 0; i < 12 && Game.getInt(field) != value; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(value, Game.getInt(field));
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == next, 20000));
    }

    /** Touches the middle of the last added touch area with this id, once the screen has added it. */
    private static void tapButton(int tag) throws Exception {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Vector<?> buttons = (Vector<?>) Game.get("buttons2");
            for (int i = buttons.size() - 1; i >= 0; i--) {
                Object b = buttons.elementAt(i);
                if (field(b, "tag") == tag) {
                    Game.tap(field(b, "left") + field(b, "width") / 2, field(b, "top") + field(b, "height") / 2);
                    return;
                }
            }
        }
        throw new AssertionError("no touch area " + tag);
    }

    private static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** Ends the session with the *#363 code (no time left) and waits for its results (25). */
    private static void endSession() throws Exception {
        for (int code : new int[] {'*', '#', '3', '6', '3'}) {
            Game.key(code);
        }
        assertTrue(Game.waitFor(() -> Game.top() == 25, 15000));
    }
}
