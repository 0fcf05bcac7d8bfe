/*
 * Runs one MIDlet from launch through the splash, logo, wheel, help, about and a pause. The tests
 * share that run in name order, so each begins where the last one left off. Screens are told apart
 * by state number, as the assertions and waits show: 0 splash, 1 logo, 2 wheel, 12 help and 11
 * about.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 1, 2, 3, 16, 17 and 18, in one run of the MIDlet from its start
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void job01SplashThenLogo() {
        assertEquals(0, DanceCanvas.gameState);
        Game.paint();
        long started = System.currentTimeMillis();
        Game.waitFor(1);
        // The wait to reach state 1 measures the splash, which must take more than a second.
        assertTrue("the splash lasts 31 ticks", System.currentTimeMillis() - started > 1000);
        Game.paint();
    }

    @Test
    public void job02SoundChoiceOpensTheWheelOnceTheWipeIsDone() {
        Game.waitUntil("the wipe starts", () -> Game.num("logoStep") >= 2);
        // The sound keys are ignored until the wipe ends. FIRE skips the wipe and sets logoStep to
        // its last step, 24.
        Game.press(Game.LEFT_SOFT);
        assertEquals("the wipe is not done yet", 1, DanceCanvas.gameState);
        Game.press(Game.FIRE);
        assertEquals(24, Game.num("logoStep"));
        Game.paint();
        // LEFT_SOFT now turns sound on at volume 60 and moves to the wheel.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(2);
        assertTrue(((Boolean) Game.get("soundOn")).booleanValue());
        assertEquals(60, Game.soundVolume());
        assertNotNull("the menu music plays", Game.player());
        Game.paint();
    }

    @Test
    public void job03WheelTurnsBothWays() {
        assertEquals(0, Game.num("sel1"));
        // RIGHT from item 0 turns to item 5 with sel2 at 1, and keys are dropped until menuIdle.
        // UP turns back to 0 and 0.
        Game.press(Game.RIGHT);
        Game.waitUntil("the turn plays", () -> Game.ziye(2).getFrame(0) > 0);
        Game.press(Game.FIRE);
        assertEquals("no key while the wheel turns", 2, DanceCanvas.gameState);
        Game.waitUntil("the wheel stops", () -> ((Boolean) Game.get("menuIdle")).booleanValue());
        assertEquals(5, Game.num("sel1"));
        assertEquals(1, Game.num("sel2"));
        assertEquals(0, Game.ziye(2).getFrame(0));
        Game.press(Game.UP);
        Game.waitUntil("the wheel stops", () -> ((Boolean) Game.get("menuIdle")).booleanValue());
        assertEquals(0, Game.num("sel1"));
        assertEquals(0, Game.num("sel2"));
    }

    @Test
    public void job16HelpHasThreePages() {
        Game.openWheelItem(4);
        Game.waitFor(12);
        // Pages stop at both ends: UP on page 0 stays there, and three DOWNs end on page 2, the
        // last.
        Game.press(Game.UP);
        assertEquals(0, Game.num("helpPage"));
        for (int i = 0; i < 3; i++) {
            Game.press(Game.DOWN);
            Game.paint();
        }
        assertEquals(2, Game.num("helpPage"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(2);
    }

    @Test
    public void job17AboutReturnsOnKey1() {
        Game.openWheelItem(3);
        Game.waitFor(11);
        Game.paint();
        // FIRE does nothing on the about screen; only RIGHT_SOFT leaves it.
        Game.press(Game.FIRE);
        assertEquals(11, DanceCanvas.gameState);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(2);
    }

    @Test
    public void job18PauseMutesAndResumeGivesVolumeBack() {
        Game.canvas.hideNotify();
        assertFalse(DanceCanvas.canRun);
        assertEquals(0, Game.soundVolume());
        // Two reads 300 ms apart show tickCount frozen while paused. After showNotify the volume
        // is back at 60 and the count moves again.
        Game.sleep(300);
        int tick = Game.num("tickCount");
        Game.sleep(300);
        assertEquals("the loop has stopped", tick, Game.num("tickCount"));
        Game.canvas.showNotify();
        assertTrue(DanceCanvas.canRun);
        assertEquals(60, Game.soundVolume());
        Game.waitUntil("the loop runs again", () -> Game.num("tickCount") != tick);
    }
}
