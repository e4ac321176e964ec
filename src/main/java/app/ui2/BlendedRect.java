package app.ui2;

import javax.microedition.lcdui.Graphics;

/**
 * Fills rectangles with a colour whose alpha byte is kept, one row of pixels at a time.
 */
final class BlendedRect {
    /**
     * Shared by every fill; set it first.
     */
    private static int color;

    static void setColor(int argb) {
        color = argb;
    }

    /** Fills the part of the rectangle inside the clip, which drawRGB does not cut itself. */
    static void fill(Graphics g, int x, int y, int w, int h) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        // Nothing to draw when the rectangle has no size or lies outside the clip.
        if (right <= left || bottom <= top) {
            return;
        }
        // One row is built and drawn once per line, h lines in all.
        int[] row = new int[right - left];
        for (int i = 0; i < row.length; i++) {
            row[i] = color;
        }
        for (int j = top; j < bottom; j++) {
            // true makes drawRGB blend by the alpha byte instead of drawing the row opaque.
            g.drawRGB(row, 0, row.length, left, j, row.length, 1, true);
        }
    }
}
