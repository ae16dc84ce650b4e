package com.jalvatra.geoopmobee.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <pre>
 *     {@link LinkedHashMap} with an overridden removeEldestEntry method in order to put an upper limit
 *     in size of the linked hash map.
 * </pre>
 */

public class HashMapMaxSize<K, V> extends LinkedHashMap<K, V>
{

    private final int maxSize;

    /**
     * Entries keep insertion order, so eviction drops the oldest inserted entry, not the least
     * recently read.
     */
    public HashMapMaxSize (int maxSize)
    {
        this.maxSize = maxSize;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<K, V> eldest)
    {
        // Example: with maxSize 10, the 11th put removes the first entry.
        return size() > maxSize;
    }
}
