/*
 * Drives lane play through the game harness and checks how taps and holds are judged and scored,
 * then the results screen and the in-game menu. The tests run in name order and share one running
 * game. job09 leaves it on the song list, and job10 starts song 0 and pauses it. The job10a to
 * job10d tests then place single notes by hand into the paused lanes, so nothing moves between a
 * key and its check. Each placed note also resets the score, so every score assertion reads the
 * change made by that one judgement.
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

// Jobs 9, 10, 11 and 14 in lane play, and the judging rules they rest on
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaneTest
{
    /**
     * Runs once for the class and brings the game to the song list with song 0 selected, which
     * job09 expects.
     */
    @BeforeClass
    public static void start() {
        Game.start();
        Game.toWheel();
        Game.toSongList(0);
    }

    /**
     * Reads the lane array through the harness on each call, so it always sees the rings the
     * running game holds at that moment.
     */
    private static Track track(int lane) {
        return ((Track[]) Game.get("tracks"))[lane];
    }

    // Empties every lane, then puts one note at the head of lane; the score starts at score
    private static NoteEvent note(int lane, int length, int y, int score) {
        // Lanes 0 to 2 are drained through removeHead, so a note left by an earlier test can't be
        // judged, or counted as passing, in the next check.
        for (int i = 0; i < 3; i++) {
            while (!track(i).isEmpty()) {
                track(i).removeHead();
            }
        }
        Track track = track(lane);
        // With every lane empty, the slot at tail is reused in place. Only its length and height
        // are set here.
        NoteEvent note = track.notes[track.tail];
        note.length = length;
        note.position.y = y;
        // Moving tail on by nextIndex adds the slot to the lane, so this note becomes the lane's
        // only note and its head.
        track.tail = track.nextIndex(track.tail);
        // Set last, so each test's score assertions start from exactly this value.
        Game.set("score", Integer.valueOf(score));
        return note;
    }

    @Test
    public void job09SongListMovesWrapsAndPreviews() {
        Game.paint();
        // LEFT from song 0 wraps round to song 9, and DOWN from 9 wraps forward to 0.
        Game.press(Game.LEFT);
        assertEquals(9, Game.num("song"));
        Game.press(Game.DOWN);
        assertEquals(0, Game.num("song"));
        // A move stops the sound at once, and the preview starts only after a delay. Keys are
        // taken again only when previewDelay is back at 0, so the soft key below waits for that.
        assertNull(Game.player());
        Game.waitUntil("the preview starts", () -> Game.player() != null);
        Game.waitUntil("keys are taken again", () -> Game.num("previewDelay") == 0);
        Game.paint();
        // RIGHT_SOFT leaves for state 3, FIRE there reaches state 17, and a second FIRE reaches
        // state 5.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(3);
        assertNotNull("the menu music plays", Game.player());
        Game.press(Game.FIRE);
        Game.waitFor(17);
        Game.press(Game.FIRE);
        Game.waitFor(5);
    }

    @Test
    public void job10NotesFallIntoTheLanes() {
        Game.play(0);
        Game.paint();
        // Waits for whichever lane is fed first, since this test doesn't depend on which lane song
        // 0 uses first.
        Game.waitUntil("a note is fed", () -> !track(0).isEmpty() || !track(1).isEmpty() || !track(2).isEmpty());
        Track track = !track(0).isEmpty() ? track(0) : !track(1).isEmpty() ? track(1) : track(2);
        int y = track.notes[track.head].position.y;
        // A growing y is the note falling down the screen. track is effectively final, so the
        // lambda can read it.
        Game.waitUntil("it falls", () -> track.notes[track.head].position.y > y);
        Game.paint();
        // Paused here so the notes placed by hand in the tests that follow stay where they are
        // put.
        Game.pause();
    }

    @Test
    public void job10aTapsAreJudgedByTheirHeight() {
        // Height 260 is in the perfect window: the tap scores 100 and leaves its lane.
        note(0, 1, 260, 0);
        Game.press(Game.LEFT);
        assertEquals(1, Game.num("perfectHits"));
        assertEquals(100, Game.num("score"));
        assertTrue(track(0).isEmpty());
        // Height 240 is a great, worth 50.
        note(1, 1, 240, 0);
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("greatHits"));
        assertEquals(50, Game.num("score"));
        // Heights 200 and 280 lie on either side of the perfect window, and each is a good. The
        // second note resets the score, so 30 is one good's worth.
        note(2, 1, 200, 0);
        Game.press(Game.RIGHT);
        note(2, 1, 280, 0);
        Game.press(Game.RIGHT);
        assertEquals(2, Game.num("goodHits"));
        assertEquals(30, Game.num("score"));
        // At 100 the note is above every window, so its judgement stays -1, it stays in the lane
        // and nothing is scored.
        NoteEvent high = note(0, 1, 100, 0);
        Game.press(Game.LEFT);
        assertEquals(-1, high.judgement);
        assertFalse("a press outside every window leaves the note", track(0).isEmpty());
        assertEquals(0, Game.num("score"));
        Game.paint();
    }

    @Test
    public void job10bAHoldIsJudgedAgainByItsTailOnRelease() {
        // keyPressed alone keeps the key down until keyReleased below, so the hold is judged once
        // on the press and again on the release.
        NoteEvent hold = note(0, 3, 260, 0);
        Game.canvas.keyPressed(Game.LEFT);
        assertEquals(2, Game.num("perfectHits"));
        assertEquals(1, Game.num("streakNotes"));
        assertEquals(4, Game.num("bonusProgress"));
        assertFalse("a hold stays while held", track(0).isEmpty());
        assertTrue(Game.ziye(12).isHeld(0));
        Game.paint();
        // The tail sits length << 3 pixels above the head, the same measure the flawless-play test
        // uses. Here that is 290 - 24 = 266, inside the perfect window, so the release is a second
        // perfect.
        hold.position.y = 290;
        Game.canvas.keyReleased(Game.LEFT);
        assertEquals(3, Game.num("perfectHits"));
        assertEquals(100, Game.num("score"));
        assertTrue(track(0).isEmpty());

        // Released with its tail above every window: a miss, and the streak and bonus end
        note(1, 9, 255, 100);
        // Length 9 puts the tail at 255 - 72 = 183. A miss costs 10 points, taking 100 to 90.
        Game.canvas.keyPressed(Game.FIRE);
        Game.canvas.keyReleased(Game.FIRE);
        assertEquals(1, Game.num("missHits"));
        assertEquals(90, Game.num("score"));
        assertEquals(0, Game.num("streakNotes"));
        assertEquals(0, Game.num("bonusProgress"));
        assertTrue(track(1).isEmpty());
    }

    @Test
    public void job10cRemoveHeadPaysTimesTheBonusAndSkipsAnEmptyRing() {
        // With bonusCount 2, a perfect tap pays 300 from 0, three times the plain 100.
        note(2, 1, 260, 0);
        Game.set("bonusCount", Integer.valueOf(2));
        Game.press(Game.RIGHT);
        assertEquals(300, Game.num("score"));
        // The lane is empty after the tap, so removeHead must leave head where it was and pay
        // nothing.
        int head = track(2).head;
        track(2).removeHead();
        assertEquals(head, track(2).head);
        assertEquals(300, Game.num("score"));
        // Reset so the later tests score without the bonus.
        Game.set("bonusCount", Integer.valueOf(0));
    }

    @Test
    public void job10dAPassingNoteIsOneMissAndAnEmptyLaneIsNone() {
        // The tap at 272 is left unpressed. Once play resumes it falls past the windows and counts
        // once as a miss, taking 100 to 90.
        note(0, 1, 272, 100);
        int misses = Game.num("missHits");
        Game.resume();
        Game.waitUntil("the tap passes", () -> Game.num("missHits") == misses + 1);
        Game.pause();
        assertEquals(90, Game.num("score"));
        // A note is placed and removed at once, leaving the lane empty, so half a second of play
        // must add no miss.
        note(0, 0, 0, 100);
        track(0).removeHead();
        Game.resume();
        Game.sleep(500);
        Game.pause();
        assertEquals(misses + 1, Game.num("missHits"));

        // An unpressed hold is one miss as it leaves, not one a tick on its way
        note(0, 3, 272, 100);
        // A hold of length 3 at 272 has passed by completely within a second. It counts as one
        // miss and one 10-point loss.
        Game.resume();
        Game.sleep(1000);
        Game.pause();
        assertTrue(track(0).isEmpty());
        assertEquals(misses + 2, Game.num("missHits"));
        assertEquals(90, Game.num("score"));
    }

    @Test
    public void job11ResultsCountUpGradeAndKeepTheBest() {
        // note empties the lanes and sets 21500 as the final score before the song is ended.
        note(0, 0, 0, 21500);
        Game.endSong();
        Game.resume();
        Game.waitFor(15);
        Game.paint();
        // State 15 ignores RIGHT_SOFT while the score counts up. FIRE jumps shownScore straight to
        // the total.
        Game.press(Game.RIGHT_SOFT);
        assertEquals("no leaving during the count-up", 15, DanceCanvas.gameState);
        Game.press(Game.FIRE);
        assertEquals(21500, Game.num("shownScore"));
        Game.waitUntil("the grade shows", () -> ((Boolean) Game.get("showGrade")).booleanValue());
        Game.paint();
        // A score of 21500 grades as rank 1 and becomes song 0's best lane score.
        assertEquals(1, Game.num("rank"));
        assertEquals(21500, ((LegendRecord[]) Game.get("perfect"))[0].bestScore);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(5);
    }

    @Test
    public void job11aAFlawlessPlayEndsInRankS() {
        // A bot plays song 7, reading each lane's head once a tick. A two-minute cap stops the
        // loop if the song never leaves state 7.
        Game.play(7);
        int[] keys = { Game.LEFT, Game.FIRE, Game.RIGHT };
        boolean[] held = new boolean[3];
        long end = System.currentTimeMillis() + 120000;
        while (DanceCanvas.gameState == 7 && System.currentTimeMillis() < end) {
            Game.nextTick();
            // Each note pressed in its best window, each hold let go with its tail in it
            for (int i = 0; i < 3; i++) {
                NoteEvent note = track(i).notes[track(i).head];
                // A held lane lets go once its tail, length << 3 above the head, reaches 250. A
                // free lane presses when its head is between 250 and 274, and a tap of length 1 is
                // released at once.
                if (held[i] && note.position.y - (note.length << 3) >= 250) {
                    Game.canvas.keyReleased(keys[i]);
                    held[i] = false;
                } else if (!held[i] && !track(i).isEmpty() && note.position.y >= 250 && note.position.y <= 274) {
                    Game.canvas.keyPressed(keys[i]);
                    held[i] = note.length > 1;
                    if (!held[i]) {
                        Game.canvas.keyReleased(keys[i]);
                    }
                }
            }
        }
        Game.waitFor(15);
        // There is no miss, great or good over the whole song, and that grades as rank 0.
        assertEquals(0, Game.num("missHits") + Game.num("greatHits") + Game.num("goodHits"));
        Game.press(Game.FIRE);
        Game.waitUntil("the grade shows", () -> ((Boolean) Game.get("showGrade")).booleanValue());
        assertEquals(0, Game.num("rank"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(5);
    }

    @Test
    public void job14InGameMenu() {
        // Song 1 is stopped and the menu opened. UP lands on item 3, so two DOWNs wrap round to
        // item 1.
        Game.play(1);
        Game.stopThenOpenMenu();
        Game.paint();
        Game.press(Game.UP);
        assertEquals(3, Game.num("menuIndex"));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Item 1 opens state 13 and item 2 opens state 12. RIGHT_SOFT from each returns to the
        // menu in state 7 with inMenu still set.
        Game.waitFor(13);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(7);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(12);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(7);
        assertTrue(((Boolean) Game.get("inMenu")).booleanValue());
        Game.press(Game.UP);
        Game.press(Game.UP);
        // Item 0 resumes the song: the game passes through state 9 then state 7, the menu closes
        // and the song plays again.
        Game.press(Game.FIRE);
        Game.waitFor(9);
        Game.waitFor(7);
        assertFalse(((Boolean) Game.get("inMenu")).booleanValue());
        Game.waitUntil("the song plays again", () -> Game.player() != null);

        // Job 18 in play: a pause opens the menu and stops the song
        Game.canvas.hideNotify();
        assertTrue(((Boolean) Game.get("inMenu")).booleanValue());
        assertNull("the song stops", Game.player());
        // After showNotify, UP and FIRE leave for state 2 with the menu music, and all three lanes
        // are left empty.
        Game.canvas.showNotify();
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(2);
        Game.waitUntil("the menu music plays", () -> Game.player() != null);
        assertTrue(track(0).isEmpty() && track(1).isEmpty() && track(2).isEmpty());
    }
}
