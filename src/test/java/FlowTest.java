/*
 * Drives the running game with raw key presses and checks, through reflection on the canvas and
 * level fields, what follows a level: pausing, continuing after a win, saving and loading, the
 * score table and game over. Each test begins with startLevel, a fresh canvas over an empty store,
 * so no slot or table row is left from an earlier test. The helpers finish and awaitLevel poll
 * state until the game's own thread has moved on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game's flow around the levels: pause, results, next level, save and load, high scores. */
public class FlowTest extends GameTestBase {

    @Test
    public void pauseResumesRestartsAndLeaves() throws Exception {
        startLevel();
        LevelScreen first = level();
        // Walking first gives the player a position that pausing must keep.
        hold(RIGHT, 300);
        key(SOFT_RIGHT);
        assertSame(canvas.pauseMenu, screen());
        assertEquals("Restart|Settings|Help|Main menu|", texts(screen()));
        assertEquals("Resume", get(screen(), "footerText"));
        int x = player().posX;
        int before = intOf(first, "pausedTime");
        // The paused time must grow by about this sleep; the range 800 to 1500 leaves room for
        // thread timing.
        Thread.sleep(1000);
        key(SOFT_LEFT);
        // State 1 is a running level; state 2 shows a panel.
        await("the level again", () -> intOf(canvas, "state") == 1);
        int paused = intOf(first, "pausedTime") - before;
        assertTrue("the paused time is not counted: " + paused, paused > 800 && paused < 1500);
        assertEquals(x, player().posX);

        key(SOFT_RIGHT);
        key(FIRE);
        // The new level must be a new object whose loading has ended.
        await("the restart", () -> intOf(canvas, "state") == 1 && level() != first && !(Boolean) get(level(), "loading"));
        // 40 is where the player starts in level 0, the same point a respawn returns to.
        assertEquals(40, player().posX);

        // The pause menu opens on Restart, so three steps down reach Main menu, its fourth row.
        key(SOFT_RIGHT);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertSame(canvas.mainMenu, screen());
        assertNull(level());
    }

    @Test
    public void aWonLevelContinuesWithScoreAndLives() throws Exception {
        startLevel();
        // An odd count of lives, so carrying them into the next level shows.
        player().lives = 5;
        finish();
        assertEquals("Continue", get(screen(), "headerText"));
        assertEquals("Save game", get(screen(), "footerText"));
        long score = canvas.currentScore;
        // The right soft key takes the header's command and the left one the footer's, as with
        // Resume above.
        key(SOFT_RIGHT);
        awaitLevel(1);
        assertEquals(score, get(level(), "score"));
        assertEquals(5, player().lives);
    }

    @Test
    public void aSavedGameIsKeptAndLoads() throws Exception {
        startLevel();
        player().lives = 4;
        finish();
        long score = canvas.currentScore;
        key(SOFT_LEFT);
        // The store was deleted by startLevel, so all five slots are empty; two steps down pick
        // slot 2.
        assertEquals("0: Empty|1: Empty|2: Empty|3: Empty|4: Empty|", texts(screen()));
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertTrue(texts(screen()).startsWith("Level 0|Level complete|"));
        assertEquals("Main menu", get(screen(), "footerText"));
        key(SOFT_LEFT);
        assertSame(canvas.mainMenu, screen());

        // The store is kept this time, so the saved slot must come back.
        restartCanvas(false);
        MenuTest.open(1);
        // The slot shows the next level's number and the score.
        assertEquals("0: Empty|1: Empty|2: l1 " + score + "|3: Empty|4: Empty|", texts(screen()));
        assertEquals(2, screen().selected);
        key(FIRE);
        awaitLevel(1);
        assertEquals(score, get(level(), "score"));
        assertEquals(4, player().lives);
    }

    @Test
    public void theLastLevelWonPlacesTheScoreInTheTable() throws Exception {
        startLevel();
        finish();
        key(SOFT_RIGHT);
        awaitLevel(1);
        finish();
        // The row is kept so its text can be compared with the table loaded after the restart.
        FormItem row = (FormItem) screen().items.elementAt(0);
        // One row, since the store began empty; the score's digits vary with the time bonus.
        assertTrue(texts(screen()).matches("1:  \\d+\\|"));
        assertEquals("the new row is white", 0xffffff, row.color);
        assertEquals("OK", get(screen(), "headerText"));
        key(SOFT_RIGHT);
        assertTrue(texts(screen()).startsWith("Level 1|Level complete|"));
        assertEquals("Main menu", get(screen(), "footerText"));
        key(SOFT_LEFT);

        restartCanvas(false);
        MenuTest.open(2);
        assertEquals(texts(screen()), ((String) row.data) + "|");
    }

    @Test
    public void aLostLevelPlacesTheScoreAndOffersRestart() throws Exception {
        startLevel();
        Sprite2 p = player();
        // The same steps LevelTest takes to collect the 100-point pickup.
        p.animIndex = 3;
        moveTo(p, 216, 162);
        await("the score", () -> (Long) get(level(), "score") == 100);
        p.lives = 1;
        // With one life left, this spot ends the game instead of a respawn.
        moveTo(p, 310, 162);
        awaitResults();
        assertEquals("1:  100|", texts(screen()));
        key(SOFT_RIGHT);
        assertTrue(texts(screen()).startsWith("Level 0|Game over|Score: 100|"));
        assertEquals("Restart", get(screen(), "headerText"));
        assertEquals("Main menu", get(screen(), "footerText"));
        key(SOFT_RIGHT);
        awaitLevel(0);
        // Restarting after game over gives the level its own three lives, not the one that was
        // left.
        assertEquals("the level's own lives", 3, player().lives);
    }

    /** Takes the player to the exit and waits for the results. */
    static void finish() throws Exception {
        // The exit tile, the same point LevelTest uses.
        moveTo(player(), 452, 162);
        awaitResults();
    }

    static void awaitLevel(int n) throws Exception {
        // Checking both the level number and the loading flag avoids passing on the old level or a
        // half-loaded one.
        await("level " + n, () -> intOf(canvas, "state") == 1 && intOf(level(), "level") == n && !(Boolean) get(level(), "loading"));
    }
}
