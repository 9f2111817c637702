/*
 * One process-wide map, reached through the singleton, passes objects between screens by name.
 */
package com.privito.icryptokit.trueid;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries values too large for Intent extras (the document reader results) from one screen to
 * another within the process.
 */
public class ExtendedDataHolder {

    private static final ExtendedDataHolder instance = new ExtendedDataHolder();

    private final Map<String, Object> extras = new HashMap<>();

    public static ExtendedDataHolder getInstance() {
        return instance;
    }

    public void putExtra(String name, Object value) {
        // A later put under the same name replaces the value. Nothing is removed here, so values
        // stay referenced until replaced, and the map is not synchronized.
        extras.put(name, value);
    }

    /**
     * Returns null when nothing was put under the name.
     */
    public Object getExtra(String name) {
        return extras.get(name);
    }
}
