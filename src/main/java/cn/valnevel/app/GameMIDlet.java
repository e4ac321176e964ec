/*
 * MIDlet entry point. The constructor stores the instance, sends a Dialog request, obtains the
 * Display and seeds the random generator from the clock. startApp creates the GameScreen only once
 * and shows it on each start; destroyApp drops the references before notifying destruction.
 */
package cn.valnevel.app;

import app.ui2.Dialog;
import app.ui2.MathUtil;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    
    public GameMIDlet() {
        instance = this;
        Dialog.sendRequest(10781, "YOUR_APP_ID", "koGfhnqffM3CrMvvVUQCdrID85I=");

        display = Display.getDisplay(this);

        MathUtil.seedRandom(System.currentTimeMillis());
    }
    
    protected void destroyApp(boolean b) {
        gameCanvas = null;
        display = null;
        System.gc();
        notifyDestroyed();
    }
    
    protected void pauseApp() {
    }
    
    protected void startApp() {        
        if (gameCanvas == null)
            gameCanvas = new GameScreen(this, display);
        
        display.setCurrent(gameCanvas);
    }
    
    public static GameMIDlet instance;
    
    private static Display display;
    private static GameScreen gameCanvas;
}
