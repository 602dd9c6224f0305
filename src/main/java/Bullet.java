import javax.microedition.lcdui.Graphics;

/** A shot. Its position is on the screen; it flies until it hits something or leaves the view. */
public class Bullet {
    /** At the bullet's position, for the collision test against the enemies. */
    public Sprite sprite;
    /** 1 once it hit something or left the view. */
    public int dead;

    /**
     * Direction 0 is right, 1 left, 2 up and 3 down: the bullet's animation for that state carries
     * the velocity.
     */
    public Bullet(int x, int y, int type, int direction, int level) {
        sprite = ResourceLoader.sprites.create("bullet");
        sprite.setX(x);
        sprite.setY(y);
        sprite.setState(direction);
    }

    /** One frame of flight; outside the 128 by 128 view the bullet is dead. */
    public void move() {
        sprite.advance(0);
        if (sprite.getX() < 0 || sprite.getX() >= 128 || sprite.getY() < 0 || sprite.getY() >= 128) {
            dead = 1;
        }
    }

    public void paint(Graphics g) {
        sprite.paint(g);
    }
}
