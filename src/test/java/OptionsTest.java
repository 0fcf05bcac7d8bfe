import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 15, and when a sound counts as finished: only once it has played to its end
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest
{
    private static long musicStarted;

    @BeforeClass
    public static void start() {
        Game.start();
        Game.toWheel();
        musicStarted = System.currentTimeMillis();
    }

    @Test
    public void job15OptionsSetVolumeAndSound() {
        Game.openWheelItem(2);
        Game.waitFor(13);
        Game.paint();
        Game.press(Game.RIGHT);
        assertEquals(80, Game.soundVolume());
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals("the volume stops at 100", 100, Game.soundVolume());
        for (int i = 0; i < 6; i++) {
            Game.press(Game.LEFT);
        }
        assertEquals(0, Game.soundVolume());
        assertFalse("volume 0 is sound off", ((Boolean) Game.get("soundOn")).booleanValue());
        Game.press(Game.RIGHT);
        assertEquals(20, Game.soundVolume());
        assertTrue(((Boolean) Game.get("soundOn")).booleanValue());

        // The sound row: fire and left/right switch sound off (0) and on (60)
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("optionIndex"));
        Game.paint();
        Game.press(Game.FIRE);
        assertEquals(0, Game.soundVolume());
        Game.press(Game.LEFT);
        assertEquals(60, Game.soundVolume());
        assertTrue(((Boolean) Game.get("soundOn")).booleanValue());
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(2);
    }

    @Test
    public void soundFinishesOnlyAtItsEnd() {
        // The menu music (20 s) loops past its end
        Game.sleep(Math.max(0, musicStarted + 21000 - System.currentTimeMillis()));
        assertFalse(Game.canvas.sound.isFinished());
        // The song list stops it, which is no end, and a preview (10 s, no loop) starts 14 ticks
        // after a move
        Game.toSongList(0);
        assertNull(Game.player());
        assertFalse("stopped is not finished", Game.canvas.sound.isFinished());
        Game.press(Game.RIGHT);
        Game.waitUntil("the preview starts", () -> Game.player() != null);
        long previewStarted = System.currentTimeMillis();
        Game.sleep(8000);
        assertFalse("the preview plays", Game.canvas.sound.isFinished());
        Game.waitUntil("the preview ends", () -> Game.canvas.sound.isFinished());
        assertTrue(System.currentTimeMillis() - previewStarted >= 9500);
    }
}
