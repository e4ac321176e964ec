/*
 * Schedules enemy spawns for one level. A shared frame table, read from level data when the first
 * Ticker is built, is copied into this instance's keyframe rows. Each tick then counts every row
 * down by the frame time and appends an enemy group when a countdown runs out inside its time
 * window. Row 0 spawns flyers and stops after its first spawn. A stable merge sort over objects is
 * also provided.
 */
package app.ui;

import cn.valnevel.app.Enemy;
import cn.valnevel.app.GameUtil;
import collections.SpriteList;
import app.ui2.FrameClock;

public class Ticker {
    public boolean paused;
    public int elapsed;
    public int[][] keyframes; // per row: group id, countdown, interval, start time, end time
    public boolean firstDone;
    /**
     * Indexed as [level][row][group id, interval, start, end]; shared by all instances.
     */
    private static int[][][] frameTable;

    private Ticker() {}

    /** Merge sort using the given comparer. */
    public static void sort(Object[] arr, Comparer cmp) {
        // One scratch buffer, as long as the array, is reused by every recursion level.
        mergeSort(arr, 0, arr.length, cmp, new Object[arr.length]);
    }

    private static void mergeSort(Object[] arr, int from, int to, Comparer cmp, Object[] temp) {
        int len = to - from;
        if (len <= 1) return;
        int mid = from + len / 2;
        mergeSort(arr, from, mid, cmp, temp);
        mergeSort(arr, mid, to, cmp, temp);
        // The halves are already ordered, so merging is skipped. Ties take the left element, which
        // keeps the sort stable.
        if (cmp.compare(arr[mid - 1], arr[mid]) <= 0) return;
        int i = from, j = mid, k = 0;
        while (i < mid && j < to) {
            temp[k++] = cmp.compare(arr[i], arr[j]) <= 0 ? arr[i++] : arr[j++];
        }
        // At most one of these two copies moves anything; the merged span is then written back at
        // from.
        System.arraycopy(arr, i, temp, k, mid - i);
        System.arraycopy(arr, j, temp, k, to - j);
        System.arraycopy(temp, 0, arr, from, len);
    }

    public Ticker(int levelIndex) {
        if (frameTable == null) {
            loadFrameTable();
        }
        elapsed = 0;
        // The table must be loaded first, because copyFrames reads it directly.
        keyframes = copyFrames(levelIndex);
    }

    /**
     * Advances the clock and spawns each group whose countdown runs out inside
     * its active time window; row 0 spawns only once.
     */
    public void tick(SpriteList enemies, SpriteList flyers) {
        int dt = FrameClock.frameTime;
        elapsed += dt;
        int len = keyframes.length;
        for (int i = 1; i < len; i++) {
            // The window includes both ends; outside it the countdown stays frozen.
            if (elapsed >= keyframes[i][3] && elapsed <= keyframes[i][4]) {
                // Countdown 100 with dt 40 gives 60, then 20, then -20, which spawns and resets to
                // the interval without carrying the overshoot.
                int remaining = keyframes[i][1] - dt;
                if (remaining <= 0) {
                    enemies.append(Enemy.createGroup(keyframes[i][0], false));
                    remaining = keyframes[i][2];
                }
                keyframes[i][1] = remaining;
            }
        }
        if (!firstDone && elapsed >= keyframes[0][3] && elapsed <= keyframes[0][4]) {
            int remaining = keyframes[0][1] - dt;
            if (remaining <= 0) {
                flyers.append(Enemy.createGroup(keyframes[0][0], true));
                remaining = keyframes[0][2];
                firstDone = true;
            }
            keyframes[0][1] = remaining;
        }
    }

    public boolean isRunning() {
        if (paused) return false;
        int remaining = keyframes[0][1];
        return remaining < 3000;
    }

    public static int[][] copyFrames(int level) {
        int[][] src = frameTable[level];
        int[][] result = new int[src.length][5];
        for (int i = 0; i < src.length; i++) {
            // The countdown starts at the interval, since src[1] fills both columns 1 and 2.
            if (i == 0) {
                result[i][0] = src[i][0] + 256;
            } else {
                result[i][0] = src[i][0] + 512;
            }
            result[i][1] = src[i][1];
            result[i][2] = src[i][1];
            result[i][3] = src[i][2];
            result[i][4] = src[i][3];
        }
        return result;
    }

    public static void loadFrameTable() {
        int count = GameUtil.getLevelValue(53, 0);
        int[][][] table = new int[count][][];
        for (int i = 0; i < count; i++) {
            // Level i's data holds rows of four ints; any leftover ints are dropped.
            int[] raw = GameUtil.getLevelData(17 + i);
            int frames = raw.length / 4;
            table[i] = new int[frames][4];
            for (int j = 0; j < frames; j++) {
                table[i][j][0] = raw[j * 4];
                table[i][j][1] = raw[j * 4 + 1];
                table[i][j][2] = raw[j * 4 + 2];
                table[i][j][3] = raw[j * 4 + 3];
            }
        }
        frameTable = table;
    }
}
