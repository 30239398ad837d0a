package com.torbenia.core.util;

import java.util.HashMap;

/**
 * Shorthand for making maps.
 */
public class Maps {
    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }
}
