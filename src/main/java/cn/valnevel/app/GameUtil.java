package cn.valnevel.app;

import app.ui2.CachedPage;
import app.ui2.Level;
import app.ui2.MathUtil;
import resource.DataReader;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite loading and drawing, the screen layout, and the readers of the spawn table.
 */
public final class GameUtil {
    /** The characters of the number font, in the order of its animations. */
    private static final String GLYPHS = "0123456789gbn";
    /** Place of each layout element of the ship, tier, category and stage screens. */
    private static final int[][] POSITIONS = {
        {120, 100}, {50, 200}, {50, 250}, {140, 190}, {20, 160}, {220, 160}, {120, 100},
        {50, 200}, {50, 250}, {110, 190}, {120, 160}, {120, 160}, {45, 120},
    };
    /** Step between repeated items of a layout element: numbers, tier values, grid cells. */
    private static final int[][] STEPS = {
        {0, 0}, {0, 0}, {0, 0}, {0, 22}, {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {60, 22}, {0, 0}, {0, 0}, {30, 60},
    };

    static {
        // 16 * sqrt(i), the square roots MathUtil.sampleTable scales for every magnitude.
        int[] roots = new int[256];
        for (int i = 0; i < roots.length; i++) {
            // Rounded to nearest: i = 2 gives 16 * 1.414 + 0.5 = 23.1, so 23.
            roots[i] = (int) (16 * Math.sqrt(i) + 0.5);
        }
        MathUtil.setLookupTable(null, roots);
    }

    /** A new Level on the sprite of row i of ResourceData.levelTable. */
    public static Level loadText(int i) {
        String[] row = ResourceData.levelTable[i];
        // Column 0 is the sprite path, the other length - 1 columns image names; i must name a row
        // that is not null.
        return DataReader.createSprite(row[0], sliceStrings(row, 1, row.length - 1));
    }

    /** Gives the level's sprite back and returns null, for the caller to clear its field. */
    public static Level release(Level level) {
        DataReader.release(level, true, true);
        // Returns null so callers write field = release(field).
        return null;
    }

    /** Plays the animation on the level at (x, y); an unchanged animation keeps running. */
    public static void drawSprite(Graphics g, Level level, int anim, int loops, int x, int y) {
        // Only a new animation is set, so a running one keeps playing; loops takes effect only
        // then.
        if (level.state[Level.INDEX_ANIM] != anim) {
            level.setAnimation(anim, loops);
        }
        level.setPosition(x, y);
        level.update();
        level.render(g);
    }

    /** Draws the text with one glyph animation of the font per character. */
    public static void drawText(Graphics g, Level font, String text, int anchor, int x, int y) {
        CachedPage glyphs = font.getSprite();
        int width = 0;
        // The total width comes first so the anchor can move the start.
        for (int i = 0; i < text.length(); i++) {
            width += glyphWidth(font, text.charAt(i));
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centred: 30 pixels wide at x 120 starts at 105.
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        for (int i = 0; i < text.length(); i++) {
            // Characters missing from GLYPHS are skipped and take no width, as in glyphWidth.
            int anim = GLYPHS.indexOf(text.charAt(i));
            if (anim >= 0) {
                int[] rect = font.renderFrameData(anim, 0);
                // Subtracting rect[0] puts the frame's left edge at x.
                glyphs.paint(g, anim, 0, x - rect[0], y, 0);
                // Both edges count: left 2 to right 7 is 6 pixels; no gap is added between glyphs.
                x += rect[2] - rect[0] + 1;
            }
        }
    }

    private static int glyphWidth(Level font, char c) {
        int anim = GLYPHS.indexOf(c);
        if (anim < 0) {
            return 0;
        }
        int[] rect = font.renderFrameData(anim, 0);
        return rect[2] - rect[0] + 1;
    }

    public static int[] getFrameSize(int i) {
        // The shared array is returned: changing it moves that element for every later caller.
        return POSITIONS[i];
    }

    public static int[] getFrameOffset(int i) {
        return STEPS[i];
    }

    public static String[] sliceStrings(String[] a, int from, int count) {
        String[] part = new String[count];
        // from + count past the end of a throws IndexOutOfBoundsException.
        System.arraycopy(a, from, part, 0, count);
        return part;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The squared sum stays within int only while each difference is under 32768.
        return MathUtil.sampleTable(dx * dx + dy * dy);
    }

    public static int toFixed(int v) {
        // Gives v back, e.g. 3 to 3072 to 3, while |v| is under 2097152; past that the product
        // overflows.
        return v * 1024 >> 10;
    }

    public static int getLevelValue(int row, int column) {
        // row and column go straight into SpawnTable.levelTable, unchecked.
        return SpawnTable.levelTable[row][column];
    }

    public static int[] getLevelData(int row) {
        return SpawnTable.levelTable[row];
    }
}
