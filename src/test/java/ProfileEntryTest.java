import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class ProfileEntryTest {

    private static String name() throws Exception {
        return (String) Game.get("bannerText");
    }

    private static int[] date() throws Exception {
        return (int[]) Game.get("dateFields");
    }

    /** Presses a key, one press about every two frames, until the date is the given one. */
    private static boolean pressUntil(int code, int day, int month, int year) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < 160; i++) {
            int[] date = date();
            if (date[0] == day && date[1] == month && date[2] == year) {
                return true;
            }
            display.keyPressed(code);
            Thread.sleep(60);
            display.keyReleased(code);
            Thread.sleep(60);
        }
        return false;
    }

    @Test
    public void nameChoiceAndBirthDateFromTheOptionsAreCheckedAndSaved() throws Exception {
        Game.toMainMenu();
        // *#1397, the game's own code that opens everything; editing the profile needs it
        Game.type("*#1397");
        assertEquals(5, Game.saved(327));
        // options, edit profile, and "Yes" in the confirm dialog
        Game.tap(100, 604);
        assertTrue(Game.waitFor(() -> Game.top() == 50, 10000));
        Thread.sleep(300);
        Game.tap(100, 280);
        assertTrue(Game.waitFor(() -> Game.top() == 40, 10000));
        assertEquals(464, Game.getInt("textIndex"));
        Thread.sleep(300);
        Game.tap(180, 312);
        assertTrue(Game.waitFor(() -> Game.top() == 54, 10000));
        Thread.sleep(300);

        // name: OK needs at least one letter
        Game.key(Game.LEFT_SOFT);
        assertEquals(54, Game.top());
        // letters by touch (B, then 0 on the fifth row) and by keys (6 = right, fire)
        Game.tap(95, 150);
        Game.tap(150, 430);
        Game.key('6');
        Game.key(Game.FIRE);
        assertEquals("B01", name());
        // the back key deletes the last letter
        Game.key(Game.RIGHT_SOFT);
        assertEquals("B0", name());
        Game.key(Game.LEFT_SOFT);
        assertTrue(Game.waitFor(() -> Game.top() == 55, 10000));
        assertEquals('B', Game.saved(373));
        assertEquals('0', Game.saved(374));
        assertEquals(-1, Game.saved(375));

        // the two-option choice: 6 moves to the other one, fire keeps it
        Game.key('6');
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == 56, 10000));
        assertEquals(1, Game.saved(382));
        Thread.sleep(300);

        // birth date, from 1 January 1980: the year field is the third (up from the first)
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        assertEquals(1980, date()[2]);
        Game.key(Game.UP);
        // up the years: the date stops at today, however far it is pushed
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        assertTrue(pressUntil('6', day, month, year));
        Game.key('6');
        Game.key('6');
        assertArrayEquals(new int[] {day, month, year}, date());
        // down the years: it stops at this year - 100
        int oldYear = year - 100;
        assertTrue(pressUntil('4', day, month, oldYear));
        Game.key('4');
        Game.key('4');
        assertArrayEquals(new int[] {day, month, oldYear}, date());
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.top() == 2, 10000));
        // saved as digits: month, '.', day, '.', year; flags name, choice and date
        byte[] expected = {(byte) (month / 10), (byte) (month % 10), '.', (byte) (day / 10), (byte) (day % 10), '.',
                (byte) (oldYear / 1000), (byte) (oldYear / 100 % 10), (byte) (oldYear / 10 % 10), (byte) (oldYear % 10)};
        for (int i = 0; i < 10; i++) {
            assertEquals("date byte " + i, expected[i], Game.saved(383 + i));
        }
        assertEquals(7, Game.saved(394));
    }
}
