/*
 * Spawns projectile sprites in fixed patterns around a point, then moves, draws and retires them.
 * buildEffects and createBomb pick a pattern by level and kind and call create once per
 * projectile; each new Attack takes a reusable Level display object from the static pool, and
 * release puts it back. Each tick the caller runs advance, which waits out any start delay, moves
 * the sprite and rebuilds its hit box, and paint, which draws it and switches state to 2 once the
 * inherited paint reports true. checkHit, collide and isDone read that shared state. An owned
 * attack follows its owner's position and ends on a lifetime countdown instead.
 */
package cn.valnevel.app;

import app.ui.Sprite;

import app.ui2.CachedPage;
import app.ui2.Level;
import app.ui2.MathUtil;
import collections.SpriteList;

import javax.microedition.lcdui.Graphics;

/**
 * An Attack runs in one of two modes: unowned, placed at absolute coordinates and ended through
 * state, or owned, following its owner and ended through lifetime; detach switches an attack from
 * the second mode to the first.
 */
public final class Attack extends Sprite {

    /**
     * Shared by every Attack: the constructor removes the last Level from this list and release
     * adds one back, so display objects are reused rather than loaded per projectile.
     */
    private static SpriteList pool = new SpriteList(300);

    /**
     * Read only by the case branches of setState, which never run because setState sets state to 2
     * before its switch.
     */
    private static int[][] frameTable = new int[0][];
    /**
     * Row 6 of the spawn table; buildEffects reads indices 1, 2 and 3 as the base, spread and
     * climb speeds.
     */
    private static int[] levelList = SpawnTable.levelTable[6];
    /**
     * Row 7 of the spawn table; index 0 is the style for most patterns and index 1 the style for
     * level 0 patterns.
     */
    private static int[] levelEffects = SpawnTable.levelTable[7];

    /**
     * Chooses the hit-box shape in advance (258 gives a full-height strip) and is the row index
     * into frameTable.
     */
    private int kind;
    /**
     * Milliseconds left before the attack starts; while positive, advance only counts it down,
     * paint draws nothing and isDone reports false.
     */
    private long delay;
    /**
     * Opaque value handed in by create and returned unchanged by getExtra.
     */
    private int style;
    /**
     * When non-null, paint places this attack relative to the owner and advance runs the lifetime
     * countdown.
     */
    private Sprite owner;
    /**
     * Becomes true on the first overlap seen by checkHit and never resets, so checkHit can tell
     * entering a rectangle from leaving it.
     */
    private boolean flag;
    /**
     * Starts at 0; setState is the only writer here and always sets 2.
     */
    public int state;
    public boolean visible;
    /**
     * Milliseconds left for an owned attack; starts at 0 and is only changed by advance.
     */
    private int lifetime;
    /**
     * Set only by createBomb; makes paint end the attack the first time the inherited paint
     * returns true.
     */
    private boolean one;

    /**
     * Private, so attacks only come from create; the owner is stored before the display object is
     * taken from the pool.
     */
    private Attack(int kind, Sprite owner) {
        super(-1, -1);
        this.owner = owner;
        // When the pool is empty, ten Levels are loaded with GameUtil.loadText(18) and loop is set
        // to 10, so index 9 is taken; otherwise the last existing entry is taken.
        int loop = pool.size();
        if (loop <= 0) {
            loop = 10;
            for (int i = 0; i < loop; i++) {
                pool.add(GameUtil.loadText(18));
            }
        }
        // Taking and removing the last element keeps removal at the end of the list.
        sprite = (Level) pool.get(loop - 1);
        pool.removeAt(loop - 1);
        this.kind = kind;
    }

