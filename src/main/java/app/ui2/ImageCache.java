/*
 * Caches images loaded from resource paths and counts how many holders each cached image has.
 * Three maps share state: path to image, image back to path, and image to a one-element short
 * counter. load creates the maps and a 1x1 placeholder on first use, then returns the cached or
 * newly loaded image with its count raised. release lowers the count and can drop the entry at
 * zero, and purge drops every entry at zero. release reads the counter map without a null check,
 * so load must have run first.
 */
package app.ui2;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    /**
     * Keys are resource paths, plus an Integer -1 key that holds the placeholder.
     */
    private static Hashtable cacheByName;
    /**
     * Lets release find the path key of an image so it can remove the image from cacheByName.
     */
    private static Hashtable nameByImage;
    /**
     * The count sits in a one-element array, so it can be changed in place without putting it back
     * into the map.
     */
    private static Hashtable refCounts;
    /**
     * Its count starts at 1, so purge keeps it unless it is released first.
     */
    private static Image placeholder;

    /**
     * The count never drops below zero. With flag true the entry leaves all three maps once the
     * count reaches zero; with flag false a zero entry stays until purge. For example, two loads
     * give a count of 2, the first release(img, true) gives 1 and keeps the entry, and the second
     * gives 0 and removes it.
     */
    public static final void release(Image image, boolean flag)
    {
        if(image == null)
            return;
        short sharedInfo[];
        // Images this cache did not load have no counter and are ignored.
        if((sharedInfo = (short[])refCounts.get(image)) != null && sharedInfo[0] > 0)
            sharedInfo[0]--;
        if(flag && sharedInfo != null && sharedInfo[0] <= 0)
        {
            refCounts.remove(image);
            String hashKey = (String)nameByImage.get(image);
            cacheByName.remove(hashKey);
            nameByImage.remove(image);
        }
    }

    /**
     * A new image is stored with a count of 0, and the increment at the end raises it to 1. A
     * cached hit only raises the count. Returns null if the image could not be loaded.
     */
    public static final Image load(String path)
    {
        if(cacheByName == null)
        {
            cacheByName = new Hashtable();
            refCounts = new Hashtable();
            nameByImage = new Hashtable();
            placeholder = Image.createImage(1, 1);
            Integer key = new Integer(-1);
            cacheByName.put(key, placeholder);
            short[] sharedCount = {
                1
            };
            refCounts.put(placeholder, sharedCount);
        }
        boolean retryLoad = true;
        boolean trimmed = false;
        Image loadedImage;
        if((loadedImage = (Image)cacheByName.get(path)) == null)
            while(retryLoad)
                try
                {
                    // On OutOfMemoryError the loop trims the resource cache and retries once. Any
                    // other exception, or a second OutOfMemoryError, gives null.
                    loadedImage = Image.createImage(path);
                    cacheByName.put(path, loadedImage);
                    short[] newRefCount = {
                        0
                    };
                    refCounts.put(loadedImage, newRefCount);
                    nameByImage.put(loadedImage, path);
                    retryLoad = false;
                }
                catch(Exception e)
                {
                    Log.error("Can't load /" + path + ".png");
                    loadedImage = null;
                    retryLoad = false;
                }
                catch(OutOfMemoryError oom)
                {
                    // Free cached resources and try again, once.
                    ResourceCache.trim();
                    retryLoad = !trimmed;
                    trimmed = true;
                }
        if(loadedImage == null)
            return null;
        ((short[])refCounts.get(loadedImage))[0]++;
        return loadedImage;
    }

    /**
     * Removes every entry whose count is zero or less from all three maps.
     */
    public static final void purge()
    {
        // Before the first load there are no maps and nothing to purge.
        if(cacheByName == null)
            return;
        Enumeration keys = cacheByName.keys();
        for(; keys.hasMoreElements();)
        {
            Object hashKey = keys.nextElement();
            Image loadedImage = (Image)cacheByName.get(hashKey);
            short sharedInfo[];
            if((sharedInfo = (short[])refCounts.get(loadedImage))[0] <= 0)
            {
                cacheByName.remove(hashKey);
                refCounts.remove(loadedImage);
                nameByImage.remove(loadedImage);
            }
        }

    }
}
