import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Jobs 1 and 5: a start loads the saved records; the clear-saves prompt resets them
public class LoadAndClearTest
{
    @Test
    public void startLoadsTheSaveAndClearSavesResetsIt() throws Exception {
        Game.start();
        // A save as the exit dialog writes it: lane score 500 on song 2, dance score 900 and a
        // lock on song 4. It goes in during the splash, before the logo screen loads it.
        assertEquals(0, DanceCanvas.gameState);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 10; i++) {
            out.writeInt(i == 4 ? 900 : 0);
            out.writeInt(i == 2 ? 500 : 0);
            out.writeBoolean(i == 4);
            out.writeBoolean(false);
        }
        RecordStore store = RecordStore.openRecordStore("jwyddata", true);
        store.addRecord(bytes.toByteArray(), 0, 100);
        store.closeRecordStore();

        Game.waitFor(1);
        Game.toWheel();
        DanceRecord[] rhythm = (DanceRecord[]) Game.get("rhythm");
        LegendRecord[] perfect = (LegendRecord[]) Game.get("perfect");
        assertEquals(500, perfect[2].bestScore);
        assertEquals(900, rhythm[4].bestScore);
        assertTrue(rhythm[4].locked);
        assertEquals("a returning player's wheel starts on item 1", 1, Game.num("sel1"));

        // New game with scores asks first; key 1 goes back to the wheel
        Game.openWheelItem(0);
        Game.waitFor(14);
        Game.paint();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(2);
        Game.press(Game.FIRE);
        Game.waitFor(14);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(3);
        rhythm = (DanceRecord[]) Game.get("rhythm");
        perfect = (LegendRecord[]) Game.get("perfect");
        assertEquals(0, perfect[2].bestScore);
        assertEquals(0, rhythm[4].bestScore);
        assertFalse(rhythm[4].locked);
        assertEquals(9, rhythm[9].difficulty);
        assertEquals(9, perfect[9].difficulty);
    }
}
