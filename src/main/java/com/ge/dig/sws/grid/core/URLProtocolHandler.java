package com.ge.dig.sws.grid.core;

import java.lang.reflect.Field;
import java.net.URL;

public class URLProtocolHandler {

    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM and throws Error on a second
     * call; this flag prevents that.
     */
    private static boolean isRegistered = false;

    /**
     * Registers itself with the URL class's setURLStreamHandler.
     * This method may be called multiple times, but it will only register itself the first time, until {@see unregisterSelf}
     * is called.
     * @param factory A factory to the SDK.
     */
    static void registerSelf(URLStreamProtocolHandlerFactory factory) {
        // Later calls, even with a different factory, are ignored until unregisterSelf resets the
        // flag.
        if (isRegistered == false) {
            URL.setURLStreamHandlerFactory(factory);
            isRegistered = true;
        }
    }

    public static void unregisterSelf() throws Exception {
        resetStreamHandlerFactory();
        isRegistered = false;
    }

    /**
     * Clears URL's private static factory field by reflection, trying "streamHandlerFactory" then
     * "factory". Without that, the following setURLStreamHandlerFactory call would throw.
     */
    private static void resetStreamHandlerFactory() throws Exception {
        try {
            // Clear the private factory field so a new factory can be set.
            getURLPrivateField("streamHandlerFactory",
                    "factory").set(null, null);
        } catch (IllegalAccessException e) {
            throw new Error("Could not access factory field on URL class: {}", e);
        }
        URL.setURLStreamHandlerFactory(null);
    }

    /**
     * obsoleteName is tried only when lookup by name fails; with a null obsoleteName the first
     * failure is rethrown.
     */
    private static Field getURLPrivateField(String name, String obsoleteName)
            throws Exception {
        Field field;

        try {
            field = privateURLFieldForName(name);
        } catch (Exception e) {
            if (obsoleteName == null) {
                throw e;
            }

            field = privateURLFieldForName(obsoleteName);

        }

        field.setAccessible(true);

        return field;
    }

    private static Field privateURLFieldForName(String name) throws Exception {
        try {
            return URL.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new Exception("No such field " + name + " in class URL");
        }
    }




}
