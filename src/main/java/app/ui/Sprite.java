package app.ui;

import app.ui2.Level;
import cn.valnevel.app.GameUtil;

import javax.microedition.lcdui.Graphics;

/**
 * A moving game object drawn by its own Level: the ship, enemies, drops and shots.
 */
public class Sprite {
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int speedX;
    public int speedY;
    public int initialVelX;
    public int initialVelY;
    /** An owned shot's place relative to its owner. */
    public int offsetX;
    public int offsetY;
    /** Animation index; -1 hides the sprite. */
    public int frame = -1;
    public int baseFrame;
    /** Times the animation plays; -1 loops. */
    public int repeat = 1;
    /** When set the animation loops whatever repeat says. */
    public boolean looped;
    public int layer;
    public int tickCount;
    public int[] bounds;
    public Level sprite;
    /**
     * -2 matches no frame a caller sets, so the first paint always sets the animation, even for
     * -1.
     */
    private int shownFrame = -2;
    private int shownRepeat;

    /** Index 0 or more loads that row of the sprite table; -1 leaves the Level to the caller. */
    public Sprite(int spriteIndex, int second) {
        if (spriteIndex >= 0) {
            sprite = GameUtil.loadText(spriteIndex);
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Starts over from the current place: it becomes the offset and the hit box, and the velocity
     * becomes the initial one.
     */
    public void reset() {
        offsetX = x;
        offsetY = y;
        // A zero-size box at the current place.
        bounds = new int[] {x, y, x, y};
        vx = initialVelX;
        vy = initialVelY;
        tickCount = 0;
        // Makes the next paint set the animation again, so it restarts from its start.
        shownFrame = -2;
    }

    public void move() {
        x += vx;
        y += vy;
    }

    public void advance(long time) {
        // time is not read: the sprite moves one step of its velocity per call.
        tickCount++;
        move();
    }

    /** Draws the current animation; true once it has finished (or nothing is shown). */
    public boolean paint(Graphics g) {
        if (sprite == null) {
            return true;
        }
        // -1 is the loop count the Level is given for a looping animation.
        int loops = looped ? -1 : repeat;
        // The animation is set only on change, so a running one is not restarted each frame.
        if (frame != shownFrame || loops != shownRepeat) {
            sprite.setAnimation(frame, loops);
            shownFrame = frame;
            shownRepeat = loops;
        }
        sprite.setPosition(x, y);
        sprite.update();
        sprite.render(g);
        return sprite.isFinished();
    }

    public int[] getBounds() {
        return bounds;
    }

    /** Gives the Level back to the resource cache. */
    public void release() {
        // release returns null, so the field is cleared; a second call hands DataReader.release a
        // null, which it allows.
        sprite = GameUtil.release(sprite);
    }
}
