import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageChoiceTest {

    @Test
    public void unknownLocaleAsksFirstAndOptionsChangeTheSavedLanguage() throws Exception {
        // a phone locale that is none of the five languages (this class has a JVM of its own)
        System.setProperty("microedition.locale", "ja-JP");
        Game.start();
        assertTrue(Game.waitScreen(73, 30000));
        Thread.sleep(500);
        Object texts = GameLoop.strings;
        // Deutsch, touched right of the middle, where the loading screen's touch halves were
        Game.tap(200, 290);
        assertTrue(Game.waitScreen(66, 10000));
        assertEquals(1, Game.saved(691));
        assertEquals(2, Game.saved(692));
        assertEquals(2, Game.getInt("animOffset2"));
        assertNotSame(texts, GameLoop.strings);

        // later, from the options: keys up to English, fire; the back key returns to the options
        Game.toMainMenu();
        Game.tap(100, 604);
        assertTrue(Game.waitFor(() -> Game.top() == 50, 10000));
        Thread.sleep(300);
        Game.tap(100, 414);
        assertTrue(Game.waitFor(() -> Game.top() == 73, 10000));
        Thread.sleep(300);
        texts = GameLoop.strings;
        for (int i = 0; i < 6 && !(Game.getInt("selectedIndex") == 0 && !(Boolean) Game.get("blinkVisible")); i++) {
            Game.key(Game.UP);
        }
        Game.key(Game.FIRE);
        assertEquals(0, Game.saved(692));
        assertEquals(0, Game.getInt("animOffset2"));
        assertNotSame(texts, GameLoop.strings);
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.waitFor(() -> Game.top() == 50, 10000));
    }
}
