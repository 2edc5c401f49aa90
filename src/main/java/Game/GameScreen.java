/*
 * Runs a phone game's single screen as a state machine: update() switches states when nextState
 * differs from state, changeState() frees the old state's resources and sets up the new one, and
 * paint() draws whatever the current state owns. Key presses become bit masks in keyState and
 * lastKey, and each update reads them through input. The same class draws bitmap-font text, wraps
 * it into lines, plays scripted story pages, shows a scrolling text box, drives one sound slot,
 * and stores progress in a record store. Nearly all state is static and shared with the menu and
 * level code.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Resources are loaded under the current resourceGroup, so code must set that group before
 * loading; changeState later frees whole groups with ResourceLoader.unloadGroup.
 */
public final class GameScreen extends GameView {
    public static Asterix4 midlet;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Tracks whether the screen is shown, so hideScreen and showScreen only act on a real change.
     */
    private static boolean visible = true;
    /**
     * Bits of the keys held now: pressKey sets them and releaseKey clears them.
     */
    public static int keyState;
    /**
     * The key bits for the current update, copied from lastKey at the start of update().
     */
    public static int input;
    /**
     * The bits of the latest press, kept until an update has seen them, so a press between ticks
     * still reaches the game.
     */
    private static int lastKey;
    /**
     * Height in pixels of the black bars painted from the top and bottom edges; in state 4 it
     * shrinks by 32 each update.
     */
    public static int fadeHeight = 0;
    private static boolean paused;
    public static String[] pauseLines;
    private static MenuScreen menu;
    public static LevelScene level;
    /**
     * Chooses where start-up leads: 1 means splash screens and then the menu, any other value is
     * used directly as the state after state 0.
     */
    private static int bootMode = 1;
    public static int stage = 0;
    public static int score = 0;
    public static int bonus = 0;
    public static int menuPage = 2;
    /**
     * Starts at -1 so the first update always differs from nextState and runs changeState.
     */
    private static int state = -1;
    public static int nextState;
    /**
     * The state and stage written to the save record as a checkpoint; -1 means no checkpoint.
     */
    public static int savedState = -1;
    public static int savedStage = 0;
    public static int lives = 4;
    public static int health = 4;
    public static int itemCount = 0;
    public static int keyCount = 0;
    public static int secretCount = 0;
    /**
     * First wrapped story line on screen; it moves forward one page at a time.
     */
    private static int storyScroll;
    private static int storyPageLines;
    /**
     * Offset of the current step in the stage's script row, always a multiple of 8.
     */
    private static int storyStep;
    /**
     * Updates left before the story moves on once the last page has been confirmed.
     */
    private static int storyDelay;
    private static Image storyPicture = null;
    private static Image storyOverlay;
    private static int storyOverlayOffset;
    private static Image storyPortrait;
    /**
     * Ids of the images now loaded for the story, so a step that repeats an id does not load it
     * again; -1 means none.
     */
    private static int pictureId = -1;
    private static int overlayId = -1;
    private static int portraitId = -1;
    private static String[] storyLines;
    // Story scripts, 8 ints per step: text, picture, overlay, overlay offset, portrait, sound, next state, parameter
    private static final int[][] storyScripts = {
        {-1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, 0, 85, -1, -1, -1, -1, -1, -1, 0, -1, 104, -1, -1, -1, -1, -1, 0, 85, -1, -1, -1, -1, -1, -1, 0, 88, -1, -1, -1, -1, -1, -1, 0, 85, -1, -1, -1, -1, -1, -1, 0, 88, -1, -1, -1, -1, -1, -1, 0, 85, -1, -1, -1, -1, -1, -1, 0, 86, -1, -1, -1, -1, -1, -1, 0, 85, -1, 4, 6, },
        {40, -1, -1, 0, 88, -1, -1, -1, 41, -1, -1, 0, 85, -1, -1, -1, 42, -1, -1, 0, 88, -1, -1, -1, 43, -1, -1, 0, -1, 105, -1, -1, 44, -1, -1, 35, -1, -1, 4, 0, },
        {45, -1, -1, 35, -1, -1, 4, 5, },
        {46, -1, -1, 35, -1, -1, 4, 2, },
        {47, -1, -1, 35, -1, -1, 4, 1, },
        {48, -1, -1, 0, 86, -1, -1, -1, 49, -1, -1, 0, 90, -1, -1, -1, 50, -1, -1, 0, 86, -1, -1, -1, 51, -1, -1, 0, 90, -1, -1, -1, 52, -1, -1, 0, 86, -1, -1, -1, 53, -1, -1, 0, 86, -1, -1, -1, 54, -1, -1, 0, 89, -1, -1, -1, 55, -1, -1, 0, 88, -1, 4, 4, },
        {56, -1, -1, 0, 91, -1, -1, -1, 57, -1, -1, 0, -1, 106, 4, 3, },
        {58, -1, -1, 0, 87, -1, -1, -1, 59, -1, -1, 0, -1, -1, -1, -1, 60, -1, -1, 0, -1, -1, 2, 4, },
    };
    /**
     * Read position in fontData while the header is parsed; afterwards it is where the glyph index
     * table starts.
     */
    public static int fontIndexOffset;
    public static short[] fontData;
    public static Image fontImage;
    public static int fontFormat;
    public static int spaceWidth;
    public static int charSpacing;
    public static int lineHeight;
    public static int fontAscent;
    public static int fontDescent;
    public static int fontHeight;
    /**
     * Scratch output of loadGlyph: each call overwrites these for one character, so they are valid
     * only until the next call.
     */
    public static int glyphX;
    public static int glyphY;
    public static int glyphWidth;
    public static int glyphHeight;
    public static int glyphOffsetY;
    /**
     * A space just before one of these characters is never used as a line break.
     */
    private static final char[] noBreakChars = {':', '?', '!'};
    /**
     * Position of the next entry in splashSequence; each splash uses three entries.
     */
    private int splashIndex = 0;
    private Image splashImage = null;
    private long splashEndTime = 0;
    private int splashColor = 0;
    // Splash screens: image id, background colour, duration in ms
    private int[] splashSequence = {93, 16777215, 2000, 94, 16777215, 2000, 92, 16777215, 2000, 95, 16777215, 2000};
    /**
     * While true, update scrolls the text box and paint draws it over the current state; every
     * state change clears it.
     */
    public static boolean boxVisible;
    public static Image boxSideImage;
    public static Image boxEdgeImage;
    /**
     * How many wrapped lines the box shows at once; boxScroll is the first one shown.
     */
    private static int boxPageLines;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxScroll;
    private static String[] boxLines;
    public static boolean soundEnabled = false;
    /**
     * soundLoaded means soundHandle holds a loaded sound; soundPlaying means it has been started.
     */
    private static boolean soundLoaded = false;
    private static boolean soundPlaying = false;
    private static int soundHandle = -1;
    /**
     * Id of the last sound loaded; stopSound(false) keeps it so reloadSound can load the same
     * sound again.
     */
    private static int soundId = -1;
    // Key codes of the cheat sequence entered on the menu
    private static final int[] cheatCode = {55, 49, 55, 51, 52, 51, 56, 56};
    /**
     * How many keys of cheatCode have been matched in a row.
     */
    private static int cheatIndex;
    public static boolean cheatActive;
    public static Random random;
    /**
     * Group tag passed to ResourceLoader by loadImage and loadData; loadText always uses group 0.
     */
    public static int resourceGroup = 0;
    /**
     * -1 until a language is chosen; it is stored in the save record.
     */
    public static int selectedLanguage = -1;
    public static Drawable softkeyIcons;
    /**
     * Frame numbers of the softkey icons drawn in the bottom corners; -1 hides that corner.
     */
    public static int leftSoftkey = -1;
    public static int rightSoftkey = -1;
    
