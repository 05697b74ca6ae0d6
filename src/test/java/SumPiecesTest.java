import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 9, sum pieces (Numbers category, low level): pick pieces that add up to the target. */
public class SumPiecesTest {

    @Test
    public void exactSumScoresOverOrUnreachableDoesNot() throws Exception {
        Game.startGame(4, 0, 0, 9);
        assertEquals(0, Game.getInt("level"));
        // the right pieces by keys: the first termCount values are the terms of the target
        int[] terms = cursorsOfTerms();
        for (int cursor : terms) {
            while (Game.getInt("cursorIndex") != cursor) {
                Game.key('6');
            }
            Game.key(Game.FIRE);
        }
        int score = Game.judgedRight("bonusTime");
        // next round: by touch, pieces that never make the target exactly (the round is lost as
        // soon as the target is passed or can no longer be reached)
        String picks = null;
        while (picks == null) {
            assertTrue(Game.round(9, () -> Game.getInt("phase") == 2));
            int count = Game.getInt("valueCount");
            int[] values = new int[count];
            for (int cursor = 0; cursor < count; cursor++) {
                values[cursor] = valueAt(cursor);
            }
            picks = losingPicks(values, Game.getInt("targetSum"), 0, 0);
            if (picks == null) {
                // three equal pieces: any two make the target; this round is won by touch
                for (int cursor : cursorsOfTerms()) {
                    Game.tapButton(cursor);
                }
                assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
            }
        }
        int good = Game.getInt("goodAnswers");
        score = Game.getInt("bonusTime");
        for (char cursor : picks.toCharArray()) {
            Game.tapButton(cursor - '0');
            Thread.sleep(300);
        }
        assertTrue(Game.waitFor(() -> Game.top() == 11, 10000));
        assertEquals(-1, Game.getInt("result"));
        assertEquals(good, Game.getInt("goodAnswers"));
        assertEquals(1, Game.getInt("colEnd"));
        assertEquals(score, Game.getInt("bonusTime"));
        Game.endSession();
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
}
