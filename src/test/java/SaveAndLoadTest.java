import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Save and load (RecordStore "BC3"): what a player does in one run (progress and unlocks, a
 * language, a profile, a best score) is there after the MIDlet starts again on the same record
 * store. Each run is a MicroEmulator of its own ("--rms file", the store kept under user.home,
 * here a fresh directory in target/) in a class loader of its own, so the second run starts from
 * nothing but the saved record.
 */
public class SaveAndLoadTest {

    @Test
    public void progressUnlocksLanguageProfileAndScoresSurviveARestart() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "rms-restart").toFile();
        System.setProperty("user.home", home.getPath());

        Phone first = new Phone();
        first.toMainMenu();
        // progress and unlocks: the *#1397 code (day counter 5, every game open)
        first.type("*#1397");
        // Options > Language > the second language, back
        first.tap(95, 600);
        first.await(50, 10000);
        first.tap(95, 416);
        first.await(73, 10000);
        first.tap(200, 215);
        assertTrue(first.waitFor(() -> first.saveData()[692] == 1, 10000));
        first.tap(325, 612);
        first.await(50, 10000);
        // Options > Edit profile > Yes: name ADA (touching the letter keys), accept, the first of
        // the two choices, the date as offered (1 January 1980)
        first.tap(95, 282);
        first.await(40, 10000);
        first.tap(180, 312);
        first.await(54, 10000);
        first.tap(42, 157);
        first.tap(207, 157);
        first.tap(42, 157);
        first.key(Game.LEFT_SOFT);
        first.await(55, 10000);
        first.key(Game.FIRE);
        first.await(56, 10000);
        first.key(Game.FIRE);
        first.await(2, 10000);
        // the main menu says once that the profile is made
        for (int i = 0; i < 10 && (first.top() != 2 || first.waitFor(() -> first.top() != 2, 1200)); i++) {
            first.key('5');
            Thread.sleep(500);
        }
        // a best score: Training > Categories > Number Order > Easy, ended at once with *#363
        first.tap(95, 412);
        first.await(70, 10000);
        first.tap(325, 612);
        assertTrue(first.waitFor(() -> first.top() == 2 && first.screen() == 2, 20000));
        Thread.sleep(1000);
        first.tap(115, 280);
        for (int next : new int[] {41, 5, 4, 6}) {
            first.await(next, 10000);
            first.tap(180, 200);
        }
        assertTrue(first.waitFor(() -> first.top() == 60, 20000));
        Thread.sleep(500);
        first.tap(180, 320);
        assertTrue(first.waitFor(() -> first.top() == 19 && (Boolean) first.get("active"), 10000));
        first.type("*#363");
        // the results' setup, which saves again, has run once the results count a frame
        assertTrue(first.waitFor(() -> first.top() == 25
                && ((int[]) first.get("stateFrames"))[first.getInt("stackTop")] > 0, 10000));
        byte[] saved = first.saveData().clone();
        assertEquals(6, saved[327]);

        Phone second = new Phone();
        // the language is known: no language menu on the way to the title
        assertTrue(second.waitFor(() -> second.screen() == 3 || second.screen() == 73, 30000));
        assertEquals(3, second.screen());
        second.toMainMenu();
        byte[] loaded = second.saveData();
        // every byte the game keeps, except the date, the reveal budget and the play time it
        // stamps on each save, and the once-a-day greeting flags
        for (int i = 0; i < 681; i++) {
            if ((i < 330 || i > 335) && i != 372 && i != 398 && i != 399) {
                assertEquals("byte " + i, saved[i], loaded[i]);
            }
        }
        // read back where the game reads them
        assertEquals(1, second.getInt("animOffset2"));
        assertEquals("ADA", second.get("bannerText"));
        assertEquals(1000, (loaded[144] & 255) << 8 | loaded[145] & 255);
        assertEquals(1, ((int[][]) second.get("itemSlots"))[1][2]);
        assertFalse(loaded[327] == 0);
    }
}
