package cn.valnevel.app;

import resource.DataReader;
import resource.ResourceLoader;

/**
 * The progress kept in the record store, written in the order GameCanvas.initialize reads it.
 */
public final class SaveData {
    public static final String RECORD = "RECORD_MACROSS_TRAVELLER_FLY";
    public int score;
    public int highScore;
    public int[][] unlocks = new int[2][5];
    /** 1 for each stage of the three categories that may be started. */
    public int[][] records = new int[3][12];
    /** Power of each ship. */
    public int[] power = new int[2];
    /** Lives of each ship. */
    public int[] lives = new int[2];
    private boolean dirty;

    public void markDirty() {
        dirty = true;
    }

    /** Writes the record when something changed since the last write, or when forced. */
    public void save(boolean force) {
        if (!dirty && !force) {
            return;
        }
        // 53 ints of 4 bytes, 212 bytes: the leading 1, score, high score, 10 unlocks, 36 records,
        // 2 power and 2 lives.
        byte[] bytes = new byte[4 * (3 + 10 + 36 + 4)];
        DataReader out = new DataReader(bytes);
        out.writeInt(1);
        out.writeInt(score);
        out.writeInt(highScore);
        // Changing an array's size means changing the buffer size above and the reading order, in
        // step.
        writeRows(out, unlocks);
        writeRows(out, records);
        // Power of both ships first, then lives.
        writeRows(out, new int[][] {power, lives});
        try {
            ResourceLoader.write(RECORD, bytes);
            // Cleared only after a write succeeds, so a failed save is tried again on the next
            // call.
            dirty = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeRows(DataReader out, int[][] rows) {
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                out.writeInt(rows[i][j]);
            }
        }
    }
}
