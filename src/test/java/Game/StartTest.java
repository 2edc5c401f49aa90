/*
 * Checks a first start's splash colours, read at the screen centre, and the GameScreen.keyState
 * bits that canvas keys set and clear.
 */
package Game;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The start as the MIDlet makes it, and the canvas's keys
public class StartTest {
    @Test
    public void firstStartShowsFourSplashesThenTheLanguagePage() throws Exception {
        Phone.firstStart();
        List colours = new ArrayList();
        // Runs until state 2 or 1000 frames, 20 ms apart, and keeps each new centre colour seen in
        // state 1 once, in order.
        for (int i = 0; i < 1000 && (i == 0 || Phone.state() != 2); i++) {
            Phone.frames(1);
            Integer centre = new Integer(Phone.pixel(88, 110));
            if (Phone.state() == 1 && !colours.contains(centre)) {
                colours.add(centre);
            }
            Thread.sleep(20);
        }
        // the logos 93, 94, 92 and 95, each a flat colour
        assertEquals("[5258400, 7879840, 2636960, 10501280]", colours.toString());
        assertEquals(2, MenuScreen.page);
    }

    @Test
    public void canvasKeysReachTheGameKeyBits() throws Exception {
        Phone.toMenu();
        Phone.screen.keyPressed(Phone.FIRE);
        Phone.screen.keyPressed(Phone.LEFT_SOFT);
        Phone.screen.keyPressed(Phone.RIGHT_SOFT);
        // FIRE, the left soft key and the right soft key map to bits 16, 32 and 64, and each
        // release clears only its own bit.
        assertEquals(16 | 32 | 64, GameScreen.keyState);
        Phone.screen.keyReleased(Phone.LEFT_SOFT);
        assertEquals(16 | 64, GameScreen.keyState);
        Phone.screen.keyReleased(Phone.FIRE);
        Phone.screen.keyReleased(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen.keyState);
    }
}