    /**
     * Resets the counters for a fresh run and goes to stage 1 through the story state (5), so the
     * story plays before any level.
     */
    public static void newGame() {
        fadeHeight = 0;
        score = 0;
        bonus = 0;
        lives = 4;
        health = 4;
        itemCount = 0;
        keyCount = 0;
        secretCount = 0;
        nextState = 5;
        stage = 1;
    }
    
    /**
     * Caps lives at 4, the same value newGame starts with.
     */
    public static void gainLife() {
        if (lives < 4) {
            lives++;
        }
    }
    
    /**
     * Losing a life refills health to 4; once lives is already 0, the game-over state (6) is
     * requested instead.
     */
    public static void loseLife() {
        if (lives > 0) {
            lives--;
            health = 4;
        } else {
            nextState = 6;
        }
    }
    
    /**
     * Sets up one story step from the 8 ints at offset in the current stage's script: text id,
     * picture, overlay, overlay offset, portrait, sound, next state and parameter.
     */
    private static void showStoryStep(int offset) {
        // Portraits are loaded under group 1, which endStory does not unload, while the story
        // pictures use group 4.
        resourceGroup = 1;
        int entry = storyScripts[stage][offset + 4];
        if (entry != portraitId) {
            portraitId = entry;
            if (entry == -1) {
                storyPortrait = null;
            } else {
                storyPortrait = loadImage(entry);
            }
        }
        resourceGroup = 4;
        // A picture id of -1 keeps the previous picture on screen, unlike the overlay and
        // portrait, where -1 clears the image.
        if ((entry = storyScripts[stage][offset + 1]) != -1 && entry != pictureId) {
            pictureId = entry;
            storyPicture = loadImage(entry);
        }
        if ((entry = storyScripts[stage][offset + 2]) != overlayId) {
            overlayId = entry;
            if (entry == -1) {
                storyOverlay = null;
            } else {
                storyOverlay = loadImage(entry);
            }
            storyOverlayOffset = storyScripts[stage][offset + 3];
        }
        entry = storyScripts[stage][offset + 0];
        String string = loadText(entry);
        // For the step whose text id is 57, a second text is appended and the pending state and
        // stage are saved as the checkpoint.
        if (entry == 57) {
            string = string + "\n\n" + loadText(5);
            savedState = nextState;
            savedStage = stage;
            saveGame();
        }
        // Text width leaves 2 and 18 pixels of margin and, when a portrait is shown, the portrait
        // width plus 2.
        int textWidth = screenWidth - 2 - 18;
        if (storyPortrait != null) {
            textWidth -= storyPortrait.getWidth() + 2;
        }
        storyLines = wrapText(string, textWidth);
        // A step with a sound id loads it and starts it once; updateStory stops it when the step
        // ends.
        if ((entry = storyScripts[stage][offset + 5]) != -1) {
            playSound(entry);
            playBackground(false);
        }
        storyScroll = 0;
        storyDelay = 0;
        int top = 2;
        if (storyPicture != null) {
            // With a picture, text starts below the picture and its two edge strips: 2 + 2 × edge
            // height + picture height.
            top = 2 + ((boxEdgeImage.getHeight() << 1) + storyPicture.getHeight());
        }
        // Rows that fit below top; for example 300 − 82 = 218 pixels with lineHeight 16 gives 13
        // lines per page.
        storyPageLines = (screenHeight - top) / lineHeight;
        // Setting softkey 5 also marks the step as waiting for the player; updateStory checks it.
        rightSoftkey = 5;
    }
    
    /**
     * The left softkey is hidden for the whole story; showStoryStep sets the right one.
     */
    private static void startStory() {
        storyStep = 0;
        showStoryStep(storyStep);
        leftSoftkey = -1;
    }

