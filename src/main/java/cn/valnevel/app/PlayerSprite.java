/*
 * Holds the player's ship: its stats, its movement and auto-fire, its collision responses and its
 * HUD drawing. updateMovement runs each tick: it plays the scripted flight of states 5 and 6 until
 * stopY is reached, and otherwise applies the directional input, fires on a timer and keeps the
 * ship on screen. Hits and pickups change hp, shield, power, bombs and lives and pick an animation
 * state through setState, and paintHud moves finished hit and death animations on to their next
 * state. Power and lives for the current level are written back to GameCanvas.saveData each time
 * they change.
 */
package cn.valnevel.app;

import app.ui.Sprite;

import app.ui2.CachedPage;
import app.ui2.FrameClock;
import app.ui2.Level;
import app.ui2.MathUtil;

import collections.SpriteList;

import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Sprite {
    public int hp;
    public int bombCount;
    public int state;
    /**
     * The y where the scripted flight of states 5 and 6 stops, set by setState.
     */
    private int stopY;
    private int power;
    public int level;
    private int maxHp;
    private int shieldHits;
    private int maxShield;
    public int tier;
    /**
     * Counts down by the frame time on every movement update, in every state.
     */
    public int invincibleTimer;
    private int[] frameRects;
    private int[] tierRects;
    public int lives;
    private int shotTimer;
    private Level shadowSprite = GameUtil.loadText(23);
    /**
     * Rows are indexed by level, so level must be 0 or 1 for these lookups.
     */
    private static int[][] hitOffsets = {
        {0, 2},
        {1, 3}
    };
    /**
     * Row is the level; setState uses column 1 for state 0, 3 for state 1, 4 for state 2, 5 for
     * state 3, 6 for states 5 and 6 and 2 for state 7, and column 2 also gives the frame of the
     * overlay drawn while invincibleTimer is positive.
     */
    private static int[][] stateFrames = {
        {0, 2, 3, 4, 5, 12, 10},
        {1, 6, 7, 8, 9, 13, 11}
    };
    public static final int[] SLOT_INDEXES = {0, 1, 2, 3};
    /**
     * Rows are indexed by tier, so tier must be 0 to 3.
     */
    private static int[][] tierFrames = {
        {4, 8},
        {5, 9},
        {6, 10},
        {7, 11}
    };
    public static final int[] BOMB_INDEXES = {0, 1, 2};

    /**
     * level starts at -1 so that setLevel(0) does not return early and frameRects gets loaded.
     */
    public PlayerSprite(SaveData save) {
        super(23, -1);
        this.level = -1;
        this.tier = 0;
        setLevel(0);
        setTier(0);
    }

    /**
     * Loads frameRects from SpawnTable row levels; a call with the current level does nothing.
     */
    public final void setLevel(int levels) {
        if (level == levels) {
            return;
        }
        level = levels;
        frameRects = SpawnTable.levelTable[level];
    }

    /**
     * Picks a frame from stateFrames for the current level plus a repeat count. State 4 sets frame
     * to -1, state 5 flies up to y 256 with the velocity already set, and state 6 flies straight
     * up at 5 per tick until y -160.
     */
    public final void setState(int state) {
        this.state = state;
        repeat = -1;
        switch (state) {
            case 0:
                frame = baseFrame + stateFrames[level][1];
                return;
            case 3:
                frame = baseFrame + stateFrames[level][5];
                repeat = 1;
                return;
            case 1:
                frame = baseFrame + stateFrames[level][3];
                repeat = 2;
                return;
            case 2:
                frame = baseFrame + stateFrames[level][4];
                repeat = 2;
                return;
            case 4:
                frame = -1;
                return;
            case 5:
                frame = baseFrame + stateFrames[level][6];
                repeat = -1;
                stopY = 256;
                return;
            case 6:
                frame = baseFrame + stateFrames[level][6];
                repeat = -1;
                stopY = -160;
                vx = 0;
                vy = -5;
                return;
            case 7:
                frame = baseFrame + stateFrames[level][2];
                return;
        }
    }

    /**
     * State 8 stops the ship entirely, and a ship with no hp neither moves nor fires.
     */
    public final void updateMovement(boolean[] input, SpriteList shots) {
        int dt = FrameClock.frameTime;
        if (invincibleTimer > 0) {
            invincibleTimer -= dt;
        }
        if (state == 8) {
            return;
        }
        // Scripted flight ignores input and the screen bounds. For example, from initStats' y 400
        // at vy -5, 29 ticks reach y 255, which is at or below 256, so the ship enters state 0 and
        // takes input.
        if (state == 5 || state == 6) {
            x += vx;
            y += vy;
            if (y <= stopY) {
                vy = 0;
                if (state == 5) {
                    setState(0);
                } else if (state == 6) {
                    setState(8);
                }
            }
            return;
        }
        if (hp <= 0) {
            return;
        }
        int dx = 0;
        int dy = 0;
        // Inputs 0 to 3 are up, down, left and right; opposite keys pressed together cancel out.
        if (input[0]) {
            dy--;
        }
        if (input[1]) {
            dy++;
        }
        if (input[2]) {
            dx--;
        }
        if (input[3]) {
            dx++;
        }
        vx = speedX * dx;
        vy = speedY * dy;
        shotTimer -= FrameClock.frameTime;
        // Adding 400 instead of setting it keeps the leftover time, so the firing rate stays even;
        // a frame longer than 400 leaves the timer still negative, so the next frames fire too
        // until it catches up.
        if (shotTimer <= 0) {
            shotTimer += 400;
            shots.append(Attack.buildEffects(this, level, power, x, y));
        }
        super.move();
        // The ship's centre is kept within 10 pixels of each edge of a 240 by 320 area.
        if (x < 10) {
            x = 10;
        } else if (x > 230) {
            x = 230;
        }
        if (y < 10) {
            y = 10;
        } else if (y > 310) {
            y = 310;
        }
    }

    public final void paintHud(Graphics g, Level hud) {
        // When the base paint reports true, a shield or damage animation returns to state 0 while
        // hp remains and goes to the death animation otherwise; the death animation then goes to
        // state 4.
        if (super.paint(g)) {
            switch (state) {
                case 1:
                case 2:
                    if (hp > 0) {
                        setState(0);
                    } else {
                        setState(3);
                    }
                    break;
                case 3:
                    setState(4);
                    break;
            }
        }
        if (invincibleTimer > 0) {
            GameUtil.drawSprite(g, shadowSprite, stateFrames[level][2], -1, x, y);
        }
        CachedPage batch = hud.getSprite();
        int[] frame = hud.renderFrameData(0, 0);
        int halfHeight = (frame[3] - frame[1]) >> 1;
        batch.paint(g, 0, 0, 120, halfHeight, 0);
        frame = hud.renderFrameData(4, 0);
        int stepX = frame[2] - frame[0] - 4;
        int centerY = halfHeight + 1;
        // Each bar rounds its percentage up to tenths: hp 7 of 10 gives (70 + 9) / 10 = 7 cells,
        // hp 1 gives 1, and hp 0 gives 0. Hp cells run rightward from x 42, overlapping by 4
        // pixels.
        int filledCellsX = (hp * 100 / maxHp + 9) / 10;
        int drawX = 42;
        for (int i = 0; i < filledCellsX; i++) {
            batch.paint(g, 4, 0, drawX, centerY, 0);
            drawX += stepX;
        }
        frame = hud.renderFrameData(5, 0);
        int stepY = frame[2] - frame[0];
        int startX = 120 + stepY * 10 - 29;
        int y = halfHeight - 1;
        // Shield cells run leftward from a start ten cell widths right of x 91.
        int shieldCount = (shieldHits * 100 / maxShield + 9) / 10;
        int cx = startX;
        for (int i2 = 0; i2 < shieldCount; i2++) {
            batch.paint(g, 5, 0, cx, y, 0);
            cx -= stepY;
        }
        frame = hud.renderFrameData(6, 0);
        int stepY2 = frame[2] - frame[0];
        int startX2 = 81;
        int y2 = halfHeight + 10;
        // Power has a maximum of 4, so power 1 gives (25 + 9) / 10 = 3 cells and power 4 gives 10;
        // cells run leftward from x 81.
        int powerCount = (power * 100 / 4 + 9) / 10;
        int cx2 = startX2;
        for (int i3 = 0; i3 < powerCount; i3++) {
            batch.paint(g, 6, 0, cx2, y2, 0);
            cx2 -= stepY2;
        }
    }

    /**
     * Draws the bomb icon in the bottom-left corner with its count 20 pixels to its right, then
     * one icon per spare life above it.
     */
    public final void paintBombs(Graphics g, Level hud, Level font) {
        CachedPage batch = hud.getSprite();
        int[] frame = hud.renderFrameData(2, 0);
        int w = frame[2] - frame[0];
        int h = frame[3] - frame[1];
        int x = 3 + (w >> 1);
        int y = 320 - (h >> 1);
        batch.paint(g, 2, 0, x, y, 0);
        GameUtil.drawText(g, font, "" + bombCount, 4, x + 20, y);
        // The life in play is not shown, so lives 3 draws 2 icons, left to right with 2 pixels
        // between them.
        if (lives > 1) {
            int y2 = 320 - (h + 6);
            int[] frame2 = hud.renderFrameData(14, 0);
            int w2 = frame2[2] - frame2[0];
            int h2 = frame2[3] - frame2[1];
            y2 -= h2 >> 1;
            int x2 = 3 + (w2 >> 1);
            for (int i = 0; i < lives - 1; i++) {
                batch.paint(g, 14, 0, x2, y2, 0);
                x2 += w2 + 2;
            }
        }
    }

    /**
     * Tier t uses SpawnTable row t + 2.
     */
    public final void setTier(int tiers) {
        tier = tiers;
        tierRects = SpawnTable.levelTable[tier + 2];
    }

    /**
     * When no lives remain, adding 10000 clamps lives to the level's maximum, and taking 10000
     * from power clamps it to 0; both are saved.
     */
    public final void reset() {
        initStats();
        if (lives <= 0) {
            addLives(10000);
            addPower(-10000);
        }
    }

    /**
     * Restores full hp and shield, three bombs and the saved power and lives, then starts the
     * entry flight from below the screen at y 400 with invincibleTimer at 5000.
     */
    public final void initStats() {
        hp = 10;
        maxHp = 10;
        maxShield = SpawnTable.levelTable[level][3];
        shieldHits = maxShield;
        bombCount = 3;
        power = GameCanvas.saveData.power[level];
        lives = GameCanvas.saveData.lives[level];
        x = 120;
        y = 400;
        speedX = 5;
        speedY = 5;
        vx = 0;
        vy = -5;
        invincibleTimer = 5000;
        setState(5);
    }

    /**
     * Power falls by 2 but not below 0; lives have no lower clamp.
     */
    public final void loseLife() {
        addLives(-1);
        addPower(-2);
    }

    /**
     * The hitbox is centred on the ship's position at 20% of the frame width and 80% of its
     * height; frame 50 by 40 gives 10 by 32, so x - 5 to x + 5 and y - 16 to y + 16. A finished
     * sprite gives a zero-size box.
     */
    public final int[] getBounds() {
        int w = 0;
        int h = 0;
        if (!sprite.isFinished()) {
            int[] r = sprite.getFrameBounds();
            w = r[2] - r[0];
            h = r[3] - r[1];
        }
        w = (w << 1) / 10;
        h = (h << 3) / 10;
        int centerX = x;
        int centerY = y;
        int halfW = w >> 1;
        int halfH = h >> 1;
        int x0 = centerX - halfW;
        int y0 = centerY - halfH;
        int x1 = centerX + halfW;
        int y1 = centerY + halfH;
        int[] rect = new int[4];
        rect[0] = x0;
        rect[1] = y0;
        rect[2] = x1;
        rect[3] = y1;
        bounds = rect;
        return rect;
    }

    /**
     * No bomb during the entry flight or with hp at or below 0; otherwise the first entry of the
     * level's bomb list is returned.
     */
    public final Attack launchBomb() {
        if (state == 5 || hp <= 0) {
            return null;
        }
        return (Attack) Attack.createBomb(level).get(0);
    }

    /**
     * True only when invincibleTimer has run down to 0 or below and hp is not negative.
     */
    public final boolean isInvincible() {
        return invincibleTimer <= 0 && hp >= 0;
    }

    /**
     * A shield point absorbs a whole hit regardless of its damage; only with no shield left is hp
     * reduced by the shot's getExtra value. The shot is expired on any overlap, and the result is
     * false in every case.
     */
    public final boolean hitByEnemyShot(Attack other) {
        if (!MathUtil.rectOverlap(other.getBounds(), getBounds())) {
            return false;
        }
        if (shieldHits > 0) {
            shieldHits--;
            setState(1);
        } else {
            hp -= other.getExtra();
            if (hp <= 0) {
                setState(3);
            } else {
                setState(2);
            }
        }
        other.expire();
        return false;
    }

    /**
     * An enemy with a positive stunTimer is skipped; on contact, damage comes from getPower and
     * the enemy is stunned. The result is false in every case.
     */
    public final boolean hitByBullet(Enemy other) {
        if (other.stunTimer > 0) {
            return false;
        }
        if (!MathUtil.rectOverlap(other.getBounds(), getBounds())) {
            return false;
        }
        if (shieldHits > 0) {
            shieldHits--;
            setState(1);
        } else {
            hp -= other.getPower();
            if (hp <= 0) {
                setState(3);
            } else {
                setState(2);
            }
        }
        other.stun();
        return false;
    }

    /**
     * Kind 768 adds a bomb and kind 769 adds one power level; any overlapping item, including
     * other kinds, is put into state 3.
     */
    public final boolean collectItem(Enemy item) {
        if (!MathUtil.rectOverlap(item.getBounds(), getBounds())) {
            return false;
        }
        switch (item.kind) {
            case 768:
                bombCount++;
                break;
            case 769:
                addPower(1);
                break;
        }
        item.setState(3);
        return false;
    }

    /**
     * Keeps power in the range 0 to 4 and stores it under the current level, marking the save data
     * dirty.
     */
    private void addPower(int delta) {
        power += delta;
        if (power < 0) {
            power = 0;
        } else if (power > 4) {
            power = 4;
        }
        GameCanvas.saveData.power[level] = power;
        GameCanvas.saveData.markDirty();
    }

    /**
     * Lives are capped at entry 0 of the level's SpawnTable row and stored under the current
     * level.
     */
    public final void addLives(int delta) {
        lives += delta;
        int max = SpawnTable.levelTable[level][0];
        if (lives > max) {
            lives = max;
        }
        GameCanvas.saveData.lives[level] = lives;
        GameCanvas.saveData.markDirty();
    }

    public final int[] getFrameRects() {
        return frameRects;
    }

    public final int[] getTierRects() {
        return tierRects;
    }

    public final int getHitOffsetX(int index) {
        return hitOffsets[level][index];
    }

    public final int getTierFrame(int index) {
        return tierFrames[tier][index];
    }

    public final int getStateFrame(int index) {
        return stateFrames[level][0];
    }
}
