import javax.microedition.lcdui.Graphics;

/** The shape of an object, for collision detection. Currently supports rectangles and ellipses. */
public class Bounds extends Sprite {

    /**
     * Width and height are 0, so this shape never collides.
     */
    public static final Bounds EMPTY = new Bounds();

    public int x, y, width, height;
    /** 3: rectangle, 4: ellipse. */
    public int shapeType = 3;
    public int frame;

    // terminology used in this class:
    // - active:
    //     - width > 0 AND height > 0
    //     - meaning: a Bounds object has finite non-zero area, and can collide

    public Bounds() {
    }

    public void copyTo(Bounds b) {
        b.x = x;
        b.y = y;
        b.width = width;
        b.height = height;
        b.frame = frame;
        b.shapeType = shapeType;
    }

    /**
     * Checks whether two shapes intersect. This does not check the frames of either shape. An
     * inactive shape intersects nothing.
     */
    public boolean intersects(Bounds b) {
        if (countActive() == 0 || b.countActive() == 0)
            return false;
        if (shapeType == 3) {
            if (b.shapeType == 3)
                return
                    b.width + b.x > x &&
                    b.height + b.y > y &&
                    x + width > b.x &&
                    y + height > b.y &&
                    b.width > 0 && b.height > 0 &&
                    width > 0 && height > 0;

            int radius = b.width >> 1;
            return circleIntersectsRect(b.x + radius, b.y + radius, radius, this);
        }
        else if (b.shapeType == 3) {
            // b is a rect
            int radius = width >> 1;
            return circleIntersectsRect(x + radius, y + radius, radius, b);
        }
        else {
            // a and b are circles
            // assuming width == height for both
            int radiusA = width >> 1;
            int radiusB = b.width >> 1;
            return circlesOverlap(
                x + radiusA,   y + radiusA,   radiusA,
                b.x + radiusB, b.y + radiusB, radiusB
            );
        }
    }

    public String toString() {
        return "x,y:" + x + "," + y + ", WxH:" + width + "," + height;
    }

    /** Overrides Sprite.paintAt(). The flip argument is ignored. */
    public void paintAt(Graphics g, int paintX, int paintY, int ignoredFlip) {
        // The shift is undone afterwards, so the stored position stays the same.
        x += paintX;
        y += paintY;
        paint(g);
        x -= paintX;
        y -= paintY;
    }

    /** Draws the outline of the shape. */
    public void paint(Graphics g) {
        // Subtracting 1 is needed because the outline covers width + 1 by height + 1 pixels.
        if (width > 0 && height > 0) {
            if (shapeType == 4)
                g.drawArc(x, y, width - 1, height - 1, 0, 360);
            else
                g.drawRect(x, y, width - 1, height - 1);
        }
    }

    // overridden methods

    public int getX(int frameIndex) { return x; }
    public int getY(int frameIndex) { return y; }
    public int getWidth(int frameIndex) { return width; }
    public int getHeight(int frameIndex) { return height; }

    // intersection methods

    public static boolean circlesOverlap(int x1, int y1, int r1, int x2, int y2, int r2) {
        // Squared distances avoid a square root; touching counts as overlap.
        int dx = x1 - x2;
        int dy = y1 - y2;
        int dist2 = dx * dx + dy * dy;
        int r = r1 + r2;

        // distance between circle centers is <= radius1 + radius2
        return dist2 <= r * r;
    }

    public static boolean circleIntersectsRect(int cx, int cy, int r, Bounds rect) {
        int halfWidth = rect.width >> 1;
        int halfHeight = rect.height >> 1;

        // circle center distance from rect center
        int dx = Math.abs(cx - rect.x - halfWidth);
        int dy = Math.abs(cy - rect.y - halfHeight);

        // Past either band the circle cannot reach the rectangle. Inside a band, side contact is
        // enough, and only the corner regions need the distance test below.
        if (dx > halfWidth + r) return false; // too far to the left or right
        if (dy > halfHeight + r) return false; // too far up or down
        if (dx <= halfWidth) return true; // touching top or bottom
        if (dy <= halfHeight) return true; // touching left or right

        // check if the nearest corner is inside the circle
        dx -= halfWidth;
        dy -= halfHeight;
        return dx * dx + dy * dy <= r * r;
    }

    // optimization methods

    public static Bounds[] ensureShapes(Bounds[] shapes, int count) {
        // A new array has room for at least 4 shapes, but only the first count slots are filled,
        // and old contents are not carried over.
        if (shapes == null || shapes.length < count) {
            shapes = new Bounds[Math.max(4, count)];
            for (int i = 0; i < count; i++) {
                shapes[i] = new Bounds();
            }
        }
        return shapes;
    }

    /** Returns 1 if this shape is active, else 0. */
    public int countActive() {
        return (width > 0 && height > 0) ? 1 : 0;
    }

    /** Copies this shape to `shapes[0]` and returns 1 if it is active and its frame matches (a negative frame matches any). */
    public int copyMatch(int index, Bounds[] shapes, int frame) {
        int hasActiveBounds = 0;
        if (width > 0 && height > 0)
            if (frame < 0 || frame == this.frame)
                hasActiveBounds = 1;

        // An empty array still gets 1 returned, but nothing is copied.
        if (hasActiveBounds == 1 && shapes.length > 0)
            copyTo(shapes[0]);

        return hasActiveBounds;
    }
}
