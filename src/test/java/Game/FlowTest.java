/*
 * Follows the game between states using the Phone helper: through stories into events, to the
 * ending, to game over and through the in-game menu. Private fields and emulator state are read by
 * reflection. Other tests cover the save point surviving a restart, stored sound settings, pausing
 * while hidden, and a scrolling message box.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The game played through: stories, lives, the save point, the in-game menu, pause and message boxes
public class FlowTest {
    /**
     * Reads a private field by reflection; passing null as of reads a static field.
     */
    private static Object field(Class owner, String name, Object of) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    // Goes through a story with fire; returns the state it leads to
    private static int readStory() throws Exception {
        // Presses fire every 10 frames until the state leaves 5, with at most 100 presses.
        for (int i = 0; i < 100 && Phone.state() == 5; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(10);
        }
        return Phone.state();
    }

    @Test
    public void storiesLeadThroughTheSixEventsInOrderToTheEnding() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        // The stage each story leads to, in order.
        int[] events = {0, 5, 2, 1, 4, 3};
        for (int story = 1; story <= 6; story++) {
            if (story > 1) {
                // as an event won hands on to its story
                GameScreen.stage = story;
                GameScreen.nextState = 5;
                Phone.frames(1);
            }
            assertEquals(4, readStory());
            assertEquals(events[story - 1], GameScreen.stage);
        }
        // Stage 7's story is the last one, and it leads back to state 2 on main-menu page 4.
        GameScreen.stage = 7;
        GameScreen.nextState = 5;
        Phone.frames(1);
        assertEquals(2, readStory());
        assertEquals(4, MenuScreen.page);
    }

    @Test
    public void musicPlaysInTheStoriesWhenSoundIsOn() throws Exception {
        Phone.toMenu();
        GameScreen.setSoundEnabled(true);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        // The emulator's player list is cleared, so afterwards it holds only players started by
        // the story pages.
        List players = (List) field(MIDletBridge.class, "players", null);
        players.clear();
        // the fourth page of the opening story has its tune
        for (int page = 0; page < 3; page++) {
            Phone.press(Phone.FIRE);
            Phone.frames(10);
        }
        assertEquals(1, players.size());
        Player tune = (Player) players.get(0);
        assertEquals(Player.STARTED, tune.getState());
        // the tune's end, as the sequencer reports it, reaches the game's listener
        ((MetaEventListener) tune).meta(new MetaMessage(47, new byte[0], 0));
    }

    @Test
    public void aTunePlaysAgainInItsOwnSlotAfterAnEarlierOneStopped() throws Exception {
        Phone.toMenu();
        int first = SoundManager.loadSound(ResourceLoader.loadData(104, 1));
        // Loads two tunes and stops the first, then expects playLoadedSound on the second to
        // return 1.
        int second = SoundManager.loadSound(ResourceLoader.loadData(105, 1));
        SoundManager.stopLoadedSound(first);
        assertEquals(1, SoundManager.playLoadedSound(second, false));
        SoundManager.releaseAll();
    }

    @Test
    public void losingWithNoLivesLeftEndsTheGame() throws Exception {
        Phone.play(5);
        // With no lives left, losing leads to state 6, and the left softkey there goes back to the
        // main menu.
        GameScreen.lives = 0;
        for (int i = 0; i < 5000 && Phone.state() == 4; i++) {
            Phone.press(GameScreen.boxVisible ? Phone.FIRE : 0);
        }
        Phone.frames(1);
        assertEquals(6, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        Phone.frames(1);
        assertEquals(2, Phone.state());
        assertEquals(4, MenuScreen.page);
    }

    @Test
    public void savePointIsContinuedAfterARestart() throws Exception {
        Phone.toMenu();
        GameScreen.newGame();
        // Reaches story 6 with 2 lives, and fire passes the save point.
        GameScreen.lives = 2;
        GameScreen.stage = 6;
        GameScreen.nextState = 5;
        Phone.frames(1);
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        // Changes lives and clears savedState in memory, so after the restart the values can only
        // come from what was stored.
        GameScreen.lives = 4;
        GameScreen.savedState = -1;
        Phone.restart();
        GameScreen.nextState = 0;
        Phone.frames(3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        assertEquals(5, Phone.state());
        assertEquals(6, GameScreen.stage);
        assertEquals(2, GameScreen.lives);
        assertEquals(4, readStory());
        // Continuing resumes story 6 with 2 lives, and reading it on leads to stage 3.
        assertEquals(3, GameScreen.stage);
    }

    @Test
    public void inGameMenuResumesSetsSoundAndQuitsToTheMainMenu() throws Exception {
        Phone.play(5);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GameScreen.level.inMenu);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.level.inMenu);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameScreen.soundEnabled);
        // Clears the setting in memory, so loadGame can restore it only if the in-game menu saved
        // it.
        GameScreen.soundEnabled = false;
        GameScreen.loadGame();
        assertTrue(GameScreen.soundEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        assertEquals(2, Phone.state());
        assertEquals(4, MenuScreen.page);
    }

    @Test
    public void inGameMenuExitEndsTheMidlet() throws Exception {
        Phone.play(5);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GameScreen.level.inMenu);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertTrue(((Boolean) field(MIDlet.class, "destroyed", Phone.midlet)).booleanValue());
    }

    @Test
    public void hiddenGamePausesUntilAKeyIsPressed() throws Exception {
        Phone.play(5);
        Phone.press(Phone.FIRE);
        // While hidden, frames do not move the player. After showNotify the game stays paused
        // until a key is pressed.
        Phone.screen.hideNotify();
        int x = LevelScene.player.x;
        Phone.frames(10);
        assertEquals(x, LevelScene.player.x);
        Phone.screen.showNotify();
        Phone.frames(10);
        assertEquals(x, LevelScene.player.x);
        Phone.press(Phone.LEFT);
        Phone.frames(1);
        assertTrue(LevelScene.player.x > x);
    }

    @Test
    public void longMessageBoxScrollsWithUpAndDown() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.boxVisible);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // boxScroll is private and read by reflection: two downs scroll to 2, and one up returns
        // to 1.
        assertEquals(new Integer(2), field(GameScreen.class, "boxScroll", null));
        Phone.press(Phone.UP);
        assertEquals(new Integer(1), field(GameScreen.class, "boxScroll", null));
    }
}
