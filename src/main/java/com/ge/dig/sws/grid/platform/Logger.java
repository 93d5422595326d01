/*
 * Declares a leveled, tagged log sink; one overload also takes a Throwable.
 */
package com.ge.dig.sws.grid.platform;

import com.ge.dig.sws.grid.logging.LoggingLevel;

public interface Logger {
    void log(LoggingLevel level, String tag, String message);
    void log(LoggingLevel level, String tag, String message, Throwable t);
}
