/*
 * Checks frame stepping on a six-layer sprite loaded from /buttonpress.sprite. Each layer keeps
 * its own action, frame, loop flag, visibility and held flag, and nextFrame advances only the
 * layer it is given. A sprite-wide playing switch freezes stepping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The sprite rules the screens rest on, on the hit effect sprite (actions 0 and 1, six layers)
public class SpriteTest
{
    /**
     * Advances only the given layer, one frame per step.
     */
    private static void step(AnimatedSprite sprite, int layer, int times) {
        for (int i = 0; i < times; i++) {
            sprite.nextFrame(layer);
        }
    }

    @Test
    public void loopingLayersWrapAndOthersStopOnTheirLastFrame() {
        AnimatedSprite sprite = new AnimatedSprite("/buttonpress.sprite", null, 6);
        sprite.playAction(0, true, 0);
        sprite.playAction(1, false, 1);
        int frames = sprite.getFrameCount(0);
        assertTrue(frames > 1);
        // frames - 1 steps reach the last frame. One more step wraps a looping layer to 0, while a
        // once-only layer stepped past its count stays on its last frame.
        step(sprite, 0, frames - 1);
        assertEquals(frames - 1, sprite.getFrame(0));
        step(sprite, 0, 1);
        assertEquals("a loop goes back to frame 0", 0, sprite.getFrame(0));
        step(sprite, 1, sprite.getFrameCount(1) + 2);
        assertEquals("once stays on the last frame", sprite.getFrameCount(1) - 1, sprite.getFrame(1));
        assertEquals("other layers keep their own frame", 0, sprite.getFrame(2));
    }

    @Test
    public void aSpriteThatDoesNotPlayStandsStill() {
        AnimatedSprite sprite = new AnimatedSprite("/buttonpress.sprite", null, 6);
        // A new sprite is already playing, and layer 0 advances without any playAction call.
        assertTrue(sprite.isPlaying());
        sprite.setPlaying(false);
        step(sprite, 0, 2);
        assertEquals(0, sprite.getFrame(0));
        sprite.setPlaying(true);
        step(sprite, 0, 2);
        assertEquals(2, sprite.getFrame(0));
    }

    @Test
    public void setActionStartsAtFrame0AndKeepsTheLoopAndVisibility() {
        AnimatedSprite sprite = new AnimatedSprite("/buttonpress.sprite", null, 6);
        assertTrue("a new layer is visible", sprite.isVisible(3));
        sprite.playAction(0, true, 3);
        sprite.setVisible(false, 3);
        sprite.setHeld(true, 3);
        step(sprite, 3, 1);
        // setAction resets the layer to frame 0 but keeps the loop flag set by playAction, so a
        // full count of steps wraps back to 0.
        sprite.setAction(1, 3);
        assertEquals(1, sprite.getAction(3));
        assertEquals(0, sprite.getFrame(3));
        step(sprite, 3, sprite.getFrameCount(3));
        assertEquals("the loop flag stays", 0, sprite.getFrame(3));
        sprite.playAction(0, false, 3);
        assertFalse("playAction keeps visibility", sprite.isVisible(3));
        assertTrue(sprite.isHeld(3));
        assertFalse(sprite.isHeld(4));
        assertTrue(sprite.isVisible(4));
    }
}
