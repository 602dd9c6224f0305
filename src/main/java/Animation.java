import javax.microedition.lcdui.Image;

/**
 * One state's frames and how far a sprite has played them. Each frame is a region of one
 * background image, its top-left from the sprite's anchor, and the velocity it applies. The
 * table's animation holds the frames and the image; each sprite plays a copy of its own.
 */
public class Animation {
    public static final int SOURCE_X = 0;
    public static final int SOURCE_Y = 1;
    public static final int WIDTH = 2;
    public static final int HEIGHT = 3;
    public static final int OFFSET_X = 4;
    public static final int OFFSET_Y = 5;
    public static final int VELOCITY_X = 6;
    public static final int VELOCITY_Y = 7;
    /** The numbers of one frame. */
    public static final int FIELDS = 8;

    private final Animation table;
    private final short[] frames;
    /** The index of the image in the backgrounds resource; background is that image once tied. */
    final int image;
    Background background;
    private int looping;
    private int frame;
    private boolean started;

    Animation(int image, int looping, short[] frames) {
        this.table = this;
        this.image = image;
        this.looping = looping;
        this.frames = frames;
    }

    /** A sprite's own copy of the table's animation. */
    Animation(Animation table) {
        this.table = table;
        this.image = table.image;
        this.looping = table.looping;
        this.frames = table.frames;
    }

    /** Shows frame next; the next step stays on it. */
    public Animation setFrame(int frame) {
        this.frame = frame;
        this.started = false;
        return this;
    }

    /** 1 repeats the animation, 0 plays it once and holds its last frame. */
    public void setLooping(int looping) {
        this.looping = looping;
    }

    public int getFrame() {
        return frame;
    }

    /**
     * Moves to the next frame; the first step after setFrame stays on the frame set. Returns false
     * once a one-shot animation has reached its last frame.
     */
    public boolean step() {
        if (started) {
            frame++;
        }
        started = true;
        int count = frames.length / FIELDS;
        if (frame >= count) {
            frame = looping != 0 ? 0 : count - 1;
        }
        return looping != 0 || frame < count - 1;
    }

    /** One number of frame index, a field such as WIDTH. */
    public int get(int index, int field) {
        return frames[index * FIELDS + field];
    }

    public Image getImage() {
        return table.background.image;
    }
}
