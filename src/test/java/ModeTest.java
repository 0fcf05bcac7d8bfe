/*
 * Walks the mode-select screen and the screens past it, in name order, on one game opened at mode
 * select (state 3). The turn helper presses a key and checks that sprite 16 plays until gameMode
 * flips between 0 and 1. It then checks that the sprite rests at frame 0 on the action for the new
 * mode, with sprites 14 and 15 hidden. Billing refuses every payment, so a locked mode goes to the
 * offer (state 18) until a test marks its item paid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 6, 7 and 8: mode select, the purchase screen and the first-run guides
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModeTest
{
    @BeforeClass
    public static void start() {
        Game.start();
        Game.toWheel();
        Game.openWheelItem(1);
        Game.waitFor(3);
    }

    private static void turn(int key) {
        int mode = Game.num("gameMode");
        Game.press(key);
        assertTrue(Game.ziye(16).isPlaying());
        Game.waitUntil("the turn ends", () -> Game.num("gameMode") != mode);
        // The action number equals the mode just turned to.
        assertEquals(mode == 0 ? 1 : 0, Game.ziye(16).getAction(0));
        assertEquals(0, Game.ziye(16).getFrame(0));
        assertFalse(Game.ziye(14).isVisible(0) || Game.ziye(15).isVisible(0));
        Game.paint();
    }

    @Test
    public void job06ModeSelectTurnsBetweenTheModes() {
        Game.paint();
        assertEquals(0, Game.num("gameMode"));
        Game.press(Game.RIGHT);
        assertTrue("lane play turns out through sprite 15", Game.ziye(15).isVisible(0));
        Game.waitUntil("the turn plays", () -> Game.ziye(16).getFrame(0) > 0);
        Game.paint();
        Game.press(Game.FIRE);
        assertEquals("no key while it turns", 3, DanceCanvas.gameState);
        Game.waitUntil("the turn ends", () -> Game.num("gameMode") == 1);
        turn(Game.UP);
        assertEquals(0, Game.num("gameMode"));
    }

    @Test
    public void job07PurchaseIsRefusedAndKey1ReturnsToModeSelect() {
        // While nothing is paid, FIRE on mode 0 and LEFT_SOFT on mode 1 both reach the offer, and
        // RIGHT_SOFT from the offer goes back to mode select.
        Game.press(Game.FIRE);
        Game.waitFor(18);
        Game.paint();
        Game.press(Game.FIRE);
        Game.paint();
        assertEquals("a refused payment stays on the offer", 18, DanceCanvas.gameState);
        assertFalse(Billing.isPaid(1));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(3);
        turn(Game.LEFT);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(18);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(3);
        turn(Game.DOWN);
    }

    @Test
    public void job08BoughtModesOpenTheirFirstRunGuides() {
        // With item 1 paid, FIRE on mode 0 opens state 17. With item 0 paid, FIRE on mode 1 opens
        // state 16, and LEFT_SOFT moves on from there to state 6.
        Billing.setPaid(1, true);
        Game.press(Game.FIRE);
        Game.waitFor(17);
        Game.paint();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(3);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(17);
        Game.press(Game.FIRE);
        Game.waitFor(5);
        Game.paint();

        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(3);
        turn(Game.RIGHT);
        Billing.setPaid(0, true);
        Game.press(Game.FIRE);
        Game.waitFor(16);
        Game.paint();
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(6);
        Game.paint();

        // With a dance score the guide is passed over
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(3);
        ((DanceRecord[]) Game.get("rhythm"))[3].bestScore = 10;
        // rhythm[3] is the record checked here: with a nonzero best, FIRE goes straight to state
        // 6.
        Game.press(Game.FIRE);
        Game.waitFor(6);
    }
}
