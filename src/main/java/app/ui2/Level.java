/*
 * Plays one animation of a CachedPage sprite and keeps every piece of playback data in the int
 * array state, indexed by the INDEX_ constants. setSprite attaches a sprite and clears the
 * selection, and setAnimation picks an animation and a loop count. update moves the frame timer
 * forward by FrameClock.frameTime, and render paints the current frame at the stored position and
 * transform. Because the constructor is private, instances come from create().
 */
package app.ui2;

import javax.microedition.lcdui.Graphics;

/**
 * AnimationPlayer equivalent in MIDP. Encapsulates sprite frame state and playback.
 */
public final class Level {

    private static int INDEX_X = 0;
    private static int INDEX_Y = 1;
    private static int INDEX_TRANS = 2;
    public static int INDEX_ANIM = 3;
    private static int INDEX_FRAME = 4;
    private static int INDEX_TIMER = 5;
    private static int INDEX_LOOPS = 6;
    private static int INDEX_DONE = 7;
    private static int STATE_COUNT = 8;
    /**
     * Holds x, y, transform, animation, frame, timer, loops left and a done flag.
     */
    public int[] state;
    /**
     * Four rectangle values followed by the id of the cell they were measured for, where -1 means
     * no cell.
     */
    private int[] cache;
    private CachedPage sprite;

    private Level() {
        // cache is created before reset, because reset writes its last slot.
        this.cache = new int[]{-1, -1, -1, -1, -1};
        reset();
    }

    private void reset() {
        if (this.state != null) {
            for (int i = this.state.length - 1; i >= 0; i--) {
                this.state[i] = 0;
            }
        } else {
            this.state = new int[STATE_COUNT];
        }

        if (this.cache != null) {
            this.cache[this.cache.length - 1] = -1;
        }

        // Animation -1 means nothing plays, so render and update do nothing until one is chosen.
        this.state[INDEX_ANIM] = -1;
        this.state[INDEX_LOOPS] = 1;
        this.sprite = null;
    }

    public final void setPosition(int x, int y) {
        this.state[INDEX_X] = x;
        this.state[INDEX_Y] = y;
    }

    public final CachedPage getSprite() {
        return this.sprite;
    }

    public final void setSprite(CachedPage sprite) {
        this.sprite = sprite;
        // The cached rectangle belongs to the old sprite.
        this.cache[this.cache.length - 1] = -1;

        if (sprite != null) {
            this.setAnimation(-1, 1);
            // The second call leaves no animation selected, stores -2 as the loop count and clears
            // done.
            this.setAnimation(-1, -1);
        }
    }

    public final void setAnimation(int anim, int loops) {
        if (this.sprite == null) {
            Log.warn("zAnimPlayer.SetAnim().sprite is not set");
            return;
        }

        int frameId;

        this.state[INDEX_ANIM] = anim;
        // Stored minus one: loops 1 becomes 0 and plays once before done is set, loops 3 becomes 2
        // and plays three times, and loops 0 or -1 goes negative and repeats without end.
        this.state[INDEX_LOOPS] = loops - 1;
        frameId = 0;
        this.state[INDEX_DONE] = 0;

        if (this.sprite == null) {
            Log.info("zAnimPlayer.SetFrame().sprite is not set");
        } else if (this.state[INDEX_ANIM] >= 0) {
            int frameCount = -1;

            if (this.state[INDEX_ANIM] >= 0) {
                frameCount = this.sprite.getFrameRef(this.state[INDEX_ANIM]);
            }

            // Since frameId starts at 0, this loop does nothing for a frame count of zero or more,
            // and the frame restarts at 0.
            for (; frameId > frameCount; frameId -= frameCount) {
            }

            this.state[INDEX_FRAME] = frameId;
            this.state[INDEX_TIMER] = 0;
        }
    }

    /**
     * Returns the shared cache array, which is re-measured only when the requested cell id differs
     * from slot 4; callers must not keep it across calls.
     */
    public final int[] renderFrameData(int transform, int frame) {
        int[] buffer = this.cache;
        int requestedId = this.sprite.getCellId(transform, frame);

        if (buffer != null && buffer[4] == requestedId) {
            return buffer;
        }

        this.sprite.measurePart(buffer, requestedId, 0, 0, 0);
        buffer[4] = requestedId;
        return buffer;
    }

    public final int getFrameId() {
        int[] state = this.state;

        return (this.sprite == null || state[INDEX_ANIM] == -1)
                ? -1
                : this.sprite.getCellId(state[INDEX_ANIM], state[INDEX_FRAME]);
    }

    /**
     * Builds a new four-element array on each call, or returns null when no sprite or animation is
     * set.
     */
    public final int[] getFrameBounds() {
        int tx = this.state[INDEX_TRANS];
        int anim = 0;
        int frame = 0;

        if (this.sprite != null && this.state[INDEX_ANIM] >= 0) {
            int[] result = new int[4];

            this.sprite.measure(result, this.state[INDEX_ANIM], this.state[INDEX_FRAME], 0, 0, tx);
            return result;
        }

        return null;
    }

    /**
     * An animation with a negative loop count never reports finished.
     */
    public final boolean isFinished() {
        if (this.sprite == null) {
            return true;
        }
        if (this.state[INDEX_ANIM] < 0) {
            return true;
        }
        if (this.state[INDEX_LOOPS] < 0) {
            return false;
        }
        return this.state[INDEX_DONE] != 0;
    }

    public final void render(Graphics graphics) {
        if (this.sprite == null) {
            return;
        }
        if (this.state[INDEX_ANIM] < 0) {
            return;
        }

        this.sprite.paintCell(graphics, this.state[INDEX_ANIM], this.state[INDEX_FRAME],
                this.state[INDEX_X], this.state[INDEX_Y], this.state[INDEX_TRANS],
                0, 0, this);
    }

    public final void update() {
        int duration = 0;
        int dt = FrameClock.frameTime;

        if (this.sprite == null) {
            return;
        }
        if (dt == 1) {
            Log.warn("zAnimPlayer.Update was called with DT equal 1, the player is currently working as a Time Based Player, it should be more than 1 ms ?");
        }

        int[] state = this.state;

        if (state[INDEX_DONE] != 0 || state[INDEX_ANIM] < 0) {
            return;
        }

        if (this.state[INDEX_ANIM] >= 0) {
            // The hold time is 75 times the cell's code; code 2 gives 150, and code 0 freezes the
            // frame.
            duration = 75 * this.sprite.getCellCode(this.state[INDEX_ANIM], this.state[INDEX_FRAME]);
        }

        if (duration == 0) {
            return;
        }
        // The timer is tested before dt is added, so a frame steps on the call after the timer
        // reaches the duration, and at most one frame steps per call. Example: dt 100 and duration
        // 150 step on the third call, leaving the timer at 150 - 150 + 100 = 100.
        if (state[INDEX_TIMER] >= duration) {
            state[INDEX_TIMER] -= duration;

            if (state[INDEX_FRAME] < this.sprite.getFrameRef(state[INDEX_ANIM]) - 1) {
                state[INDEX_FRAME]++;
            } else if (state[INDEX_LOOPS] == 0) {
                state[INDEX_DONE] = 1;
            } else {
                if (state[INDEX_LOOPS] > 0) {
                    state[INDEX_LOOPS]--;
                }
                state[INDEX_FRAME] = 0;
            }
        }

        state[INDEX_TIMER] += dt;
    }

    /**
     * Always false.
     */
    public final boolean isActive() {
        return false;
    }

    public static final Level create() {
        Log.info("zAnimPlayer.Create by New");
        return new Level();
    }
}
