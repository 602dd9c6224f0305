import javax.microedition.lcdui.Graphics;

/**
 * Something drawn from the animation table: the hero, a bullet, a ladder, an enemy or the effect.
 * Its position is its anchor; each state has its own animation.
 */
public class Sprite {
    private int x;
    private int y;
    private int state;
    /** By state; null where the table has none. */
    Animation[] animations = new Animation[0];
    /** The collision shape, from the anchor. */
    Bounds shape = Bounds.EMPTY;
    /** The velocity that the last advance applied. */
    int velocityX;
    int velocityY;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getState() {
        return state;
    }

    /** Entering a state starts its animation at frame 0, also when it is the state already. */
    public void setState(int state) {
        this.state = state;
        if (state < animations.length && animations[state] != null) {
            animations[state].setFrame(0);
        }
    }

    public Animation getAnimation() {
        return state < animations.length ? animations[state] : null;
    }

    /**
     * Steps the animation and moves by the velocity of the frame it reaches, mirrored for flip 2.
     * Returns what the step returned.
     */
    boolean advance(int flip) {
        Animation animation = getAnimation();
        boolean running = animation.step();
        velocityX = animation.get(animation.getFrame(), Animation.VELOCITY_X);
        if (flip == 2) {
            velocityX = -velocityX;
        }
        velocityY = animation.get(animation.getFrame(), Animation.VELOCITY_Y);
        x += velocityX;
        y += velocityY;
        return running;
    }

    // A frame argument is a frame index of the current animation shifted left by 2, with the flip
    // in its low two bits: 2 mirrors it left to right.

    /** The left of the frame from the anchor. */
    public int getX(int frame) {
        int left = getAnimation().get(frame >> 2, Animation.OFFSET_X);
        return (frame & 2) == 0 ? left : -left - getWidth(frame);
    }

    public int getY(int frame) {
        return getAnimation().get(frame >> 2, Animation.OFFSET_Y);
    }

    public int getWidth(int frame) {
        return getAnimation().get(frame >> 2, Animation.WIDTH);
    }

    public int getHeight(int frame) {
        return getAnimation().get(frame >> 2, Animation.HEIGHT);
    }

    /** Draws the current frame with the anchor at x, y; flip 2 mirrors it. */
    public void paintAt(Graphics g, int x, int y, int flip) {
        Animation animation = getAnimation();
        int frame = animation.getFrame() << 2 | flip & 2;
        // The transform is MIDP's: 2 is a mirror, 0 none.
        g.drawRegion(animation.getImage(), animation.get(frame >> 2, Animation.SOURCE_X), animation.get(frame >> 2, Animation.SOURCE_Y),
            getWidth(frame), getHeight(frame), flip & 2, x + getX(frame), y + getY(frame), Graphics.TOP | Graphics.LEFT);
    }

    public void paint(Graphics g) {
        paintAt(g, x, y, 0);
    }
}
