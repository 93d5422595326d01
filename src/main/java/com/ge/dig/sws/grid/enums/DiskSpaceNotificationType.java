/*
 * Disk space states LOW and OK, each paired with an integer code.
 */
package com.ge.dig.sws.grid.enums;

public enum DiskSpaceNotificationType {
    LOW(0),
    OK(1);

    private final int value;

    DiskSpaceNotificationType(int v) {
        this.value = v;
    }

}
