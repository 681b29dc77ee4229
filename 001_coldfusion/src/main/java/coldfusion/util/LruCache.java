package coldfusion.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache that keeps the most recently used entries. A miss calls
 * {@link #fetch(Object)} and keeps its result; once more than the capacity
 * is held, the least recently used entry is dropped. Safe for concurrent
 * callers: {@code fetch} runs outside the lock, so two callers missing the
 * same key at once may both fetch, and the first result stored is the one
 * kept.
 */
public abstract class LruCache {

    private final Map<Object, Object> entries;

    public LruCache(final int capacity) {
        // Access order makes every get move its entry to the young end.
        this.entries = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > capacity;
            }
        };
    }

    /**
     * The value kept for {@code key}, fetched and kept on a miss. A null
     * fetch result is returned but not kept.
     */
    public Object get(Object key) {
        synchronized (entries) {
            Object value = entries.get(key);
            if (value != null) {
                return value;
            }
        }
        Object fetched = fetch(key);
        if (fetched == null) {
            return null;
        }
        synchronized (entries) {
            Object raced = entries.putIfAbsent(key, fetched);
            return raced != null ? raced : fetched;
        }
    }

    /**
     * Computes the value for a key that is not held.
     */
    protected abstract Object fetch(Object key);
}