    /**
     * Drops the text and images and resets the ids to -1, so the next story loads its images again
     * instead of reusing freed ones.
     */
    private static void endStory() {
        for (int i = 0; i < storyLines.length; i++) {
            storyLines[i] = null;
        }
        storyLines = null;
        storyPortrait = null;
        storyPicture = null;
        storyOverlay = null;
        portraitId = -1;
        pictureId = -1;
        overlayId = -1;
        ResourceLoader.unloadGroup(4);
    }

    /**
     * Keys with bits 0x50 (fire, key 5 or the right softkey) page through the text. After the last
     * page the softkey is hidden and 10 updates pass before the step's next state is applied or
     * the next step starts.
     */
    private static void updateStory() {
        if (rightSoftkey == 5) {
            if ((input & 0x50) == 0) {
                return;
            }
            boolean finished = true;
            // With 25 lines and 10 per page, storyScroll goes 0, 10, 20; at 20, 20 + 10 is not
            // below 25, so that page is the last.
            if (storyLines.length > storyPageLines && storyScroll + storyPageLines < storyLines.length) {
                storyScroll += storyPageLines;
                finished = false;
            }
            if (finished) {
                rightSoftkey = -1;
                storyDelay = 10;
            }
        } else if (--storyDelay == 0) {
            stopBackground();
            stopSound(true);
            int next = storyScripts[stage][storyStep + 6];
            if (next != -1) {
                nextState = next;
                // Next state 4 plays a level whose stage is the step's parameter; any other state
                // clears the checkpoint, saves, and takes the parameter as the menu page.
                if (next == 4) {
                    stage = storyScripts[stage][storyStep + 7];
                } else {
                    savedState = -1;
                    saveGame();
                    menuPage = storyScripts[stage][storyStep + 7];
                }
            } else {
                // A step with no next state moves on to the following 8 ints in the same row.
                storyStep += 8;
                showStoryStep(storyStep);
            }
        }
    }

    /**
     * Draws the picture between two tiled edge strips, with the overlay bottom-centred on it and
     * raised by its offset, then the visible page of text below.
     */
    private static void paintStory(Graphics graphics) {
        graphics.setColor(2692629);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = 2;
        if (storyPicture != null) {
            for (int x = 0; x < screenWidth; x += boxEdgeImage.getWidth()) {
                graphics.drawImage(boxEdgeImage, x, 2, 20);
            }
            int pictureY = 2 + boxEdgeImage.getHeight();
            graphics.drawImage(storyPicture, screenWidth >> 1, pictureY, 17);
            int bottom = pictureY + storyPicture.getHeight();
            if (storyOverlay != null) {
                graphics.drawImage(storyOverlay, screenWidth >> 1, bottom - storyOverlayOffset, 33);
            }
            for (int x = 0; x < screenWidth; x += boxEdgeImage.getWidth()) {
                graphics.drawImage(boxEdgeImage, x, bottom, 20);
            }
            y = bottom + boxEdgeImage.getHeight();
        } else if (storyPageLines > storyLines.length) {
            // Without a picture, text that fits on one page is centred vertically.
            y = (screenHeight - storyLines.length * lineHeight) >> 1;
        }
        if (storyPortrait != null) {
            // With a portrait, text is left-aligned just right of it (anchor TOP|LEFT); without
            // one it is centred on the screen (HCENTER|TOP).
            drawLines(graphics, storyLines, storyScroll, storyScroll + storyPageLines, storyPortrait.getWidth() + 4, y, 20);
            y += 2;
            if (storyPicture == null) {
                // Without a picture, the portrait is centred vertically at the left edge
                // (VCENTER|LEFT).
                graphics.drawImage(storyPortrait, 2, screenHeight >> 1, 6);
            } else {
                graphics.drawImage(storyPortrait, 2, y, 20);
            }
        } else {
            drawLines(graphics, storyLines, storyScroll, storyScroll + storyPageLines, screenWidth >> 1, y, 17);
        }
    }

    /**
     * Reads a short count followed by that many shorts; any failure, including a short resource,
     * becomes a RuntimeException naming the cause.
     */
    static short[] loadShorts(int id) {
        try {
            DataInputStream in = openData(id);
            short[] values = new short[in.readShort()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readShort();
            }
            in.close();
            return values;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load: " + e);
        }
    }

    // Font header: format, packed line metrics, ascent/descent; glyph index table follows
    private static void initFont(Image image, short[] data) {
        // Parses the three-short header. Example: metrics 0x3210 gives lineHeight 16, charSpacing
        // 2 and spaceWidth 3; the heights short packs ascent in the low byte and descent in the
        // high byte.
        fontImage = image;
        fontData = data;
        fontIndexOffset = 0;
        fontFormat = fontData[fontIndexOffset++];
        short metrics = fontData[fontIndexOffset++];
        lineHeight = metrics & 0xff;
        charSpacing = (metrics >> 8) & 0xf;
        spaceWidth = (metrics >> 12) & 0xf;
        short heights = fontData[fontIndexOffset++];
        fontAscent = heights & 0xff;
        fontDescent = (heights >> 8) & 0xff;
        fontHeight = fontAscent + fontDescent;
    }

