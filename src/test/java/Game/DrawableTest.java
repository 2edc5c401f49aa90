/*
 * Checks that advance wraps from the last frame to the first and keeps the sequence value, and
 * that flip 2 mirrors a frame about its anchor.
 */
package Game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Frames of a sprite, and a frame drawn mirrored about its anchor
public class DrawableTest {
    @Test
    public void advanceStepsThroughTheFramesAndWraps() throws Exception {
        Phone.toMenu();
        Drawable flag = new Drawable(138, 116);
        assertEquals(7, flag.frameCount);
        // From frame 5 of 7, advance reaches 6 and then wraps to 0. sequence stays 5 because
        // advance restores it after setFrame overwrites it.
        flag.setFrame(5);
        flag.advance();
        assertEquals(6, flag.frameIndex);
        flag.advance();
        assertEquals(0, flag.frameIndex);
        assertEquals(5, flag.sequence);
    }

    @Test
    public void flipMirrorsTheFrameAboutTheAnchor() throws Exception {
        Phone.toMenu();
        // the throwing circle's line: 4 pixels wide, 40 to the right of the anchor
        Drawable line = new Drawable(140, 118);
        Phone.buffer.getGraphics().setColor(0);
        Phone.buffer.getGraphics().fillRect(0, 0, 176, 220);
        // The frame is drawn plain at columns 100 to 103 (60 + 40). Mirrored, it starts at 60 - 40
        // - 4 + 1 = 17, covering columns 17 to 20, so columns 16 and 21 stay black.
        line.draw(Phone.buffer.getGraphics(), 60, 100);
        line.flip = 2;
        line.draw(Phone.buffer.getGraphics(), 60, 100);
        assertEquals(0xffffff, Phone.pixel(100, 90));
        assertEquals(0xffffff, Phone.pixel(103, 90));
        assertEquals(0xffffff, Phone.pixel(17, 90));
        assertEquals(0xffffff, Phone.pixel(20, 90));
        assertEquals(0, Phone.pixel(16, 90));
        assertEquals(0, Phone.pixel(21, 90));
    }
}
