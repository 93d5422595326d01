/*
 * Connectivity and authentication states. toString returns stored text equal to each constant's
 * name, so valueOf(status.toString()) returns the same constant.
 */
package com.ge.dig.sws.grid.enums;

public enum ReachabilityStatus {
    Offline("Offline"),
    Internet("Internet"),
    Online("Online"),
    Wifi("Wifi"),
    Cell("Cell"),
    Authenticated("Authenticated"),
    OfflineAuthenticated("OfflineAuthenticated");

    private final String value;

    ReachabilityStatus(String v) {
        this.value = v;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
