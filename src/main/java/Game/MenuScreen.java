/*
 * Drives the menu pages from a shared page number. init picks the language and the starting page
 * from GameScreen. Each tick, update reads the GameScreen.input bit set and acts by page: pages 2
 * and 3 ask a question, save the answer and move on, and page 4 moves through the main menu and
 * acts on the chosen entry. showPage sets the softkeys and prepares what a page needs (wrapped
 * lines, the entry list or a message box), and paint draws it. The wrapped lines are static and
 * stay held until release is called.
 */
package Game;

import javax.microedition.lcdui.Graphics;

// The menu screens: language (page 2), sound question (3), main menu (4), help (7) and about (8)
public final class MenuScreen {
    /**
     * The language index wraps over 0 and 1.
     */
    private static final int LANGUAGES = 2;
    /**
     * The event index wraps over 0 to 5 and is shown as 1 to 6 in the entry's label.
     */
    private static final int EVENTS = 6;
    // Main menu items, named by their text ids
    private static final int CONTINUE = 1;
    private static final int NEW_GAME = 3;
    private static final int HELP = 4;
    private static final int ABOUT = 7;
    private static final int MORE_GAMES = 8;
    private static final int EVENT = 12;
    /**
     * These values are also passed to loadText in label, so each one must be a valid text id.
     */
    private static final int SOUND = 22;
    private static final int EXIT = 19;
    /**
     * Static, so code outside the instance can read which page is showing.
     */
    public static int page;
    private static String[] lines;
    /**
     * Main-menu entry ids in display order. The array is trimmed to exactly the shown entries,
     * because wrapping in update and layout in paint both use its length.
     */
    private int[] items;
    private int item;
    private int language;
    private int event;

    public void init() {
        // -1 means no language has been chosen yet, so the menu starts on language 0.
        language = GameScreen.selectedLanguage == -1 ? 0 : GameScreen.selectedLanguage;
        showPage(GameScreen.menuPage);
    }

    public static void release() {
        lines = null;
    }

    private void showPage(int p) {
        page = p;
        // Each page starts with the left softkey set to 0 and the right to -1; pages 3, 7 and 8
        // override these below.
        GameScreen.leftSoftkey = 0;
        GameScreen.rightSoftkey = -1;
        switch (page) {
        case 3:
            // The wrapped width leaves 8 pixels spare, and paint centres each line within it.
            lines = GameScreen.wrapText(GameScreen.loadText(2), GameScreen.screenWidth - 8);
            GameScreen.rightSoftkey = 4;
            break;
        case 4:
            // Eight slots hold every possible entry: CONTINUE, the six fixed entries and EVENT.
            items = new int[8];
            int count = 0;
            if (GameScreen.savedState != -1) {
                items[count++] = CONTINUE;
            }
            items[count++] = NEW_GAME;
            items[count++] = SOUND;
            items[count++] = HELP;
            items[count++] = ABOUT;
            items[count++] = MORE_GAMES;
            items[count++] = EXIT;
            if (GameScreen.cheatActive) {
                items[count++] = EVENT;
            }
            // Copying into an array of exactly count entries keeps items.length equal to the shown
            // entries.
            int[] shown = new int[count];
            System.arraycopy(items, 0, shown, 0, count);
            items = shown;
            // The selection goes back to the first entry whenever the main menu is shown,
            // including on return from help or about.
            item = 0;
            break;
        case 7:
        case 8:
            GameScreen.leftSoftkey = -1;
            GameScreen.rightSoftkey = 4;
            // The box is 8 pixels narrower and 40 pixels shorter than the screen. It shows text 9
            // on page 7 and text 10 on page 8.
            GameScreen.showBox(GameScreen.loadText(page == 7 ? 9 : 10), GameScreen.screenWidth - 8, GameScreen.screenHeight - 40, false);
            break;
        default:
            break;
        }
    }

