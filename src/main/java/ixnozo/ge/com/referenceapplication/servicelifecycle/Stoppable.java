package ixnozo.ge.com.referenceapplication.servicelifecycle;

/**
 * A service that the service provider stops when the SDK stops.
 */
public interface Stoppable {
    void stop();
}
