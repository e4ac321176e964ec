package app.ui2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Console log, resource bytes and the table of full-screen sprites.
 */
public final class Log {
    /**
     * Each row is {sprite path, image names...}: 0 to 9 are the backgrounds, 21 the number font.
     * Rows 10 to 20 are not used.
     */
    public static String[][] spriteTable = {
        {"/bg0.bmp", "/bg0.png"},
        {"/bg1.bmp", "/bg1.png"},
        {"/bg2.bmp", "/bg2.png"},
        {"/bg3.bmp", "/bg3.png"},
        {"/bg4.bmp", "/bg4.png"},
        {"/bg5.bmp", "/bg5.png"},
        {"/bg6.bmp", "/bg6.png"},
        {"/bg7.bmp", "/bg7.png"},
        {"/bg8.bmp", "/bg8.png"},
        {"/bg9.bmp", "/bg9.png"},
        null, null, null, null, null, null, null, null, null, null, null,
        {"/font.bmp", "/font.png"},
    };
    /**
     * The same array, not a copy: a row changed through either name changes both.
     */
    public static String[][] positionTable = spriteTable;

    public static void info(String text) {
        System.out.println("INFO: " + text);
    }

    public static void warn(String text) {
        System.out.println("WARN: " + text);
    }

    public static void error(String text) {
        System.out.println("ERROR: " + text);
    }

    public static void debug(String text) {
        System.out.println("DEBUG: " + text);
    }

    /** Returns the whole resource, or null when it is missing or unreadable. */
    public static byte[] loadBytes(String path) {
        // A leading slash makes the path start at the jar root.
        InputStream in = Log.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Stops once read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // A read failure gives null, like a missing resource, so callers need one check.
            error("Can't read " + path);
            return null;
        }
    }

    /** Called once the caches are trimmed: asks for that many garbage collections. */
    public static void reset(boolean collect, int passes) {
        // No call when collect is false or passes is 0 or less.
        for (int i = 0; collect && i < passes; i++) {
            System.gc();
        }
    }
}
