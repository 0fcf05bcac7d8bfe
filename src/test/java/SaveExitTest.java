/*
 * Edits two best scores, confirms the exit dialog and reads the saved record back. The record
 * holds ten songs of 10 bytes each (dance int, lane int, two booleans), 100 bytes in all, so
 * offsets are counted in whole songs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 4: the exit dialog saves the records and ends the MIDlet
public class SaveExitTest
{
    @Test
    public void exitDialogSavesTheRecordsAndEndsTheMidlet() throws Exception {
        Game.start();
        Game.toWheel();
        ((DanceRecord[]) Game.get("rhythm"))[5].bestScore = 777;
        ((LegendRecord[]) Game.get("perfect"))[3].bestScore = 1234;
        Game.openWheelItem(5);
        assertTrue(((Boolean) Game.get("exitConfirm")).booleanValue());
        Game.paint();
        Game.press(Game.RIGHT_SOFT);
        assertFalse("key 1 closes the dialog", ((Boolean) Game.get("exitConfirm")).booleanValue());
        // FIRE and then LEFT_SOFT confirm the exit.
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Game.waitUntil("the MIDlet ends", () -> MIDletBridge.getMIDletContext(midlet) == null);

        RecordStore store = RecordStore.openRecordStore("jwyddata", false);
        byte[] record = store.getRecord(1);
        assertEquals(1, store.getNumRecords());
        assertEquals(100, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // Skipping 30 bytes passes songs 0 to 2, so the next two ints are song 3's scores.
        // Skipping 2 + 10 bytes then passes song 3's flags and all of song 4, reaching song 5's
        // dance score.
        in.skipBytes(3 * 10);
        assertEquals(0, in.readInt());
        assertEquals(1234, in.readInt());
        in.skipBytes(2 + 10);
        assertEquals(777, in.readInt());
    }
}
