/*
 * Holds a shared random generator, a lookup table sampled at a precision that depends on
 * magnitude, and an inclusive rectangle overlap test.
 */
package app.ui2;

import java.util.Random;

public final class MathUtil {

    private static Random rng;
    private static int[] lookupTable;

    /**
     * Only the second argument is kept.
     */
    public static void setLookupTable(int[] freeTableA, int[] lookupTable) {
        MathUtil.lookupTable = lookupTable;
    }

    public static final void seedRandom(long seed) {
        if (rng == null) {
            rng = new Random(seed);
        } else {
            rng.setSeed(seed);
        }
    }

    /**
     * seedRandom must run first, because rng is null before that. For b > a the result lies in [a,
     * b); for example a=2 and b=5 give a + (0..2), so 2..4. If a equals b, b is returned.
     */
    public static int randomRange(int a, int b) {
        if (b != a) {
            int value;
            if ((value = rng.nextInt()) < 0) {
                value = -value;
            }
            return a + value % (b - a);
        }
        return b;
    }

    // Looks x up in the table at a precision that depends on its magnitude
    public static int sampleTable(int x) {
        // Each range maps x to an index of 64..255 (0..255 below 256), so the table needs 256
        // entries. Each fourfold step in x moves the index two bits and the result one bit; for
        // example, x=1000 reads lookupTable[250] >> 3, and a negative x gives 0.
        if (x >= 65536) {
            if (x >= 16777216) {
                if (x >= 268435456) {
                    if (x >= 1073741824) {
                        return lookupTable[(int)(x >> 24)] << 8;
                    } else {
                        return lookupTable[(int)(x >> 22)] << 7;
                    }
                } else if (x >= 67108864) {
                    return lookupTable[(int)(x >> 20)] << 6;
                } else {
                    return lookupTable[(int)(x >> 18)] << 5;
                }
            } else if (x >= 1048576) {
                if (x >= 4194304) {
                    return lookupTable[(int)(x >> 16)] << 4;
                } else {
                    return lookupTable[(int)(x >> 14)] << 3;
                }
            } else if (x >= 262144) {
                return lookupTable[(int)(x >> 12)] << 2;
            } else {
                return lookupTable[(int)(x >> 10)] << 1;
            }
        } else if (x >= 256) {
            if (x >= 4096) {
                if (x >= 16384) {
                    return lookupTable[(int)(x >> 8)];
                } else {
                    return lookupTable[(int)(x >> 6)] >> 1;
                }
            } else if (x >= 1024) {
                return lookupTable[(int)(x >> 4)] >> 2;
            } else {
                return lookupTable[(int)(x >> 2)] >> 3;
            }
        } else if (x >= 0) {
            return lookupTable[(int)x] >> 4;
        }
        return 0;
    }

    /**
     * Arrays are left, top, right, bottom with inclusive edges, so rectangles that only touch
     * count as overlapping; for example {0,0,10,10} and {10,5,20,20} give true.
     */
    public static boolean rectOverlap(int[] a, int[] b) {
        if (a[2] < b[0]) {
            return false;
        }
        if (a[0] > b[2]) {
            return false;
        }
        if (a[3] < b[1]) {
            return false;
        }
        if (a[1] > b[3]) {
            return false;
        }
        return true;
    }
}
