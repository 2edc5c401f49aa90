package Game;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Test helper: the emulator's device in the test JVM, the game started as the MIDlet starts it, keys and frames
final class Phone {
    /**
     * The number keys use the Canvas KEY_NUM codes: 5 fires, and 2, 8, 4 and 6 move. -6 and -7 are
     * the soft keys.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameScreen screen;
    static Asterix4 midlet;
    static Image buffer;

    // A first start: nothing saved
    static GameScreen firstStart() throws Exception {
        device();
        try {
            // Deleting fails when no store exists yet, which is expected on a first start.
            RecordStore.deleteRecordStore("game");
        } catch (Exception e) {
        }
        // These statics outlive a test in the same JVM, so they are reset to keep one test from
        // seeing another's values.
        GameScreen.selectedLanguage = -1;
        GameScreen.soundEnabled = false;
        GameScreen.savedState = -1;
        GameScreen.cheatActive = false;
        return restart();
    }

    // The game started again: what it saved is kept
    static GameScreen restart() throws Exception {
        device();
        // A new MIDlet and screen each time on the same device, so the record store survives the
        // restart.
        midlet = new Asterix4();
        screen = new GameScreen(midlet);
        return screen;
    }

    // A first start past the splash screens, English chosen, no sound: the main menu
    static void toMenu() throws Exception {
        firstStart();
        GameScreen.nextState = 0;
        frames(3);
        press(FIRE);
        press(RIGHT_SOFT);
    }

    // An event started as the menu's event choice starts it, its random moves always the same
    static void play(int stage) throws Exception {
        toMenu();
        // A fixed seed makes an event's random moves repeat on every run.
        GameScreen.random = new Random(1);
        GameScreen.newGame();
        GameScreen.stage = stage;
        GameScreen.nextState = 4;
        frames(2);
    }

    static int state() throws Exception {
        // The field is not public, so it is read through reflection.
        Field field = GameScreen.class.getDeclaredField("state");
        field.setAccessible(true);
        return field.getInt(null);
    }

    private static void device() throws Exception {
        // The device is set up once per JVM. A non-null buffer marks that setup as done.
        if (buffer != null) {
            return;
        }
        // the file store, as in the phone window, kept under target/
        System.setProperty("user.home", new File("target/phone-home").getAbsolutePath());
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        ((Common) field.get(headless)).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "file"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The record store manager is initialised once the emulator has its parameters, including
        // the file store.
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        // Frames are painted into this 176 by 220 image, so its centre is (88, 110).
        buffer = Image.createImage(176, 220);
    }

    static void frames(int count) {
        Graphics g = buffer.getGraphics();
        for (int i = 0; i < count; i++) {
            screen.update();
            screen.paint(g);
        }
    }

    // A key pressed for one frame
    static void press(int key) {
        // The key is released after one frame, so it is seen down for exactly one update.
        screen.keyPressed(key);
        frames(1);
        screen.keyReleased(key);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so colours compare as plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }
}