    /**
     * Creates the attack sprites of the given pattern around (x, y).
     */
    public static SpriteList buildEffects(Sprite sprite, int level, int kind, int x, int y) {
        // Returns a new list holding every attack of one pattern; callers add it to their own
        // sprite lists.
        SpriteList spriteList;
        spriteList = new SpriteList(15);
        // The speeds are read on every call, so they follow whatever the static rows hold at that
        // moment.
        int speed = levelList[1];
        int spreadSpeed = levelList[2];
        int climbSpeed = levelList[3];
        int normalLevel = levelEffects[0];
        int enemyLevel = levelEffects[1];
        // level picks the pattern family: 0 and 1 use kind as a power step, 256 to 261 and 512 to
        // 517 are fixed bursts, and any other value falls to the default pair.
        switch (level) {
            case 0:
                // Each kind adds projectiles to the row before: kind 0 (or an unknown kind) gives
                // 4, kind 1 gives 8, 2 gives 14, 3 gives 16 and 4 gives 18. The frame marks the
                // path: 0 straight with vy -10, 1 to the left and 2 to the right with velocity
                // plus or minus spreadSpeed, 3 climbing or outer shots.
                switch (kind) {
                    case 1:
                        spriteList.add(create(null, 0, enemyLevel, x - 6, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 6, y - 10, 0, -10, 0, 0L));
                        // The second pair sits 3 pixels higher and closer to the centre, so the
                        // four straight shots form a staggered block.
                        spriteList.add(create(null, 0, enemyLevel, x - 2, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 2, y - 10 - 3, 0, -10, 0, 0L));
                        // The side shots step 3 pixels out and 3 pixels down each, so with x=100,
                        // y=200 the left ones start at (88,195) and (85,198) and move with
                        // velocity (-spreadSpeed, -spreadSpeed).
                        spriteList.add(create(null, 0, enemyLevel, x - 6 - 6, y - 10 + 5, -spreadSpeed, -spreadSpeed, 1, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 6 - 9, y - 10 + 8, -spreadSpeed, -spreadSpeed, 1, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 6 + 6, y - 10 + 5, spreadSpeed, -spreadSpeed, 2, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 6 + 9, y - 10 + 8, spreadSpeed, -spreadSpeed, 2, 0L));
                        break;
                    case 2:
                        spriteList.add(create(null, 0, enemyLevel, x - 6 + 10, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 6 + 10, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 6 + 10 + 4, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 6 + 10 - 4, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 6 - 10, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 4, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 12, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 8, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 12, y - 10 + 5, -spreadSpeed, -spreadSpeed, 1, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 15, y - 10 + 8, -spreadSpeed, -spreadSpeed, 1, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 18, y - 10 + 11, -spreadSpeed, -spreadSpeed, 1, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 12, y - 10 + 5, spreadSpeed, -spreadSpeed, 2, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 15, y - 10 + 8, spreadSpeed, -spreadSpeed, 2, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 18, y - 10 + 11, spreadSpeed, -spreadSpeed, 2, 0L));
                        break;
                    case 3:
                        spriteList.add(create(null, 0, enemyLevel, x + 4, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 16, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 8, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 12, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 16, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 4, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 12, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 8, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 12, y - 10 + 5, -spreadSpeed, -spreadSpeed, 1, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 15, y - 10 + 8, -spreadSpeed, -spreadSpeed, 1, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 18, y - 10 + 11, -spreadSpeed, -spreadSpeed, 1, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 12, y - 10 + 5, spreadSpeed, -spreadSpeed, 2, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 15, y - 10 + 8, spreadSpeed, -spreadSpeed, 2, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 18, y - 10 + 11, spreadSpeed, -spreadSpeed, 2, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 18, y - 10 + 18, 0, -climbSpeed, 3, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 18, y - 10 + 18, 0, -climbSpeed, 3, 0L));
                        break;
                    case 4:
                        spriteList.add(create(null, 0, enemyLevel, x + 4, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 16, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 8, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 12, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 16, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 4, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 12, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 8, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 12, y - 10 + 5, -spreadSpeed, -spreadSpeed, 1, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 15, y - 10 + 8, -spreadSpeed, -spreadSpeed, 1, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 18, y - 10 + 11, -spreadSpeed, -spreadSpeed, 1, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 12, y - 10 + 5, spreadSpeed, -spreadSpeed, 2, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 15, y - 10 + 8, spreadSpeed, -spreadSpeed, 2, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 18, y - 10 + 11, spreadSpeed, -spreadSpeed, 2, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 32, y - 10 + 26, 0, -10, 3, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 32, y - 10 + 26, 0, -10, 3, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 10, y - 10 + 14, spreadSpeed, -climbSpeed, 3, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 10, y - 10 + 14, -spreadSpeed, -climbSpeed, 3, 0L));
                        break;
                    case 0:
                    default:
                        spriteList.add(create(null, 0, enemyLevel, x - 6, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 6, y - 10, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x - 2, y - 10 - 3, 0, -10, 0, 0L));
                        spriteList.add(create(null, 0, enemyLevel, x + 2, y - 10 - 3, 0, -10, 0, 0L));
                        break;
                }
                break;
            case 1:
                // Level 1 builds kind 1 attacks with frame 5 moving at vy -10; kind 0 gives 3, 1
                // gives 6, 2 gives 8, 3 gives 7 and 4 gives 9.
                switch (kind) {
                    case 1:
                        spriteList.add(create(null, 1, normalLevel, x - 3 - 12, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x - 3 - 2, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x - 10, (y - 10) - 3, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x + 3 + 2, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x + 3 + 12, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, (x + 3 + 12) - 5, (y - 10) - 3, 0, -10, 5, 0L));
                        break;
                    case 2:
                        spriteList.add(create(null, 1, normalLevel, x - 15, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x - 5, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x - 10, (y - 10) - 3, 0, -10, 5, 0L));
                        // Owned attacks get small coordinates such as -27 and 27 rather than
                        // positions built from x and y; paint places an owned attack at offsetX
                        // and offsetY added to the owner's position on each frame.
                        spriteList.add(create(sprite, 1, 1, -27, 0, 0, -10, 6, 0L));
                        spriteList.add(create(sprite, 1, 1, 27, 0, 0, -10, 6, 0L));
                        spriteList.add(create(null, 1, normalLevel, x + 5, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x + 15, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x + 10, (y - 10) - 3, 0, -10, 5, 0L));
                        break;
                    case 3:
                        spriteList.add(create(null, 1, normalLevel, x - 25, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x - 15, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x - 20, (y - 10) - 3, 0, -10, 5, 0L));
                        // Kind 3 puts one owned attack just above the owner with frame 7 and style
                        // enemyLevel; kind 4 uses normalLevel for the same role.
                        spriteList.add(create(sprite, 1, enemyLevel, 0, -6, 0, -10, 7, 0L));
                        spriteList.add(create(null, 1, normalLevel, x + 15, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x + 25, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x + 20, (y - 10) - 3, 0, -10, 5, 0L));
                        break;
                    case 4:
                        spriteList.add(create(null, 1, normalLevel, x - 25, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x - 15, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x - 20, (y - 10) - 3, 0, -10, 5, 0L));
                        spriteList.add(create(sprite, 1, 1, -27, 0, 0, -10, 6, 0L));
                        spriteList.add(create(sprite, 1, 1, 27, 0, 0, -10, 6, 0L));
                        spriteList.add(create(sprite, 1, normalLevel, 0, -5, 0, -10, 7, 0L));
                        spriteList.add(create(null, 1, normalLevel, x + 15, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x + 25, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x + 20, (y - 10) - 3, 0, -10, 5, 0L));
                        break;
                    case 0:
                    default:
                        spriteList.add(create(null, 1, normalLevel, (x - 3) - 2, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x + 3 + 2, y - 10, 0, -10, 5, 0L));
                        spriteList.add(create(null, 1, normalLevel, x, (y - 10) - 3, 0, -10, 5, 0L));
                        break;
                }
                break;
            // Eight directions, each with its own frame from 14 to 21, repeated with delays of 0,
            // 300 and 600 ms, so three rings of 8 leave the point one after another.
            case 256:
                spriteList.add(create(null, 0, normalLevel, x, y + 5, 0, 5, 15, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + 3, -3, 3, 19, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -5, y, -5, 0, 16, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + -3, -3, -3, 18, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y + -5, 0, -5, 14, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + -3, 3, -3, 20, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 5, y, 5, 0, 17, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + 3, 3, 3, 21, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y + 5, 0, 5, 15, 300L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + 3, -3, 3, 19, 300L));
                spriteList.add(create(null, 0, normalLevel, x + -5, y, -5, 0, 16, 300L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + -3, -3, -3, 18, 300L));
                spriteList.add(create(null, 0, normalLevel, x, y + -5, 0, -5, 14, 300L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + -3, 3, -3, 20, 300L));
                spriteList.add(create(null, 0, normalLevel, x + 5, y, 5, 0, 17, 300L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + 3, 3, 3, 21, 300L));
                spriteList.add(create(null, 0, normalLevel, x, y + 5, 0, 5, 15, 600L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + 3, -3, 3, 19, 600L));
                spriteList.add(create(null, 0, normalLevel, x + -5, y, -5, 0, 16, 600L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + -3, -3, -3, 18, 600L));
                spriteList.add(create(null, 0, normalLevel, x, y + -5, 0, -5, 14, 600L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + -3, 3, -3, 20, 600L));
                spriteList.add(create(null, 0, normalLevel, x + 5, y, 5, 0, 17, 600L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + 3, 3, 3, 21, 600L));
                break;
            // Three identical rings of 8 start at once, giving 24 attacks with frame 12; axis
            // moves use speed 10 and diagonals 7 on each axis, because 7²+7² = 98 is close to 10².
            case 257:
                spriteList.add(create(null, 0, normalLevel, x, y + 1, 0, 10, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + 3, -7, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -5, y, -10, 0, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + -3, -7, -7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y + -5, 0, -10, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + -3, 7, -7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 5, y, 10, 0, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + 3, 7, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y + 5, 0, 10, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + 3, -7, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -5, y, -10, 0, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + -3, -7, -7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y + -5, 0, -10, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + -3, 7, -7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 5, y, 10, 0, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + 3, 7, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y + 5, 0, 10, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + 3, -7, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -5, y, -10, 0, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + -3, -7, -7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y + -5, 0, -10, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + -3, 7, -7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 5, y, 10, 0, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + 3, 7, 7, 12, 0L));
                break;
            // Same 24-attack layout as 257 with frame 13.
            case 258:
                spriteList.add(create(null, 0, normalLevel, x, y + 1, 0, 10, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + 3, -7, 7, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -5, y, -10, 0, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + -3, -7, -7, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y + -5, 0, -10, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + -3, 7, -7, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 5, y, 10, 0, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + 3, 7, 7, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y + 5, 0, 10, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + 3, -7, 7, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -5, y, -10, 0, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + -3, -7, -7, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y + -5, 0, -10, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + -3, 7, -7, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 5, y, 10, 0, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + 3, 7, 7, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y + 5, 0, 10, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + 3, -7, 7, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -5, y, -10, 0, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + -3, y + -3, -7, -7, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y + -5, 0, -10, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + -3, 7, -7, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 5, y, 10, 0, 13, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y + 3, 7, 7, 13, 0L));
                break;
            // Five triangles of three attacks (right, far right, left, far left and below) all
            // with velocity (0, 7).
            case 259:
                spriteList.add(create(null, 0, normalLevel, x + 20, y + 6, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 10, y + 6, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 15, y, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 28, y - 22, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 38, y - 22, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 33, y - 28, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x - 20, y + 6, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x - 10, y + 6, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x - 15, y, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x - 28, y - 22, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x - 38, y - 22, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x - 33, y - 28, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x - 6, y + 30, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 4, y + 30, 0, 7, 12, 0L));
                spriteList.add(create(null, 0, normalLevel, x - 1, y + 24, 0, 7, 12, 0L));
                break;
            // Eight attacks, with the first three placements listed twice so each of those spots
            // holds two attacks.
            case 260:
                spriteList.add(create(null, 0, normalLevel, x, y - 5, 0, 8, 15, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y - 3, 6, 6, 21, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 5, y, 8, 0, 17, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y - 5, 0, 8, 15, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 3, y - 3, 6, 6, 21, 0L));
                spriteList.add(create(null, 0, normalLevel, x + 5, y, 8, 0, 17, 0L));
                spriteList.add(create(null, 0, normalLevel, x - 5, y, -8, 0, 16, 0L));
                spriteList.add(create(null, 0, normalLevel, x - 3, y - 3, -6, 6, 19, 0L));
                break;
            // Two attacks 10 pixels either side with velocity (0, 8) plus two from the centre
            // moving diagonally at (6, 6) and (-6, 6).
            case 261:
                spriteList.add(create(null, 0, normalLevel, x + 3 + 7, y - 3 - 2, 0, 8, 15, 0L));
                spriteList.add(create(null, 0, normalLevel, x - 3 - 7, y - 3 - 2, 0, 8, 15, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y, 6, 6, 21, 0L));
                spriteList.add(create(null, 0, normalLevel, x, y, -6, 6, 19, 0L));
                break;
            // Ring of 8 with kind 256: axis moves use spreadSpeed and diagonals use speed on each
            // axis.
            case 512:
                spriteList.add(create(null, 256, normalLevel, x, y + 1, 0, spreadSpeed, 10, 0L));
                spriteList.add(create(null, 256, normalLevel, x - 3, y + 3, -speed, speed, 10, 0L));
                spriteList.add(create(null, 256, normalLevel, x - 5, y, -spreadSpeed, 0, 10, 0L));
                spriteList.add(create(null, 256, normalLevel, x - 3, y - 3, -speed, -speed, 10, 0L));
                spriteList.add(create(null, 256, normalLevel, x, y - 5, 0, -spreadSpeed, 10, 0L));
                spriteList.add(create(null, 256, normalLevel, x + 3, y - 3, speed, -speed, 10, 0L));
                spriteList.add(create(null, 256, normalLevel, x + 5, y, spreadSpeed, 0, 10, 0L));
                spriteList.add(create(null, 256, normalLevel, x + 3, y + 3, speed, speed, 10, 0L));
                break;
            case 513:
                // Four attacks in a row 3 pixels apart, all with velocity (0, 7).
                spriteList.add(create(null, 256, normalLevel, x - 3, y, 0, 7, 9, 0L));
                spriteList.add(create(null, 256, normalLevel, x + 3, y, 0, 7, 9, 0L));
                spriteList.add(create(null, 256, normalLevel, x - 3 - 3, y, 0, 7, 9, 0L));
                spriteList.add(create(null, 256, normalLevel, x + 3 + 3, y, 0, 7, 9, 0L));
                break;
            case 514:
                spriteList.add(create(null, 256, normalLevel, x, y + 1, 0, spreadSpeed, 11, 0L));
                spriteList.add(create(null, 256, normalLevel, x + -3, y + 3, -speed, speed, 11, 0L));
                spriteList.add(create(null, 256, normalLevel, x + -5, y, -spreadSpeed, 0, 11, 0L));
                spriteList.add(create(null, 256, normalLevel, x + -3, y + -3, -speed, -speed, 11, 0L));
                spriteList.add(create(null, 256, normalLevel, x, y + -5, 0, -spreadSpeed, 11, 0L));
                spriteList.add(create(null, 256, normalLevel, x + 3, y + -3, speed, -speed, 11, 0L));
                spriteList.add(create(null, 256, normalLevel, x + 5, y, spreadSpeed, 0, 11, 0L));
                spriteList.add(create(null, 256, normalLevel, x + 3, y + 3, speed, speed, 11, 0L));
                break;
            case 515:
                // Four kind 257 attacks at x-12, x-4, x+4 and x+12 with velocity (0, 10).
                spriteList.add(create(null, 257, normalLevel, x - 4, y + 2, 0, 10, 10, 0L));
                spriteList.add(create(null, 257, normalLevel, x + 4, y + 2, 0, 10, 10, 0L));
                spriteList.add(create(null, 257, normalLevel, x - 4 - 8, y + 2, 0, 10, 10, 0L));
                spriteList.add(create(null, 257, normalLevel, x + 4 + 8, y + 2, 0, 10, 10, 0L));
                break;
            case 516:
                spriteList.add(create(null, 257, normalLevel, x, y, 0, 10, 11, 0L));
                break;
            case 517:
                spriteList.add(create(null, 256, normalLevel, x, y, 0, 7, 15, 0L));
                spriteList.add(create(null, 256, normalLevel, x + 18, y, 0, 7, 15, 0L));
                spriteList.add(create(null, 256, normalLevel, x - 18, y, 0, 7, 15, 0L));
                break;
            default:
                // Unknown levels give two kind 257 attacks 7 pixels either side with velocity (0,
                // speed).
                spriteList.add(create(null, 257, normalLevel, (x - 3) - 4, y + 2, 0, speed, 10, 0L));
                spriteList.add(create(null, 257, normalLevel, x + 3 + 4, y + 2, 0, speed, 10, 0L));
                break;
        }
        return spriteList;
    }

