/*
 * Maps string keys to bitmaps through soft references, so the garbage collector may clear an entry
 * under memory pressure, and get then returns null just as for an absent key.
 */
package com.bravonor.browser.imageloader;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BitmapMemoryCache {

    /**
     * The synchronized wrapper lets worker threads put while another thread reads.
     */
    private Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    public Bitmap get(String id) {
        if (!cache.containsKey(id)) {
            return null;
        }
        SoftReference<Bitmap> ref = cache.get(id);
        return ref.get();
    }

    public void put(String id, Bitmap bitmap) {
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }
}