    public void update() {
        int input = GameScreen.input;
        switch (page) {
        case 2:
            // Either bit of mask 6 moves to the next language and reloads its texts at once, so
            // the page shows the new name. A 0x30 bit keeps the choice, saves it and goes on.
            if ((input & 6) != 0) {
                language = (language + 1) % LANGUAGES;
                GameScreen.selectLanguage(language);
            } else if ((input & 0x30) != 0) {
                GameScreen.selectedLanguage = language;
                GameScreen.saveGame();
                showPage(3);
            }
            break;
        case 3:
            // Mask 0x70 takes any bit of 0x10, 0x20 or 0x40. Sound is turned on only when a 0x30
            // bit is set, so 0x40 alone answers no. Either way the answer is saved.
            if ((input & 0x70) != 0) {
                GameScreen.setSoundEnabled((input & 0x30) != 0);
                GameScreen.saveGame();
                showPage(4);
            }
            break;
        case 4:
            if ((input & 1) != 0) {
                // Adding length - 1 instead of subtracting 1 keeps the remainder non-negative.
                // With 7 entries, entry 0 moves to (0 + 6) % 7 = 6.
                item = (item + items.length - 1) % items.length;
            } else if ((input & 8) != 0) {
                item = (item + 1) % items.length;
            } else if (items[item] == EVENT && (input & 6) != 0) {
                event = (event + ((input & 4) != 0 ? 1 : EVENTS - 1)) % EVENTS;
            } else if ((input & 0x30) != 0) {
                choose(items[item]);
            }
            break;
        default:
            // On every other page, including help and about, the 0x40 bit hides the box and
            // returns to the main menu.
            if ((input & 0x40) != 0) {
                GameScreen.boxVisible = false;
                showPage(4);
            }
            break;
        }
    }

    private void choose(int id) {
        switch (id) {
        case CONTINUE:
            // Loads the save before copying the saved stage and state, so these fields hold the
            // stored values when they are read.
            GameScreen.loadGame();
            GameScreen.stage = GameScreen.savedStage;
            GameScreen.nextState = GameScreen.savedState;
            break;
        case NEW_GAME:
            GameScreen.newGame();
            break;
        case SOUND:
            GameScreen.setSoundEnabled(!GameScreen.soundEnabled);
            GameScreen.saveGame();
            break;
        case HELP:
        case ABOUT:
            showPage(id == HELP ? 7 : 8);
            break;
        case MORE_GAMES:
            GameScreen.openStore();
            break;
        case EXIT:
            GameScreen.exitGame();
            break;
        case EVENT:
            GameScreen.newGame();
            // Starts a new game, then goes straight to state 4 at the chosen event, passing over
            // the states a new game would go through first.
            GameScreen.stage = event;
            GameScreen.nextState = 4;
            break;
        default:
            break;
        }
    }

    private static String label(int id, int event) {
        if (id == SOUND) {
            // The sound label joins three texts, the last chosen by the current setting: 14 when
            // sound is on, 13 when it is off.
            return GameScreen.loadText(22) + GameScreen.loadText(26) + " " + GameScreen.loadText(GameScreen.soundEnabled ? 14 : 13);
        }
        if (id == EVENT) {
            return GameScreen.loadText(EVENT) + " " + (event + 1);
        }
        return GameScreen.loadText(id);
    }

    private static void drawCentered(Graphics g, String s, int y) {
        // The left edge is half the spare width. For example, a 60-pixel string on a 176-pixel
        // screen starts at 58.
        GameScreen.drawText(g, s, (GameScreen.screenWidth - GameScreen.measureText(s)) >> 1, y);
    }

    public void paint(Graphics g) {
        g.setColor(2692629);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int y = GameScreen.screenHeight >> 1;
        switch (page) {
        case 2:
            drawCentered(g, "< " + GameScreen.loadText(0) + " >", y);
            break;
        case 3:
            // Raises the start by half the block's height so the lines sit around the middle. For
            // example, 5 lines at a line height of 12 start 30 pixels above it.
            y -= (lines.length * GameScreen.lineHeight) >> 1;
            for (int i = 0; i < lines.length; i++) {
                drawCentered(g, lines[i], y);
                y += GameScreen.lineHeight;
            }
            break;
        case 4:
            drawCentered(g, GameScreen.loadText(11), GameScreen.lineHeight << 1);
            // Centres the list vertically. For example, with a screen height of 220, a line height
            // of 12 and 7 entries, the first entry is at (220 - 84) / 2 = 68.
            y = (GameScreen.screenHeight - GameScreen.lineHeight * items.length) >> 1;
            for (int i = 0; i < items.length; i++) {
                if (i == item) {
                    g.setColor(16751632);
                    // The highlight starts fontAscent above y, so y is treated as the text
                    // baseline.
                    g.fillRect(0, y - GameScreen.fontAscent, GameScreen.screenWidth, GameScreen.fontHeight);
                }
                drawCentered(g, label(items[i], event), y);
                y += GameScreen.lineHeight;
            }
            break;
        default:
            break;
        }
    }
}
