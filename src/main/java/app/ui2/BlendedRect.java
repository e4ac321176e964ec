package app.ui2;

import javax.microedition.lcdui.Graphics;

/**
 * Fills rectangles with a colour whose alpha byte is kept, one row of pixels at a time.
 */
final class BlendedRect {
    private static int color;

    static void setColor(int argb) {
        color = argb;
    }

    static void fill(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = color;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}
