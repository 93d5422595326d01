/*
 * Contract for fingerprint checks: whether they are available, why not, and running one with a
 * result callback.
 */
package com.ge.dig.sws.grid.core;

public interface TouchID {
    void validate(final String msg, final TouchIDCallback touchIDCallback);
    boolean isSupported();
    String getSupportedReason();
}
