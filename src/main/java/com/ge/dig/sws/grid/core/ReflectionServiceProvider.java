/*
 * ServiceProvider that accepts any class and creates a service by calling its no-argument
 * constructor through reflection.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

/**
 * Default implementation of ServiceProvider interface, provide services via reflection.
 */
class ReflectionServiceProvider implements ServiceProvider {


    @Override
    public boolean canServiceClass(Class<?> serviceClass) {
        return true;
    }


    @Override
    public Object createServiceForClass(Class<?> serviceClass) {
        IxnozoSDKLogger.trace(this, "Creating service: " + serviceClass.getCanonicalName());
        try {
            // Any exception here is logged and turns into a null return, so callers must check for
            // null rather than catch.
            return serviceClass.newInstance();
        } catch (Exception e) {
            IxnozoSDKLogger.error(
                    String.format(
                            "Invalid service class: service %s does not have a default constructor.%n%s: %s",
                            serviceClass.getCanonicalName(),
                            e.getClass().getName(),
                            e.getMessage()));
        }
        return null;
    }
}
