package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite: a picture cut into frames by a frame table.
// Table: the animation count, then for each animation its frame count and its frames, each
// 12 values: source x, y, width, height in the image; top-left relative to the anchor;
// collision rectangle left, top, right, bottom relative to the anchor; attach point x, y.
public final class Drawable {
    private static final int FRAME_SIZE = 12;
    private final Image image;
    private final int[] table;
    private final int[] animStart;
    public int animKey;
    public int frameIndex;
    public int frameCount;
    public int sequence;
    public int flip;
    public int x;
    public int y;
    public int boxLeft;
    public int boxTop;
    public int width;
    public int height;
    public int bodyWidth;
    public int bodyHeight;
    private int srcX;
    private int srcY;
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;

    public Drawable(Image image, int[] table) {
        this.image = image;
        this.table = table;
        // animStart[a] is the index of animation a's frame count; each animation takes 1 + frames
        // * 12 values. A table starting {2, 1, ...} gives animStart {1, 14}.
        animStart = new int[table[0]];
        for (int a = 0, pos = 1; a < animStart.length; a++) {
            animStart[a] = pos;
            pos += 1 + table[pos] * FRAME_SIZE;
        }
        setAnimation(0);
    }

    public Drawable(int imageId, int tableId) {
        this(GameScreen.loadImage(imageId), loadTable(tableId));
    }

    // Reads a frame table, stored like the font table: a count, then shorts
    public static int[] loadTable(int tableId) {
        short[] values = GameScreen.loadShorts(tableId);
        int[] table = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            table[i] = values[i];
        }
        return table;
    }

    /**
     * The frame table's animation count is not checked; a must be below it.
     */
    public void setAnimation(int a) {
        animKey = a;
        frameCount = table[animStart[a]];
        setFrame(0);
        // setFrame has just set sequence to 0, so it is set to the animation number afterwards.
        sequence = a;
    }

    public void setFrame(int f) {
        frameIndex = f;
        sequence = f;
        int pos = animStart[animKey] + 1 + f * FRAME_SIZE;
        srcX = table[pos];
        srcY = table[pos + 1];
        width = table[pos + 2];
        height = table[pos + 3];
        boxLeft = table[pos + 4];
        boxTop = table[pos + 5];
        boundLeft = table[pos + 6];
        boundTop = table[pos + 7];
        boundRight = table[pos + 8];
        boundBottom = table[pos + 9];
        x = table[pos + 10];
        y = table[pos + 11];
        // Collision size from the rectangle: left -5, right 5 gives bodyWidth 10.
        bodyWidth = boundRight - boundLeft;
        bodyHeight = boundBottom - boundTop;
    }

    // Next frame of the animation, back to the first after the last
    public void advance() {
        int f = frameIndex + 1;
        if (f == frameCount) {
            f = 0;
        }
        // setFrame overwrites sequence with the frame index; advancing keeps the earlier value.
        int last = sequence;
        setFrame(f);
        sequence = last;
    }

    // The frames of the animation past the first: the last frame a run-up may pick
    public int getVariantCount() {
        return frameCount - 1;
    }

    public int getBoundLeft() {
        return boundLeft;
    }

    public int getBoundTop() {
        return boundTop;
    }

    public int getBoundRight() {
        return boundRight;
    }

    public int getBoundBottom() {
        return boundBottom;
    }

    // Draws the frame at an anchor point; flip 2 mirrors it about the anchor
    public void draw(Graphics g, int anchorX, int anchorY) {
        // Frames with no width or height are placeholders and draw nothing.
        if (width == 0 || height == 0) {
            return;
        }
        // Mirrored, the frame extends left of the anchor by boxLeft: anchor 100, boxLeft -8, width
        // 16 draws columns 93 to 108 instead of 92 to 107.
        int left = flip == 2 ? anchorX - boxLeft - width + 1 : anchorX + boxLeft;
        GameScreen.drawRegion(g, image, srcX, srcY, width, height, flip, left, anchorY + boxTop, 0);
    }
}
