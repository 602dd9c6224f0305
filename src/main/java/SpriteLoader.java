import java.util.Enumeration;
import java.util.Hashtable;

/** The animation table: each kind of sprite's animations by state, and its collision shape. */
public class SpriteLoader {
    /** Kind to Animation[] by state. */
    private final Hashtable animations = new Hashtable();
    /** Kind to Bounds. */
    private final Hashtable shapes = new Hashtable();

    void add(String kind, int state, Animation animation) {
        Animation[] byState = (Animation[]) animations.get(kind);
        if (byState == null || byState.length <= state) {
            Animation[] grown = new Animation[state + 1];
            if (byState != null) {
                System.arraycopy(byState, 0, grown, 0, byState.length);
            }
            byState = grown;
            animations.put(kind, byState);
        }
        byState[state] = animation;
    }

    void setShape(String kind, Bounds shape) {
        shapes.put(kind, shape);
    }

    /** Ties every animation of the table to its image. */
    public void load(Background[] backgrounds) {
        for (Enumeration kinds = animations.elements(); kinds.hasMoreElements();) {
            Animation[] byState = (Animation[]) kinds.nextElement();
            for (int i = 0; i < byState.length; i++) {
                if (byState[i] != null) {
                    byState[i].background = backgrounds[byState[i].image];
                }
            }
        }
    }

    /** Gives the sprite its own copies of the kind's animations, and the kind's shape. */
    public void init(Sprite sprite, String kind) {
        Animation[] byState = (Animation[]) animations.get(kind);
        sprite.animations = new Animation[byState.length];
        for (int i = 0; i < byState.length; i++) {
            if (byState[i] != null) {
                sprite.animations[i] = new Animation(byState[i]);
            }
        }
        if (shapes.containsKey(kind)) {
            sprite.shape = (Bounds) shapes.get(kind);
        }
    }

    public Sprite create(String kind) {
        Sprite sprite = new Sprite();
        init(sprite, kind);
        return sprite;
    }
}