    /**
     * Returns null, not an empty list, for any level other than 0 and 1; callers must check before
     * use.
     */
    public static SpriteList createBomb(int level) {
        SpriteList spriteList = null;
        switch (level) {
            case 0:
            case 1:
                spriteList = new SpriteList(1);
                // Placed at (120, 320) with zero velocity, style 300 and frame 8; one is set so
                // the first true result from the inherited paint ends it, and layer 1 is set
                // explicitly since create only sets it for owned attacks.
                Attack spawn = create(null, 16, 300, 120, 320, 0, 0, 8, 0L);
                spawn.one = true;
                spawn.layer = 1;
                spriteList.add(spawn);
                break;
        }
        return spriteList;
    }

    /**
     * Every pattern comes through here, so each attack gets velocity, position, frame, layer,
     * delay and style in one place.
     */
    private static Attack create(Sprite owner, int kind, int style, int x, int y, int velocityX, int velocityY, int frame, long delay) {
        Attack attack = new Attack(kind, owner);
        // The starting velocity is kept in initialVelX and initialVelY next to the live values.
        attack.vx = attack.initialVelX = velocityX;
        attack.vy = attack.initialVelY = velocityY;
        attack.setPosition(x, y);
        // frame and baseFrame are written after reset(), so whatever reset() leaves in frame is
        // replaced by the pattern's frame.
        attack.reset();
        attack.frame = frame;
        attack.baseFrame = frame;
        if (owner != null) {
            // Owned attacks go to layer 1; unowned ones keep whatever layer reset() leaves.
            attack.layer = 1;
        }
        attack.delay = delay;
        attack.style = style;
        return attack;
    }

