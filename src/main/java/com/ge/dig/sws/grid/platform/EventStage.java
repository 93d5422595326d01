/*
 * Names an event's start and complete stages; toString gives each one's lowercase text.
 */
package com.ge.dig.sws.grid.platform;

public enum EventStage {
    START("start"),
    COMPLETE("complete");

    private final String value;

    private EventStage(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
