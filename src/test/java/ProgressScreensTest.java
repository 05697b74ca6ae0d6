import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * My progress (46) and its four screens, read from the saved progress once a daily test (with
 * graphs from the post-test menu 67) and a training game have been played: brain record (47),
 * graphs (49), statistics (48) and per-game records (71); each goes back to 46.
 */
public class ProgressScreensTest {

    private static int[] skills;
    private static int trainedGame;

    private static byte[] save() throws Exception {
        return (byte[]) Game.get("saveData");
    }

    /** Through the game's messages, instructions and countdown to its first round. */
    private static void playFromIntro() throws Exception {
        for (int i = 0; i < 80 && Game.top() != 10; i++) {
            if (Game.top() == 60 || Game.top() == 61) {
                Game.tap(180, 500);
            }
            Thread.sleep(700);
        }
        int game = ((int[]) Game.get("pairTable"))[2 * Game.getInt("currentLevel")];
        assertTrue(Game.waitTop(game, 60000));
        assertTrue(Game.waitFor(() -> (Boolean) Game.get("active"), 10000));
    }

    /** A right answer (*##1) and then the time-up (*#363). */
    private static void rightAnswerAndTimeUp() throws Exception {
        Game.type("*##1");
        assertTrue(Game.waitFor(() -> Game.top() == 11, 5000));
        assertTrue(Game.waitFor(() -> Game.top() != 11, 10000));
        Game.type("*#363");
    }

