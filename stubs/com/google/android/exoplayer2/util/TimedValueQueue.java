// Stand-in for ExoPlayer 2's timed value queue: values by timestamp, added and polled from
// different threads.
package com.google.android.exoplayer2.util;

import java.util.Map;
import java.util.TreeMap;

public final class TimedValueQueue<V> {
    private final TreeMap<Long, V> values = new TreeMap<>();

    public synchronized void add(long timestamp, V value) {
        values.put(timestamp, value);
    }

    /** Returns the value whose timestamp is closest to the given one and removes it with every older value. */
    public synchronized V poll(long timestamp) {
        Map.Entry<Long, V> floor = values.floorEntry(timestamp);
        Map.Entry<Long, V> ceiling = values.ceilingEntry(timestamp);
        Map.Entry<Long, V> closest = floor == null
                || (ceiling != null && ceiling.getKey() - timestamp < timestamp - floor.getKey()) ? ceiling : floor;
        if (closest == null) return null;
        values.headMap(closest.getKey(), true).clear();
        return closest.getValue();
    }
}
