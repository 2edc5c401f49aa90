package Game;

// The size of the view the levels are drawn in: the canvas
public final class CanvasHelper {
    public static int getViewportWidth() {
        return GameView.canvas.getWidth();
    }

    public static int getViewportHeight() {
        return GameView.canvas.getHeight();
    }
}