    // Unpacks the source rectangle and vertical offset of a glyph
    private static void loadGlyph(int ch) {
        // The index table holds, for each character code, the position of its record in fontData.
        // Format 0 packs the record in two shorts; any other format uses three.
        int pos = fontData[fontIndexOffset + ch];
        if (fontFormat == 0) {
            // Format 0 bits, low to high: 5 for the y offset, 5 height, 5 width, 9 source y, 8
            // source x; the low short is masked so its sign does not spread.
            int bits = fontData[pos++] << 16 | fontData[pos] & 0xffff;
            glyphOffsetY = bits & 0x1f;
            // The offset is sign and magnitude: a field of 0x12 has the 0x10 bit set and gives −2.
            if ((glyphOffsetY & 0x10) != 0) {
                glyphOffsetY &= 0xf;
                glyphOffsetY *= -1;
            }
            glyphHeight = (bits >> 5) & 0x1f;
            glyphWidth = (bits >> 10) & 0x1f;
            glyphY = (bits >> 15) & 0x1ff;
            glyphX = (bits >> 24) & 0xff;
            return;
        }
        // In the three-short format, the last two shorts hold a 9-bit signed offset (sign bit
        // 0x100), 9-bit height and 9-bit width. The first two hold a 12-bit source y at bit 11 and
        // a 9-bit source x at bit 23.
        int bits = fontData[pos + 1] << 16 | fontData[pos + 2] & 0xffff;
        glyphOffsetY = bits & 0x1ff;
        if ((glyphOffsetY & 0x100) != 0) {
            glyphOffsetY &= 0xff;
            glyphOffsetY *= -1;
        }
        glyphHeight = (bits >> 9) & 0x1ff;
        glyphWidth = (bits >> 18) & 0x1ff;
        int position = fontData[pos] << 16 | fontData[pos + 1] & 0xffff;
        glyphY = (position >> 11) & 0xfff;
        glyphX = (position >> 23) & 0x1ff;
    }

    /**
     * Breaks s into lines no wider than maxWidth, measured with the loaded font. It first builds a
     * copy with '\n' at each break, then splits that copy. Example: advance 5 per letter, space 4,
     * maxWidth 20: "ab cd" reaches 24 at 'd', so it breaks at the space into "ab" and "cd".
     */
    public static String[] wrapText(String s, int maxWidth) {
        int lineCount = 0;
        String string = "";
        int length = s.length();
        char[] cs = new char[length];
        s.getChars(0, length, cs, 0);
        int pos = 0;
        int lineStart = 0;
        int breakPos = -1;
        int lineWidth = 0;
        // breakPos holds the last space on the current line that may be used as a break; -1 means
        // none so far.
        while (pos < length) {
            char ch = cs[pos++];
            int advance;
            if (ch == ' ') {
                advance = spaceWidth + charSpacing;
            } else {
                loadGlyph(ch);
                advance = glyphWidth + charSpacing;
            }
            lineWidth += advance;
            // An existing newline always ends a line and resets the width.
            if (ch == '\n') {
                string = string + s.substring(lineStart, pos - 1) + '\n';
                lineStart = pos;
                breakPos = -1;
                lineWidth = 0;
                lineCount++;
            } else if (ch == ' ') {
                // a space before punctuation is not a break point
                if (pos < length) {
                    char next = cs[pos];
                    for (int i = 0; i < noBreakChars.length; i++) {
                        if (next == noBreakChars[i]) {
                            // Only the local char array is changed, so the space is just no longer
                            // a break point; the returned lines still come from s.
                            cs[pos - 1] = '\u00a0';
                            ch = '\u00a0';
                            break;
                        }
                    }
                }
                if (ch != '\u00a0') {
                    breakPos = pos - 1;
                }
            }
            // Without a break point the overflowing character is pushed back to start the next
            // line. Otherwise the line ends before the last space, and scanning restarts after it,
            // so the rest of the line is measured again.
            if (lineWidth > maxWidth) {
                if (breakPos == -1) {
                    pos--;
                    string = string + s.substring(lineStart, pos) + '\n';
                } else {
                    string = string + s.substring(lineStart, breakPos) + '\n';
                    pos = breakPos + 1;
                }
                lineStart = pos;
                breakPos = -1;
                lineWidth = 0;
                lineCount++;
            }
        }
        string = string + s.substring(lineStart);
        // Every '\n' in the built string was counted in lineCount, so lineCount + 1 slots hold all
        // the pieces.
        String[] lines = new String[lineCount + 1];
        int index = 0;
        int start = 0;
        length = string.length();
        cs = new char[length];
        string.getChars(0, length, cs, 0);
        for (int i = 0; i < length;) {
            if (cs[i] == '\n') {
                lines[index++] = string.substring(start, i);
                start = ++i;
            } else {
                i++;
            }
        }
        lines[index] = string.substring(start);
        return lines;
    }

    /**
     * Draws strings[first] up to strings[last − 1], stopping at the end of the array. The anchor
     * bits place the block: BOTTOM ends it at y, VCENTER centres it on y, and any other value
     * starts it at y.
     */
    private static void drawLines(Graphics graphics, String[] strings, int first, int last, int x, int y, int anchor) {
        if (strings == null) {
            return;
        }
        int count = last - first;
        int totalHeight = count * lineHeight;
        int lineY = 0;
        if ((anchor & Graphics.BOTTOM) != 0) {
            // Each line's y is its bottom reference, hence the added lineHeight. Example: 3 lines
            // of 10 centred on y = 100 are drawn at 95, 105 and 115.
            lineY = y - totalHeight + lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            lineY = y - (totalHeight >> 1) + lineHeight;
        } else {
            lineY = y + lineHeight;
        }
        for (int i = first; i < strings.length && i < last; i++) {
            int lineX = x;
            // RIGHT and HCENTER shift each line by its own measured width, so lines of different
            // length line up on x.
            if ((anchor & Graphics.RIGHT) != 0) {
                lineX -= measureText(strings[i]);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                lineX -= measureText(strings[i]) >> 1;
            }
            drawText(graphics, strings[i], lineX, lineY);
            lineY += lineHeight;
        }
    }

    private static void drawGlyph(Graphics graphics, int x, int y) {
        // Uses the glyph fields from the last loadGlyph call, shifting the glyph down by its
        // offset, minus one pixel.
        drawRegion(graphics, fontImage, glyphX, glyphY, glyphWidth, glyphHeight, 0, x, y + glyphOffsetY - 1, 0);
    }

