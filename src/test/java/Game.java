import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts _AMidlet in MicroEmulator, headless, and drives its canvas as a player does
final class Game
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int UP = '2';
    static final int DOWN = '8';
    static final int FIRE = '5';

    static DanceCanvas canvas;

    static DanceCanvas start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "_AMidlet"});
        waitUntil("the canvas", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        canvas = (DanceCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        return canvas;
    }

    // From the start through the splash and the logo, sound on, to the main wheel
    static void toWheel() {
        waitFor(1);
        waitUntil("the logo loads the save", () -> num("logoStep") >= 2);
        press(FIRE);
        press(LEFT_SOFT);
        waitFor(2);
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    // Turns the wheel to item and opens it
    static void openWheelItem(int item) {
        while (num("sel1") != item) {
            // Left raises sel1 by one, right lowers it
            press((item - num("sel1") + 6) % 6 <= 3 ? LEFT : RIGHT);
            waitUntil("the wheel stops", () -> ((Boolean) get("menuIdle")).booleanValue());
        }
        press(FIRE);
    }

    // From the wheel to a mode's song list (gameMode 0 lane, 1 dance), the mode bought
    static void toSongList(int mode) {
        Billing.setPaid(1 - mode, true);
        openWheelItem(1);
        waitFor(3);
        if (num("gameMode") != mode) {
            press(RIGHT);
            waitUntil("the mode turns", () -> num("gameMode") == mode && ziye(16).getFrame(0) == 0);
        }
        press(FIRE);
        if (DanceCanvas.gameState != 5 + mode) {
            press(FIRE);
        }
        waitFor(5 + mode);
    }

    // Chooses song on the song list, loads it and waits for its play state
    static void play(int song) {
        assertTrue("on a song list", DanceCanvas.gameState == 5 || DanceCanvas.gameState == 6);
        while (num("song") != song) {
            press(RIGHT);
        }
        waitUntil("the preview starts", () -> num("previewDelay") == 0);
        press(FIRE);
        waitFor(num("gameMode") == 0 ? 7 : 8);
    }

    // Stops the canvas's loop, as a pause does, so that a test can set a moment of play
    static void pause() {
        DanceCanvas.stopRunning();
        sleep(300);
    }

    // Starts the loop again, as showNotify does after a pause
    static void resume() {
        DanceCanvas.canRun = true;
        ((_AMidlet) MIDletBridge.getCurrentMIDlet()).startApp();
    }

    // Paints the current screen off-screen on the host's event thread, which paints the canvas
    // too, so that the two never draw at once; a region outside its image throws
    static void paint() {
        FutureTask<Object> task = new FutureTask<>(() -> {
            canvas.paint(Image.createImage(240, 320).getGraphics());
            return null;
        });
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(task);
        try {
            task.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int soundVolume() {
        return ((Integer) soundField("volume")).intValue();
    }

    // The sound that plays, or null once it has stopped or played to its end
    static Player player() {
        return (Player) soundField("player");
    }

    private static Object soundField(String name) {
        try {
            Field field = SoundPlayer.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas.sound);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Moves the song in play to half a second before its end, as if it had played that far
    static void endSong() {
        try {
            long length = MidiSystem.getSequence(Game.class.getResourceAsStream("/sound" + num("song") + ".mid")).getMicrosecondLength();
            player().setMediaTime(length - 500000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // In play: stops the song as key 1 does first, and the loop's ticks take that for no end of the
    // song; then key 1 opens the in-game menu
    static void stopThenOpenMenu() {
        canvas.sound.stop();
        sleep(300);
        assertFalse(((Boolean) get("songEnded")).booleanValue());
        press(RIGHT_SOFT);
        assertTrue(((Boolean) get("inMenu")).booleanValue());
    }

    // Waits for the loop's next tick and for its logic and paint to be done
    static void nextTick() {
        int tick = num("tickCount");
        waitUntil("a tick", () -> num("tickCount") != tick);
        sleep(15);
    }

    static AnimatedSprite ziye(int index) {
        return ((AnimatedSprite[]) get("ziye"))[index];
    }

    static void waitFor(int state) {
        waitUntil("state " + state, () -> DanceCanvas.gameState == state);
        assertEquals(state, DanceCanvas.gameState);
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) {
        try {
            Field field = DanceCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
