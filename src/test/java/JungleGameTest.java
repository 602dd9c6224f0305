/*
 * Runs the game headlessly through the MIDlet's own canvas class. startTheMidlet launches the
 * MIDlet once and stops its game thread, so frames only advance when a test calls steps. Before
 * each test a fresh JungleCanvas is loaded, which resets the score, the screen state and the
 * effect, and builds a new Level with its hero at home. Tests send keys through keyPressed and
 * keyReleased, step frames with canvas.step, and then check the positions, states and static data
 * rows shared by JungleCanvas and Level, or pixels painted into an off-screen image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of shared/JOBS.md, played on level 1 through the canvas that the MIDlet starts in
 * MicroEmulator: keys go in as the phone delivers them, and each step is one frame of the game.
 */
public class JungleGameTest {
    /**
     * The colours that a pixel read from the painted view is expected to have, as 24-bit RGB to
     * match pixel's masked result.
     */
    private static final int GROUND = 0x7a4a1e;
    private static final int BACKDROP = 0x1e5a32;
    private static final int HERO = 0x3060e0;
    private static final int LADDER = 0xe0c040;
    private static final int WALKER = 0xd03030;
    private static final int DROP = 0x40c0e0;

    private static JungleMIDlet midlet;
    private JungleCanvas canvas;
    private Level level;
    private Hero hero;

