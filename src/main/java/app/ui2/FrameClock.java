package app.ui2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas with the frame loop. While the canvas is shown a thread sets frameTime,
 * calls updateState and repaints about 20 times a second; paint hands the Graphics to
 * paintState through the static graphics field.
 */
public abstract class FrameClock extends Canvas implements Runnable {
    public static Graphics graphics;
    /** Milliseconds the last frame took. */
    public static int frameTime;
    private static final int FRAME_MS = 50;
    /**
     * The running loop's thread; clearing it ends the loop after its current frame.
     */
    private Thread thread;

    public FrameClock(Object host, Object parent) {
        setFullScreenMode(true);
        KeyInput.initKeyMaps();
    }

    public abstract void updateState();

    public abstract void paintState();

    protected void showNotify() {
        // hideNotify clears the field, so a show after a hide starts a fresh thread and the old
        // one stops at its next check.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void hideNotify() {
        thread = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        // Runs only while this is still the current loop thread.
        while (thread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // The first frame measures about 0 ms.
            frameTime = (int) (now - last);
            last = now;
            updateState();
            repaint();
            // Waits for paint to finish, so updateState never runs during a paint.
            serviceRepaints();
            // Sleeps the rest of the 50 ms: 30 ms of work leaves 20 ms of sleep; a frame over 50
            // ms starts the next at once.
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            if (wait > 0) {
                try {
                    // An interrupt only cuts the wait short.
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Moves the keys gathered since the last frame into KeyInput's per-frame state. */
    public void update() {
        KeyInput.latchFrame();
    }

    protected void paint(Graphics g) {
        // drawText draws on this Graphics, so it belongs inside paintState.
        graphics = g;
        paintState();
    }

    protected void keyPressed(int keyCode) {
        KeyInput.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KeyInput.keyReleased(keyCode);
    }

    public static void drawText(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    /** Marks the start of a timed section; this host does not profile, so nothing is kept. */
    public static void beginSection(String name) {
    }

    public static void endSection() {
    }
}
