// Stand-in for QuitNowCache (com.fewlaps.quitnowcache), which no registry here serves: a thread-safe
// in-memory cache whose entries live for the builder's default keep-alive (forever unless set).
package com.fewlaps.quitnowcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QNCache<T> {

    public static final long KEEPALIVE_FOREVER = 0;

    private static final class Entry<T> {
        final T value;
        final long expiresAt;

        Entry(T value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Entry<T>> entries = new ConcurrentHashMap<>();
    private final long defaultKeepaliveMillis;

    private QNCache(long defaultKeepaliveMillis) {
        this.defaultKeepaliveMillis = defaultKeepaliveMillis;
    }

    public void set(String key, T value) {
        long expiresAt = defaultKeepaliveMillis == KEEPALIVE_FOREVER
                ? Long.MAX_VALUE : System.currentTimeMillis() + defaultKeepaliveMillis;
        entries.put(key, new Entry<>(value, expiresAt));
    }

    /** The value, or null if there is none or it has expired. */
    public T get(String key) {
        Entry<T> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= entry.expiresAt) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public static class Builder {
        private long defaultKeepaliveMillis = KEEPALIVE_FOREVER;

        public Builder defaultKeepaliveInMillis(long millis) {
            this.defaultKeepaliveMillis = millis;
            return this;
        }

        public <T> QNCache<T> build() {
            return new QNCache<>(defaultKeepaliveMillis);
        }
    }
}