    @BeforeClass
    public static void playADailyTestAndATrainingGame() throws Exception {
        Game.toMainMenu();
        Game.type("*#1397");
        // the daily test: mode menu, intro, question of the day, five games
        Game.tapTo(115, 200, 41);
        Game.tapTo(185, 200, 57);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.getInt("hintState") == 2, 5000));
        Thread.sleep(300);
        Game.tap(110, 420);
        assertTrue(Game.waitFor(() -> Game.getInt("hintState") == 1, 5000));
        Game.key(Game.FIRE);
        for (int stage = 0; stage < 5; stage++) {
            assertTrue(Game.waitFor(() -> Game.top() == 61, 10000));
            Thread.sleep(300);
            playFromIntro();
            rightAnswerAndTimeUp();
            assertTrue(Game.waitFor(() -> Game.top() == 12, 10000));
            final int next = stage < 4 ? 61 : 44;
            assertTrue(Game.fireUntil(() -> Game.top() == next, 20000));
        }
        skills = ((int[]) Game.get("bonusQueue")).clone();
        // results, tip, answer to the question, post-test menu
        assertTrue(Game.fireUntil(() -> Game.top() == 68, 40000));
        Thread.sleep(300);
        assertTrue(Game.fireUntil(() -> Game.top() == 58, 10000));
        assertTrue(Game.fireUntil(() -> Game.top() == 67, 10000));
        Thread.sleep(600);
        // its first row opens the graphs (fire key), back returns; the second row: main menu
        Game.keyTo(Game.FIRE, 49);
        assertEquals(0, Game.getInt("graphIndex"));
        Game.keyTo(Game.RIGHT_SOFT, 67);
        Game.key(Game.DOWN);
        Game.keyTo(Game.FIRE, 2);

        // training: Logic, its first game, Easy; a right answer and the time-up; the results
        Game.tapTo(100, 280, 41);
        Game.tapTo(180, 200, 5);
        Game.tapTo(180, 200, 4);
        Game.tapTo(180, 200, 6);
        Game.tap(180, 200);
        playFromIntro();
        trainedGame = Game.getInt("currentLevel");
        rightAnswerAndTimeUp();
        assertTrue(Game.waitFor(() -> Game.top() == 25, 15000));
        Thread.sleep(1500);
        Game.key(Game.FIRE);
        Thread.sleep(500);
        Game.key(Game.FIRE);
        // it starts again; pause, change game (yes), back to the main menu
        playFromIntro();
        Game.tapTo(30, 600, 13);
        Game.tapTo(180, 226, 40);
        Game.tapTo(180, 312, 5);
        Game.keyTo(Game.RIGHT_SOFT, 41);
        Game.keyTo(Game.RIGHT_SOFT, 2);
    }

    /** From the main menu (back to it first, should a test before have failed) to My progress, its row, and that row's screen. */
    private static void open(int row, int screen) throws Exception {
        for (int i = 0; i < 3 && !Game.waitTop(2, 2000); i++) {
            Game.key(Game.RIGHT_SOFT);
        }
        Thread.sleep(1000);
        Game.tapTo(100, 352, 46);
        for (int i = 0; i < 8 && Game.getInt("selectedIndex") != row; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(row, Game.getInt("selectedIndex"));
        Game.keyTo(Game.FIRE, screen);
    }

    /** Back to My progress and on to the main menu. */
    private static void back() throws Exception {
        Game.keyTo(Game.RIGHT_SOFT, 46);
        Game.keyTo(Game.RIGHT_SOFT, 2);
    }

    @Test
    public void brainRecordShowsTheBestDailyScoresLevel() throws Exception {
        open(0, 47);
        int score = (skills[0] + skills[1] + skills[2] + skills[3] + skills[4]) / 50;
        assertTrue(score > 0);
        // the level (sprite frame and text 237 + level) is the best score over five
        assertEquals(score / 5, save()[403]);
        assertEquals(GameLoop.strings[237 + score / 5], GameLoop.strings[237 + save()[403]]);
        back();
    }

    @Test
    public void graphsShowTheSavedHistories() throws Exception {
        open(1, 49);
        // one daily test in the history; the five skills of the bar chart are its saved values
        assertEquals(1, save()[83]);
        int[] bars = (int[]) Game.get("bonusQueue");
        for (int k = 0; k < 5; k++) {
            assertEquals(skills[k], bars[k]);
            assertEquals(skills[k], FixedMath.readShortBE(save(), 3 + 2 * k));
        }
        // next by touch, next and previous by keys; the stress and vision graphs have their texts
        Game.tap(250, 60);
        assertTrue(Game.waitFor(() -> Game.getInt("graphIndex") == 1, 5000));
        Game.key('4');
        Game.key('4');
        assertTrue(Game.waitFor(() -> Game.getInt("graphIndex") == 8, 5000));
        Thread.sleep(300);
        assertEquals(GameLoop.strings[463], Game.get("currentText"));
        Game.key('4');
        assertTrue(Game.waitFor(() -> Game.getInt("graphIndex") == 7, 5000));
        Thread.sleep(300);
        assertEquals(GameLoop.strings[461], Game.get("currentText"));
        back();
    }

    @Test
    public void statisticsCountTheSavedProgressOnTwoPages() throws Exception {
        open(2, 48);
        String[][] rows = (String[][]) Game.get("statsRows");
        byte[] save = save();
        assertEquals(GameLoop.strings[1480], rows[0][1]);
        assertEquals("35", rows[1][1]);
        // the answers given (at least the six right ones, five daily and one training) and the
        // share of right ones
        int answers = FixedMath.readIntBE(save, 513);
        int right = FixedMath.readIntBE(save, 517);
        assertTrue(right >= 6 && answers >= right);
        assertEquals("" + answers, rows[3][1]);
        assertEquals(100.0 * right / answers, Double.parseDouble(rows[4][1].replace("%", "")), 0.01);
        // the trained game was played most: best game and best area
        assertEquals(GameLoop.strings[trainedGame] + " (" + GameLoop.strings[63] + ")", rows[7][1]);
        assertEquals(GameLoop.strings[63], rows[6][1]);
        // the total play time runs on while the screen is shown
        String time = rows[2][1];
        assertTrue(Game.waitFor(() -> !time.equals(((String[][]) Game.get("statsRows"))[2][1]), 5000));
        // next page by touch, back to the first by key
        Game.tap(225, 595);
        assertTrue(Game.waitFor(() -> Game.getInt("statsPage") == 1, 5000));
        Thread.sleep(500);
        Game.key('4');
        assertTrue(Game.waitFor(() -> Game.getInt("statsPage") == 0, 5000));
        back();
    }

    @Test
    public void gameRecordsShowEachGamesMarks() throws Exception {
        open(3, 71);
        // the first entry is the trained game (Logic, first game): its Easy mark is saved
        assertEquals(0, Game.getInt("statsPage"));
        byte[] save = save();
        assertTrue(save[404] < 7);
        assertEquals(7, save[405]);
        assertEquals(7, save[406]);
        // the tabs: next by key, previous by touch wraps round to the last of the 35
        Thread.sleep(300);
        Game.key('6');
        assertTrue(Game.waitFor(() -> Game.getInt("statsPage") == 1, 5000));
        Thread.sleep(500);
        Game.tap(90, 60);
        assertTrue(Game.waitFor(() -> Game.getInt("statsPage") == 0, 5000));
        Thread.sleep(500);
        Game.tap(90, 60);
        assertTrue(Game.waitFor(() -> Game.getInt("statsPage") == 34, 5000));
        back();
    }
}
