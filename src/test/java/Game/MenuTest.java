/*
 * Plays the game through Phone, pressing keys and running frames, and checks the menu pages, the
 * language and sound choices and the main menu items. Tests start from Phone.firstStart or
 * Phone.toMenu, which delete the saved record, and restartPastTheSplashes starts again over that
 * record to show what was saved.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// The menu: language, sound question and main menu items
public class MenuTest {
    // Moves the main menu's highlight to an item, by its place in the list
    private static void choose(int item) {
        // Counts from the first item, which is where Phone.toMenu leaves the highlight; item 0
        // fires at once.
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    // A new start, with none of the last run's values left in memory
    private static void restartPastTheSplashes() throws Exception {
        // Cleared so that language and sound after the restart can only come from the saved
        // record.
        GameScreen.selectedLanguage = -1;
        GameScreen.soundEnabled = false;
        Phone.restart();
        GameScreen.nextState = 0;
        Phone.frames(3);
    }

    @Test
    public void languageAndSoundChoicesAreKeptForTheNextStart() throws Exception {
        Phone.firstStart();
        GameScreen.nextState = 0;
        Phone.frames(3);
        assertEquals(2, MenuScreen.page);
        Phone.press(Phone.RIGHT);
        assertEquals("Français", GameScreen.loadText(0));
        Phone.press(Phone.FIRE);
        assertEquals(3, MenuScreen.page);
        // The left soft key answers page 3 and reaches the main menu, page 4, with sound on.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, MenuScreen.page);
        restartPastTheSplashes();
        // With a language saved, the restart opens at page 3, already in French.
        assertEquals(3, MenuScreen.page);
        assertEquals("Menu principal", GameScreen.loadText(11));
        assertTrue(GameScreen.soundEnabled);
    }

    @Test
    public void soundItemTogglesAndIsKept() throws Exception {
        Phone.toMenu();
        // Sound starts off, so one step down and FIRE turns it on.
        choose(1);
        assertTrue(GameScreen.soundEnabled);
        restartPastTheSplashes();
        assertTrue(GameScreen.soundEnabled);
    }

    @Test
    public void newGameStartsTheOpeningStory() throws Exception {
        Phone.toMenu();
        choose(0);
        Phone.frames(1);
        assertEquals(5, Phone.state());
        assertEquals(1, GameScreen.stage);
        assertEquals(4, GameScreen.lives);
    }

    @Test
    public void cheatOnTheAboutPageAddsTheEventChoice() throws Exception {
        Phone.toMenu();
        choose(3);
        assertEquals(8, MenuScreen.page);
        // Fourteen presses leave the cheat off, and only one more press of 56 turns it on.
        int[] wrong = {55, 49, 55, 51, 52, 51, 57, 55, 49, 55, 51, 52, 51, 56};
        for (int i = 0; i < wrong.length; i++) {
            Phone.press(wrong[i]);
        }
        assertFalse(GameScreen.cheatActive);
        Phone.press(56);
        assertTrue(GameScreen.cheatActive);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, MenuScreen.page);
        // UP, two RIGHT presses and FIRE start the event choice, giving state 4 at stage 2, as
        // Phone.play sets up.
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        assertEquals(4, Phone.state());
        assertEquals(2, GameScreen.stage);
    }

    @Test
    public void moreGamesAsksThePhoneToOpenTheStore() throws Exception {
        final String[] shown = new String[1];
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                shown[0] = text;
            }
        });
        Phone.toMenu();
        choose(4);
        // The text may come after choose returns, so this polls up to 100 times at 20 ms.
        for (int i = 0; i < 100 && shown[0] == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(shown[0], shown[0].endsWith("http://localhost/more-games"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.toMenu();
        choose(5);
        // Reads MIDlet's private destroyed flag by reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(Phone.midlet));
    }
}
