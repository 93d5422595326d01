package com.ge.dig.sws.grid.core;

/**
 * Used by ServiceFactory to ask each instance of an object if it can create a particular class, then vend an instance of the class when given the class
 */
public interface ServiceProvider {

    /**
     * ServiceFactory calls createServiceForClass only after this returns true.
     */
    boolean canServiceClass(Class<?> serviceClass);

    Object createServiceForClass(Class<?> serviceClass);
}
