/*
 * Keeps up to ten bitmaps keyed by URL through soft references, so the garbage collector may
 * reclaim them under memory pressure. HashMapMaxSize, in insertion order, drops the earliest-added
 * entry when an eleventh is put.
 */
package com.jalvatra.geoopmobee.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

public class MemoryCache {

    private final HashMapMaxSize<String, SoftReference<Bitmap>> cache;
    private static final int MAX_NUM_BITMAPS_ALLOWED_IN_MEMORY_CACHE = 10;

    public MemoryCache() {
        cache = new HashMapMaxSize<>(MAX_NUM_BITMAPS_ALLOWED_IN_MEMORY_CACHE);
    }

    public void clear()
    {
        cache.clear();
    }

    public void delete(String url) {
        cache.remove(url);
    }

    public Bitmap get(String id) {
        if (!cache.containsKey(id))
            return null;
        // A key can remain after its bitmap was collected; null is then returned, as for a missing
        // key.
        return cache.get(id).get();
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, new SoftReference<>(bitmap));
    }

}
