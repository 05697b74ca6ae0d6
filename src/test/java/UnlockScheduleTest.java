import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The day counter, the unlock schedule and the reveals (at most two a day), as a daily test ends.
 * The player has a saved game from three earlier daily tests (day counter 3, the second game of
 * the first two areas shown, skills 100, 100, 100, 300, 300): a first start of the MIDlet lays
 * that game in the record store "BC3" (--rms file, under a fresh user.home in target/), and a second start
 * plays today's test on it, each start in a class loader of its own. Three games are earned at
 * the end: the schedule's game for day 3 (area 2, second game) and, by skill over 250, the second
 * game of areas 3 and 4; two are shown, the third waits for another day.
 */
public class UnlockScheduleTest {

    @Test
    public void dailyTestAdvancesTheDayAndRevealsTwoOfThreeEarnedGames() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "rms-unlock").toFile();
        System.setProperty("user.home", home.getPath());
        Phone first = new Phone();
        assertTrue(first.waitFor(() -> first.screen() == 3, 30000));
        layGame(first);

        Phone phone = new Phone();
        phone.toMainMenu();
        assertEquals(3, phone.saveData()[327]);
        // Daily test, the brain test row, the question of the day and its answer
        phone.tap(115, 200);
        phone.await(41, 10000);
        phone.tap(180, 200);
        phone.await(57, 10000);
        for (int i = 0; i < 10 && phone.top() == 57; i++) {
            phone.key(Game.FIRE);
            Thread.sleep(800);
        }
        // the day's five games (column 3 of the schedule), each ended at once with *#363
        int[] games = {20, 8, 9, 12, 6};
        for (int game : games) {
            phone.await(61, 20000);
            phone.tap(180, 500);
            assertTrue(phone.waitFor(() -> phone.top() == 60, 20000));
            assertEquals(game, phone.getInt("currentLevel"));
            Thread.sleep(700);
            phone.tap(180, 320);
            assertTrue("game " + game + " at " + phone.top(), phone.waitFor(() -> phone.top() != 60
                    && phone.top() != 10 && (Boolean) phone.get("active"), 10000));
            phone.type("*#363");
            phone.await(12, 10000);
            // time up: the screen takes a confirm once it has been up for 3.8 s
            Thread.sleep(3000);
            for (int i = 0; i < 20 && phone.top() == 12; i++) {
                phone.key(Game.FIRE);
                Thread.sleep(500);
            }
        }
        // the results, the tip, the answer of the question, then the unlock notice
        for (int i = 0; i < 60 && phone.top() != 59 && phone.top() != 67; i++) {
            if (phone.top() != 0) {
                phone.key(Game.FIRE);
            }
            Thread.sleep(700);
        }
        assertEquals(59, phone.top());

        byte[] save = phone.saveData();
        assertEquals(4, save[327]);
        assertEquals(2, save[336 + 11]);
        assertEquals(2, save[336 + 16]);
        assertEquals(1, save[336 + 21]);
        assertEquals(0, save[372]);
        assertEquals(2, phone.getInt("pendingCount"));
        assertArrayEquals(new int[] {28, 15}, (int[]) phone.get("pendingCells"));
        byte[] record = phone.record();
        for (int i : new int[] {327, 336 + 11, 336 + 16, 336 + 21, 372}) {
            assertEquals("byte " + i, save[i], record[i]);
        }
    }

    /**
     * Turns the record the phone's game saved at its start (today's date, a fresh game) into the
     * game of a player after three daily tests.
     */
    private static void layGame(Phone phone) throws Exception {
        byte[] data = phone.record();
        data[327] = 3;
        data[336 + 1] = 2;
        data[336 + 6] = 2;
        data[372] = 2;
        data[83] = 3;
        int[] skills = {100, 100, 100, 300, 300};
        for (int test = 0; test < 3; test++) {
            for (int area = 0; area < 5; area++) {
                data[3 + test * 10 + area * 2] = (byte) (skills[area] >> 8);
                data[3 + test * 10 + area * 2 + 1] = (byte) skills[area];
            }
        }
        phone.saveRecord(data);
    }
}
