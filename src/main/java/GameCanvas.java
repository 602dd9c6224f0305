import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base of the game's canvas: the keys as each frame sees them, and the drawing and sorting
 * helpers of the map layer.
 */
public abstract class GameCanvas extends Canvas {
    public static ImageFactory imageFactory = new ImageFactory();

    // One bit a key: a keypad key (keyCode 32 to 63) is keyCode - 32, any other its game action.
    private int held;
    private int tapped;
    private int letGo;
    private int pressed;
    private int released;

    private int keyBit(int keyCode) {
        return 1 << (keyCode >= 32 && keyCode < 64 ? keyCode - 32 : getGameAction(keyCode));
    }

    protected synchronized void keyPressed(int keyCode) {
        held |= keyBit(keyCode);
        tapped |= keyBit(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        held &= ~keyBit(keyCode);
        letGo |= keyBit(keyCode);
    }

    /**
     * Takes the keys for the coming frame: those held or pressed since the last frame, and those
     * let go since then. A tap shorter than a frame is seen pressed in this frame and let go in
     * the next.
     */
    protected synchronized void readKeys() {
        pressed = held | tapped;
        released = letGo & ~tapped;
        letGo &= tapped;
        tapped = 0;
    }

    public boolean isKeyPressed(byte key) {
        return (pressed & 1 << key) != 0;
    }

    public boolean isKeyReleased(byte key) {
        return (released & 1 << key) != 0;
    }

    /** Forgets the keys held so far, so a jump or a shot needs a new press. */
    public synchronized void consumeInput() {
        held = 0;
        pressed = 0;
    }

    /** Copies a region of src to g at dx, dy, untransformed. */
    public static void drawImageRegion(Image src, int sx, int sy, int width, int height, Graphics g, int dx, int dy) {
        g.drawRegion(src, sx, sy, width, height, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /** Sorts keys[0..count-1] ascending; the lists are short, so an insertion sort does. */
    public static void sortKeys(int[] keys, int count) {
        for (int i = 1; i < count; i++) {
            int key = keys[i];
            int j = i - 1;
            for (; j >= 0 && keys[j] > key; j--) {
                keys[j + 1] = keys[j];
            }
            keys[j + 1] = key;
        }
    }

    /** The first index in 0..last + 1 whose key is at least value, by a binary search of keys[0..last]. */
    public static int searchKeys(int[] keys, int last, int value) {
        int low = 0;
        int high = last + 1;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (keys[middle] < value) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }
}
