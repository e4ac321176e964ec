/*
 * Plays one audio resource through a single lazily created MMAPI Player. play creates and
 * prefetches the player but does not start it, and startLoop or loop must then be called to begin
 * sound. close stops and frees the player and resets the field, so the next play creates a new
 * one. stop, resume and halt act on the current player directly.
 */
package app.ui2;

import cn.valnevel.app.GameMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private static final String[] mimeTypes = { "audio/midi", "audio/x-wav" };
    private Player        player;

    /**
     * Nothing happens while a player already exists, so close must come first to switch resources.
     * The type argument is not read.
     */
    public final void play(String resourceName, int type) {
        // the resource is always opened with the first MIME type
        int format = 0;

        if (player == null) {
            InputStream stream = GameMIDlet.instance.getClass().getResourceAsStream(resourceName);
            if (format >= 0 && format < 2) {
                try {
                    player = Manager.createPlayer(stream, mimeTypes[format]);
                    player.realize();
                    player.prefetch();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void close() {
        if (player == null) {
            return;
        }
        try {
            // stop is called only while playing.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
        player.deallocate();
        player.close();
        player = null;
    }

    /**
     * The player is halted first because MMAPI rejects setLoopCount on a started player. The state
     * read before the halt decides whether to realize. A count of zero or less becomes -1, which
     * MMAPI treats as looping without end.
     */
    public final void startLoop(int count) {
        if (player == null) {
            return;
        }
        int state;
        if ((state = player.getState()) == Player.STARTED) {
            halt();
        }
        // An unrealized player is realized before the loop count is set.
        if (state == Player.UNREALIZED) {
            try {
                player.realize();
            } catch (MediaException e) {}
        }
        if (count <= 0) {
            count = -1;
        }
        player.setLoopCount(count);
        try {
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void loop() {
        startLoop(-1);
    }

    public final void stop() {
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void resume() {
        try {
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void halt() {
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