    @Override
    public final void advance(long l) {
        // The delay eats the elapsed time before anything moves: with delay 300 and l=50, six
        // calls bring it to 0 and the seventh moves the attack.
        if (delay > 0) {
            delay -= l;
            return;
        }
        if (owner != null) {
            // Starting from 0 with l=16, the first tick gives -16, the next resets to 200, then
            // each tick subtracts l; isDone reports an owned attack finished whenever this is at
            // or below 0.
            lifetime = lifetime < 0 ? 200 : lifetime - (int) l;
        }
        // Moving first means the hit box below is built from the new position.
        super.move();
        // With no frame bounds the box stays all zero, so it becomes a zero-size point at (x, y)
        // and width stays 0.
        int bounds[] = new int[4];
        int frameBounds[] = sprite.getFrameBounds();
        int width = 0;
        if (frameBounds != null) {
            width = frameBounds[2] - frameBounds[0];
            CachedPage spriteSet = sprite.getSprite();
            int frameIndex = sprite.getFrameId();
            short xs[] = spriteSet.cellX;
            int offset = xs[frameIndex];
            bounds[0] = bounds[2] = offset;
            frameIndex = sprite.getFrameId();
            short ys[] = spriteSet.cellY;
            offset = ys[frameIndex];
            bounds[1] = bounds[3] = offset;
            bounds = frameBounds;
        }
        // Kind 258 ignores y: with frame bounds [-4,-6,4,6] width is 8 and the box runs from x-4
        // to x+4 over heights 0 to 320.
        switch (kind) {
            case 258: // vertical strip over the full height
                bounds[0] = x - (width >> 1);
                bounds[1] = 0;
                bounds[2] = x + (width >> 1);
                bounds[3] = 320;
                break;
            default:
                // Other kinds shift the frame box by the position: [-4,-6,4,6] at (100,200) gives
                // [96,194,104,206].
                bounds[0] += x;
                bounds[1] += y;
                bounds[2] += x;
                bounds[3] += y;
                break;
        }
        this.bounds = bounds;
    }

