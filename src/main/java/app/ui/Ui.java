package app.ui;

import input.KeyState;

import javax.microedition.lcdui.Font;

/**
 * Shared settings of the community screens: the font and the soft keys set by
 * Launcher.setSoftKeys.
 */
public final class Ui {
    public static Font defaultFont = Font.getDefaultFont();
    /**
     * -6 and -7 are the left and right soft key codes, as in Shot.softKeys, until
     * Launcher.setSoftKeys changes them.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;

    public static boolean isLeftSoftKey() {
        // Compares with the key the SDK screens put in KeyState.primary.
        return KeyState.primary == leftSoftKey;
    }

    public static boolean isRightSoftKey() {
        return KeyState.primary == rightSoftKey;
    }
}
