/*
 * Memory notification levels; Any and Warning share code 0, and Critical holds 1.
 */
package com.ge.dig.sws.grid.enums;

public enum MemoryNotificationLevel {

    Any(0),
    Warning(0),
    Critical(1);

    private final int value;

    MemoryNotificationLevel(int v) {
        this.value = v;
    }
}