    /**
     * Returns the style passed to create, such as levelEffects[0] for most patterns, 1 for the
     * level 1 side shots or 300 for the bomb.
     */
    public final int getExtra() {
        return style;
    }

    /**
     * Returns true once state is 2, or once the box has overlapped the given rectangle and then
     * stopped overlapping it; the first overlap only sets flag and returns false, and further
     * overlapping calls return false too.
     */
    public final boolean checkHit(int bounds[]) {
        if (state == 2) {
            return true;
        }
        if (flag) {
            if (MathUtil.rectOverlap(getBounds(), bounds)) {
                return false;
            }
            return true;
        } else if (MathUtil.rectOverlap(getBounds(), bounds)) {
            flag = true;
        }
        return false;
    }

    /**
     * A delayed attack is never done; an unowned one is done while state is 0, and an owned one
     * when lifetime is at or below 0.
     */
    public final boolean isDone() {
        if (delay > 0)
            return false;
        if (owner == null && state == 0) {
            return true;
        }
        if (owner != null && lifetime <= 0) {
            return true;
        }
        return false;
    }

    /**
     * No overlap returns true without touching the enemy. On overlap the enemy is told first, then
     * expire runs, and the result comes from isDone: an unowned attack now has state 2, so this
     * returns false while its delay is not positive; an owned attack returns whether its lifetime
     * is spent.
     */
    public final boolean collide(Enemy enemy) {
        if (!MathUtil.rectOverlap(getBounds(), enemy.getBounds())) {
            return true;
        }
        enemy.collide(this);
        expire();
        return isDone();
    }

