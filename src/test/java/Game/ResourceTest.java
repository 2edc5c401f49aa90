/*
 * Checks that a language change swaps the texts, that a cached resource is read again only once
 * its own group is unloaded, and how GameScreen.wrapText breaks lines.
 */
package Game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Texts, groups of resources and the wrapping of texts in the game's font
public class ResourceTest {
    @Test
    public void choosingALanguageSwitchesTheTexts() throws Exception {
        Phone.toMenu();
        assertEquals("Main menu", GameScreen.loadText(11));
        GameScreen.selectLanguage(1);
        assertEquals("Menu principal", GameScreen.loadText(11));
        assertEquals("Pause - appuyez sur une touche", GameScreen.pauseLines[0]);
    }

    @Test
    public void aResourceIsReadAgainOnlyAfterItsGroupIsUnloaded() throws Exception {
        Phone.toMenu();
        // Loaded with group 5, so unloading group 4 keeps the same object and unloading group 5
        // gives a new one.
        Image hud = ResourceLoader.loadImage(129, 5);
        ResourceLoader.unloadGroup(4);
        assertSame(hud, ResourceLoader.loadImage(129, 5));
        ResourceLoader.unloadGroup(5);
        assertNotSame(hud, ResourceLoader.loadImage(129, 5));
    }

    @Test
    public void textsWrapAtSpacesKeepingPunctuationAndLineBreaks() throws Exception {
        Phone.toMenu();
        // a letter is 6 pixels wide with its spacing, a space 5
        assertArrayEquals(new String[] {"aa bb", "cc"}, GameScreen.wrapText("aa bb cc", 30));
        // "aa bb" is 29 pixels and fits in 35, but "?" would then start a line alone, so the break
        // comes before bb, and "bb ?" is 23 pixels.
        assertArrayEquals(new String[] {"aa", "bb ?"}, GameScreen.wrapText("aa bb ?", 35));
        assertArrayEquals(new String[] {"aa", "", "bb"}, GameScreen.wrapText("aa\n\nbb", 100));
    }
}
