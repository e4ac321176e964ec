/*
 * Enemies that follow piecewise-linear paths read from the shared level table, created in groups
 * by createGroup. Each enemy alternates between waiting at a path point, where progress counts
 * down by frame time, and moving toward the next point, where progress counts up by speed; update
 * drives this once per frame. Hits go through collide and setState. paint moves hit and dying
 * states on when an animation finishes, ending in state 3, after which spawnChild may add a child.
 * Path and preset tables are built lazily on the first createGroup or getPath call.
 */
package cn.valnevel.app;

import app.ui.Sprite;

import app.ui2.CachedPage;
import app.ui2.FrameClock;
import app.ui2.Level;
import app.ui2.MathUtil;

import collections.SpriteList;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Sprite {

    /**
     * Rows follow gotoSegment's column use: x, y, wait time, speed. Every enemy starts on this
     * path until setPathOffset replaces it.
     */
    private static int  [][] defaultPath = {
        { 250, 40, 1000, 3, },
        { 120, 160, 3000, 3, },
        { -1000, 80, 1000 * 1000, 3, },
    };

    /**
     * Starts in waiting mode at point 0; with the default path that means a wait of 1000 before
     * moving.
     */
    private Enemy(int w, int h, int type, int[][] props) {
        super(w, h);

        this.kind = type;

        path = defaultPath;

        gotoSegment(0, false);
    }

    /**
     * Preset columns as read here: 1 health, 2 path id, 3 base frame, 4 shots, 5 spawn rate
     * (ground only), 6 group size. Flyer types index from 256 and ground types from 512, so type
     * 258 flying reads flyerPresets[2].
     */
    public static SpriteList createGroup(int type, boolean fly) {
        if (groundPresets == null)
            initTables();

        int w;
        int[] props;

        if (fly) {
            w = 21;
            props = flyerPresets[type - 256];
        } else {
            w = 19;
            props = groundPresets[type - 512];
        }

        // One random offset is shared by the whole group, so members keep their relative spacing.
        int x = MathUtil.randomRange(-10, 10);
        int y = MathUtil.randomRange(-20, 20);

        int[] firstPoint = getPath(props[2])[0];
        int xx = firstPoint[0];

        int dx = 0;
        int dy = 0;

        int count = props[6];

        SpriteList sprites = new SpriteList(count);

        for (int i=0; i<count; ++i) {
            Enemy e = new Enemy(w, w, type, null);
            e.maxHealth = e.health = props[1];
            e.baseFrame = props[3];

            if (i == 0) {
                e.setPathOffset(props[2], x, y);
                int[] frame = e.sprite.renderFrameData(e.baseFrame, 0);
                int height = frame[3] - frame[1];

                // members of the group are staggered away from the entry side
                if (xx >= 120)
                    dx = 5;
                else
                    dx = -5;

                // With a leader frame 16 high, dy is -18, so member 2 sits at y - 36 and x ± 10.
                dy = -(height + 2);
            } else
                e.setPathOffset(props[2], x + i * dx, y + i * dy);

            // Re-entered after setPathOffset so the start position comes from the offset path, not
            // the default one.
            e.gotoSegment(0, false);
            e.setState(0);
            e.shots = props[4];
            e.fly = fly;

            if (!fly) {
                e.spawnRate = props[5];
            }

            if (fly) {
                e.chainFrame = e.baseFrame + 2;
                e.flySpeed = -1;
            } else
                e.chainFrame = -1;

            sprites.add(e);
        }

        return sprites;
    }

    /**
     * Copies every row so the shared pathTable is never modified; only x (column 0) and y (column
     * 1) are shifted, and wait and speed are kept.
     */
    private void setPathOffset(int id, int x, int y) {
        int anims[][] =  getPath(id);

        int [][]frames = new int[anims.length][];
        for (int i=0; i<frames.length; i++) {
            int[] frameData = anims[i];
            frames[i] = new int[frameData.length];
            for (int l=0; l<frameData.length; l++) {
                frames[i][l] = frameData[l];

                switch (l) {
                    case 0:
                        frames[i][l] += x;
                        break;
                    case 1:
                        frames[i][l] += y;
                        break;
                }
            }
        }

        path = frames;
    }

    // 在当前轨迹上跳转到指定线段
    private void gotoSegment(int index, boolean reset) {
        // Negative indexes clamp to 0 and indexes past the end wrap by modulo.
        if (index < path.length ) {
            if (index < 0)
                index = 0;
        } else {
            index %= path.length;
        }

        pathIndex = index;
        // The last point links back to point 1, not 0, so for a 3-point path the segments run 0→1,
        // 1→2, 2→1, 1→2 and so on, and point 0 serves only as an entry.
        if (pathIndex >= path.length - 1)
            nextPathIndex = 1;
        else
            nextPathIndex = pathIndex + 1;

        setSegment(
                path[pathIndex][0],
                path[pathIndex][1],
                path[nextPathIndex][0],
                path[nextPathIndex][1],
                path[pathIndex][3],
                path[pathIndex][2],
                reset);
    }

    /**
     * restart true starts linear movement from progress 0 over the computed length; false starts a
     * wait whose remaining time is kept in progress. Either way the position snaps to the segment
     * start.
     */
    private void setSegment(int x, int y, int nextX, int nextY, int speed, int offset, boolean restart) {
        this.segStartX = x;
        this.segStartY = y;
        this.segEndX = nextX;
        this.segEndY = nextY;
        this.speed = speed;
        linear = restart;

        if (restart) {
            progress = 0;
            segLength = GameUtil.distance(x, y, nextX, nextY);
        } else {
            // waiting at the segment start; offset is the wait time
            progress = offset;
            segLength = 0;
        }

        this.x = x;
        this.y = y;
    }

    /**
     * The hit flag latches on first overlap; afterwards this returns true once the bounds no
     * longer overlap rect. A finished enemy (state 3) always reports true.
     */
    public final boolean checkHit(int[] rect) {
        if (state == 3)
            return true;
        else if (hit) {
            return !MathUtil.rectOverlap(getBounds(), rect);
        } else if (MathUtil.rectOverlap(getBounds(), rect)) {
            hit = true;
        }

        return false;
    }

    public final void update(SpriteList sprites, int[] rect) {
        long t = FrameClock.frameTime;

        ++tickCount;

        if (stunTimer > 0) {
            stunTimer -= t;
        }

        // a killed enemy stops moving
        if (maxHealth > 0 && health <= 0)
            ;
        else if (linear) {
            // Progress and length are in the same units, so a speed of 5 over a length of 111
            // reaches the end in 23 frames.
            progress += speed;

            if (progress >= segLength) {
                progress = segLength;
                x = segEndX;
                y = segEndY;
                // Arriving at the end enters waiting mode at the next point, using that point's
                // wait time.
                gotoSegment(nextPathIndex, false);

                if (shots > 0) 
                    sprites.append(Attack.buildEffects(this, kind, 0, x, y));
            } else {
                int sx = segStartX;
                int sy = segStartY;
                int ex = segEndX;
                int ey = segEndY;
                int curr = progress;
                int len = segLength;

                int[] point = null;

                // A negative length is recomputed; gotoSegment(…, true) computes it through
                // setSegment.
                if (len < 0)
                    len = GameUtil.distance(sx, sy, ex, ey);

                if (curr >= len)
                    point = new int[] { ex, ey };
                else {
                    ex -= sx;
                    ey -= sy;
                    // Integer interpolation: from (0,0) to (100,50) with len 111 and progress 55
                    // gives x = 5500/111 = 49 and y = 2750/111 = 24.
                    sx += ex * curr / len;
                    sy += ey * curr / len;

                    point = new int[] {sx, sy};
                }

                x = point[0];
                y = point[1];
            }
        } else {
            // In waiting mode progress is remaining time, reduced by the frame's elapsed time; at
            // zero or below the same segment restarts in linear mode.
            progress -= t;
            if (progress > 0)
                ;
            else {
                gotoSegment(pathIndex, true);
            }
        }

        // Reset each frame; blocked becomes true only when a rect is given and the bounds lie
        // outside it, and isReady then returns false.
        blocked = false;
        if (rect != null) 
            blocked = !MathUtil.rectOverlap(getBounds(), rect);
    }

    /**
     * Only a finished (state 3), dead enemy with a positive spawn rate spawns, and each call adds
     * one child.
     */
    public final void spawnChild(SpriteList sprites) {
        if (spawnRate <= 0)
            return;
        else if (health > 0)
            return;
        else if (state != 3)
            return;

        int type = MathUtil.randomRange(0, 2) + 768;

        int parentX = x;
        int parentY = y;

        Enemy e = new Enemy(11, -1, type, null);
        e.setState(0);

        int x = MathUtil.randomRange(-10, 10);
        int y = MathUtil.randomRange(-20, 20);

        // The child's path is path 10 shifted by a random offset plus 100 in y.
        e.setPathOffset(10, x, y + 100);
        e.gotoSegment(0, false);

        /* Action to end */
        int[][] childPath = getPath(10);
        // Overrides the first segment so the child moves straight from the parent's position to
        // point 1 of its offset path at speed 5.
        e.setSegment(parentX, parentY,
                childPath[1][0] + x, childPath[1][1] + y + 100, 5, 0, true);
        e.shots = 0;

        /* Effects */
        switch (type) {
            case 768:
                e.baseFrame = 2;
                e.frame = 2;
                break;

            case 768 + 1:
                e.baseFrame = 2 + 1;
                e.frame = 2 + 1;
                break;
        }

        sprites.add(e);
    }

    /**
     * True only when not blocked, in state 0 or 1, and with health above zero.
     */
    public final boolean isReady() {
        if (blocked)
            return false;
        else if (state != 3 && state != 2) {
            if (health <= 0) 
                return false;        
            else
                return true;
        } else
            return false;
    }

    public final int collide(Attack a) {
        // Enters the hit animation before health is reduced; paint later picks normal or dying
        // from the remaining health.
        setState(1);
        return reduceHealth(a.getExtra());
    }

    public final int reduceHealth(int health) {
        this.health -= health;
        if (this.health <= 0) {
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Bounding box centred on x,y from the current frame's size; halving by shift drops odd
     * pixels, so a width of 21 gives a box 20 wide.
     */
    public final int[] getBounds() {
        int[] rect = sprite.renderFrameData(frame, 0);
        int w = rect[2] - rect[0];
        int h = rect[3] - rect[1];

        int[] result = new int[4];

        result[0] = x - (w >> 1);
        result[1] = y - (h >> 1);
        result[2] = x + (w >> 1);
        result[3] = y + (h >> 1);

        return result;
    }

    public final boolean paint(Graphics g) {
        boolean r = super.paint(g);

        // Passing null as the HUD means the bar draws nothing here.
        drawHealthBar(g, null);

        switch (state) {
            case 1:
                // r is taken as the animation having finished; a hit returns to normal if health
                // remains, otherwise dying starts, and dying finishing leads to state 3.
                if (r) {
                    if (health > 0) 
                        setState(0);                    
                    else 
                        setState(2);
                }

                break;

            case 2:
                if (r)
                    setState(3);
                break;
        }

        return r;
    }

    /**
     * State 3 and any state other than 0 to 2 leave frame and repeat at -1. Normal loops, hit
     * plays 3 cycles, dying plays once; ground enemies always use frame 18 to die.
     */
    public final void setState(int s) {
        int anim = -1;
        int cycles = -1;

        state = s;
        looped = false;

        switch (state) {
            case 0: // normal
                anim = baseFrame;
                looped = true;
                break;

            case 1: // hit
                anim = baseFrame + 1;
                cycles = 3;
                break;

            case 2: // dying
                if (fly)
                    anim = baseFrame + 3;
                else
                    anim = 18;
                cycles = 1;
                break;
        }

        frame = anim;
        repeat = cycles;
    }

    public final void drawHealthBar(Graphics g, Level hud) {

        //  draw HP Bar
        if (fly && hud != null) {
            CachedPage sb = hud.getSprite();

            int[] frame = hud.renderFrameData(11, 0);
            int w = frame[2] - frame[0];
            int h = 320 - (frame[3] - frame[1]);

            sb.paint(g, 10, 0, 120, h, 0);

            int drawX = 120 - w * 10 + 2;
            int drawY = h;
            // count scales health to 0–200 and loop rounds up to tens, so health 30 of 60 gives
            // count 100 and 10 segments, each one HUD frame 11 wide.
            int count = health * (100 * 2) / (maxHealth);
            int loop = (count + 9) / 10;

            for (int i=0; i<loop; ++i) {
                sb.paint(g, 11, 0, drawX, drawY, 0);
                drawX += w;
            }
        }
    }

    public final int getPower() {
        return fly ? 5 : 3;
    }

    public final void stun() {
        // Counted down by frame time in update.
        stunTimer = 100 * 20;
    }

    private static int[][] getPath(int id) {
        if (pathTable == null)
            initTables();

        // Path ids start at 8, matching the level table rows the paths were read from.
        return pathTable[id - 8];
    }

    /**
     * The path count is at row 16; the paths are rows 8 onward, four values per point. x goes
     * through toFixed, y is scaled by 1024 then shifted back, wait is multiplied by 5, and speed
     * is halved before toFixed. Ground presets come from rows 54 onward, counted at row 90, and
     * flyer presets from rows 91 onward, counted at row 101; arraycopy shares those row arrays
     * rather than copying them.
     */
    private static void initTables() {
        int count = SpawnTable.levelTable[16][0];
        int[][][] table = new int[count][][];

        for (int i=0; i<count; ++i) {
            int[] currAnim = SpawnTable.levelTable[8 + i];
            int points = currAnim.length / 4;
            table[i] = new int[points] [4];

            for (int j=0; j<points; ++j) {
                int index = j << 2;

                table[i] [j] [0] = GameUtil.toFixed(currAnim[index]);
                table[i] [j] [1] = currAnim[index + 1] * 1024 >> 10;
                table[i] [j] [2] = GameUtil.toFixed(currAnim[index + 2] * 5);
                table[i] [j] [3] = GameUtil.toFixed(currAnim[index + 3] / 2);
            }
        }

        pathTable = table;

        int groundCount = SpawnTable.levelTable[90][0];
        groundPresets = new int[groundCount] [];

        System.arraycopy(SpawnTable.levelTable, 54,
                groundPresets, 0, groundCount);

        int flyCount = SpawnTable.levelTable[101][0];
        flyerPresets = new int[flyCount] [];

        System.arraycopy(SpawnTable.levelTable, 91,
                flyerPresets, 0, flyCount);
    }

    public int kind;

    private int health;
    private int maxHealth;

    public int state = 0;

    private int shots = 8001;

    /* Move */
    private int pathIndex;
    private int nextPathIndex;

    private int segStartX;
    private int segStartY;
    private int segEndX;
    private int segEndY;

    private int speed;
    /**
     * Holds distance travelled while moving and remaining wait time while waiting; linear says
     * which.
     */
    private int progress;
    private int segLength;

    private boolean linear = false;

    private int[][] path;

    private boolean fly;

    private boolean hit;
    private boolean blocked;

    private int spawnRate;

    /** A flyer's animation after its normal, hit and dying ones, and its flying speed. */
    public int chainFrame;
    /**
     * -1 is set for every flyer in createGroup.
     */
    public int flySpeed;

    /* Status */
    public int stunTimer;

    /* Cache */
    private static int[] [][] pathTable;
    private static int[][] groundPresets;
    private static int[][] flyerPresets;
}
