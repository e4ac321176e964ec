/*
 * Runs the application's screens from one int, stateWord, whose low 16 bits pick the current state
 * and whose high 16 bits hold a state queued by setPendingState. paintState, updateState,
 * keyPressed, keyReleased and hideNotify each switch on the low half. changeState moves between
 * states: it tears down what the old state held, builds what the new one needs, stores the new
 * value and returns the old state. From state 0 the screens move forward on their own or on a key
 * until they reach the menu state 5; state 7 hands painting and keys to GameCanvas, and state 9
 * shows a four-row score table kept in a stored record. The states share a one-slot sprite cache
 * in loadSprite and two corner key sprites painted after every state.
 */
package cn.valnevel.app;

import app.ui.Launcher;
import app.ui.Page;

import app.ui2.CachedPage;
import app.ui2.Dialog;
import app.ui2.FrameClock;
import app.ui2.Level;
import app.ui2.Log;
import app.ui2.MathUtil;
import app.ui2.ResourceCache;
import app.ui2.Shot;
import app.ui2.SoundPlayer;
import app.ui2.TextCatalog;
import app.ui2.TextRenderer;

import resource.DataReader;
import resource.ResourceLoader;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends FrameClock implements CommandListener {
    /**
     * Painted in state 8 and set to null when state 8 is left.
     */
    private static Level hudSprite;
    public static int selectedRow;
    public static int curDif;
    /**
     * Reset to 0 on entering state 7 and passed to the score prompt dialog in state 14.
     */
    public static int menuIndex = 0;
    private String[] labelTexts = {"学校教育类", "本游戏适合", "6-12岁适用", "人群软件内容", "为课本知识", "巩固和拓展包括", "但不限于语数外"};
    /**
     * currentSprite and currentSpriteIndex form loadSprite's one-slot cache; index -1 means the
     * slot holds nothing.
     */
    private static Level currentSprite;
    private static int currentSpriteIndex = -1;
    /**
     * Gates the title music: it loops on entering state 5 only when this is true, and hideNotify
     * and updateState stop and resume it only then.
     */
    public static boolean musicOn;
    /**
     * Corner key sprites, visibility flags and positions, where index 0 is the left corner and
     * index 1 the right; positions stay null until the first paint builds them.
     */
    private static Level[] skinSprites = new Level[2];
    private static boolean[] skinVisible = new boolean[2];
    private static short[][] skinPositions;
    public static TextRenderer textPainter;
    private static Level pauseSprite;
    public static SoundPlayer titleMusic;
    private static Level scoreSprite;
    public static GameCanvas gameplayScreen;
    private static GameMenuScreen menuScreen;
    /**
     * One table of four rows; recordNames runs parallel to recordScores, so row i of both
     * describes one entry.
     */
    private static int[][] recordScores;
    private static String[][] recordNames;
    /**
     * Score waiting to be ranked when state 9 opens; only a positive value is inserted, and
     * leaving state 9 sets it to -1.
     */
    private static int pendingScore;
    /**
     * Frame counter for the row-by-row reveal of the score table, reset on entering state 9.
     */
    private static int animFrame;
    private static int[] columnX;
    private static int activeTable;
    /**
     * Row and table of the most recently inserted score, used to draw that name in red; -1 means
     * no row.
     */
    private static int highlightRow;
    private static int highlightTable;
    public static GameMenu gameMenu;
    private static Level numberSprite;
    public static int scoreCount;
    public static int stateWord;
    public static int tickCount;
    private static SoundPlayer helpPanel;

    static {
        String[] buttonLabels = {"确定", "返回"};
        pendingScore = 0;
        columnX = new int[4];
        activeTable = 0;
        highlightRow = -1;
        highlightTable = 0;
    }

    /**
     * Pauses the music of the visible state when the screen is hidden: the title music in state 5
     * (only if it exists and music is on), the gameplay music in state 7.
     */
    public final void hideNotify() {
        super.hideNotify();
        switch (stateWord & 0xFFFF) {
            case 5:
                if (titleMusic != null && musicOn) {
                    titleMusic.stop();
                }
                break;
            case 7:
                gameplayScreen.stopMusic();
                break;
        }
    }

    /**
     * Returns the sprite for a Log.spriteTable entry, building it only when the index differs from
     * the cached one or the cache is empty. Building a new one first releases the previous
     * sprite's page, so at most one sprite made here is alive at a time. A negative index empties
     * the slot without releasing anything, which leaves releasing to the caller.
     */
    public static Level loadSprite(int index) {
        if (index == currentSpriteIndex && currentSprite != null) {
            return currentSprite;
        }
        if (index >= 0) {
            if (currentSprite != null) {
                ResourceCache.release(currentSprite.getSprite(), true, true);
            }
            // Entry 0 of a table row is the data path and the rest are passed as extra arguments,
            // so a row {a, b, c} gives args {b, c}.
            String[] args = new String[Log.spriteTable[index].length - 1];
            System.arraycopy(Log.spriteTable[index], 1, args, 0, args.length);
            currentSprite = DataReader.createSprite(Log.spriteTable[index][0], args);
            if (currentSprite != null) {
                currentSprite.setAnimation(0, -1);
            }
        } else {
            currentSprite = null;
        }
        currentSpriteIndex = index;
        return currentSprite;
    }
    public static Level[] arrowSprites = new Level[2];
    public static void initStrings(String first, String second) {
        String[] labels = {first, second};
    }

    /**
     * Sets which corner key sprites paintState draws after each frame.
     */
    public static void setEnabledKeys(boolean up, boolean down) {
        skinVisible = new boolean[]{up, down};
    }

    // the upper 16 bits of stateWord hold a pending state
    public static final void setPendingState(int state) {
        // For example, with stateWord 7, setPendingState(2) gives 0x00020007: the current state
        // stays 7 and 2 waits in the high half.
        stateWord = stateWord & 0xFFFF | state << 16;
    }

    /**
     * Every case here, in both the teardown and the setup switch, tests only the low half of
     * stateWord, and the final assignment stores next as given, which clears any state queued in
     * the high half.
     */
    public static final int changeState(int next) {
        int stateType;
        switch (stateType = (stateWord & 0xFFFF)) {
            case 5:
                if (menuScreen != null) {
                    menuScreen.close();
                }
                // Leaving state 5 expects the title music to exist, which entering state 5 makes
                // sure of.
                titleMusic.close();
                titleMusic = null;
                break;
            case 7:
                gameMenu.reset();
                gameplayScreen.releaseResources();
                break;
            case 8:
                DataReader.release(pauseSprite, true, true);
                pauseSprite = null;
                // pauseSprite is loadSprite's held sprite: drop it there without releasing it twice.
                loadSprite(-1);
                DataReader.release(null, true, true);
                hudSprite = null;
                helpPanel = null;
                break;
            case 9:
                // Marks the pending score as used so that it is not inserted again on the next
                // visit to the table.
                pendingScore = -1;
                if (numberSprite != null) {
                    numberSprite = null;
                }
                break;
            default:
                break;
        }
        switch (next) {
            case 5:
                setEnabledKeys(true, false);
                if (menuScreen == null) {
                    menuScreen = new GameMenuScreen();
                }
                menuScreen.open();
                // The player is closed and cleared each time state 5 is left, so each entry builds
                // and starts a new one, and it loops only when music is on.
                if (titleMusic == null) {
                    titleMusic = new SoundPlayer();
                    titleMusic.play("/title.mid", 0);
                }
                if (musicOn) {
                    titleMusic.loop();
                }
                break;
            case 7:
                menuIndex = 0;
                if (gameplayScreen == null) {
                    gameplayScreen = new GameCanvas();
                }
                if (gameMenu == null) {
                    gameMenu = new GameMenu();
                }
                gameMenu.init();
                gameplayScreen.initialize(0);
                break;
            case 8:
                // This sprite is also the loadSprite slot, which is why leaving state 8 releases
                // it once and then only clears the slot.
                pauseSprite = loadSprite(2);
                pauseSprite.setPosition(120, 160);
                scoreSprite = DataReader.createSprite(Log.positionTable[21][0], new String[] {Log.positionTable[21][1]});
                setEnabledKeys(true, false);
                break;
            case 9:
                highlightRow = -1;
                loadRecords();
                // The new score goes above the first row it beats, the rows below shift down one
                // and the last row drops off. For example, scores {500, 300, 200, 100} and a new
                // 250 stop at i = 2, remaining = 1, giving {500, 300, 250, 200}. A score equal to
                // a row does not beat it, and a score beating no row changes nothing.
                if (pendingScore > 0) {
                    int newScore = pendingScore;
                    int[] scores = recordScores[0];
                    highlightRow = -1;
                    highlightTable = -1;
                    activeTable = 0;
                    int i = 0;
                    while (i < scores.length) {
                        if (newScore > scores[i]) {
                            int remaining = scores.length - (i + 1);
                            if (remaining > 0) {
                                System.arraycopy(scores, i, scores, i + 1, remaining);
                                System.arraycopy(recordNames[activeTable], i, recordNames[activeTable], i + 1, remaining);
                            }
                            scores[i] = newScore;
                            // The new entry starts with an empty name and is saved at once, before
                            // the table is drawn.
                            recordNames[activeTable][i] = "";
                            saveRecords();
                            highlightRow = i;
                            highlightTable = activeTable;
                            break;
                        }
                        i++;
                    }
                }
                numberSprite = DataReader.createSprite(Log.positionTable[21][0], new String[] {Log.positionTable[21][1]});
                animFrame = 0;
                setEnabledKeys(true, false);
                break;
            default:
                break;
        }
        stateWord = next;
        return stateType;
    }

    /**
     * Both arrow sprites share one cached page and differ only in the animation they play, 0 or 1.
     */
    public GameScreen(Object host, Object parent) {
        super(host, parent);
        CachedPage arrowBatch = ResourceCache.acquire("/arrow.bmp", new String[] {"/arrow.png"});
        for (int i = 0; i < 2; i++) {
            arrowSprites[i] = DataReader.createSprite(arrowBatch);
            arrowSprites[i].setAnimation(i, -1);
        }
        textPainter = new TextRenderer(null, null);
        TextCatalog.init();
    }

    public final void commandAction(Command cmd, Displayable d) {
    }

    /**
     * Paints the current state, and some states advance here instead of on a key. For example,
     * states 2 and 3 each go to 4 and state 4 goes to 5, one step per frame. After the switch, the
     * corner key sprites are drawn over every state.
     */
    public final void paintState() {
        Graphics g;
        switch (stateWord & 0xFFFF) {
            case 0:
                g = FrameClock.graphics;
                if (Shot.finishedIntro(g)) {
                    changeState(1);
                    break;
                }
                break;
            case 1:
                g = FrameClock.graphics;
                if (Shot.finishedSplash(g)) {
                    changeState(6);
                    break;
                }
                break;
            case 2:
                changeState(4);
                break;
            case 3:
                changeState(4);
                break;
            case 4:
                changeState(5);
                break;
            case 5:
                g = FrameClock.graphics;
                if (menuScreen != null) {
                    menuScreen.paint(g);
                    break;
                }
                break;
            case 6:
                g = FrameClock.graphics;
                Dialog.drawNetworkPrompt(g);
                break;
            case 7:
                g = FrameClock.graphics;
                if (gameplayScreen != null) {
                    gameplayScreen.render(g);
                    break;
                }
                break;
            case 8:
                g = FrameClock.graphics;
                pauseSprite.update();
                pauseSprite.render(g);
                hudSprite.setPosition(120, 80);
                hudSprite.update();
                hudSprite.render(g);
                GameUtil.drawText(g, scoreSprite, "0", 4, 120, 144);
                break;
            case 9:
                g = FrameClock.graphics;
                Level bgSprite = loadSprite(5);
                if (bgSprite != null) {
                    bgSprite.update();
                    bgSprite.setPosition(120, 160);
                    bgSprite.render(g);
                }
                int lineHeight = g.getFont().getHeight();
                int startY = 96;
                // A new row appears every 12 frames, up to four rows; for example, at animFrame 30
                // totalRows is 2, so rows 0 and 1 are drawn.
                int totalRows = animFrame / 12;
                int visibleRows = totalRows;
                if (visibleRows > 4) {
                    visibleRows = 4;
                }
                int r = 0;
                while (r < visibleRows) {
                    g.setColor(0);
                    if (recordNames[activeTable][r] == null) {
                        recordNames[activeTable][r] = "";
                    }
                    // The name of the row where the last score was inserted is drawn in red, but
                    // only while its table is the one shown.
                    if (r == highlightRow && highlightTable == activeTable) {
                        textPainter.setColor(0xFF0000);
                    } else {
                        textPainter.setColor(0);
                    }
                    textPainter.drawText(g, recordNames[activeTable][r], columnX[0], startY, Graphics.BOTTOM | Graphics.LEFT, true);
                    int displayVal = recordScores[activeTable][r];
                    // The newest revealed row shows a random number from MathUtil.randomRange(0,
                    // 10000) in place of its score. Once animFrame reaches 60, totalRows - 1 is at
                    // least 4 and never matches a drawn row, so all four real scores show.
                    if (r == totalRows - 1) {
                        displayVal = MathUtil.randomRange(0, 10000);
                    }
                    GameUtil.drawText(g, numberSprite, String.valueOf(displayVal), 4, 137, startY);
                    // Rows are 46 pixels apart, starting at y 96.
                    startY += 46;
                    r++;
                }
                animFrame++;
                break;
            case 12:
                setEnabledKeys(false, false);
                g = FrameClock.graphics;
                Dialog.drawNetworkPrompt(g);
                break;
            case 11:
                GameMIDlet.instance.destroyApp(true);
                break;
            case 14:
                g = FrameClock.graphics;
                Dialog.drawScorePrompt(g, menuIndex);
                break;
        }
        g = FrameClock.graphics;
        int[] sides = new int[] {0, 1};
        // Built once on the first paint. Each sprite is centred half its frame size in from a
        // corner of a 240 by 320 area, so a frame 40 wide sits at x 20 on the left and x 220 on
        // the right.
        if (skinPositions == null) {
            skinSprites[0] = DataReader.createSprite("/skl.bmp", new String[] {"/sk.png"});
            skinSprites[1] = DataReader.createSprite("/skr.bmp", new String[] {"/sk.png"});
            skinPositions = new short[2][2];
            int[] rect = skinSprites[0].renderFrameData(0, 0);
            skinPositions[0][0] = (short) ((rect[2] - rect[0]) >> 1);
            skinPositions[1][0] = (short) (240 - ((rect[2] - rect[0]) >> 1));
            g.getFont().getHeight();
            skinPositions[0][1] = skinPositions[1][1] = (short) (320 - ((rect[3] - rect[1]) >> 1));
        }
        for (int i = 0; i < sides.length; i++) {
            int side = sides[i];
            if (skinVisible[side]) {
                skinSprites[side].setPosition(skinPositions[i][0], skinPositions[i][1]);
                skinSprites[side].setAnimation(0, -1);
                skinSprites[side].render(g);
            }
        }
    }

    /**
     * Runs per-state work that must happen each tick, then calls update, which follows all of it.
     */
    public final void updateState() {
        switch (stateWord & 0xFFFF) {
            case 5:
                if (titleMusic != null && musicOn) {
                    titleMusic.resume();
                }
                break;
            case 7:
                // Gameplay is started once, and again when the in-game menu stops: the stage is
                // marked running, state 2 is queued in the high half of stateWord, the music
                // starts and held keys are dropped.
                if (!gameMenu.running) {
                    gameMenu.running = true;
                    setPendingState(2);
                    gameplayScreen.startMusic();
                    gameplayScreen.clearKeys();
                }
                break;
        }
        update();
    }

    /**
     * Loads the table only once, while recordScores is null. On a missing record or any exception,
     * the arrays are made again empty, so a partial read is thrown away and its names stay null
     * until painting turns them into empty strings.
     */
    private static void loadRecords() {
        if (recordScores == null) {
            boolean loaded = false;
            try {
                InputStream is = ResourceLoader.open("RECORD_MACROSS_TRAVELLER_FLY");
                if (is != null) {
                    recordScores = new int[1][4];
                    recordNames = new String[1][4];
                    DataReader r = new DataReader(is);
                    is.close();
                    for (int table = 0; table <= 0; table++) {
                        for (int i = 0; i < 4; i++) {
                            recordScores[table][i] = r.readInt();
                            recordNames[table][i] = r.readString();
                        }
                    }
                    loaded = true;
                }
            } catch (Exception e) {
            }
            if (!loaded) {
                recordScores = new int[1][4];
                recordNames = new String[1][4];
            }
        }
    }

    /**
     * Writes each row as an int, a length byte and the name bytes into one 128-byte buffer, and
     * stores the whole buffer; any exception is ignored and nothing is written.
     */
    private static void saveRecords() {
        if (recordScores != null) {
            try {
                byte[] buf = new byte[128];
                DataReader w = new DataReader(buf);
                for (int table = 0; table <= 0; table++) {
                    for (int i = 0; i < 4; i++) {
                        w.writeInt(recordScores[table][i]);
                        String name = recordNames[table][i];
                        if (name == null) {
                            name = "";
                        }
                        // Names are cut to their first six characters before encoding.
                        int maxLen = 6;
                        int nameLen = name.length();
                        if (nameLen > maxLen) {
                            nameLen = maxLen;
                        }
                        String trimmed = name.substring(0, nameLen);
                        byte[] strBytes = trimmed.getBytes();
                        // The length byte counts the encoded bytes, so a name of multi-byte
                        // characters is stored whole.
                        int len = strBytes.length;
                        w.writeByte(len);
                        w.write(strBytes, 0, len);
                    }
                }
                ResourceLoader.write("RECORD_MACROSS_TRAVELLER_FLY", buf);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Routes a key to the current state after the base class sees it; most states move to another
     * state only when a handler confirms the key.
     */
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        switch (stateWord & 0xFFFF) {
            case 0:
                if (Shot.isConfirmKey(keyCode)) {
                    changeState(1);
                }
                break;
            case 6:
                if (Dialog.handleNetworkKey(keyCode)) {
                    changeState(3);
                }
                break;
            case 5:
                menuScreen.onKeyPressed(keyCode);
                break;
            case 9:
                switch (keyCode) {
                    // Key code -6 leaves the score table for the menu.
                    case -6:
                        changeState(5);
                        break;
                }
                break;
            case 12:
                // With networking off, the confirmed key only returns to the menu; with it on, the
                // page held in Dialog.pending is launched first.
                if (Dialog.handleNetworkKey(keyCode)) {
                    if (!Dialog.networkEnabled) {
                        changeState(5);
                        setEnabledKeys(true, false);
                    } else {
                        GameMIDlet midlet = GameMIDlet.instance;
                        Page target = Dialog.pending;
                        Launcher.launch(midlet, target);
                        changeState(5);
                    }
                }
                break;
            case 11:
                try {
                    // The exit handler's result picks the action: 0 does nothing, 1 makes a
                    // platform request and then exits, and 2 exits. Exceptions from any of these
                    // are ignored.
                    switch (Shot.handleExitKey(GameMIDlet.instance, keyCode)) {
                        case 0:
                            break;
                        case 1:
                            ((MIDlet) GameMIDlet.instance).platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
                            // falls through to exit
                        case 2:
                            GameMIDlet.instance.destroyApp(true);
                            break;
                    }
                } catch (Exception e) {
                }
                break;
            case 14:
                setEnabledKeys(false, false);
                // Returns to the menu once the score dialog accepts the key.
                if (Dialog.handleScoreKey(keyCode, menuIndex)) {
                    setEnabledKeys(false, false);
                    changeState(5);
                }
                break;
            case 7:
                gameplayScreen.keyPressed(keyCode);
                break;
            case 8:
                switch (keyCode) {
                    case -6:
                        changeState(14);
                        break;
                }
                break;
        }
    }

    /**
     * In state 7 releases go only to the gameplay canvas and skip the base class; in every other
     * state only the base class sees them.
     */
    public final void keyReleased(int keyCode) {
        switch (stateWord & 0xFFFF) {
            case 7:
                gameplayScreen.keyReleased(keyCode);
                break;
            default:
                super.keyReleased(keyCode);
                break;
        }
    }
}
