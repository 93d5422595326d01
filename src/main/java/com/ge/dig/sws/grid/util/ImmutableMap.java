/*
 * Builds an unmodifiable map from alternating key and value arguments. With an odd count the last
 * key maps to null, so of("a",1,"b") gives {a=1, b=null}, and a repeated key keeps its later
 * value.
 */
package com.ge.dig.sws.grid.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImmutableMap<K, V> {
    public Map<K, V> of(Object... keyValues) {
        Map<K, V> map = new HashMap<K, V>();
        for (int i = 0; i < keyValues.length; i++) {
            K key = (K) keyValues[i];
            int valueIndex = i + 1;
            V value = null;
            if (valueIndex < keyValues.length) {
                value = (V) keyValues[valueIndex];
            } else {
                valueIndex = i;
            }
            map.put(key, value);
            i = valueIndex;
        }
        return Collections.unmodifiableMap(map);
    }
}
