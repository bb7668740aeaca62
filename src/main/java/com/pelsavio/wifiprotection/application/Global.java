package com.pelsavio.wifiprotection.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide values, looked up by typed keys (see AppKeys), e.g.
 * Context context = Global.get(AppKeys.KeyAppContext).
 */
public final class Global {

    /**
     * A key whose type parameter is the type of its value.
     */
    public static final class Key<T> {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final Map<Key<?>, Object> sValues = new ConcurrentHashMap<>();

    private Global() {
    }

    public static <T> void put(Key<T> key, T value) {
        sValues.put(key, value);
    }

    /**
     * Null until the value has been put.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Key<T> key) {
        return (T) sValues.get(key);
    }
}
