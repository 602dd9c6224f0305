import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's data from the jar: the list of images, the animation table and the level maps,
 * all plain text. Lines starting with ';' are comments.
 */
public class ResourceLoader {
    /** The map markers of ladders, walkers, jumpers, drops and chasers, in that order. */
    private static final String MARKERS = "HWJDC";
    /** An enemy's health at the start. */
    private static final int HEALTH = 20;
    static Background[] backgrounds;
    static SpriteLoader sprites;

    /** Resource id's list of images, one name a line; the first is the tile sheet. */
    public static Background[] loadBackgrounds(int id) {
        Vector names = lines("/" + id + ".txt");
        backgrounds = new Background[names.size()];
        for (int i = 0; i < backgrounds.length; i++) {
            try {
                backgrounds[i] = new Background(Image.createImage((String) names.elementAt(i)));
            } catch (IOException e) {
                throw new RuntimeException(names.elementAt(i) + ": " + e);
            }
        }
        return backgrounds;
    }

    /**
     * Resource id's animation table. A line is either "shape kind type x y width height" or "kind
     * state image looping" and then groups of frames: a count, then the frame's numbers in the
     * order of Animation's fields.
     */
    public static SpriteLoader loadSprites(int id) {
        sprites = new SpriteLoader();
        Vector lines = lines("/" + id + ".txt");
        for (int i = 0; i < lines.size(); i++) {
            Vector words = split((String) lines.elementAt(i), " \t");
            if (words.elementAt(0).equals("shape")) {
                Bounds shape = new Bounds();
                shape.shapeType = number(words, 2);
                shape.x = number(words, 3);
                shape.y = number(words, 4);
                shape.width = number(words, 5);
                shape.height = number(words, 6);
                sprites.setShape((String) words.elementAt(1), shape);
                continue;
            }
            int group = 1 + Animation.FIELDS;
            int count = 0;
            for (int w = 4; w < words.size(); w += group) {
                count += number(words, w);
            }
            short[] frames = new short[count * Animation.FIELDS];
            int f = 0;
            for (int w = 4; w < words.size(); w += group) {
                for (int n = number(words, w); n > 0; n--) {
                    for (int field = 1; field < group; field++) {
                        frames[f++] = (short) number(words, w + field);
                    }
                }
            }
            sprites.add((String) words.elementAt(0), number(words, 1), new Animation(number(words, 2), number(words, 3), frames));
        }
        return sprites;
    }

    /**
     * Reads the map of JungleCanvas.currentLevel into the canvas: the map layer with the tile sheet,
     * the solid tiles, the hero's home, the ladders (also into the map layer's sprite list), the
     * enemies and the effect. '#' is a solid tile, 'P' the hero's home; any other cell shows the
     * backdrop tile. A marker stands at the bottom middle of its cell.
     */
    public static void initResources() {
        Vector rows = lines("/level" + JungleCanvas.currentLevel + ".txt");
        int columns = ((String) rows.elementAt(0)).length();
        int w = JungleCanvas.tileWidth;
        int h = JungleCanvas.tileHeight;
        TileMapLayer map = TileMapLayer.createBuffered(128, 128);
        map.initTiles(columns, rows.size(), backgrounds[0].image, w, h);
        boolean[][] solid = new boolean[columns][rows.size()];
        Vector[] found = new Vector[MARKERS.length()];
        for (int kind = 0; kind < found.length; kind++) {
            found[kind] = new Vector();
        }
        for (int row = 0; row < rows.size(); row++) {
            String line = (String) rows.elementAt(row);
            for (int col = 0; col < columns; col++) {
                char c = line.charAt(col);
                solid[col][row] = c == '#';
                map.setTile(col, row, c == '#' ? 1 : 2);
                int x = col * w + w / 2;
                int y = row * h + h - 1;
                if (c == 'P') {
                    JungleCanvas.playerHomeX = x;
                    JungleCanvas.playerHomeY = y;
                } else if (MARKERS.indexOf(c) >= 0) {
                    // a data row: [0] x, [1] y, [9] health
                    int[] data = new int[11];
                    data[0] = x;
                    data[1] = y;
                    data[9] = HEALTH;
                    found[MARKERS.indexOf(c)].addElement(data);
                }
            }
        }
        JungleCanvas.tileMap = map;
        JungleCanvas.collisionGrid = solid;
        JungleCanvas.levelWidthTiles = columns;
        JungleCanvas.hazardSprites = spawn("ladder", found[0]);
        map.allocSprites(JungleCanvas.hazardSprites.length, false);
        for (int i = 0; i < JungleCanvas.hazardSprites.length; i++) {
            Sprite ladder = JungleCanvas.hazardSprites[i];
            map.addSprite(ladder, ladder.getX(), ladder.getY(), 0);
        }
        JungleCanvas.walkerData = data(found[1]);
        JungleCanvas.walkerSprites = spawn("walker", found[1]);
        JungleCanvas.jumperData = data(found[2]);
        JungleCanvas.jumperSprites = spawn("jumper", found[2]);
        JungleCanvas.dropData = data(found[3]);
        JungleCanvas.dropSprites = spawn("drop", found[3]);
        JungleCanvas.chaserData = data(found[4]);
        JungleCanvas.chaseSprites = spawn("chaser", found[4]);
        JungleCanvas.effectSprite = sprites.create("effect");
    }

    private static int[][] data(Vector found) {
        int[][] rows = new int[found.size()][];
        found.copyInto(rows);
        return rows;
    }

    /** A sprite of the kind at each data row's position, in state 0. */
    private static Sprite[] spawn(String kind, Vector found) {
        Sprite[] spawned = new Sprite[found.size()];
        for (int i = 0; i < spawned.length; i++) {
            int[] data = (int[]) found.elementAt(i);
            spawned[i] = sprites.create(kind);
            spawned[i].setX(data[0]);
            spawned[i].setY(data[1]);
            spawned[i].setState(0);
        }
        return spawned;
    }

    private static int number(Vector words, int index) {
        return Integer.parseInt((String) words.elementAt(index));
    }

    /** The resource's lines, less empty ones and comments. */
    static Vector lines(String name) {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("missing resource " + name);
        }
        StringBuffer text = new StringBuffer();
        try {
            for (int c = in.read(); c >= 0; c = in.read()) {
                text.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
        Vector lines = split(text.toString(), "\r\n");
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (((String) lines.elementAt(i)).startsWith(";")) {
                lines.removeElementAt(i);
            }
        }
        return lines;
    }

    /** Splits s at any of the separator characters, dropping empty pieces. */
    static Vector split(String s, String separators) {
        Vector pieces = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || separators.indexOf(s.charAt(i)) >= 0) {
                if (i > start) {
                    pieces.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        return pieces;
    }
}
