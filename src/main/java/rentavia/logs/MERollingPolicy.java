/*
 * Size-and-time rolling policy that also rolls on any of four conditions: a flush request, a
 * configured period since the last rollover, a configured delay after the first ERROR since then,
 * or an active file larger than LogConfig's size. After each completed rollover it pushes a
 * publish event stamped with the current time to the LogPublisher.
 */
package rentavia.logs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.rolling.RolloverFailure;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rentavia.logs.publish.LogPublisher;

public class MERollingPolicy extends SizeAndTimeBasedRollingPolicy {
    private final LogPublisher logPublisher;
    /**
     * Both are epoch milliseconds, and null means not yet recorded.
     */
    private Long lastRollover;
    private Long errorTime;
    private boolean flushRequested;

    public MERollingPolicy(LogPublisher logPublisher) {
        this.logPublisher = logPublisher;
    }

    @Override
    public boolean isTriggeringEvent(File activeFile, Object event) {
        Long now = System.currentTimeMillis();

        // The parent names the archive, so a trigger it does not confirm stays pending for a later event.
        if (flushRequested || isRolloverOnErrorMet(now) || isRolloverOnTimeMet(now) || isRolloverOnFileSizeMet(activeFile)) {
            if (!super.isTriggeringEvent(activeFile, event)) {
                return false;
            }
            // A confirmed rollover restarts the period clock and clears the pending error and the
            // flush flag.
            lastRollover = now;
            errorTime = null;
            flushRequested = false;
            return true;
        } else {
            if (lastRollover == null) {
                lastRollover = now;
            }

            // Only the first ERROR since the last rollover is recorded, so the delay counts from
            // that error and later errors do not push it back.
            if (errorTime == null && ((LoggingEvent) event).getLevel().equals(Level.ERROR)) {
                errorTime = now;
            }

            return false;
        }
    }

    private boolean isRolloverOnErrorMet(Long now) {
        // Whole seconds are compared after truncation, so 10.9 s and 12.1 s differ by 2, not 1.2.
        return LogConfig.LOG_ROLLOVER_AFTER_ERROR_SECONDS != null
            && errorTime != null
            && TimeUnit.SECONDS.convert(now, TimeUnit.MILLISECONDS)
            - TimeUnit.SECONDS.convert(errorTime, TimeUnit.MILLISECONDS) >= LogConfig.LOG_ROLLOVER_AFTER_ERROR_SECONDS;
    }

    private boolean isRolloverOnTimeMet(Long now) {
        return LogConfig.LOG_ROLLOVER_PERIOD_MINUTES != null
            && lastRollover != null
            && TimeUnit.MINUTES.convert(now, TimeUnit.MILLISECONDS)
            - TimeUnit.MINUTES.convert(lastRollover, TimeUnit.MILLISECONDS) >= LogConfig.LOG_ROLLOVER_PERIOD_MINUTES;
    }

    private boolean isRolloverOnFileSizeMet(File active) {
        // The test is strictly greater, so a file exactly at the limit does not trigger a
        // rollover.
        return active != null && active.length() > LogConfig.getMaxFileSize(1L);
    }

    public void requestFlush() {
        this.flushRequested = true;
    }

    @Override
    public void rollover() throws RolloverFailure {
        // If the parent rollover throws RolloverFailure, no publish event is pushed.
        super.rollover();
        logPublisher.pushPublishEvent(System.currentTimeMillis());
    }
}
