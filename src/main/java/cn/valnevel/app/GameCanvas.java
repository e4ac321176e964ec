/*
 * Runs the screens of a vertical scrolling shooter: a loading screen, four selection screens that
 * pick a player level, a tier, a category and a stage, the gameplay itself and a score prompt. The
 * top 16 bits of GameScreen.stateWord choose who handles input and drawing: 0 requests layer 1, 1
 * is this object's own screens and 2 hands keys and painting to GameScreen.gameMenu. keyPressed
 * and keyReleased move cursors or set held-direction flags. render both draws and, in gameplay,
 * advances the simulation: scroll, shots, enemies, collisions, then the player. initialize must
 * run first, because it creates the static save record and the sprites that the state handlers and
 * setMode use.
 */
package cn.valnevel.app;

import app.ui.Ticker;

import app.ui2.Dialog;
import app.ui2.FrameClock;
import app.ui2.Level;
import app.ui2.SoundPlayer;
import app.ui2.CachedPage;

import collections.SpriteList;

import resource.DataReader;
import resource.ResourceLoader;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas {
    /**
     * Visible area as left, top, right and bottom, matching the 240x320 fill in render. It is
     * passed to every off-screen test for shots and enemies.
     */
    private static int[] screenBounds = {0, 0, 240, 320};
    /**
     * Current screen. 0 loads, 1 cycles player.level, 2 cycles player.tier, 3 cycles category, 4
     * moves over the stage grid, 5 plays and 7 shows the score prompt.
     */
    private int state;
    /**
     * Stage category, kept in 0..2 by the wrap in keyPressed. It picks the row of
     * saveData.records, the gameplay backdrop and the BOMB_INDEXES entry.
     */
    private int category;
    /**
     * Stage index 0..11 on a 2x6 grid: row is cursor / 6 and column is cursor % 6. It also feeds
     * the wave seed and the end score.
     */
    private int cursor;
    /**
     * Sprite index that render draws as the backdrop through GameScreen.loadSprite. A negative
     * value draws no backdrop, as set while loading.
     */
    private int pendingState;
    /**
     * Grows by scrollSpeed on each gameplay frame. render only uses it modulo rowHeight.
     */
    private int scrollOffset;
    private int scrollSpeed;
    /**
     * Height of the gameplay backdrop. It must be nonzero, since render divides by it.
     */
    private int rowHeight;
    /**
     * Filled when a stage ends and passed to Dialog for drawing and key handling on the prompt
     * screen.
     */
    private int score;
    /**
     * Held directions, set on press and cleared on release. Index 0 is KEY_NUM2/-1, 1 is
     * KEY_NUM8/-2, 2 is KEY_NUM4/-3 and 3 is KEY_NUM6/-4. It stays null until the first stage
     * starts.
     */
    private boolean[] keysHeld;
    /**
     * Wave driver of the current stage, rebuilt on each stage start. Its firstDone and isRunning
     * flags steer the stage-end checks in render.
     */
    private Ticker waves;
    /**
     * Static so that the static setMode can read whether the stage just ended was won.
     */
    private static boolean stageCleared;
    /**
     * At most one bomb in flight. keyPressed sets it, updateAll applies it once, and drawSprites
     * drops it once its state reaches 2.
     */
    private Attack bomb;
    /**
     * Shared save record, created in initialize and reached statically by the grid screen and
     * setMode.
     */
    public static SaveData saveData;

    /**
     * Created at load step 10 from saveData. Every selection and gameplay handler uses it, so
     * input must stay locked until loading has passed that step.
     */
    private PlayerSprite player;
    /**
     * Enemies taken off when their off-screen test succeeds, each then spawning a child into
     * collectedItems.
     */
    private SpriteList enemies;
    /**
     * Enemies taken off only at state 3. An empty list after the first wave counts as a cleared
     * stage.
     */
    private SpriteList flyers;
    /**
     * Items spawned by destroyed enemies. Each is offered to the player on every frame until it
     * reaches state 3.
     */
    private SpriteList collectedItems;
    private SpriteList playerShots;
    private SpriteList enemyShots;
    /**
     * Loading progress. Each loadNextAsset call adds 2, and a value past 100 ends loading. render
     * clamps it to 0..100 for the bar.
     */
    private int loadStep;

    /**
     * Image resources loaded at fixed load steps and released in releaseResources.
     */
    private Level numberFont;
    private Level panelImage;
    private Level weaponIcon;
    private Level gridImage;
    private Level cellImage;
    private Level uiSprite;
    private Level frameImage;
    private Level leftButton;
    private Level rightButton;
    public SoundPlayer titleMusic;
    /**
     * Static key gate, set only while in state 0. Both key handlers return at once while it is
     * set.
     */
    private static boolean inputLocked;
    /**
     * Static stage mode. setMode(1) at stage start keeps bit 8 clear so render runs play.
     * setMode(8) at a win or a loss makes render wait for the end animation instead.
     */
    private static int mode = 2;

    /**
     * Every call first enables both keys and clears the input lock. The cases below then lock or
     * disable what their screen needs.
     */
    private void changeState(int i) {
        /*
           Enter the given screen state. State 5 starts gameplay with
           fresh sprite lists, a new wave ticker and the scrolling
           background.
         */
        GameScreen.setEnabledKeys(true, true);
        state = i;

        inputLocked = false;
        switch (state) {
            case 0: {
                /*
                    Loading screen: input stays locked until loading ends.
                */
                GameScreen.menuIndex = 0;
                pendingState = -1;
                inputLocked = true;

            }                /*
                Falls through to the key setup of the result screen.
                */
            case 7: {
                // Loading and the score prompt run with both keys disabled.
                GameScreen.setEnabledKeys(false, false);
                return;
            }
            case 1: {
                GameScreen.menuIndex = 0;
                pendingState = 1;
                return;
            }
            case 2: {
                pendingState = 2;
                return;
            }
            case 3: {
                GameScreen.menuIndex = 0;
                pendingState = 3;
                return;
            }
            case 4: {
                pendingState = 4;
                return;
            }
            case 5: {
                GameScreen.menuIndex++;
                stageCleared = false;
                bomb = null;
                // One backdrop per category: category 2, for example, draws sprite 7.
                pendingState = 5 + category;
                GameScreen.setEnabledKeys(false, false);
                /*
                   Clear player states
                 */
                player.reset();
                // Each stage starts with empty held keys and new, empty sprite lists.
                keysHeld = new boolean[4];
                enemies = new SpriteList();
                flyers = new SpriteList();
                collectedItems = new SpriteList();
                playerShots = new SpriteList();
                enemyShots = new SpriteList();
                /*
                   Background height used for the vertical scrolling.
                 */
                int[] b = GameScreen.loadSprite(pendingState).renderFrameData(0, 0);
                // Takes bottom minus top of the first frame rectangle, the same index order render
                // uses for widths. The result is the period of the backdrop tiling.
                rowHeight = b[3] - b[1];
                // Five pixels of scroll per frame.
                scrollSpeed = 5;
                // Seeds waves with a distinct value per stage: category 1 with cursor 3 gives 15.
                waves = new Ticker(category * 12 + cursor);
                // Mode 1 leaves bit 8 clear, so render runs the live play branch.
                setMode(1, 40);
                // render draws this uiSprite animation at (120,128) over the playfield until it
                // finishes.
                uiSprite.setAnimation(7, 1);
                return;
            }
            case 6: {
                pendingState = 0;
                return;
            }
            default: {
                return;
            }
        }
    }

    public final void initialize(int i) {
        /*
            Setup the viewport and load or create the save record.
            Then enter the loading state for the first asset batch.
        */
        saveData = new SaveData();
        // The local alias is what the finally block works on, so those defaults apply even when
        // reading fails.
        SaveData data = saveData;
        try {
            /*
                Read the record when it is present. The first
                word is skipped.
            */
            InputStream in;
            // The record stream is read in a fixed order: one skipped word, score, high score, a
            // 2x5 unlock table, a 3x12 grid of stage records, then two power and two lives values.
            // Changing any count or order here shifts every later field.
            if ((in = ResourceLoader.open("RECORD_MACROSS_TRAVELLER_FLY")) != null) {
                // The whole block only runs when ResourceLoader.open finds the record. Otherwise
                // the defaults of a new SaveData remain.
                DataReader reader = new DataReader(in);
                in.close();

                reader.readInt();
                data.score = reader.readInt();
                data.highScore = reader.readInt();

                for (int i2 = 0; i2 < 2; i2++) {
                    for (int i3 = 0; i3 < 5; i3++) {
                        data.unlocks[i2][i3] = reader.readInt();
                    }
                }


                for (int i2 = 0; i2 < 3; i2++) {
                    for (int i3 = 0; i3 < 12; i3++) {
                        data.records[i2][i3] = reader.readInt();
                    }
                }

                for (int i2 = 0; i2 < 2; i2++) {
                    data.power[i2] = reader.readInt();
                }
                for (int i2 = 0; i2 < 2; i2++) {
                    data.lives[i2] = reader.readInt();
                }
            }

        } catch (Exception e) {
            // A read failure is printed and dropped. Fields read before the failure keep their
            // values and the finally block still runs.
            e.printStackTrace();
        } finally {
            /*
                The first entry of every category is always
                unlocked and the lives start from the table.
            */
            for (int i2 = 0; i2 < data.records.length; i2++) {
                data.records[i2][0] = 1;
            }
            // Lives are always taken from the spawn table here, so the two lives values read from
            // the record never survive.
            for (int i2 = 0; i2 < 2; i2++) {
                data.lives[i2] = SpawnTable.levelTable[i2][0];
            }
        }
        // Restarting at 0 makes the first loadNextAsset call run step 0, which starts the title
        // music.
        loadStep = 0;
        /*
            Load one asset group, then continue through the
            loading ticks before switching to main menu.
        */
        loadNextAsset();
        /*
            Reset both menu cursors and enter loading page.
        */
        category = 0;
        cursor = 0;
        state = 0;
        // In state 0, render calls loadNextAsset once per frame until loading passes 100 and
        // changeState(1) opens the level screen.
        changeState(state);
    }

    /**
     * The steps are even, so the cases 0, 10, 30, 40, 50 and 70 are all reached. That takes 51
     * calls in total: one from initialize and fifty from loading frames.
     */
    private void loadNextAsset() {
        /*
          Resolve sprites and sounds for the current load
          tick. Each tick covers two progress units so the
          bar advances while resources are initialized.
        */
        if (uiSprite == null) {
            // uiSprite is loaded before any step because the loading screen draws its background
            // and bar from it.
            uiSprite = GameUtil.loadText(11);
        }
        switch (loadStep) {
            case 0:
                titleMusic = new SoundPlayer();
                // Plays the title tune, then startMusic either loops it or halts it according to
                // GameScreen.musicOn.
                titleMusic.play("/title.mid", 0);
                startMusic();
                break;
            case 10: {
                player = new PlayerSprite(saveData);
                break;
            }
            case 30: {
                numberFont = GameUtil.loadText(24);
                break;
            }
            case 40: {
                panelImage = GameUtil.loadText(23);
                weaponIcon = GameUtil.loadText(25);
                break;
            }
            // Canvas.KEY_NUM2 is 50, so this case runs at load step 50.
            case Canvas.KEY_NUM2: {
                gridImage = GameUtil.loadText(10);
                cellImage = GameUtil.loadText(15);
                frameImage = GameUtil.loadText(26);
                break;
            }
            case 70: {
                leftButton = GameUtil.loadText(17);
                // Both arrow resources come from text 17. Later they are drawn with frames 0 and
                // 1.
                rightButton = GameUtil.loadText(17);
                break;
            }
        }
        // Step 100 still runs the switch, then 102 exceeds the limit and opens the level screen
        // from inside this call.
        loadStep += 2;
        if (loadStep > 100) {
            changeState(1);
        }
    }

    public final void releaseResources() {
        /*
            Release pooled sprite collections, image
            resources and the title music.
        */
        if (enemies != null) {
            enemies.clear();
            enemies = null;
        }
        if (flyers != null) {
            flyers.clear();
            flyers = null;
        }
        if (collectedItems != null) {
            collectedItems.clear();
            collectedItems = null;
        }
        if (playerShots != null) {
            playerShots.clear();
            playerShots = null;
        }
        if (enemyShots != null) {
            enemyShots.clear();
            enemyShots = null;
        }
        numberFont = GameUtil.release(numberFont);
        panelImage = GameUtil.release(panelImage);
        weaponIcon = GameUtil.release(weaponIcon);
        gridImage = GameUtil.release(gridImage);
        cellImage = GameUtil.release(cellImage);
        uiSprite = GameUtil.release(uiSprite);
        frameImage = GameUtil.release(frameImage);
        leftButton = GameUtil.release(leftButton);
        rightButton = GameUtil.release(rightButton);
        if (titleMusic != null) {
            titleMusic.close();
            titleMusic = null;
        }
    }

    public final void startMusic() {
    /*
        Start or resume the title music according to
        the current audio preference.
    */
        if (titleMusic == null) {
            return;
        }
        if (GameScreen.musicOn) {
            // A loop count of -1 is passed to request looping play.
            titleMusic.startLoop(-1);
        } else {
            titleMusic.halt();
        }
    }

    public final void stopMusic() {
    /*
        Stop the title music.
    */
        if (titleMusic == null) {
            return;
        }
        titleMusic.stop();
    }

    public final void clearKeys() {
        // Nothing is held before the first stage, when the array is still null.
        if (keysHeld == null) {
            return;
        }
        int length = keysHeld.length;
        for (int i = 0; i < length; i++) {
            keysHeld[i] = false;
        }
    }

    public final void keyPressed(int i) {
        if (inputLocked) {
            return;
        }
        // The same layer split as in render: 0 requests layer 1, 1 routes by screen state and 2
        // goes to the game menu.
        switch (GameScreen.stateWord >> 16) {
            case 0: {
                GameScreen.setPendingState(1);
                return;
            }
            case 1: {
                switch (state) {
                    case 1: {
                        // Works on a copy, wrapped below and written back with setLevel. A confirm
                        // or back press therefore rewrites the unchanged level.
                        int level = player.level;
                        // Key codes pair soft or navigation keys with the matching number keys, for
                        // example -5 and KEY_NUM5 both confirm and -4 and KEY_NUM6 both move right.
                        switch (i) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                changeState(2);
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                level++;
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                level--;
                                break;
                            case -7: {
                                // Back from the level screen leaves this screen for GameScreen
                                // state 5, not a state of this object.
                                GameScreen.changeState(5);
                                break;
                            }
                        }

                        // Keeps the level in 0..1: pressing right at 1 gives 2, which wraps to 0.
                        if (level >= 2) {
                            level = 0;
                        } else if (level < 0) {
                            level = 1;
                        }
                        player.setLevel(level);
                        return;
                    }
                    case 2: {
                        int tier = player.tier;
                        switch (i) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                changeState(3);
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                tier++;
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                tier--;
                                break;
                            case -7: {
                                changeState(1);
                                break;
                            }
                        }
                        // Keeps the tier in 0..3: pressing left at 0 gives -1, which wraps to 3.
                        if (tier >= 4) {
                            tier = 0;
                        } else if (tier < 0) {
                            tier = 3;
                        }
                        player.setTier(tier);
                        return;
                    }
                    case 3: {
                        switch (i) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                changeState(4);
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                category++;
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                category--;
                                break;
                            case -7: {
                                changeState(2);
                                break;
                            }
                        }

                        // Wraps category in 0..2 on the field itself. cursor is not reset here, so
                        // the grid keeps its position across categories.
                        if (category < 0) {
                            category = 2;
                            return;
                        }
                        if (category >= 3) {
                            category = 0;
                            return;
                        }
                        return;
                    }
                    case 4: {
                        // Splits the cursor into a 2x6 grid position. Both axes wrap separately,
                        // so moving right from column 5 returns to column 0 of the same row.
                        int row = cursor / 6;
                        int col = cursor % 6;
                        switch (i) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                // Only entries marked nonzero in the record can be started.
                                // initialize always marks entry 0 of every category.
                                if (GameCanvas.saveData.records[category][cursor] != 0) {
                                    changeState(5);
                                }
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                col++;
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                col--;
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                row++;
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                row--;
                                break;
                            case -7: {
                                changeState(3);
                                break;
                            }
                        }

                        if (row < 0) {
                            row = 1;
                        } else if (row >= 2) {
                            row = 0;
                        }
                        if (col < 0) {
                            col = 5;
                        } else if (col >= 6) {
                            col = 0;
                        }
                        // Example: cursor 5 with a right press gives column 6, which wraps to 0,
                        // so cursor becomes 0. Cursor 6 with a down press gives row 2, which wraps
                        // to 0, so cursor becomes 0.
                        cursor = (row * 6) + col;
                        return;
                    }
                    case 5: {
                        switch (i) {
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                // A bomb is only launched when none is in flight, and the count
                                // drops only if launchBomb actually returned one.
                                if (bomb == null && player.bombCount > 0) {
                                    bomb = player.launchBomb();
                                    if (bomb != null) {
                                        player.bombCount--;
                                    }
                                }
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                // Direction presses only set flags. The movement itself happens
                                // once per frame in player.updateMovement.
                                keysHeld[3] = true;
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                keysHeld[2] = true;
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                keysHeld[1] = true;
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                keysHeld[0] = true;
                                break;
                            case -7:
                                // The back key hands control to the game menu layer with keys
                                // re-enabled.
                                GameScreen.gameMenu.finished = true;
                                GameScreen.setEnabledKeys(true, true);
                                GameScreen.setPendingState(2);
                                break;
                        }
                        return;
                    }
                    case 6: {
                        return;
                    }
                    case 7: {
                        // The dialog decides when the prompt is done. When it is, the stage grid
                        // opens again.
                        if (Dialog.handleScoreKey(i, score)) {
                            changeState(4);
                            return;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                GameScreen.gameMenu.handleKey(i);
                return;
            }
            default: {
                return;
            }
        }
    }

    public final void keyReleased(int i) {
        if (inputLocked) {
            return;
        }
        // Only gameplay direction releases matter. Each clears the flag that the same keys set in
        // keyPressed.
        switch (GameScreen.stateWord >> 16) {
            case 1: {
                switch (state) {
                    case 5: {
                        switch (i) {
                            case -4:
                            case Canvas.KEY_NUM6:
                                keysHeld[3] = false;
                                return;
                            case -3:
                            case Canvas.KEY_NUM4:
                                keysHeld[2] = false;
                                return;
                            case -2:
                            case Canvas.KEY_NUM8:
                                keysHeld[1] = false;
                                return;
                            case -1:
                            case Canvas.KEY_NUM2:
                                keysHeld[0] = false;
                                return;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                return;
            }
        }
    }

    public final void render(Graphics g) {
        /*
            Draw the active screen, playfield, status panel,
            menu, or dialog, then tick the save record.
        */
        switch (GameScreen.stateWord >> 16) {
            case 0: {
                GameScreen.setPendingState(1);
                return;
            }
            case 1: {
                // Clears the full 240x320 screen before the backdrop is drawn.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                int pending;
                if ((pending = pendingState) >= 0) {
                    Level level = GameScreen.loadSprite(pending);
                    if (state == 5) {
                        level.update();
                        // Tiles the backdrop vertically by drawing it twice, one rowHeight apart.
                        // With rowHeight 400 and scrollOffset 450, the copies sit at y 210 and
                        // -190.
                        int y = 160 + (scrollOffset % rowHeight);
                        level.setPosition(120, y);
                        level.render(g);
                        level.setPosition(120, y - rowHeight);
                        level.render(g);
                    } else {
                        level.setPosition(120, 160);
                        level.update();
                        level.render(g);
                    }
                }

                switch (state) {
                    case 0: {
                        CachedPage batch;
                        (batch = uiSprite.getSprite()).paint(g, 16, 0, 120, 256, 0);
                        int load;
                        // Clamps progress to 0..100 for the bar, since loadStep ends at 102.
                        if ((load = loadStep) < 0) {
                            load = 0;
                        } else if (load > 100) {
                            load = 100;
                        }
                        // Rounds up to tenths: progress 34 draws 4 segments, and 100 draws all 10.
                        int ticks = (load + 9) / 10;
                        int[] bar;
                        int barWidth = (bar = uiSprite.renderFrameData(15, 0))[2] - bar[0];
                        // Centres ten segments on x 120. With a width of 20, x starts at 30 and
                        // the tenth segment sits at 210.
                        int x = 120 - ((barWidth * 5) - (barWidth >> 1));

                        for (int t = 0; t < ticks; t++) {
                            batch.paint(g, 15, 0, x, 256, 0);
                            x += barWidth;
                        }

                        // Loading advances only while this screen is drawn, one step pair per
                        // frame, after the bar is painted.
                        loadNextAsset();
                        break;
                    }
                    case 1: {
                        int[] bounds = GameUtil.getFrameSize(0);
                        GameUtil.drawSprite(g, panelImage, player.getStateFrame(0), -1, bounds[0], bounds[1]);
                        CachedPage batch = frameImage.getSprite();
                        int[] b1 = GameUtil.getFrameSize(1);
                        batch.paint(g, player.getHitOffsetX(0), 0, b1[0], b1[1], 0);
                        int[] b2 = GameUtil.getFrameSize(2);
                        batch.paint(g, player.getHitOffsetX(1), 0, b2[0], b2[1], 0);
                        drawButtons(g);
                        int[] frames = player.getFrameRects();
                        int[] offset;
                        // Each number from getFrameRects is drawn one lineHeight below the
                        // previous one, starting at frame 3's origin.
                        int lineHeight = (offset = GameUtil.getFrameOffset(3))[1];
                        int[] origin = GameUtil.getFrameSize(3);

                        for (int i = 0; i < frames.length; i++) {
                            GameUtil.drawText(g, numberFont, frames[i] + "", 4, origin[0], origin[1] + (i * lineHeight));
                        }
                        break;
                    }
                    case 2: {
                        drawStatus(g);
                        break;
                    }
                    case 3: {
                        CachedPage batch = frameImage.getSprite();
                        int[] b10 = GameUtil.getFrameSize(10);
                        batch.paint(g, 12, 0, b10[0], b10[1], 0);
                        int[] b11 = GameUtil.getFrameSize(11);
                        // The category preview is drawn 10 pixels above its slot, with arrow
                        // sprites at x 20 and 220.
                        GameUtil.drawSprite(g, gridImage, PlayerSprite.BOMB_INDEXES[category], -1, b11[0], b11[1] - 10);
                        GameUtil.drawSprite(g, leftButton, 0, -1, 20, 160);
                        GameUtil.drawSprite(g, rightButton, 1, -1, 220, 160);
                        break;
                    }
                    case 4: {
                        drawGrid(g);
                        break;
                    }
                    case 5: {
                        // Keys are disabled again on every play frame, since changeState(7) and
                        // earlier calls can re-enable them.
                        GameScreen.setEnabledKeys(false, false);
                        // Per-frame order: scroll, move or drop shots, move or drop enemies, run
                        // collisions, then player effects and movement. Drawing follows the
                        // update.
                        scrollOffset += scrollSpeed;
                        updateShots();
                        updateEnemies();
                        updateCollisions();
                        updateAll();

                        int[] bounds2;
                        // Paints frame 12 of uiSprite in the lower-right corner, offset by half
                        // its size and 2 pixels.
                        uiSprite.getSprite().paint(g, 12, 0, 240 - (((bounds2 = uiSprite.renderFrameData(12, 0))[2] - bounds2[0]) >> 1) - 2, 320 - ((bounds2[3] - bounds2[1]) >> 1) - 2, 0);
                        player.paintBombs(g, uiSprite, numberFont);
                        drawSprites(g);
                        player.paintHud(g, uiSprite);
                        if (!uiSprite.isFinished()) {
                            uiSprite.setPosition(120, 128);
                            uiSprite.update();
                            uiSprite.render(g);
                        }

                        // While bit 8 of mode is clear the stage is live. After setMode(8) the
                        // branch below only waits for the end animation to finish.
                        if ((mode & 8) == 0) {
                            // At zero hp the player first gets state 3. Only once the player
                            // reports state 4 is a life deducted, and the player restarts if lives
                            // remain.
                            if (player.hp <= 0) {
                                if (player.state == 4) {
                                    player.loseLife();
                                    // When no lives are left the stage ends as a loss: stageCleared
                                    // is false so setMode(8) unlocks nothing.
                                    if (player.lives <= 0) {
                                        stageCleared = false;
                                        setMode(8, 0);
                                        uiSprite.setAnimation(13, 1);
                                        player.setState(3);
                                        applyBonus(0);
                                        break;
                                    }
                                    player.initStats();
                                    break;
                                }
                                player.setState(3);
                                break;
                            }
                            // After the first wave is done, an empty flyers list means the
                            // stage is cleared; stageCleared must be set before setMode(8) so the
                            // next stage unlocks.
                            if (waves.firstDone) {
                                if (flyers.size() <= 0) {
                                    player.invincibleTimer = 100000;
                                    player.addLives(1);
                                    stageCleared = true;
                                    setMode(8, 0);
                                    applyBonus(0);
                                    uiSprite.setAnimation(9, 1);
                                    player.setState(6);
                                    break;
                                }
                            } else if (waves.isRunning()) {
                                uiSprite.setAnimation(8, 5);
                                waves.paused = true;
                            }
                            // The ticker adds new enemies to both lists.
                            waves.tick(enemies, flyers);
                        } else if (uiSprite.isFinished()) {
                            if (player.hp <= 0) {
                                // hp is raised to at least 1 before scoring, so a lost stage still
                                // scores.
                                player.hp = 1;
                            }
                            // Example: hp 30, lives 2 and cursor 4 give 30 + 200 + 40 = 270.
                            score = (player.hp + (player.lives * 100)) + (cursor * 10);
                            GameScreen.setEnabledKeys(false, false);
                            changeState(7);
                        }
                        break;
                    }
                    case 7: {
                        Dialog.drawScorePrompt(g, score);
                        break;
                    }
                }
                // Called on every frame this layer draws. setMode marks the record dirty when a
                // stage is unlocked.
                saveData.save(false);
                return;
            }
            case 2: {
                GameScreen.gameMenu.paint(g);
                // While the menu's finished flag is false, the next requested layer is 1. The back
                // key in gameplay sets the flag to true before opening this layer.
                if (!GameScreen.gameMenu.finished) {
                    GameScreen.setPendingState(1);
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Draws the tier screen: the weapon icon for the current tier, two frames, the arrow buttons
     * and a table of values.
     */
    private void drawStatus(Graphics graphics) {
        int[] bounds = GameUtil.getFrameSize(6);
        GameUtil.drawSprite(graphics, weaponIcon, PlayerSprite.SLOT_INDEXES[player.tier], -1, bounds[0], bounds[1]);
        CachedPage batch = frameImage.getSprite();
        int[] b7 = GameUtil.getFrameSize(7);
        batch.paint(graphics, player.getTierFrame(0), 0, b7[0], b7[1], 0);
        int[] b8 = GameUtil.getFrameSize(8);
        batch.paint(graphics, player.getTierFrame(1), 0, b8[0], b8[1], 0);
        drawButtons(graphics);
        int[] values = player.getTierRects();
        int[] offset;
        int cellWidth = (offset = GameUtil.getFrameOffset(9))[0];
        int cellHeight = offset[1];
        int[] origin = GameUtil.getFrameSize(9);

        for (int i = 0; i < values.length; i++) {
            // Values fill columns of three: index 4 lands in column 1, row 1.
            int x = origin[0] + ((i / 3) * cellWidth);
            int y = origin[1] + ((i % 3) * cellHeight);
            String text;
            switch (i) {
                case 3:
                    // A negative value at index 3 is shown as the letter n instead of a number.
                    if (values[i] < 0) {
                        text = "n";
                        break;
                    }
                    text = values[i] + "";
                    break;
                case 4:
                    // Index 4 is shown as one of two letters chosen by parity, never as its
                    // number.
                    if (values[i] % 2 == 0) {
                        text = "g";
                        break;
                    }
                    text = "b";
                    break;
                default:
                    text = values[i] + "";
                    break;
            }
            GameUtil.drawText(graphics, numberFont, text, 4, x, y);
        }
    }

    private void drawGrid(Graphics graphics) {
        CachedPage batch = frameImage.getSprite();
        int[] b10 = GameUtil.getFrameSize(10);
        batch.paint(graphics, 13, 0, b10[0], b10[1], 0);
        // Unlock row of the current category. A zero entry is locked and gets the cell overlay
        // frame 1.
        int[] row = saveData.records[category];
        int[] offset = GameUtil.getFrameOffset(12);
        int[] origin = GameUtil.getFrameSize(12);
        int stepX = offset[0];
        int stepY = offset[1];
        int startX = origin[0];
        int startY = origin[1];
        CachedPage cells = cellImage.getSprite();
        int length = row.length;
        for (int i = 0; i < length; i++) {
            if (row[i] == 0) {
                cells.paint(graphics, 1, 0, startX + ((i % 6) * stepX), startY + ((i / 6) * stepY), 0);
            }
        }
        // The cursor frame is drawn last, over any lock overlay. Cursor 7 sits in column 1, row 1.
        int x = startX + ((cursor % 6) * stepX);
        int y = startY + ((cursor / 6) * stepY);
        GameUtil.drawSprite(graphics, cellImage, 0, -1, x, y);
    }

    private void updateShots() {
        int size = playerShots.size();
        for (int i = 0; i < size; i++) {
            Attack attack;
            // The list is edited during the loop: decrementing both i and size keeps the element
            // shifted into slot i from being skipped.
            if ((attack = (Attack) playerShots.get(i)).checkHit(screenBounds)) {
                attack.release();
                playerShots.removeAt(i);
                i--;
                size--;
            } else {
                // Shots still on screen advance by the frame time from FrameClock.
                attack.advance(FrameClock.frameTime);
            }
        }
        int size1 = enemyShots.size();
        for (int i = 0; i < size1; i++) {
            Attack attack;
            if ((attack = (Attack) enemyShots.get(i)).checkHit(screenBounds)) {
                attack.release();
                enemyShots.removeAt(i);
                i--;
                size1--;
            } else {
                attack.advance(FrameClock.frameTime);
            }
        }
    }

    private void updateEnemies() {
        int size = enemies.size();
        for (int i = 0; i < size; i++) {
            Enemy enemy;
            if ((enemy = (Enemy) enemies.get(i)).checkHit(screenBounds)) {
                // The child is spawned before release so that it can still use the enemy's data.
                enemy.spawnChild(collectedItems);
                enemy.release();
                enemies.removeAt(i);
                i--;
                size--;
            } else {
                enemy.update(enemyShots, screenBounds);
            }
        }
        int size1 = flyers.size();
        for (int i = 0; i < size1; i++) {
            Enemy enemy;
            // Flyers leave the list by state 3 rather than by leaving the screen, and update
            // without screen bounds.
            if ((enemy = (Enemy) flyers.get(i)).state == 3) {
                enemy.release();
                flyers.removeAt(i);
                i--;
                size1--;
            } else {
                enemy.update(enemyShots, null);
            }
        }
    }

    private void updateCollisions() {
        int size5 = collectedItems.size();
        for (int i = 0; i < size5; i++) {
            Enemy enemy;
            // Items leave the list at state 3. Others update against the screen bounds and may add
            // enemy shots.
            if ((enemy = (Enemy) collectedItems.get(i)).state == 3) {
                enemy.release();
                collectedItems.removeAt(i);
                i--;
                size5--;
            } else {
                enemy.update(enemyShots, screenBounds);
            }
        }
        int size6 = playerShots.size();
        // Both sizes are taken before the loops. Every player shot is then tested against every
        // enemy and every flyer, and the results are not used.
        int size7 = enemies.size();
        for (int i = 0; i < size6; i++) {
            Attack attack = (Attack) playerShots.get(i);
            for (int j = 0; j < size7; j++) {
                checkHit(attack, (Enemy) enemies.get(j));
            }
        }
        int size8 = playerShots.size();
        int size9 = flyers.size();
        for (int i = 0; i < size8; i++) {
            Attack attack = (Attack) playerShots.get(i);
            for (int j = 0; j < size9; j++) {
                checkHit(attack, (Enemy) flyers.get(j));
            }
        }
    }

    private void updateAll() {
        int size = collectedItems.size();
        for (int i = 0; i < size; i++) {
            // Each item is offered to the player on every frame it remains in the list.
            player.collectItem((Enemy) collectedItems.get(i));
        }
        // The bomb takes effect once: its extra damage reaches ready enemies, it collides with
        // each flyer, and marking it visible stops a repeat on later frames.
        if (bomb != null && !bomb.visible) {
            applyBonus(bomb.getExtra());
            int size1 = flyers.size();
            for (int i = 0; i < size1; i++) {
                ((Enemy) flyers.get(i)).collide(bomb);
            }
            bomb.visible = true;
            bomb.detach();
        }
        // Enemy shots act on the player only while isInvincible returns true, and only those whose
        // isDone returns true.
        if (player.isInvincible()) {
            int size2 = enemyShots.size();
            for (int i = 0; i < size2; i++) {
                Attack hit;
                if ((hit = (Attack) enemyShots.get(i)).isDone()) {
                    player.hitByEnemyShot(hit);
                }
            }
        }
        dispatchAll(enemies, player);
        dispatchAll(flyers, player);
        // Movement runs last, after all hits, using the held flags. It may add new shots to
        // playerShots.
        player.updateMovement(keysHeld, playerShots);
    }

    /**
     * Paint order sets the layering: flyers, enemies, player shots, enemy shots, items, then flyer
     * health bars and the bomb on top.
     */
    private void drawSprites(Graphics graphics) {
        int size = flyers.size();
        for (int i = 0; i < size; i++) {
            ((Enemy) flyers.get(i)).paint(graphics);
        }
        int size1 = enemies.size();
        for (int i = 0; i < size1; i++) {
            ((Enemy) enemies.get(i)).paint(graphics);
        }
        int size2 = playerShots.size();
        for (int i = 0; i < size2; i++) {
            ((Attack) playerShots.get(i)).paint(graphics);
        }
        int size3 = enemyShots.size();
        for (int i = 0; i < size3; i++) {
            ((Attack) enemyShots.get(i)).paint(graphics);
        }
        int size4 = collectedItems.size();
        for (int i = 0; i < size4; i++) {
            ((Enemy) collectedItems.get(i)).paint(graphics);
        }
        int size5 = flyers.size();
        for (int i = 0; i < size5; i++) {
            ((Enemy) flyers.get(i)).drawHealthBar(graphics, uiSprite);
        }
        if (bomb != null) {
            bomb.paint(graphics);
            // The bomb reference is dropped here once it reaches state 2, which allows the next
            // launch.
            if (bomb.state == 2) {
                bomb = null;
            }
        }
    }

    private void drawButtons(Graphics graphics) {
        int[] bounds = GameUtil.getFrameSize(4);
        GameUtil.drawSprite(graphics, leftButton, 0, -1, bounds[0], bounds[1]);
        int[] b5 = GameUtil.getFrameSize(5);
        GameUtil.drawSprite(graphics, rightButton, 1, -1, b5[0], b5[1]);
    }

    private void applyBonus(int bonus) {
        int size = enemies.size();
        for (int i = 0; i < size; i++) {
            Enemy enemy = (Enemy) enemies.get(i);
            // A positive bonus damages every ready enemy; zero or less moves all of
            // them to state 3. Enemy shots are cleared in both cases.
            if (bonus > 0) {
                if (enemy.isReady()) {
                    enemy.reduceHealth(bonus);
                    enemy.setState(1);
                }
            } else {
                enemy.setState(3);
            }
        }
        enemyShots.clear();
    }

    /**
     * Returns the previous mode. Only mode 8 has a side effect: it unlocks the next stage after a
     * win.
     */
    private static int setMode(int newMode, int delay) {
        int previous = mode;
        mode = newMode;
        switch (newMode) {
            case 8: {
                // A won stage unlocks the next entry of its category.
                GameCanvas gameplay = GameScreen.gameplayScreen;
                // The bound keeps the index inside the 12-entry row: clearing stage 4 marks entry
                // 5, and clearing stage 11 unlocks nothing.
                if (stageCleared && gameplay.cursor < 11) {
                    saveData.records[gameplay.category][gameplay.cursor + 1] = 1;
                    saveData.markDirty();
                }
            }
        }
        return previous;
    }

    /**
     * Reports true without a collision test while the shot is not done, false for an enemy that is
     * not ready, and otherwise the result of attack.collide.
     */
    private static boolean checkHit(Attack attack, Enemy enemy) {
        if (!attack.isDone()) {
            return true;
        }
        if (!enemy.isReady()) {
            return false;
        }
        return attack.collide(enemy);
    }

    /**
     * Does nothing unless the player is invincible, then passes every enemy in the list to
     * hitByBullet. The return value is false on both paths.
     */
    private static boolean dispatchAll(SpriteList list, PlayerSprite player) {
        if (!player.isInvincible()) {
            return false;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            player.hitByBullet((Enemy) list.get(i));
        }
        return false;
    }
}
