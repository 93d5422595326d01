package com.ge.dig.sws.grid.logging;

/**
 * Logging levels, ordered from least to most verbose.
 * <p>
 * A great
 * <a target="_blank" href="http://stackoverflow.com/questions/3837801/how-to-choose-the-right-level-of-logging">StackOverflow
 * entry</a>
 * on effectively choosing logging levels.
 */
public enum LoggingLevel {
	/**
	 * Off.
	 * Should only be used when describing the logging level.
	 */
	off,
	/**
	 * Fatal.
	 * A fatal event causes the process to crash 
	 */
    fatal,
    /**
     * Error.
     * Something unexpected happened, like a broken service, constraints failing from database inserts, or
     * invalid / malformed user input
     */
    error,
    /**
     * Warning.
     * Something could have gone wrong. The application has recovered, but there is a good chance something is off
     */
    warning,
    /**
     * Info.
     * Routine things that a human should be able to read later when the software is in production. Service
     * start / stop, configuration assumptions based on environment, default values selected.
     */
    info,
    /**
     * Debug.
     * Information for software that is being developed or debugged. Often not included in automated test cases.
     */
    debug,
    /**
     * Trace.
     * Get into excruciating detail with execution. This is used frequently for low-level troubleshooting.
     */
    trace
}
