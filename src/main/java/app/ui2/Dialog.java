/*
 * Drives two full-screen soft-key prompts: one asking whether to use the network and one offering
 * to submit the score. Each draw method clears the screen, centres all but the last two prompt
 * entries from a quarter of the screen height down, and puts the last two in the bottom-left and
 * bottom-right corners. The matching key handler finds the key's index in Shot.softKeys, where
 * index 0 answers yes and index 1 answers no. The score prompt keeps its state in static fields: a
 * yes starts an UploadTask thread and sets uploading, after which the screen shows uploadResult[1]
 * until no is pressed.
 */
package app.ui2;

import app.core.Callback;
import app.ui.Launcher;
import app.ui.Page;

import javax.microedition.lcdui.Graphics;

public final class Dialog {

    /**
     * While false, handleNetworkKey ignores every key.
     */
    private static boolean enabled;
    /**
     * Written only by handleNetworkKey: true after soft key 0, false after soft key 1.
     */
    public static boolean networkEnabled;
    private static boolean pendingFlag;
    public static Callback listener;
    private static String[] networkPrompts;
    private static String[] scorePrompts;
    /**
     * Switches drawScorePrompt between the question and the upload message, and makes
     * handleScoreKey ignore yes.
     */
    private static boolean uploading;
    /**
     * Slot 1 holds the message drawn while uploading; slot 0 is the status that submitScore
     * compares with "0".
     */
    public static String[] uploadResult;
    /** The community page to open once the network prompt is answered. */
    public static Page pending;

    static {
        enabled = true;
        networkEnabled = false;
        pendingFlag = false;
        listener = new DefaultCallback();
        networkPrompts = new String[]{"需要联网才能", "使用互动功能,", "是否联网?", "是", "否"};
        scorePrompts = null;
        uploading = false;
        uploadResult = new String[2];
    }

    /**
     * Forwards both strings under a fixed request code, then sets the left and right soft keys to
     * -6 and -7, the codes KeyInput maps to its two soft-key bits.
     */
    public static void sendRequest(int type, String first, String second) {
        int requestCode = 10781;
        Launcher.sendRequest(requestCode, first, second);
        int rightSoftKey = -7;
        int leftSoftKey = -6;
        Launcher.setSoftKeys(leftSoftKey, rightSoftKey);
    }

    /**
     * The background fill is a fixed 240x320, while the text is placed using Shot's screen size;
     * the method always returns false.
     */
    public static final boolean drawNetworkPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        int length = networkPrompts.length;

        g.setClip(0, 0, Shot.screenWidth, Shot.screenHeight);
        g.setColor(255, 255, 255);

        // With the five network entries, three lines are drawn at h/4, h/4+20 and h/4+40.
        for (int i = 0; i < length - 2; i++) {
            g.drawString(networkPrompts[i], Shot.screenWidth >> 1, (Shot.screenHeight >> 2) + i * 20, Graphics.TOP | Graphics.HCENTER);

        }
        g.drawString(networkPrompts[length - 2], 0, Shot.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(networkPrompts[length - 1], Shot.screenWidth, Shot.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        return false;
    }

    public static final boolean handleNetworkKey(int keyCode) {
        int keyIdx = -1;
        boolean handled = false;
        if (!enabled) {
            return false;
        }
        // Searching from the end means that, if a code appears twice, the higher index wins.
        for (int i = Shot.softKeys.length - 1; i >= 0; i--) {
            if (Shot.softKeys[i] == keyCode) {
                keyIdx = i;
                break;
            }
        }

        if (keyIdx < 0) {
            return false;
        }
        // Indices other than 0 and 1 leave handled false, so the caller sees the key as unused.
        switch (keyIdx) {
            case 0:
                networkEnabled = true;
                handled = true;
                break;
            case 1:
                networkEnabled = false;
                handled = true;
                break;
        }

        return handled;
    }

    public static final boolean drawScorePrompt(Graphics g, int score) {
        if (uploading) {
            g.setColor(0);
            g.fillRect(0, 0, Shot.screenWidth, Shot.screenHeight);
            g.setColor(16777215);
            // Splits the message at length/3 and 2*length/3; a 14-character message yields
            // characters 0-4, 4-9 and 9-14.
            g.drawString(uploadResult[1].substring(0, uploadResult[1].length() / 3), Shot.screenWidth >> 1, Shot.screenHeight >> 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString(uploadResult[1].substring(uploadResult[1].length() / 3, (uploadResult[1].length() << 1) / 3), Shot.screenWidth >> 1, (Shot.screenHeight >> 2) + 20, Graphics.TOP | Graphics.HCENTER);
            g.drawString(uploadResult[1].substring((uploadResult[1].length() << 1) / 3), Shot.screenWidth >> 1, (Shot.screenHeight >> 2) + 40, Graphics.TOP | Graphics.HCENTER);
            // Only the right label is shown, because only soft key 1 leaves this view.
            g.drawString("返回", Shot.screenWidth, Shot.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            // Rebuilt on every draw, so the score line always shows the score passed in.
            scorePrompts = new String[]{"您当前积分为", String.valueOf(score) + "分", "是否提交成绩？", "选择 是 提交成绩", "选择 否 则取消", "是", "否"};
            g.setClip(0, 0, Shot.screenWidth, Shot.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, Shot.screenWidth, Shot.screenHeight);
            g.setColor(16777215);
            for (int i = 0; i < scorePrompts.length - 2; i++) {
                g.drawString(scorePrompts[i], Shot.screenWidth >> 1, (Shot.screenHeight >> 2) + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawString(scorePrompts[scorePrompts.length - 2], 0, Shot.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(scorePrompts[scorePrompts.length - 1], Shot.screenWidth, Shot.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        return false;
    }

    /**
     * Returns true only for soft key 1, which tells the caller to close the prompt; yes returns
     * false and the prompt stays open.
     */
    public static final boolean handleScoreKey(int keyCode, int score) {
        int idx = -1;
        boolean done = false;
        for (int i = Shot.softKeys.length - 1; i >= 0; i--) {
            if (Shot.softKeys[i] == keyCode) {
                idx = i;
                break;
            }
        }

        if (idx < 0) {
            return false;
        }
        if (!uploading) {
            switch (idx) {
                case 0:
                    uploadResult[1] = "成绩上传中，请您稍等....";
                    UploadTask task = new UploadTask(score);
                    // The upload runs off the caller's thread, so drawing continues and shows the
                    // waiting message stored just above.
                    new Thread(task).start();
                    uploading = true;
                    done = false;
                    break;
                case 1:
                    uploading = false;
                    done = true;
                    break;
            }
        } else {
            // While uploading, only soft key 1 acts.
            switch (idx) {
                case 1:
                    uploading = false;
                    done = true;
                    break;
            }
        }
        return done;
    }

    /**
     * Replaces the whole array with Launcher's result and returns true when its slot 0 equals "0".
     */
    public static final boolean submitScore(int score) {
        boolean result = false;
        uploadResult = Launcher.submitScore(score);
        if ("0".equals(uploadResult[0])) {
            result = true;
        }
        return result;
    }
}