    /**
     * The loop waits up to 100 tries of 100 ms for the MIDlet to appear. stop only clears the
     * thread field, and run leaves its loop at the next check, so the sleep after it lets a
     * running frame finish before the tests start stepping the shared static state themselves.
     */
    @BeforeClass
    public static void startTheMidlet() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "JungleMIDlet"});
        for (int wait = 0; wait < 100 && MIDletBridge.getCurrentMIDlet() == null; wait++) {
            Thread.sleep(100);
        }
        midlet = (JungleMIDlet) MIDletBridge.getCurrentMIDlet();
        Thread.sleep(500);
        // From here the tests run the frames themselves.
        midlet.canvas.stop();
        Thread.sleep(300);
    }

    /** A canvas of each test's own, joined to the level as the MIDlet joins them. */
    @Before
    public void loadLevel() {
        // load resets screenState, levelScore and showEffect and makes a new Level. The hero comes
        // from that Level, so placeHero and key presses from an earlier test do not carry over.
        canvas = new JungleCanvas();
        canvas.load();
        level = JungleCanvas.level;
        hero = level.hero;
    }

    private int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /**
     * The key's bit stays in tapped until the next step's readKeys takes it, just as when the
     * phone delivers a key between frames.
     */
    private void press(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    private void release(int keyCode) {
        canvas.keyReleased(keyCode);
    }

    /**
     * Each step reads the keys, updates the level and steps the enemy and effect animations. It
     * does not paint: screen() paints on demand.
     */
    private void steps(int frames) {
        for (int i = 0; i < frames; i++) {
            canvas.step();
        }
    }

    /** Puts the hero's feet at map x, y, with the view scrolled around it as walking would. */
    private void placeHero(int mapX, int y) {
        // The scroll is clamped to 0..192: 40 columns of 8 pixels make 320, less the 128-pixel
        // view. The vertical scroll stays 0.
        level.scrollX = Math.max(0, Math.min(192, mapX - JungleCanvas.playerHomeX));
        JungleCanvas.tileMap.setScroll(level.scrollX, 0);
        hero.setX(mapX - level.scrollX);
        hero.setY(y);
    }

    private int mapX() {
        return hero.getX() + level.scrollX;
    }

    /**
     * A mutable image the size of the canvas, painted through the canvas's own paint so that its
     * pixels can be read back with getRGB.
     */
    private Image screen() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB; the mask drops the alpha so the value compares with the colour
        // constants.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theMidletOpensTheCanvasOnLevelOne() {
        assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(74, JungleCanvas.loadingStep);
        assertEquals(40, JungleCanvas.tileMap.getColumns());
        assertEquals(16, JungleCanvas.tileMap.getRows());
        assertEquals(1, JungleCanvas.hazardSprites.length);
        assertEquals(1, JungleCanvas.walkerSprites.length);
        assertEquals(JungleCanvas.playerHomeX, hero.getX());
        assertEquals(JungleCanvas.playerHomeY, hero.getY());

        Image view = screen();
        assertEquals(GROUND, pixel(view, 10, 120));
        assertEquals(BACKDROP, pixel(view, 10, 50));
        assertEquals(HERO, pixel(view, hero.getX(), hero.getY() - 8));
        // Counts white pixels under the view. The status string is drawn from y 130, so rows 129
        // to 142 hold it.
        int lit = 0;
        for (int x = 0; x < 128; x++) {
            for (int y = 129; y < 143; y++) {
                lit += pixel(view, x, y) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue("the status line is drawn", lit > 20);
    }

    @Test
    public void walkingTurnsFirstThenWalksAndScrollsToBothEnds() {
        int left = canvas.getKeyCode(Canvas.LEFT);
        press(left);
        // The first frame of the key only turns the hero to facing 2; its x stays at home.
        steps(1);
        assertEquals(2, hero.getFacing());
        assertEquals(JungleCanvas.playerHomeX, hero.getX());
        steps(10);
        assertEquals(20, hero.getX());
        assertEquals(0, level.scrollX);
        release(left);
        steps(2);
        assertEquals(0, hero.getState());

        // '6' is keyCode 54, inside 32..63, so its bit is the keypad bit 22 rather than a game
        // action.
        press('6');
        steps(30);
        // the wall two tiles high at column 12 stops the hero 8 pixels before it
        assertTrue(level.scrollX > 0);
        assertEquals(87, mapX());
        release('6');

        // At map x 270 the scroll clamps to 192, so the hero's screen x starts at 78 and walking
        // right reaches 98.
        placeHero(270, 111);
        press(canvas.getKeyCode(Canvas.RIGHT));
        steps(10);
        assertEquals(192, level.scrollX);
        assertEquals(98, hero.getX());
    }

    @Test
    public void theMapLayerRedrawsTheStripsThatComeIntoView() {
        press(canvas.getKeyCode(Canvas.RIGHT));
        steps(8);
        Image scrolled = screen();
        JungleCanvas.tileMap.setTile(0, 0, 1);
        Image redrawn = screen();
        for (int x = 0; x < 128; x += 3) {
            for (int y = 0; y < 128; y += 3) {
                assertEquals(x + "," + y, pixel(redrawn, x, y), pixel(scrolled, x, y));
            }
        }
    }

    @Test
    public void jumpsRiseInAnArcOrStraightUpUntilSolidTilesStopThem() {
        // '1' is keypad bit 17. The loop records the highest point: with y at the feet, the
        // smallest y. 111 - 54 gives a peak at 57.
        press('1');
        int top = hero.getY();
        // the key's frame, then the 18 frames of the jump
        for (int i = 0; i < 19; i++) {
            steps(1);
            top = Math.min(top, hero.getY());
        }
        assertEquals(111 - 54, top);
        assertEquals(20, hero.getX());
        assertEquals(2, hero.getFacing());
        assertEquals(111, hero.getY());
        assertEquals(0, hero.getState());

        placeHero(230, 111);
        press('2');
        top = hero.getY();
        for (int i = 0; i < 19; i++) {
            steps(1);
            top = Math.min(top, hero.getY());
            assertEquals(230, mapX());
            assertEquals("the view stays on the map", 0, JungleCanvas.tileMap.getScrollY());
        }
        // the platform above, row 7, stops the rise at its underside
        assertEquals(64, top);
        assertEquals(111, hero.getY());

        // with the top row open, a jump from the platform rises above the map and comes back
        for (int col = 0; col < 40; col++) {
            // Clearing the top row of the solid grid leaves no solid tile above the platform to
            // stop the rise.
            JungleCanvas.collisionGrid[col][0] = false;
        }
        hero.setY(55);
        // The release then the press give a fresh press, since a jump consumes the input held so
        // far.
        release('2');
        press('2');
        steps(19);
        assertEquals(55, hero.getY());
    }

    @Test
    public void aLongFallHurtsAndFallingOutOfTheMapEndsTheGame() {
        placeHero(100, 95);
        press('6');
        steps(6);
        release('6');
        assertEquals(111, hero.getY());
        // From y 95 the hero lands on 111 after three frames of falling, and energy stays at 100.
        assertEquals("a fall of 3 frames does not hurt", 100, level.energy);

        placeHero(156, 79);
        press(canvas.getKeyCode(Canvas.RIGHT));
        steps(10);
        assertEquals(111, hero.getY());
        assertEquals(90, level.energy);
        assertTrue(JungleCanvas.showEffect);
        assertEquals(1, JungleCanvas.effectSprite.getState());

        // At map x 252 the hero is past the map's floor. Once screenState is SCREEN_GAME_OVER,
        // step returns at once, so three more steps leave y unchanged.
        placeHero(252, 111);
        release(canvas.getKeyCode(Canvas.RIGHT));
        steps(14);
        assertEquals(JungleCanvas.SCREEN_GAME_OVER, JungleCanvas.screenState);
        int y = hero.getY();
        steps(3);
        assertEquals("the level stops", y, hero.getY());
    }

    @Test
    public void theHeroGoesDownOntoALadderClimbsAndRisesOntoThePlatform() {
        placeHero(218, 55);
        press(canvas.getKeyCode(Canvas.DOWN));
        steps(1);
        release(canvas.getKeyCode(Canvas.DOWN));
        // State 13 is the step down onto the ladder found below the hero; after six frames the
        // hero is in state 6, lined up on the ladder's x.
        assertEquals(13, hero.getState());
        steps(6);
        assertEquals(6, hero.getState());
        assertEquals(JungleCanvas.hazardSprites[0].getX(), mapX());
        assertEquals(103, hero.getY());

        press(canvas.getKeyCode(Canvas.UP));
        steps(2);
        assertEquals(7, hero.getState());
        assertTrue(hero.getY() < 103);
        // Climbing up is bounded to 20 frames so a climb that never ends fails the assertion
        // instead of hanging.
        for (int i = 0; i < 20 && hero.getState() != 0; i++) {
            steps(1);
        }
        release(canvas.getKeyCode(Canvas.UP));
        assertEquals(0, hero.getState());
        assertEquals("on top of the platform", 55, hero.getY());

        placeHero(60, 111);
        press('8');
        steps(1);
        assertEquals("no ladder below: a crouch", 16, hero.getState());
        release('8');
        press(canvas.getKeyCode(Canvas.UP));
        steps(1);
        assertEquals(17, hero.getState());
        steps(3);
        assertEquals(0, hero.getState());
        assertEquals(111, hero.getY());
    }

    @Test
    public void aShotLeavesOnFrameTwoWhileBulletsAreLeft() {
        int fire = canvas.getKeyCode(Canvas.FIRE);
        press(fire);
        steps(1);
        assertEquals(5, hero.getState());
        // The shot's bullet appears only on the fifth frame after the key: none after four steps,
        // one after five, and bulletsLeft drops from 30 to 29.
        steps(3);
        assertEquals(0, Level.bullets.size());
        steps(1);
        assertEquals(1, Level.bullets.size());
        assertEquals(29, level.bulletsLeft);
        steps(12);
        // A bullet going right leaves the 128-pixel view within twelve frames and is dropped from
        // the list.
        assertEquals("it left the view", 0, Level.bullets.size());

        level.bulletsLeft = 0;
        // '5' is keypad bit 21; with no bullets left no shot is made.
        press('5');
        steps(6);
        assertEquals(0, Level.bullets.size());

        // on the ladder, # aims the shot up
        level.bulletsLeft = 30;
        placeHero(218, 55);
        press('8');
        steps(7);
        release('8');
        assertEquals(6, hero.getState());
        press(fire);
        steps(1);
        assertEquals(15, hero.getState());
        // '#' is keyCode 35, so its bit is keypad bit 3.
        press('#');
        steps(4);
        assertEquals(1, Level.bullets.size());
        Bullet bullet = (Bullet) Level.bullets.elementAt(0);
        int y = bullet.sprite.getY();
        steps(1);
        assertTrue(bullet.sprite.getY() < y);
    }

    /** Fires from the hero until the enemy's row shows it finished, or the shots run out. */
    private void shootUntil(int[] data, int shots) {
        // Each shot gets ten frames to fly and hit. The loop ends early once column 7 of the row
        // reads 10.
        for (int i = 0; i < shots && data[7] != 10; i++) {
            press(canvas.getKeyCode(Canvas.FIRE));
            steps(10);
        }
    }

    @Test
    public void enemiesFinishAfterTheirHealthAndChasersOnlyTakeDamage() {
        placeHero(240, 111);
        int[] walker = JungleCanvas.walkerData[0];
        press(canvas.getKeyCode(Canvas.FIRE));
        steps(10);
        // One hit takes the walker's health from 20 to 10 and marks column 10; the score only
        // rises when the enemy finishes.
        assertEquals(10, walker[9]);
        assertEquals(1, walker[10]);
        assertEquals(0, JungleCanvas.levelScore);
        shootUntil(walker, 1);
        assertEquals(10, walker[7]);
        assertEquals(20, JungleCanvas.levelScore);
        assertEquals(3, JungleCanvas.effectSprite.getState());
        assertTrue(JungleCanvas.showEffect);
        assertEquals(JungleCanvas.walkerSprites[0].getX(), JungleCanvas.effectSprite.getX());
        // paintLive skips rows whose column 7 is 10, so four pixels above the walker's anchor no
        // longer show its colour.
        assertNotEquals("not drawn", WALKER, pixel(screen(), walker[0] - level.scrollX, walker[1] - 4));

        int[] jumper = JungleCanvas.jumperData[0];
        shootUntil(jumper, 3);
        assertEquals("the finished walker is passed by", 10, jumper[7]);
        assertEquals(40, JungleCanvas.levelScore);

        int[] chaser = JungleCanvas.chaserData[0];
        shootUntil(chaser, 3);
        // Two hits take the chaser from 20 to 0, yet column 7 stays 0 and the score stays 40.
        assertEquals("two hits, the third shot still flying", 0, chaser[9]);
        assertEquals(0, chaser[7]);
        assertEquals(40, JungleCanvas.levelScore);
    }

    @Test
    public void aLiveDropPushesTheHeroAwayAndHurtsWhileItStands() {
        int[] drop = JungleCanvas.dropData[0];
        // Six pixels left of the drop, one frame pushes the hero five more to the left and costs 2
        // energy.
        placeHero(drop[0] - 6, 111);
        steps(1);
        assertEquals(drop[0] - 11, mapX());
        assertEquals(98, level.energy);
        assertTrue(JungleCanvas.showEffect);
        assertEquals(0, JungleCanvas.dropSprites[0].getAnimation().getFrame());

        drop[7] = 10;
        placeHero(drop[0] - 6, 111);
        steps(1);
        assertEquals("a finished drop does nothing", drop[0] - 6, mapX());
        assertEquals(98, level.energy);
    }

    @Test
    public void aCircleTouchesARectangleOnlyWithinItsRadius() {
        int[] drop = JungleCanvas.dropData[0];
        // The drop is a circle of radius 4 centred 8 pixels above its anchor; the hero a rectangle
        // 8 wide and 16 tall standing on its own. Their bounding boxes overlap in both places.
        placeHero(drop[0] + 7, drop[1] - 11);
        assertFalse(JungleCanvas.collidesWithSprites(JungleCanvas.dropSprites, hero));
        placeHero(drop[0] + 6, drop[1] - 11);
        assertTrue(JungleCanvas.collidesWithSprites(JungleCanvas.dropSprites, hero));
        assertEquals(0, JungleCanvas.lastColliderIndex);
        assertFalse(JungleCanvas.collidesWithSprites(null, hero));

        Bounds circle = JungleCanvas.dropSprites[0].shape;
        // new Bounds leaves width and height at Java's default of zero. It is set inside the
        // circle's box, yet the test expects no touch either way round.
        Bounds empty = new Bounds();
        empty.x = circle.x + 4;
        empty.y = circle.y + 4;
        assertFalse("an empty shape touches nothing", circle.intersects(empty) || empty.intersects(circle));
    }

    @Test
    public void theLaddersAreDrawnInTheMapLayerInTheOrderAdded() {
        Sprite ladder = JungleCanvas.hazardSprites[0];
        Sprite walker = JungleCanvas.walkerSprites[0];
        TileMapLayer map = JungleCanvas.tileMap;
        // With the scroll at 160 the ladder's screen x is its map x less 160; four pixels above
        // the anchor lies inside its frame.
        map.setScroll(160, 0);
        assertEquals(LADDER, pixel(screen(), ladder.getX() - 160, ladder.getY() - 4));

        // allocSprites starts a new list. Sprites are drawn in the order added, so the one added
        // last covers the other at the same spot.
        map.allocSprites(2, false);
        map.addSprite(ladder, ladder.getX(), ladder.getY(), 0);
        assertEquals(LADDER, pixel(screen(), ladder.getX() - 160, ladder.getY() - 4));
        // added after a render: the buffer is drawn again with it
        map.addSprite(walker, ladder.getX(), ladder.getY(), 0);
        assertEquals(WALKER, pixel(screen(), ladder.getX() - 160, ladder.getY() - 4));
        map.allocSprites(2, false);
        map.addSprite(walker, ladder.getX(), ladder.getY(), 0);
        map.addSprite(ladder, ladder.getX(), ladder.getY(), 0);
        assertEquals(LADDER, pixel(screen(), ladder.getX() - 160, ladder.getY() - 4));
    }

    @Test
    public void aPhoneWithoutSoundGoesOnPlaying() {
        // A MediaException from playTone is caught in playSound, so the next frames still run.
        JungleCanvas.playSound(JungleCanvas.EVENT_SOUND_COLLECT);
        JungleCanvas.playSound(JungleCanvas.EVENT_SOUND_HURT);
        press(canvas.getKeyCode(Canvas.RIGHT));
        steps(3);
        assertEquals(2, hero.getState());
    }

    @Test
    public void aKeyLetGoIsSeenForOneFrameAndAConsumedKeyNeedsANewPress() {
        // Canvas.RIGHT's game action is 5, the bit that isKeyReleased((byte) 5) reads. A press and
        // a release before any step leave tapped and letGo set. Step 1 sees the key pressed and
        // not released. Step 2 sees it released, and letGo is cleared. Step 3 sees neither.
        int right = canvas.getKeyCode(Canvas.RIGHT);
        press(right);
        release(right);
        steps(1);
        assertEquals("a tap shorter than a frame is seen", 2, hero.getState());
        assertFalse(canvas.isKeyReleased((byte) 5));
        steps(1);
        assertTrue(canvas.isKeyReleased((byte) 5));
        assertEquals("one step, then the walk stops", JungleCanvas.playerHomeX + 6, mapX());
        assertEquals(0, hero.getState());
        steps(1);
        assertFalse(canvas.isKeyReleased((byte) 5));

        press('3');
        steps(1);
        assertEquals(1, hero.getState());
        // '3' is keypad bit 19. After the jump starts, the key no longer reads as pressed, though
        // it was never released.
        assertFalse("the jump key was consumed", canvas.isKeyPressed((byte) 19));
        steps(18);
        assertEquals(0, hero.getState());
    }
}
