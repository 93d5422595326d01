package ixnozo.ge.com.referenceapplication.servicelifecycle;

/**
 * A service that is set up once, right after the service provider creates it.
 */
public interface Initialisable {
    void init();
}
