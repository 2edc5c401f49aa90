/*
 * Creates one GameScreen on the first startApp, runs it on its own thread and shows it; destroyApp
 * and exitApp both hand shutdown to GameScreen.closeGame.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: makes the one GameScreen and shows it
public class Asterix4 extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // startApp can run again after a pause, so this check keeps a single screen and a single
        // thread.
        if (screen == null) {
            screen = new GameScreen(this);
            new Thread(screen).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.closeGame();
    }

    public void exitApp() {
        GameScreen.closeGame();
    }
}
