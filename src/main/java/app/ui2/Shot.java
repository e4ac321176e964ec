package app.ui2;

import cn.valnevel.app.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Screen size, soft keys, and the intro and splash screens shown before the menus.
 */
public final class Shot {
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    /** Index 0 is the left (yes) soft key, index 1 the right (no) one. */
    public static final int[] softKeys = {-6, -7};
    private static final int SHOW_MS = 2000;
    private static int introShownFor;
    private static int splashShownFor;

    /** Paints the intro; true once it has been shown for its time. */
    public static boolean finishedIntro(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Adds the real time between frames, so the 2000 ms holds at any frame rate: 40 frames of
        // 50 ms.
        introShownFor += FrameClock.frameTime;
        // The counter is never reset here, so once finished it stays finished.
        return introShownFor >= SHOW_MS;
    }

    /** Paints the splash with the title background; true once it has been shown for its time. */
    public static boolean finishedSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Level title = GameScreen.loadSprite(9);
        // A null Level leaves the splash plain black.
        if (title != null) {
            // The centre of 240 by 320: (120, 160).
            title.setPosition(screenWidth >> 1, screenHeight >> 1);
            title.render(g);
        }
        splashShownFor += FrameClock.frameTime;
        return splashShownFor >= SHOW_MS;
    }

    public static boolean isConfirmKey(int key) {
        // -5 and the digit '5' confirm as well as the left soft key.
        return key == -5 || key == softKeys[0] || key == '5';
    }

    /** 0 keeps the exit screen, 1 opens the portal page and exits, 2 exits at once. */
    public static int handleExitKey(MIDlet midlet, int key) {
        if (key == softKeys[0]) {
            return 1;
        }
        if (key == softKeys[1]) {
            return 2;
        }
        return 0;
    }
}
