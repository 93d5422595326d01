/*
 * Staged event that pairs an app lifecycle value with a START or COMPLETE stage.
 */
package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.enums.AppLifeCycleEnum;
import com.ge.dig.sws.grid.platform.EventStage;
import com.ge.dig.sws.grid.platform.StagedEventBase;

public final class StagedAppLifeCycleEvent extends StagedEventBase<AppLifeCycleEnum> {
    /**
     * The private constructor means instances come only from the two factories below. As a result,
     * only the START and COMPLETE stages can be produced here.
     */
    private StagedAppLifeCycleEvent(EventStage stage, AppLifeCycleEnum payload) {
        super(stage, payload);
    }

    public static StagedAppLifeCycleEvent makeEventStart(AppLifeCycleEnum payload) {
        return new StagedAppLifeCycleEvent(EventStage.START, payload);
    }

    public static StagedAppLifeCycleEvent makeEventComplete(AppLifeCycleEnum payload) {
        return new StagedAppLifeCycleEvent(EventStage.COMPLETE, payload);
    }
}
