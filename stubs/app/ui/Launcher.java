package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the carrier community SDK and its score server, which cannot be had here.
 * The "server" lives in this class: it keeps every score it is given and answers from them.
 * launch shows a plain community screen over the game; its back command returns to the game.
 */
public final class Launcher {
    private static boolean connected;
    private static final Vector scores = new Vector();
    private static int appId;

    public static void connect() {
        connected = true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void disconnect() {
        connected = false;
    }

    /** Keeps the score when connected; {code, message}, code "0" for success. */
    public static String[] uploadScore(int score, String mode) {
        if (!connected) {
            return new String[] {"1", "无法连接服务器,请稍后再试"};
        }
        scores.addElement(new Integer(score));
        return new String[] {"0", "成绩已上传"};
    }

    /** Answers with the score's place among the scores kept so far. */
    public static String[] submitScore(int score) {
        if (!connected) {
            return new String[] {"1", "无法连接服务器,请稍后再试"};
        }
        int place = 1;
        for (int i = 0; i < scores.size(); i++) {
            if (((Integer) scores.elementAt(i)).intValue() > score) {
                place++;
            }
        }
        return new String[] {"0", "成绩提交成功,您的" + score + "分排在第" + place + "名"};
    }

    /** Registers the game with the community; the stand-in only keeps the id. */
    public static void sendRequest(int id, String appName, String key) {
        appId = id;
    }

    public static void setSoftKeys(int left, int right) {
        Ui.leftSoftKey = left;
        Ui.rightSoftKey = right;
    }

    public static void launch(MIDlet midlet) {
        launch(midlet, null);
    }

    /** Shows the community screen, opened at the page when one is given, over the game. */
    public static void launch(MIDlet midlet, Page page) {
        final Display display = Display.getDisplay(midlet);
        final Displayable game = display.getCurrent();
        Form form = new Form("community");
        form.append("社区 #" + appId);
        for (int b = 0; page != null && b < page.blocks.size(); b++) {
            Vector items = ((TextBlock) page.blocks.elementAt(b)).items;
            for (int i = 0; i < items.size(); i++) {
                form.append((String) items.elementAt(i) + "\n");
            }
        }
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                display.setCurrent(game);
            }
        });
        display.setCurrent(form);
    }
}
