/*
 * Drives dance play through Game: the class setup starts the MIDlet once and reaches the dance
 * song list, and the tests run in name order on that one canvas, each starting where the one
 * before left it. The helpers stage a bar by writing the canvas's fields through reflection, enter
 * a chart row with keys and fire, while Game.pause and Game.resume stop and restart the loop
 * around the staging, so that no tick changes a value between set and assert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 12, 13 and 14 in dance play, and the rules they rest on
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DanceTest
{
    // Key values 0..3 are entered with up, down, left and right
    private static final int[] KEYS = { Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT };

    /**
     * Runs once for every test: after toSongList(1) the state is 6, the dance song list.
     */
    @BeforeClass
    public static void start() {
        Game.start();
        Game.toWheel();
        Game.toSongList(1);
    }

    /**
     * Reads song and patternIndex live on each call, so it follows the row the loop has moved on
     * to.
     */
    private static byte[] row() {
        return DanceCharts.patterns[Game.num("song")][Game.num("patternIndex")];
    }

    // Sets a bar after the lead-in on chart row index, nothing entered yet, the ball at ballX
    private static byte[] bar(int index, int ballX) {
        // barCount 3 puts the bar past the lead-in, which job12 waits out at barCount 2; judge 0
        // means not yet judged, as against -1 for a miss.
        Game.set("barCount", Integer.valueOf(3));
        Game.set("patternIndex", Integer.valueOf(index));
        Game.set("judge", Integer.valueOf(0));
        Game.set("matchedCount", Integer.valueOf(0));
        Game.set("ballX", Integer.valueOf(ballX));
        return row();
    }

    /**
     * Indexes KEYS by the cell, so a cell outside 0..3, such as the -1 of a rest row, throws.
     */
    private static void enter(byte[] row) {
        for (int i = 0; i < row.length; i++) {
            Game.press(KEYS[row[i]]);
        }
    }

    // Fires on a fully entered row with the ball at ballX; answers the score it added
    private static int fire(int ballX) {
        // Uses row 0 of the current song, so on song 0 each key of the {0, 0} row counts twice in
        // the returned score.
        byte[] row = bar(0, ballX);
        enter(row);
        int score = Game.num("score");
        Game.press(Game.FIRE);
        return Game.num("score") - score;
    }

    @Test
    public void job12BarsShowTheirKeysAndTheBallRuns() {
        // The first test by name order, so it opens song 0 from the list; it ends paused for the
        // staged tests that follow.
        Game.play(0);
        Game.paint();
        int ballX = Game.num("ballX");
        Game.waitUntil("the ball runs", () -> Game.num("ballX") != ballX);
        Game.waitUntil("the lead-in ends", () -> Game.num("barCount") >= 2);
        for (int i = 0; i < row().length; i++) {
            // Also passes any row whose first cell is 5.
            assertTrue("every slot holds a key 0..3", row()[i] >= 0 && row()[i] <= 3 || row()[0] == 5);
        }
        Game.paint();
        Game.pause();
    }

    @Test
    public void job12aKeysEnterTheRowInOrder() {
        byte[] row = bar(0, 100);
        Game.press(KEYS[row[0]]);
        assertEquals(1, Game.num("matchedCount"));
        // (row[1] + 1) % 4 always differs from row[1], so this key is wrong: 3 gives 0.
        Game.press(KEYS[(row[1] + 1) % 4]);
        assertEquals("a wrong key clears the entry", 0, Game.num("matchedCount"));
        enter(row);
        assertEquals(row.length, Game.num("matchedCount"));
        Game.paint();
        // Ball at 100 lies before every window the next test scores, so judge stays 0.
        Game.press(Game.FIRE);
        assertEquals("fire before the window is not taken", 0, Game.num("judge"));
    }

    @Test
    public void job12bFireWindowsScoreByTheBall() {
        // Song 0 row 0 has 2 keys: best at 185 gives 160, best again at 189 gives 200 with combo
        // 2, great at 178 gives 100 and resets combo, good gives 60, and 195 gives 0.
        Game.set("combo", Integer.valueOf(0));
        int keys = DanceCharts.patterns[Game.num("song")][0].length;
        assertEquals("best", 80 * keys, fire(185));
        assertEquals("a second best in a row", 100 * keys, fire(189));
        assertEquals(2, Game.num("combo"));
        Game.paint();
        assertEquals("great", 50 * keys, fire(178));
        assertEquals(0, Game.num("combo"));
        assertEquals("great", 50 * keys, fire(190));
        assertEquals("good", 30 * keys, fire(173));
        assertEquals("good", 30 * keys, fire(194));
        assertEquals("a miss", 0, fire(195));
        assertEquals(-1, Game.num("judge"));

        // Fire on a row not fully entered is a miss
        Game.set("combo", Integer.valueOf(3));
        // Nothing entered, matchedCount 0: fire is a miss, judge -1 and combo drops from 3 to 0.
        bar(0, 185);
        Game.press(Game.FIRE);
        assertEquals(-1, Game.num("judge"));
        assertEquals(0, Game.num("combo"));
    }

    @Test
    public void job12cABarLeftUnjudgedIsAMiss() {
        // Ball at 204 lets the bar run out unjudged once the loop resumes; barCount 4 marks the
        // next bar, patternIndex 0 turns to 1.
        bar(0, 204);
        Game.set("combo", Integer.valueOf(2));
        Game.resume();
        Game.waitUntil("the ball wraps", () -> Game.num("barCount") == 4);
        Game.pause();
        assertEquals(0, Game.num("combo"));
        assertEquals(3, Game.num("judgeImage"));
        assertEquals(1, Game.num("patternIndex"));

        // A rest bar counts no miss
        int rest = DanceCharts.patterns[Game.num("song")].length - 1;
        // Index 7, the last row {-1}; after it patternIndex wraps to 0 and combo keeps 2.
        bar(rest, 204);
        Game.set("combo", Integer.valueOf(2));
        Game.resume();
        Game.waitUntil("the ball wraps", () -> Game.num("barCount") == 4);
        Game.pause();
        assertEquals(2, Game.num("combo"));
        assertEquals(0, Game.num("patternIndex"));
    }

    // Ends the song with score and waits for the dance results
    private static void finish(int score) {
        // endSong puts the song half a second from its end; state 4 comes first, then fire brings
        // the grade.
        Game.set("score", Integer.valueOf(score));
        Game.endSong();
        Game.resume();
        Game.waitFor(4);
        Game.paint();
        Game.press(Game.FIRE);
        Game.waitUntil("the grade shows", () -> ((Boolean) Game.get("showGrade")).booleanValue());
        Game.paint();
    }

    @Test
    public void job13ResultsGradeUnlockAndKeepTheBest() {
        // 900 is asserted as rank 3; right soft key returns to the list, state 6.
        finish(900);
        assertEquals(3, Game.num("rank"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(6);

        DanceRecord[] rhythm = (DanceRecord[]) Game.get("rhythm");
        // Locked beforehand so that each unlock is seen to happen.
        rhythm[8].locked = true;
        rhythm[9].locked = true;
        Game.play(7);
        // play leaves the loop running; finish resumes it after setting the score.
        Game.pause();
        finish(35000);
        assertEquals(0, Game.num("rank"));
        assertEquals(35000, rhythm[7].bestScore);
        assertFalse("an S on song 7 unlocks song 8", rhythm[8].locked);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(6);

        Game.play(8);
        Game.pause();
        finish(50001);
        assertEquals(1, Game.num("rank"));
        assertFalse("an A on song 8 unlocks song 9", rhythm[9].locked);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(6);
    }

    @Test
    public void job13aAFlawlessPlayEndsInRankSAndUnlocks() {
        DanceRecord[] rhythm = (DanceRecord[]) Game.get("rhythm");
        rhythm[8].locked = true;
        Game.play(7);
        // Capped at 120 s; state 8 is dance play, as play waits for it in gameMode 1.
        long end = System.currentTimeMillis() + 120000;
        while (DanceCanvas.gameState == 8 && System.currentTimeMillis() < end) {
            Game.nextTick();
            // Each bar's keys entered, then fire with the ball in the best window
            if (Game.num("barCount") >= 2 && Game.num("judge") == 0 && row()[0] != 5) {
                if (Game.num("matchedCount") == 0) {
                    enter(row());
                } else if (Game.num("ballX") + 7 >= 188 && Game.num("ballX") + 7 <= 196) {
                    Game.press(Game.FIRE);
                }
            }
        }
        Game.waitFor(4);
        Game.press(Game.FIRE);
        Game.waitUntil("the grade shows", () -> ((Boolean) Game.get("showGrade")).booleanValue());
        // Every counted bar a best, all in one unbroken combo.
        assertEquals(Game.num("dancePerfects"), Game.num("maxCombo"));
        assertEquals(0, Game.num("rank"));
        assertFalse(rhythm[8].locked);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(6);
    }

    @Test
    public void job14InGameMenu() {
        // Down then fire opens state 13 or 12; either soft key returns to play, state 8.
        Game.play(2);
        Game.stopThenOpenMenu();
        Game.paint();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(13);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(8);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(12);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(8);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // Two downs from where the previous step left the menu read index 0.
        assertEquals(0, Game.num("menuIndex"));
        Game.press(Game.FIRE);
        // State 10 passes to 8 with the menu closed, and the song starts again.
        Game.waitFor(10);
        Game.waitFor(8);
        assertFalse(((Boolean) Game.get("inMenu")).booleanValue());
        Game.waitUntil("the song plays again", () -> Game.player() != null);
        // Right soft key stops the song; up then fire leads to state 2, where menu music plays.
        Game.press(Game.RIGHT_SOFT);
        assertNull("the song stops", Game.player());
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(2);
        assertNotNull("the menu music plays", Game.player());
    }
}
