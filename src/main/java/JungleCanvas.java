import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game's canvas: it loads the level, runs the game loop and draws the view, 128 by 128
 * pixels, with a status line under it. The level's shared state is kept here, where Level reads
 * and writes it.
 */
public class JungleCanvas extends GameCanvas implements Runnable {
    public static final int EVENT_SOUND_COLLECT = 0;
    public static final int EVENT_SOUND_HURT = 1;
    /** Each sound event's tone, as a MIDI note. */
    private static final int[] SOUND_NOTES = {76, 52};
    /** Milliseconds a frame: about 10 frames a second. */
    static final int FRAME_TIME = 100;
    /** Level sets it when the hero has fallen out of the map: the game is over. */
    public static final int SCREEN_GAME_OVER = 36;

    public static TileMapLayer tileMap;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int levelWidthTiles;
    /** [column][row], true for a solid tile. */
    public static boolean[][] collisionGrid;
    /** The hero's start on screen, and the point the view scrolls around. */
    public static int playerHomeX;
    public static int playerHomeY;
    public static int currentLevel = 1;
    public static int screenState;
    public static int stateTimer;
    /** Level takes input from 74 on, once the level is loaded. */
    public static int loadingStep;
    public static int levelScore;
    public static int spawnIndex;
    public static int lastColliderIndex;
    public static int lastHitIndex;
    public static boolean isLevelPaused;
    public static boolean hazardHit;
    /** effectSprite shows while this is set: state 1 a hit on the hero, 3 an explosion. */
    public static boolean showEffect;
    public static Sprite effectSprite;
    /** The ladders; they are drawn in the map layer. */
    public static Sprite[] hazardSprites;
    public static Sprite[] walkerSprites;
    public static Sprite[] jumperSprites;
    public static Sprite[] dropSprites;
    public static Sprite[] chaseSprites;
    /** A row per enemy: [0] x and [1] y in map coordinates, [7] 10 once finished, [9] health, [10] 1 once hit. */
    public static int[][] walkerData;
    public static int[][] jumperData;
    public static int[][] dropData;
    public static int[][] chaserData;

    /** The level being played; placePlayerOnDoor moves its hero. */
    static Level level;
    private static Bounds[] ownShape;
    private static Bounds[] otherShape;
    private Thread thread;

    /** Loads the level and puts the hero at its home; the level then takes input. */
    public void load() {
        screenState = 0;
        levelScore = 0;
        showEffect = false;
        level = new Level(this);
        level.load();
        level.hero.setX(playerHomeX);
        level.hero.setY(playerHomeY);
        loadingStep = 74;
    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        thread = null;
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            long left = FRAME_TIME - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** One frame: the level, then the enemies' and the effect's animations. Once the game is over nothing moves. */
    public void step() {
        if (screenState == SCREEN_GAME_OVER) {
            return;
        }
        readKeys();
        level.update(FRAME_TIME);
        animate(walkerSprites);
        animate(jumperSprites);
        animate(dropSprites);
        animate(chaseSprites);
        if (showEffect && !effectSprite.getAnimation().step()) {
            showEffect = false;
            effectSprite.setState(0);
        }
    }

    private static void animate(Sprite[] sprites) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].getAnimation().step();
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // the view: nothing is drawn past its edges
        g.setClip(0, 0, 128, 128);
        tileMap.render(g);
        int scrollX = tileMap.getScrollX();
        int scrollY = tileMap.getScrollY();
        paintLive(g, walkerSprites, walkerData, scrollX, scrollY);
        paintLive(g, jumperSprites, jumperData, scrollX, scrollY);
        paintLive(g, dropSprites, dropData, scrollX, scrollY);
        paintLive(g, chaseSprites, chaserData, scrollX, scrollY);
        if (showEffect) {
            // A hit shows on the hero; an explosion where the enemy was, on the map.
            if (effectSprite.getState() == 1) {
                effectSprite.paintAt(g, level.hero.getX(), level.hero.getY(), 0);
            } else {
                effectSprite.paintAt(g, effectSprite.getX() - scrollX, effectSprite.getY() - scrollY, 0);
            }
        }
        level.paint(g);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("E" + level.energy + " S" + levelScore + " B" + level.bulletsLeft, 0, 130, Graphics.TOP | Graphics.LEFT);
        if (screenState == SCREEN_GAME_OVER) {
            g.drawString("GAME OVER", 64, 56, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The enemies not yet finished, at their map position less the scroll. */
    private static void paintLive(Graphics g, Sprite[] sprites, int[][] data, int scrollX, int scrollY) {
        for (int i = 0; i < sprites.length; i++) {
            if (data[i][7] != 10) {
                sprites[i].paintAt(g, sprites[i].getX() - scrollX, sprites[i].getY() - scrollY, 0);
            }
        }
    }

    /**
     * True when s, in screen coordinates, touches one of sprites, in map coordinates, by their
     * shapes; lastColliderIndex is then the first one it touches. No array touches nothing.
     */
    public static boolean collidesWithSprites(Sprite[] sprites, Sprite s) {
        if (sprites == null) {
            return false;
        }
        ownShape = Bounds.ensureShapes(ownShape, 1);
        otherShape = Bounds.ensureShapes(otherShape, 1);
        if (s.shape.copyMatch(0, ownShape, -1) == 0) {
            return false;
        }
        Bounds own = ownShape[0];
        Bounds other = otherShape[0];
        own.x += s.getX() + tileMap.getScrollX();
        own.y += s.getY() + tileMap.getScrollY();
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].shape.copyMatch(0, otherShape, -1) == 1) {
                other.x += sprites[i].getX();
                other.y += sprites[i].getY();
                if (own.intersects(other)) {
                    lastColliderIndex = i;
                    return true;
                }
            }
        }
        return false;
    }

    /** Lines the hero up on the ladder hazardSprites[spawnIndex], which Level found below it. */
    public static void placePlayerOnDoor() {
        level.hero.setX(hazardSprites[spawnIndex].getX() - tileMap.getScrollX());
    }

    /** Plays the event's short tone; a phone without sound goes on silently. */
    public static void playSound(int event) {
        try {
            Manager.playTone(SOUND_NOTES[event], 150, 80);
        } catch (MediaException e) {
            // no sound on this phone
        }
    }
}
