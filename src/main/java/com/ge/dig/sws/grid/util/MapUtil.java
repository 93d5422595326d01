package com.ge.dig.sws.grid.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provides some utilities for dealing with Maps.
 * <p>
 * Instances of this class are not thread safe.
 * 
 * @param <K>
 *            the key type of this map
 * @param <V>
 *            the value type of this map
 */
public class MapUtil<K, V> {

    private final Map<K, V> map;

    private StringBuilder stringBuilder;

    /**
     * Creates a new instance of MapUtil from the given map.
     * 
     * @param map
     *            a map
     */
    public MapUtil(final Map<K, V> map) {
        // The string form is built once here. Later changes to the map show in asMap() but not in
        // asString().
        this.map = map;
        this.stringBuilder = new StringBuilder();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // Each entry renders as key=value;, e.g. {a=1, b=2} gives "a=1;b=2;" with a trailing
            // semicolon.
            stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
        }
    }

    /**
     * Creates a new instance of MapUtil from the variadic parameter list. The
     * parameter list is indexed as <code>key0, value0, key1, value1, ...</code>
     * and must have an even number of elements. If this contract is violated
     * the last key provided in this list is assumed to have a null value.
     * 
     * @param objects
     *            a variadic length list of key/value pairs
     * @see #toMap(Object[])
     */
    public MapUtil(Object... objects) {
        // Entries keep argument order because toMap uses a LinkedHashMap.
        this.map = toMap(objects);
        this.stringBuilder = new StringBuilder();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
        }
    }

    /**
     * Converts the map into a sting with its individual record displayed based on: key=value;
     * <p>
     * This method returns an empty {@link String} if the map is empty.
     * </p>
     * 
     * @return a string representation of the state of the map
     */
    public String asString() {
        return stringBuilder.toString();
    }

    /**
     * Returns the map representation of the argument passed in during construction.
     * 
     * @return the map.
     */
    public Map<K, V> asMap() {
        return map;
    }

    /**
     * Converts the argument list into a map.
     * <p>
     * Useful when variants of constructors are not possible because of type
     * erasure but are wanted because of a variadic parameter.
     * 
     * @param objects
     *            an object array of length 2n where n is 'how many objects you
     *            want to represent an entry in keyValue pairs'
     * @return a map that represents these keyValue pairs
     */
    private Map<K, V> toMap(Object[] objects) {
        // e.g. (a, 1, b) gives {a=1, b=null}. A repeated key keeps its first position but takes
        // its last value.
        Map<K, V> map = new LinkedHashMap<K, V>();
        for (int i = 0; i < objects.length; i++) {
            int j = i + 1;
            if (j >= objects.length) {
                map.put((K) objects[i], null);
            } else {
                map.put((K) objects[i], (V) objects[j]);
                i = j;
            }
        }
        return map;
    }
}
