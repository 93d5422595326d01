/*
 * Creates service instances by asking registered providers in order whether they can build a
 * class. The first provider that accepts the class and creates it without throwing wins; a
 * provider that throws is logged and the next one is tried, and null comes back if none succeed.
 * Providers added later are placed in front, so the reflection provider added by the constructor
 * acts as the last fallback.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates service instances using the registered service providers.
 */
class ServiceFactory {

    List<ServiceProvider> serviceProviders = new ArrayList<ServiceProvider>();

    ServiceFactory() {
        // add one service provider by default
        addServiceProvider(new ReflectionServiceProvider());
    }

   Object createServiceForClass(Class<?> serviceClass) {
        List<ServiceProvider> providers = serviceProviders == null ? new ArrayList<ServiceProvider>() : serviceProviders;
        // Iterates over a copy, so a provider added during the loop does not disturb it.
        for (ServiceProvider provider : new ArrayList<ServiceProvider>(providers)) {

            if (provider.canServiceClass(serviceClass)) {
                try {
                    return provider.createServiceForClass(serviceClass);
                }
                catch (Exception exception) {
                    IxnozoSDKLogger.warning(ServiceFactory.class.getName(), "Attempted to create class with provider " + provider + " that said it could create the class but it failed: " + exception.getLocalizedMessage());
                }
            }
        }
        return null;
    }

    /**
     * Inserting at index 0 lets a newer provider take precedence over older ones.
     */
    void addServiceProvider(ServiceProvider provider) {
        // keep last-in first
        serviceProviders.add(0, provider);
    }
}