    /**
     * Owned attacks are not changed here; they end by lifetime or by paint.
     */
    public final void expire() {
        if (owner == null)
            setState(2);
    }

    /**
     * Returns the inherited paint result, or false while delayed. That result also ends the
     * attack: owned attacks, one-shot attacks and attacks in state 1 switch to state 2 when it is
     * true.
     */
    public final boolean paint(Graphics g) {
        if (delay > 0)
            return false;
        if (owner != null) {// Position synchronization with the owner
            // Done before drawing, so an owned attack is drawn where its owner is on this frame,
            // not where advance last moved it.
            this.x = this.offsetX + owner.x;
            this.y = this.offsetY + owner.y;
        }
        boolean bool = super.paint(g);
        if (owner != null) {
            if (bool)
                setState(2);
            return bool;
        }
        if (one && bool) {
            setState(2);
            return bool;
        }
        // Unowned attacks without one only end here when state is 1; state 0 and 2 leave the state
        // as it is.
        switch (state) {
            default:
                break;
            case 1:
                if (bool)
                    setState(2);
                break;
        }
        return bool;
    }

    // the requested state is not used; the state always becomes 2
    private void setState(int requested) {
        // With state fixed at 2, none of the cases match, so frame and layer are both set to -1
        // and looped ends false.
        int newFrame = -1;
        int newLayer = -1;
        state = 2;
        looped = false;
        switch (state) {
            case 0:
                newFrame = frameTable[kind][0];
                looped = true;
                break;
            case 1:
                if ((newFrame = frameTable[kind][1]) < 0)
                    newFrame = frameTable[kind][0];
                newLayer = 1;
                break;
            case 3:
                newFrame = frameTable[kind][0];
                delay = 4000L;
                looped = true;
                break;
        }
        frame = newFrame;
        layer = newLayer;
    }

    /**
     * Returns the display object to the shared pool and clears sprite; after this, advance would
     * fail on sprite.getFrameBounds(), so a released attack must not be ticked or drawn again.
     */
    public final void release() {
        if (sprite != null)
            sprite.setPosition(-1, -1);
        pool.add(sprite);
        sprite = null;
    }

    /** Leaves the owner: the attack no longer follows it. */
    public final void detach() {
        // From here on lifetime stops changing, paint leaves x and y alone, expire can set state 2
        // and isDone switches to the state rule.
        owner = null;
    }
}