    /**
     * Adds each character's advance and drops the spacing after the last one: two glyphs of width
     * 4 with spacing 1 give 9. Ordinary and non-breaking spaces both use spaceWidth.
     */
    public static int measureText(String string) {
        int width = 0;
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            if (ch != ' ' && ch != '\u00a0') {
                loadGlyph(ch);
                width += glyphWidth + charSpacing;
            } else {
                width += spaceWidth + charSpacing;
            }
        }
        return width - charSpacing;
    }

    public static void drawText(Graphics graphics, String string, int x, int y) {
        // Advances exactly as measureText does, so measured and drawn widths match.
        int penX = x;
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            if (ch != ' ' && ch != '\u00a0') {
                loadGlyph(ch);
                drawGlyph(graphics, penX, y);
                penX += glyphWidth + charSpacing;
            } else {
                penX += spaceWidth + charSpacing;
            }
        }
    }

    /**
     * Reads three entries (image, background colour, time in ms), loading the image into group 2.
     */
    private void nextSplash() {
        resourceGroup = 2;
        splashImage = loadImage(this.splashSequence[this.splashIndex++]);
        this.splashColor = this.splashSequence[this.splashIndex++];
        this.splashEndTime = currentTime() + this.splashSequence[this.splashIndex++];
    }

    /**
     * When a splash has run its time and entries remain, state is set to -1 so changeState runs
     * again and enters state 1 with the next image. The exit step for state 1 is skipped that way,
     * so group 2 is only freed after the last splash, on the move to state 0.
     */
    private void updateSplash() {
        if (currentTime() < this.splashEndTime) {
            return;
        }
        if (this.splashIndex < this.splashSequence.length) {
            state = -1;
            nextState = 1;
        } else {
            nextState = 0;
        }
    }

    private void paintSplash(Graphics graphics) {
        graphics.setColor(this.splashColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (this.splashImage != null) {
            // Anchor 3 (HCENTER|VCENTER) centres the image on the screen.
            graphics.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, 3);
        }
    }

    /**
     * Wraps string to the box width minus both side images and shows it. Page size: height 100,
     * edge 8, lineHeight 10 gives (100 − 16) / 11 − 2 = 5 lines. With fit, 3 lines need (3 + 1) ×
     * 11 + 16 = 60 < 100, so the box shrinks to 60 and shows all 3.
     */
    public static void showBox(String string, int width, int height, boolean fit) {
        boxWidth = width;
        boxHeight = height;
        boxPageLines = (boxHeight - (boxEdgeImage.getHeight() << 1)) / (lineHeight + 1) - 2;
        boxLines = wrapText(string, boxWidth - (boxSideImage.getWidth() << 1));
        boxScroll = 0;
        int fitHeight;
        if (fit && (fitHeight = (boxLines.length + 1) * (lineHeight + 1) + (boxEdgeImage.getHeight() << 1)) < boxHeight) {
            boxHeight = fitHeight;
            boxPageLines = boxLines.length;
        }
        boxVisible = true;
    }

    private static void updateBox() {
        // Only text longer than one page scrolls: bit 1 (up) moves back, bit 8 (down) moves on,
        // and the scroll stays within 0 to length − page.
        if (boxLines.length > boxPageLines) {
            if ((input & 0x1) != 0 && boxScroll > 0) {
                boxScroll--;
            }
            if ((input & 0x8) != 0 && boxScroll < boxLines.length - boxPageLines) {
                boxScroll++;
            }
        }
    }

    private static void paintBox(Graphics graphics) {
        paintBoxFrame(graphics, screenWidth - boxWidth >> 1, screenHeight - boxHeight >> 1);
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        if (boxLines.length > boxPageLines) {
            // Scroll arrows sit centred just above the bottom edge; when both show they are moved
            // 9 pixels apart to either side.
            int arrowY = (screenHeight + boxHeight >> 1) - boxEdgeImage.getHeight() - 1;
            int arrowX = (screenWidth - softkeyIcons.width) >> 1;
            boolean canScrollUp = boxScroll > 0;
            boolean canScrollDown = boxScroll < boxLines.length - boxPageLines;
            int spacing = 0;
            if (canScrollUp && canScrollDown) {
                spacing = 9;
            }
            if (canScrollUp) {
                softkeyIcons.setFrame(3);
                softkeyIcons.draw(graphics, arrowX - spacing, arrowY - softkeyIcons.height + 1);
            }
            if (canScrollDown) {
                softkeyIcons.setFrame(2);
                softkeyIcons.draw(graphics, arrowX + spacing, arrowY - softkeyIcons.height + 1);
            }
            drawLines(graphics, boxLines, boxScroll, boxScroll + boxPageLines, centerX, centerY, 3);
        } else {
            // Text that fits is drawn whole and centred, with no arrows.
            drawLines(graphics, boxLines, boxScroll, boxScroll + boxLines.length, centerX, centerY, 3);
        }
    }

    /**
     * Creates the store if needed and makes sure record 1 exists, empty at first, so saveGame can
     * use setRecord on it. Errors are ignored.
     */
    private static synchronized void initStore() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("game",
					true);
			if (store.getNumRecords() == 0) {
				store.addRecord(null, 0, 0);
			}			
        } catch (Exception exception) {

        } finally {
            closeStore(store);
        }
    }

    private static synchronized boolean hasSave() {
        boolean found = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("game",
					false);
			// A save counts as present only when record 1 has data, which rules out the empty
			// record made by initStore.
			found = store.getRecordSize(1) != 0;
		} catch (Exception exception) {

		} finally {
            closeStore(store);
        }
		return found;
	}

    /**
     * Close errors are ignored so that it can be called from finally blocks with a store that may
     * be null.
     */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Writes eleven ints to record 1 in a fixed order that loadGame reads back in the same order;
     * any change to one must match the other. Errors are ignored, and nothing is written if the
     * store does not exist.
     */
    public static synchronized void saveGame() {
        RecordStore store = null;
        try {
            store = RecordStore
                    .openRecordStore("game", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(
                    bytes);
            out.writeInt(selectedLanguage);
            out.writeInt(soundEnabled ? 1 : 0);
            out.writeInt(savedState);
            out.writeInt(savedStage);
            out.writeInt(score);
            out.writeInt(bonus);
            out.writeInt(lives);
            out.writeInt(health);
            out.writeInt(itemCount);
            out.writeInt(keyCount);
            out.writeInt(secretCount);
            out.flush();
            byte[] record = bytes.toByteArray();
            store.setRecord(1, record, 0, record.length);
        } catch (Exception exception) {

        } finally {
            closeStore(store);
        }
    }

    /**
     * Reads record 1 back into the globals only when it holds data. On an empty or unreadable
     * record the current values stay as they are.
     */
    public static synchronized boolean loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore
                    .openRecordStore("game", false);
            if (hasSave()) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(
                        record);
                DataInputStream in = new DataInputStream(
                        bytes);
                selectedLanguage = in.readInt();
                soundEnabled = in.readInt() == 1;
                savedState = in.readInt();
                savedStage = in.readInt();
                score = in.readInt();
                bonus = in.readInt();
                lives = in.readInt();
                health = in.readInt();
                itemCount = in.readInt();
                keyCount = in.readInt();
                secretCount = in.readInt();
            }
        } catch (Exception exception) {

        } finally {
            closeStore(store);
        }
        return true;
    }

    /**
     * Frees every sound and allocates again with 1 as the argument, clearing the flags so the next
     * playSound loads afresh.
     */
    private static void resetSound() {
        SoundManager.releaseAll();
        SoundManager.allocate(1);
        soundLoaded = false;
        soundPlaying = false;
    }

    private static void reloadSound() {
        if (soundId != -1) {
            playSound(soundId);
        }
    }

    /**
     * Only one sound is held at a time: while one is loaded, the call does nothing. A negative
     * handle leaves the slot empty and the id not recorded.
     */
    public static void playSound(int id) {
        if (soundLoaded) {
            return;
        }
        soundHandle = SoundManager.loadSound(loadData(id));
        if (soundHandle < 0) {
            return;
        }
        soundId = id;
        soundLoaded = true;
    }

    /**
     * forget also drops the remembered id, so reloadSound and playBackground will not bring that
     * sound back.
     */
    public static void stopSound(boolean forget) {
        if (forget) {
            soundId = -1;
        }
        if (!soundLoaded) {
            return;
        }
        SoundManager.releaseSound(soundHandle);
        soundLoaded = false;
    }

    /**
     * Loads the remembered sound again if needed and starts it once. While the player returns -2
     * it retries up to 5 times, one second apart; afterwards the sound counts as playing whatever
     * the last result was.
     */
    public static void playBackground(boolean loop) {
        reloadSound();
        if (soundEnabled && soundLoaded && !soundPlaying) {
            // the player may be busy; retry a few times
            for (int i = 5; i > 0 && SoundManager.playLoadedSound(soundHandle, loop) == -2; i--) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception exception) {
                }
            }
            soundPlaying = true;
        }
    }

    /**
     * Stops and frees the sound but keeps its id, so a later playBackground can start it again.
     */
    public static void stopBackground() {
        if (!soundPlaying) {
            return;
        }
        SoundManager.stopLoadedSound(soundHandle);
        soundPlaying = false;
        stopSound(false);
    }

    /**
     * Turning sound off stops what is playing first; turning it on starts nothing by itself.
     */
    public static void setSoundEnabled(boolean enabled) {
        if (!enabled) {
            stopBackground();
        }
        soundEnabled = enabled;
    }

    /**
     * Order matters: group 0 must be set before the font loads; the store must exist before
     * loadGame reads it. saveGame then writes the loaded or default values back, and the language
     * comes from the loaded save. The first state is only requested here; the first update enters
     * it.
     */
    public GameScreen(Asterix4 app) {
        super(app);
        canvas.setFullScreenMode(true);
        ResourceLoader.init(0);
        new SoundManager();
        midlet = app;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        random = new Random(currentTime());
        resourceGroup = 0;
        initFont(loadImage(79), loadShorts(78));
        initStore();
        loadGame();  
        saveGame();  
        selectLanguage(selectedLanguage);
        resetCheat();
        if (bootMode == 1) {
            nextState = 1;
        } else {
            nextState = 0;
        }
    }

    private static void resetCheat() {
        cheatActive = false;
        cheatIndex = 0;
    }

    /**
     * Counts matching key codes only on menu page 8 while the menu state is active. A wrong key
     * starts over, and once all eight match, the cheat stays on until resetCheat.
     */
    private static void checkCheat(int key) {
        if (cheatActive || state != 2 || MenuScreen.page != 8) {
            return;
        }
        if (key == cheatCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatCode.length) {
                cheatActive = true;
            }
        } else {
            cheatIndex = 0;
        }
    }
    
    /**
     * Returns a value from min to max inclusive: min 1 and max 3 take the value modulo 3, then add
     * 1.
     */
    public static int randomRange(int min, int max) {
        return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
    }

    /**
     * Tears down the state being left, sets state to nextState, then sets up the new one. Key
     * state is cleared at the end so a press from the old state cannot act in the new one.
     */
    private void changeState() {
        switch (state) {
        case 1:
            splashImage = null;
            ResourceLoader.unloadGroup(2);
            break;
        case 2:
            if (menu != null) {
                MenuScreen.release();
            }
            menu = null;
            ResourceLoader.unloadGroup(3);
            break;
        case 3:
        case 4:
            if (level != null) {
                level.dispose();
                level = null;
            }
            // Leaving for state 3 keeps the level's group 5 loaded, so the level restarts without
            // loading everything again.
            if (nextState != 3) {
                ResourceLoader.unloadGroup(5);
            }
            break;
        case 5:
            endStory();
            break;
        default:
            break;
        }
        System.gc();
        boxVisible = false;
        state = nextState;
        switch (state) {
        case 0:
            resetSound();
            resourceGroup = 1;
            initSoftkeys();
            boxSideImage = loadImage(82);
            boxEdgeImage = loadImage(83);
            break;
        case 1:
            nextSplash();
            break;
        case 2:
            resourceGroup = 3;
            menu = new MenuScreen();
            menu.init();
            break;
        case 3:
            // State 3 is only a passage: it becomes 4 and falls through into the level setup, so
            // update and paint never see state 3.
            state = 4;
            nextState = 4;
        case 4:
            leftSoftkey = -1;
            rightSoftkey = 2;
            resourceGroup = 5;            
            level = new LevelScene();
            level.startLevel(stage);  
            break;
        case 5:
            startStory();
            break;
        case 6:
            leftSoftkey = 0;
            rightSoftkey = -1;
            break;
        default:
            break;
        }
        clearKeys();
        pollTime();  
        System.gc();
    }

    private static void pollTime() {
        currentTime();
    }

    public final void update() {
        // A state change uses a whole update, so the new state's logic first runs on the next
        // tick.
        if (nextState != state) {
            changeState();
            return;
        }
        input = lastKey;
        if (paused) {
            // While paused, any key resumes, and that key also acts in the same update.
            if (input == 0) {
                return;
            }
            resume();
            pollTime();
        }
        if (boxVisible) {
            updateBox();
        }
        switch (state) {
        case 0:
            if (bootMode == 1) {
                nextState = 2;
            } else {
                nextState = bootMode;
            }
            // A new menu opens on page 2 when no language was chosen yet, otherwise on page 3.
            if (nextState == 2) {
                if (selectedLanguage == -1) {
                    menuPage = 2;
                } else {
                    menuPage = 3;
                }
            }
            break;
        case 1:
            updateSplash();
            break;
        case 2:
            if (menu != null) {
                menu.update();
            }
            break;
        case 4:
            if (level == null) {
                break;
            }
            if (fadeHeight > 0) {
                fadeHeight -= 32;
                if (fadeHeight < 0) {
                    fadeHeight = 0;
                }
            }
            level.update();
            break;
        case 5:
            updateStory();
            break;
        case 6:
            // On the game-over screen, bit 0x20 (the left softkey code -6) returns to the menu on
            // page 4.
            if ((input & 0x20) != 0) {
                nextState = 2;
                menuPage = 4;
            }
            break;
        case 7:
            stopBackground();
            midlet.exitApp();
            break;
        default:
            break;
        }
        // lastKey is cleared only if no new press came during this update, so a press made
        // meanwhile reaches the next one.
        if (input == lastKey) {
            lastKey = 0;
        }
    }
    
    public final void paint(Graphics graphics) {
        // While paused, only the wrapped pause text is drawn, centred, on a full-screen fill.
        if (paused) {
            graphics.setColor(2692629);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawLines(graphics, pauseLines, 0, pauseLines.length, screenWidth >> 1, screenHeight >> 1, 3);
            return;
        }
        switch (state) {
        case 1:
            paintSplash(graphics);
            break;
        case 2:
            if (menu != null) {
                menu.paint(graphics);
            }
            break;
        case 4:
            if (level != null) {
                level.render(graphics);
            }
            break;
        case 5:
            paintStory(graphics);
            break;
        case 6:
            graphics.setColor(2692629);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            String string = loadText(17);
            drawText(graphics, string, screenWidth - measureText(string) >> 1,
                    screenHeight >> 1);
            break;
        default:
            break;
        }
        if (boxVisible) {
            paintBox(graphics);
        }
        if (fadeHeight > 0) {
            graphics.setColor(0);
            // When each bar is exactly half of an odd screen height, one bar grows by a pixel: for
            // height 321, bars of 160 would leave a one-pixel line, so one is made 161.
            if (fadeHeight == screenHeight >> 1 && (screenHeight & 0x1) != 0) {
                fadeHeight++;
            }
            graphics.fillRect(0, 0, screenWidth, fadeHeight);
            graphics.fillRect(0, screenHeight - fadeHeight, screenWidth, screenHeight);
        }
        paintSoftkeys(graphics);
    }

    public static void openStore() {
        canvas.openLink(70, 1);
    }

    public static void exitGame() {
        canvas.exit();
    }

    public static void closeGame() {
        canvas.exit();
    }

    // Maps a key code to the game's key bits
    private static int mapKey(int keyCode) {
        // Keys become direction and action bits: 1 up, 2 left, 4 right, 8 down, 16 fire. Keys 1,
        // 3, 7 and 9 give diagonals, for example 3 = up|left. Codes -6 and -7 give 32 and 64, and
        // other keys fall back to the game action, with 1024 for anything unmapped.
        int bits = 0;
        try {
            switch (keyCode) {
            case -6:
                bits = 32;
                break;
            case -7:
                bits = 64;
                break;
            case Canvas.KEY_NUM1:
                bits = 3;
                break;
            case Canvas.KEY_NUM2:
                bits = 1;
                break;
            case Canvas.KEY_NUM3:
                bits = 5;
                break;
            case Canvas.KEY_NUM4:
                bits = 2;
                break;
            case Canvas.KEY_NUM5:
                bits = 16;
                break;
            case Canvas.KEY_NUM6:
                bits = 4;
                break;
            case Canvas.KEY_NUM7:
                bits = 10;
                break;
            case Canvas.KEY_NUM8:
                bits = 8;
                break;
            case Canvas.KEY_NUM9:
                bits = 12;
                break;
            case Canvas.KEY_POUND:
                bits = 256;
                break;
            case Canvas.KEY_STAR:
                bits = 128;
                break;
            default:
                switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                    bits = 1;
                    break;
                case Canvas.LEFT:
                    bits = 2;
                    break;
                case Canvas.RIGHT:
                    bits = 4;
                    break;
                case Canvas.DOWN:
                    bits = 8;
                    break;
                case Canvas.FIRE:
                    bits = 16;
                    break;
                default:
                    bits = 1024;
                    break;
                }
                break;
            }
        } catch (Exception exception) {
            // If getGameAction throws for an odd key code, the press simply maps to no bits.
            bits = 0;
        }
        return bits;
    }

    private static void clearKeys() {
        keyState = 0;
        lastKey = 0;
        input = 0;
    }

    /**
     * The raw code goes to the cheat check before mapping, since the cheat compares key codes and
     * not bits.
     */
    public final void pressKey(int keyCode) {
        checkCheat(keyCode);
        int bits = mapKey(keyCode);
        keyState |= bits;
        lastKey = bits;
    }

    public final void releaseKey(int keyCode) {
        keyState &= ~mapKey(keyCode);
    }

    /**
     * Stops the sound and drops keys. Resuming waits for a key press seen in update, not for
     * showScreen.
     */
    private static void pause() {
        if (paused) {
            return;
        }
        stopBackground();
        clearKeys();
        paused = true;
    }
    
    private static void resume() {
        clearKeys();
        paused = false;
    }

    public final void showScreen() {
        if (visible) {
            return;
        }
        // Nothing happens before the first state change, while state is still -1.
        if (state == -1) {
            return;
        }
        clearKeys();
        visible = true;
    }

    public final void hideScreen() {
        if (!visible) {
            return;
        }
        if (state == -1) {
            return;
        }
        pause();
        visible = false;
    }

    /**
     * Only stores the new size; text already wrapped, such as pauseLines, keeps its old width.
     */
    public final void resize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static DataInputStream openData(int id) {
        return new DataInputStream(new ByteArrayInputStream(loadData(id)));
    }

    public static Image loadImage(int id) {
        return ResourceLoader.loadImage(id, resourceGroup);
    }

    private static byte[] loadData(int id) {
        return ResourceLoader.loadData(id, resourceGroup);
    }

    /**
     * Texts always come from group 0 in whatever language ResourceLoader has selected.
     */
    public static String loadText(int id) {
        return ResourceLoader.getString(id, 0);
    }

    /**
     * -1 (no choice yet) falls back to language 0. The pause text is wrapped again because it
     * depends on the language.
     */
    public static void selectLanguage(int language) {
        if (language == -1) {
            language = 0;
        }
        ResourceLoader.select(language);
        pauseLines = wrapText(loadText(18), screenWidth);
    }

    private static void initSoftkeys() {
        softkeyIcons = new Drawable(81, 80);
    }

    private static void paintSoftkeys(Graphics graphics) {
        // Each icon sits one pixel in from its bottom corner.
        if (leftSoftkey != -1) {
            softkeyIcons.setFrame(leftSoftkey);
            softkeyIcons.draw(graphics, 1, screenHeight - 1 - softkeyIcons.height);
        }
        if (rightSoftkey != -1) {
            softkeyIcons.setFrame(rightSoftkey);
            softkeyIcons.draw(graphics, screenWidth - 1 - softkeyIcons.width, screenHeight - 1 - softkeyIcons.height);
        }
    }
    
    // Draws a part of an image; transform 2 mirrors it horizontally column by column
    static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        // Draws the source rectangle by clipping to its target area and placing the whole image so
        // that the rectangle falls inside. The caller's clip is restored at the end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        if ((anchor & Graphics.HCENTER) != 0)
            x -= width >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= width;

        if ((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;

        if (transform == 2) {
            // For transform 2 each column is drawn alone through a one-pixel clip: source column
            // srcX + k ends up at x + width − 1 − k.
            for (int column = width - 1, columnX = x + column, imageY = y - srcY; column >= 0; column--, columnX--, srcX++) {
                graphics.setClip(columnX, y, 1, height);
                graphics.drawImage(image, columnX - srcX, imageY, anchor);
            }
        } else {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x - srcX, y - srcY, anchor);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills the box, tiles the side images down both edges below the top edge, then tiles the edge
     * image along the top and bottom, all clipped to the box. It then leaves the clip at the full
     * screen.
     */
    private static void paintBoxFrame(Graphics graphics, int x, int y) {
		int right = x + boxWidth;
		int bottom = y + boxHeight;

		graphics.setClip(x, y, boxWidth, boxHeight);

		graphics.setColor(2692629);
		graphics.fillRect(x, y, boxWidth, boxHeight);

		if (boxSideImage != null) {
			for (int y2 = y + boxEdgeImage.getHeight(); y2 < bottom; y2 += boxSideImage.getHeight()) {
				graphics.drawImage(boxSideImage, x, y2, 0);
				graphics.drawImage(boxSideImage, right - boxSideImage
						.getWidth(), y2, 0);
			}
		}

		if (boxEdgeImage != null) {
			for (int x2 = x; x2 < right; x2 += boxEdgeImage.getWidth()) {
				graphics.drawImage(boxEdgeImage, x2, y, 0);
				graphics.drawImage(boxEdgeImage, x2, bottom
						- boxEdgeImage.getHeight(), 0);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

    /**
     * Shows i as a number with two decimals: 12345 gives "123.45", 42 gives "0.42" and 5 gives
     * "0.05".
     */
    public static String formatDecimal(int i) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(i);
        if (i >= 100) {
            buffer.insert(buffer.length() - 2, '.');
        } else if (i < 0) {
            buffer.insert(1, "0.");
        } else {
            buffer.insert(0, i < 10 ? "0.0" : "0.");
        }
        return buffer.toString();
    }


}
