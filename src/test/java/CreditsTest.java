/*
 * Reads the suite version from the built JAD, walks from the main menu to the options (screen 50)
 * and into the credits (screen 69), checks the credits text opens with that version, then taps
 * back to the options.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Credits (state 69), opened from the options, carry the suite's MIDlet-Version. */
public class CreditsTest {

    @Test
    public void creditsShowTheSuiteVersion() throws Exception {
        String version = null;
        // If several MIDlet-Version lines exist, the last one wins; the value is trimmed of
        // surrounding spaces.
        for (String line : Files.readAllLines(Paths.get("target/GloftBRC3.jad"))) {
            if (line.startsWith("MIDlet-Version:")) {
                version = line.substring("MIDlet-Version:".length()).trim();
            }
        }
        Game.toMainMenu();
        Thread.sleep(1000);
        Game.tap(100, 598);
        assertTrue(Game.waitTop(50, 10000));
        Thread.sleep(600);
        Game.tap(100, 475);
        assertTrue(Game.waitTop(69, 10000));
        String text = (String) Game.get("currentText");
        // The failure message carries the whole credits text.
        assertTrue(text, text.startsWith("Version " + version + "^^"));
        // The bottom-right corner acts as back, returning to screen 50.
        Game.tap(325, 612);
        assertTrue(Game.waitTop(50, 10000));
        assertEquals(50, Game.top());
    }
}
