/*
 * Turns key events into per-frame bit masks. keyPressed and keyReleased OR each key's mask into
 * pending buffers and keep heldKeys current. Once per frame, latchFrame moves those buffers into
 * pressedThisFrame and releasedThisFrame and folds them into stableKeys. initKeyMaps has to run
 * first, because keyToMask returns 0 until the tables exist, so earlier events are lost.
 */
package app.ui2;

import java.util.Hashtable;

public final class KeyInput {

    private static Hashtable softKeyMasks;
    private static Hashtable keyCodeMasks;
    /**
     * Keys newly pressed in the last latched frame.
     */
    private static int pressedThisFrame;
    private static int releasedThisFrame;
    /**
     * Keys counted as down as of the last latchFrame, updated only there.
     */
    private static int stableKeys;
    /**
     * Keys down right now, updated directly by events.
     */
    private static int heldKeys;
    private static int pressedBuffer;
    private static int releasedBuffer;
    /**
     * While positive, every latchFrame wipes all key state; the value Integer.MAX_VALUE never
     * counts down.
     */
    private static int repeatCountdown;

    public static void latchFrame() {
        int consumedKeys;

        pressedThisFrame = pressedBuffer;

        // Keys pressed and released within the same frame stay buffered as released for the next frame
        if ((consumedKeys = pressedBuffer & releasedBuffer) != 0) {
            // Example: pressedBuffer 4 and releasedBuffer 12 give consumed 4, so this frame
            // releases only 8 while 4 reports pressed, and 4 is released next frame.
            releasedThisFrame = releasedBuffer & ~consumedKeys;
            releasedBuffer = consumedKeys;
        } else {
            releasedThisFrame = releasedBuffer;
            releasedBuffer = 0;
        }

        // Releases are cleared before presses are set, so a key pressed this frame stays down.
        stableKeys &= ~releasedThisFrame;
        stableKeys |= pressedThisFrame;
        pressedBuffer = 0;

        if (repeatCountdown > 0) {
            if (repeatCountdown != Integer.MAX_VALUE) {
                repeatCountdown -= FrameClock.frameTime;
            }
            // This also clears the values latched just above, so the frame sees no input.
            resetKeyState();
        }
    }

    /**
     * Digits get bits 64 through 32768, '*' 65536 and '#' 131072, and codes -6 and -7 get 262144
     * and 524288; codes -1 to -5 get bits 2 to 32. Bit 1 stays free for unmapped keys.
     */
    public static void initKeyMaps() {
        // Both tables are replaced, so calling this again drops all earlier entries.
        createMaps();
        keyCodeMasks.put(new Integer('0'), new Integer(64));
        keyCodeMasks.put(new Integer('1'), new Integer(128));
        keyCodeMasks.put(new Integer('2'), new Integer(256));
        keyCodeMasks.put(new Integer('3'), new Integer(512));
        keyCodeMasks.put(new Integer('4'), new Integer(1024));
        keyCodeMasks.put(new Integer('5'), new Integer(2048));
        keyCodeMasks.put(new Integer('6'), new Integer(4096));
        keyCodeMasks.put(new Integer('7'), new Integer(8192));
        keyCodeMasks.put(new Integer('8'), new Integer(16384));
        keyCodeMasks.put(new Integer('9'), new Integer(32768));
        keyCodeMasks.put(new Integer('#'), new Integer(131072));
        keyCodeMasks.put(new Integer('*'), new Integer(65536));
        softKeyMasks.put(new Integer(-5), new Integer(32));
        softKeyMasks.put(new Integer(-1), new Integer(2));
        softKeyMasks.put(new Integer(-2), new Integer(4));
        softKeyMasks.put(new Integer(-3), new Integer(8));
        softKeyMasks.put(new Integer(-4), new Integer(16));
        keyCodeMasks.put(new Integer(-6), new Integer(262144));
        keyCodeMasks.put(new Integer(-7), new Integer(524288));
    }

    protected static void keyPressed(int keyCode) {
        int symbol = keyToMask(keyCode);
        pressedBuffer |= symbol;
        heldKeys |= symbol;
    }

    protected static void keyReleased(int keyCode) {
        int symbol = keyToMask(keyCode);
        releasedBuffer |= symbol;
        heldKeys &= ~symbol;
    }

    public static void createMaps() {
        softKeyMasks = new Hashtable();
        keyCodeMasks = new Hashtable();
    }

    // Returns 0 before the maps exist and 1 for a key that has no mask
    private static int keyToMask(int code) {
        Integer value;
        Integer keyCode = new Integer(code);
        if (keyCodeMasks == null) {
            return 0;
        }

        // keyCodeMasks is checked first, so a code present in both tables takes its value from
        // there.
        if ((value = (Integer) keyCodeMasks.get(keyCode)) != null) {
            return value.intValue();
        }

        if ((value = (Integer) softKeyMasks.get(keyCode)) != null) {
            return value.intValue();
        }
        return 1;
    }

    /**
     * repeatCountdown is left as it is, so an active countdown keeps resetting later frames.
     */
    public static void resetKeyState() {
        releasedThisFrame = 0;
        pressedThisFrame = 0;
        releasedBuffer = 0;
        pressedBuffer = 0;
        heldKeys = 0;
        stableKeys = 0;
    }
}
