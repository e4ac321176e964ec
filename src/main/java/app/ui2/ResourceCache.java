/*
 * Caches loaded pages under a key built from the page path and its image names, handing the same
 * object to every caller that asks for that key. acquire loads on a miss and counts references,
 * and release lowers the count and, at zero, returns the page's images to ImageCache. Each caller
 * should pair every non-null acquire with one release. trim later drops the entries whose count is
 * zero. The two tables are shared static state, created lazily by the first acquire.
 */
package app.ui2;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
    private static final CachedPage    placeholder  = new CachedPage();
    private static Hashtable           cache;
    /**
     * Maps each cached page to a one-element short array, so the count can be changed in place
     * without putting the entry back.
     */
    private static Hashtable           refCounts;
    private static boolean             initialized  = false;


    /**
     * Returns null only when the bytes can't be read; with no image names the page is returned
     * without an image array.
     */
    private static CachedPage loadPage(String path, String[] imageNames) {
        CachedPage page = null;
        byte[] data;

        if ((data = Log.loadBytes(path)) == null) {
            Log.error("Can't Load " + path);
            return null;
        } else {
            page = new CachedPage();
            page.load(data, 0);
        }
        if (imageNames == null) {
            return page;
        }
        Image[] images = new Image[imageNames.length];

        for (int i = imageNames.length - 1; i >= 0; i--) {
            images[i] = ImageCache.load(imageNames[i]);
        }
        page.images = images;
        return page;
    }

    /**
     * Names are appended last-first with no separator, e.g. path "/a" with names {"x","y"} gives
     * "/ayx".
     */
    private static String buildKey(String path, String[] imageNames) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(path);

        if (imageNames != null) {
            for (int i = imageNames.length - 1; i >= 0; i--) {
                stringbuffer.append(imageNames[i]);
            }
        }
        return stringbuffer.toString();
    }

    /**
     * A failed load is stored under its key, so later calls with that key return null without
     * reading again.
     */
    public static CachedPage acquire(String path, String[] imageNames) {
        if (!initialized) {
            Log.info("Init()");
            if (!initialized) {
                cache = new Hashtable();
                refCounts = new Hashtable();
                initialized = true;
            }
        }
        String key = buildKey(path, imageNames);
        CachedPage page = (CachedPage) cache.get(key);

        if (page == null) {
            page = loadPage(path, imageNames);
            if (page == null) {
                // failed loads are cached as the placeholder and reported as null
                page = placeholder;
            }
            // The placeholder is shared, so its key is overwritten by each failed load.
            page.key = key;
            cache.put(key, page);
            refCounts.put(page, new short[] { 0 });
        } else if (page != placeholder && page.images == null && imageNames != null) {
            Image[] images = new Image[imageNames.length];

            for (int i = imageNames.length - 1; i >= 0; i--) {
                images[i] = ImageCache.load(imageNames[i]);
            }
            page.images = images;
        }
        if (page != placeholder) {
            short[] counter = (short[]) refCounts.get(page);
            counter[0]++;
        } else {
            page = null;
        }
        return page;
    }

    /**
     * The count never drops below zero. At zero the images are released and the array cleared, but
     * the page stays cached unless removeEntry is set.
     */
    public static void release(CachedPage page, boolean removeEntry, boolean imageReleaseFlag) {
        if (page != null && page != placeholder) {
            short[] counter;
            if ((counter = (short[]) refCounts.get(page)) != null) {
                if (counter[0] > 0) {
                    counter[0]--;
                }
                if (counter[0] <= 0) {
                    Image[] images = page.images;
                    if (images != null) {
                        for (int i = images.length - 1; i >= 0; i--) {
                            Image image;
                            if ((image = images[i]) != null) {
                                ImageCache.release(image, imageReleaseFlag);
                            }
                        }
                    }
                    page.images = null;
                }
                if (removeEntry && counter[0] <= 0) {
                    refCounts.remove(page);
                    cache.remove(page.key);
                }
            }
        }
    }

    /**
     * The placeholder's count is never raised, so its entries are always dropped here.
     */
    public static void trim() {
        if (initialized) {
            Enumeration enumeration = cache.keys();

            // drop every entry that is no longer referenced
            while (enumeration.hasMoreElements()) {
                Object object = enumeration.nextElement();
                CachedPage page = (CachedPage) cache.get(object);
                short[] counter;
                if ((counter = (short[]) refCounts.get(page))[0] <= 0) {
                    cache.remove(object);
                    refCounts.remove(page);
                }
            }
        }
        ImageCache.purge();
        Log.reset(true, 1);
    }
}
