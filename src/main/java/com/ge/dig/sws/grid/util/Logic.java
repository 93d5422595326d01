package com.ge.dig.sws.grid.util;

import java.util.Arrays;
import java.util.List;

public class Logic {

    static List<String> trueValues = Arrays.asList("true", "on", "yes", "1");

    /**
     * True when both are null or y.equals(x). A null y with a non-null x is false.
     */
    public static boolean isEqual(Object x, Object y) {
        return (x == null && y == null) || ((y != null) && y.equals(x));
        // this also handles if either is null... x==y==null, and != null...
    }

    /**
     * Case-insensitive, so "TRUE", "On" and "1" are true. Null and any other text are false.
     */
    public static boolean isTrue(String s) {
        return s != null && trueValues.contains(s.toLowerCase());
    }
}
