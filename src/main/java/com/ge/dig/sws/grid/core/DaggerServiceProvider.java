/*
 * Creates services from an injected object graph, limited to the classes its injected module
 * lists.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import dagger.ObjectGraph;

import java.util.Arrays;

import javax.inject.Inject;

public class DaggerServiceProvider implements ServiceProvider {

    @Inject ObjectGraph objectGraph;
    @Inject dagger.Module daggerModule;

    @Override
    public boolean canServiceClass(Class serviceClass) {
        // A class can be serviced only if it appears in the module's injects array.
        return Arrays.asList(daggerModule.injects()).contains(serviceClass);

    }

    @Override
    public Object createServiceForClass(Class<?> serviceClass) {

        // Fails fast with a RuntimeException when no graph was injected.
        if (objectGraph == null) {
            throw new RuntimeException("ObjectGraph not properly set");
        }

        IxnozoSDKLogger.trace(this, "Creating service: " + serviceClass.getCanonicalName());

        return objectGraph.get(serviceClass);
    }

}
