package com.ge.dig.sws.grid.platform;

/**
 * Abstract staged event base class that can be extended to create staged events.  A staged event can notify at
 * both the start and complete stages.
 *
 * @param <T> data object - defaults to Map
 */
public abstract class StagedEventBase<T> extends NotificationBase<T> implements StagedEvent<T> {

    // Stage of the event:  start/complete
    private final EventStage stage;

    /**
     * stage must not be null. Both query methods call equals on it and would throw a
     * NullPointerException.
     */
    public StagedEventBase(EventStage stage, T info) {
        super(info);
        this.stage = stage;
    }

    public boolean isEventStart()    { return stage.equals(EventStage.START); }
    public boolean isEventComplete() { return stage.equals(EventStage.COMPLETE); }
}
