/*
 * Runs the game loop and passes the phone's canvas events to the abstract methods a subclass fills
 * in. Each pass of run calls update, asks for a repaint, waits in serviceRepaints until painting
 * is done, then sleeps out the rest of a 60 ms frame. The constructor stores the instance in the
 * static canvas, which CanvasHelper reads for the viewport size. exit sets the flag that ends the
 * loop after its current pass and tells the MIDlet to close.
 */
package Game;

import javax.microedition.lcdui.Canvas;

// The full-screen canvas: runs the game loop and hands the phone's events on to GameScreen
public abstract class GameView extends Canvas implements Runnable {
    // Milliseconds a frame
    private static final int FRAME_TIME = 60;
    /**
     * Holds the most recently constructed view; it is static so that other classes can reach the
     * canvas without a reference.
     */
    public static GameView canvas;
    private final Asterix4 midlet;
    private boolean exiting;

    public GameView(Asterix4 app) {
        canvas = this;
        midlet = app;
    }

    public abstract void update();

    public abstract void pressKey(int keyCode);

    public abstract void releaseKey(int keyCode);

    public abstract void showScreen();

    public abstract void hideScreen();

    public abstract void resize(int width, int height);

    public void run() {
        while (!exiting) {
            long start = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            // The time update and painting took comes off the frame. For example, 45 ms of work
            // leaves a 15 ms sleep, while 70 ms gives -10, so the loop sleeps only 1 ms and never
            // skips its sleep.
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void keyPressed(int keyCode) {
        pressKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    protected void showNotify() {
        showScreen();
    }

    protected void hideNotify() {
        hideScreen();
    }

    protected void sizeChanged(int width, int height) {
        resize(width, height);
    }

    // Asks the phone to open the address held in a resource
    public void openLink(int id, int group) {
        try {
            // The resource bytes are decoded as UTF-8 and trimmed before use. Any failure, whether
            // loading, decoding or the request itself, is ignored.
            midlet.platformRequest(new String(ResourceLoader.loadData(id, group), "UTF-8").trim());
        } catch (Exception e) {
        }
    }

    // Ends the loop and the MIDlet
    public void exit() {
        // Because of this guard, a second call to exit does not notify the MIDlet again.
        if (exiting) {
            return;
        }
        exiting = true;
        midlet.notifyDestroyed();
    }
}
