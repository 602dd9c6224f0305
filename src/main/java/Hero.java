import javax.microedition.lcdui.Graphics;

/**
 * The player's hero. Its position is on the screen, with y at its feet; Level adds the map's
 * scroll. Its states are Level's.
 */
public class Hero extends Sprite {
    /** 0 when facing right, else 1: the direction of a shot. */
    public int variant;
    private int facing;

    public void load(SpriteLoader sprites) {
        sprites.init(this, "hero");
    }

    /** Turns the hero: 0 faces right, 2 left (the mirror it is drawn with). */
    public void setFacing(int facing) {
        this.facing = facing;
        this.variant = facing == 0 ? 0 : 1;
    }

    public int getFacing() {
        return facing;
    }

    public int getAnimFrame() {
        return getAnimation().getFrame();
    }

    /** The hero is 16 pixels tall; a jump rises while its frame is at most half of that. */
    public int getHeight() {
        return 16;
    }

    /**
     * Moves the hero by its frame's velocity, mirrored when it faces left, and steps the state's
     * animation. True while the animation is still running, false once it is over.
     */
    public boolean updatePhysics(int frameTime) {
        return advance(facing);
    }

    public int getVelX() {
        return velocityX;
    }

    public int getVelY() {
        return velocityY;
    }

    public void paint(Graphics g) {
        paintAt(g, getX(), getY(), facing);
    }
}
