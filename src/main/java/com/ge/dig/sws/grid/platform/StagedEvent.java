package com.ge.dig.sws.grid.platform;

/**
 * StagedEvent interface that extends Notification
 *
 * @param <T> data object - defaults to Map
 */
public interface StagedEvent<T> extends Notification<T> {
    /**
     * StagedEventBase answers both by comparing its fixed stage.
     */
    boolean isEventStart();
    boolean isEventComplete();
}
