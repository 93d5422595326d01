package com.ge.dig.sws.grid.logging;

import com.ge.dig.sws.grid.platform.Logger;

/**
 * Static logging facade that filters messages by {@link LoggingLevel} before passing them to a {@link Logger}.
 * <p>
 * A great
 * <a target="_blank" href="http://stackoverflow.com/questions/3837801/how-to-choose-the-right-level-of-logging">StackOverflow
 * entry</a>
 * on effectively choosing logging levels.
 */
public class IxnozoSDKLogger {

	/**
	 * The static variable used to determine if log messages reach {@link DefaultLogger} or a user-defined
	 * logger.
	 */
	private static LoggingLevel logLevel = LoggingLevel.off;

	/**
	 * The logger that receives all logging messages that pass the {@link #logLevel} filter.
	 */
	public static Logger logger = new DefaultLogger();

	/**
	 * Set the logging level ({@link #logLevel}) of the SDK.
	 *
	 * @param level
	 *            The level to log a message at.
	 */
	public static void setLoggingLevel(LoggingLevel level) {
		// The level must not be null, or every later call to log throws NullPointerException at
		// the ordinal comparison.
		IxnozoSDKLogger.logLevel = level;
	}

	/**
	 * Set the logging level ({@code logLevelName}) using a string.
	 *
	 * @param logLevelName
	 *            The name of the {@link LoggingLevel} to log messages at. It must be spelled exactly as it is
	 *            in the enumeration, and is case sensitive.
	 */
	public static void setLoggingLevel(String logLevelName) {
		// Any name that is not an exact constant name, such as "INFO" or "verbose", turns logging
		// off.
		IxnozoSDKLogger.logLevel = stringToLevel(logLevelName);
	}

	/**
	 * Get the logging level ({@link #logLevel}) of the SDK.
	 * @return logLevel The current level to log a message at.
	 */
	public static LoggingLevel loggingLevel() {
		return IxnozoSDKLogger.logLevel;
	}

	/**
	 * Log a message at the {@link LoggingLevel#fatal} level with no Throwable.
	 *
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void fatal(String logMessage) {
		// The single-argument shortcuts pass a null source, so the printed line has no source
		// segment.
		IxnozoSDKLogger.log(LoggingLevel.fatal, logMessage);
	}

	/**
	 * Log a message at the {@link LoggingLevel#error} level with no Throwable.
	 *
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void error(String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.error, logMessage);
	}

	/**
	 * Log a message at the {@link LoggingLevel#warning} level with no Throwable.
	 *
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void warning(String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.warning, logMessage);
	}

	/**
	 * Log a message at the {@link LoggingLevel#info} level with no Throwable.
	 *
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void info(String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.info, logMessage);
	}

	/**
	 * Log a message at the {@link LoggingLevel#debug} level with no Throwable.
	 *
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void debug(String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.debug, logMessage);
	}

	/**
	 * Log a message at the {@link LoggingLevel#trace} level with no Throwable.
	 *
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void trace(String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.trace, logMessage);
	}

	/**
	 * Log a message at the {@link LoggingLevel#fatal} level with no Throwable.
	 *
	 * @param source
	 *            The source of the logged message.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void fatal(String source, String logMessage) {
		// Overloads are chosen at compile time. A String argument picks this method and is printed
		// as given, but a String held in an Object variable picks the Object overload and prints
		// "java.lang.String".
		IxnozoSDKLogger.log(LoggingLevel.fatal, source, logMessage, null);
	}

	/**
	 * Log a message at the {@link LoggingLevel#fatal} level with no Throwable.
	 *
	 * @param object
	 *            The where the logged message came from, Name of the class the message came from.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void fatal(Object object, String logMessage) {
		// The source becomes the object's runtime class name, or "Unknown Class!" when the object
		// is null.
		IxnozoSDKLogger.log(LoggingLevel.fatal, object, logMessage, null);
	}

	/**
	 * Log a message at the {@link LoggingLevel#fatal} level with a Throwable.
	 *
	 * @param object
	 *            The where the logged message came from, Name of the class the message came from.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 * @param e
	 *            A throwable that occurred. Can be set to {@code null}, so it's possible to use this function as
	 *            the
	 *            default for all logging methods by using a single parameter.
	 */
	public static void fatal(Object object, String logMessage, Throwable e) {
		IxnozoSDKLogger.log(LoggingLevel.fatal, object, logMessage, e);
	}

	/**
	 * Log a message at the {@link LoggingLevel#error} level with no Throwable.
	 *
	 * @param source
	 *            The source of the logged message.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void error(String source, String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.error, source, logMessage, null);
	}

	/**
	 * Log a message at the {@link LoggingLevel#error} level with no Throwable.
	 *
	 * @param object
	 *            The where the logged message came from, Name of the class the message came from.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void error(Object object, String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.error, object, logMessage, null);
	}

	/**
	 * Log a message at the {@link LoggingLevel#error} level with a Throwable.
	 *
	 * @param object
	 *            The where the logged message came from, Name of the class the message came from.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 * @param e
	 *            A throwable that occurred. Can be set to {@code null}, so it's possible to use this function as
	 *            the
	 *            default for all logging methods by using a single parameter.
	 */
	public static void error(Object object, String logMessage, Throwable e) {
		IxnozoSDKLogger.log(LoggingLevel.error, object, logMessage, e);
	}

	/**
	 * Log a message at the {@link LoggingLevel#warning} level with no Throwable.
	 *
	 * @param source
	 *            The source of the logged message.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void warning(String source, String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.warning, source, logMessage, null);
	}

	/**
	 * Log a message at the {@link LoggingLevel#warning} level with no Throwable.
	 *
	 * @param object
	 *            The where the logged message came from, Name of the class the message came from.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void warning(Object object, String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.warning, object, logMessage, null);
	}

	/**
	 * Log a message at the {@link LoggingLevel#warning} level with a Throwable.
	 *
	 * @param object
	 *            The where the logged message came from, Name of the class the message came from.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 * @param e
	 *            A throwable that occurred. Can be set to {@code null}, so it's possible to use this function as
	 *            the
	 *            default for all logging methods by using a single parameter.
	 */
	public static void warning(Object object, String logMessage, Throwable e) {
		IxnozoSDKLogger.log(LoggingLevel.warning, object, logMessage, e);
	}

	/**
	 * Log a message at the {@link LoggingLevel#info} level with no Throwable.
	 *
	 * @param source
	 *            The source of the logged message.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void info(String source, String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.info, source, logMessage, null);
	}

	/**
	 * Log a message at the {@link LoggingLevel#info} level with no Throwable.
	 *
	 * @param object
	 *            The where the logged message came from, Name of the class the message came from.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void info(Object object, String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.info, object, logMessage, null);
	}

	/**
	 * Log a message at the {@link LoggingLevel#info} level with a Throwable.
	 *
	 * @param object
	 *            The where the logged message came from, Name of the class the message came from.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 * @param e
	 *            A throwable that occurred. Can be set to {@code null}, so it's possible to use this function as
	 *            the
	 *            default for all logging methods by using a single parameter.
	 */
	public static void info(Object object, String logMessage, Throwable e) {
		IxnozoSDKLogger.log(LoggingLevel.info, object, logMessage, e);
	}

	/**
	 * Log a message at the {@link LoggingLevel#debug} level with no Throwable.
	 *
	 * @param source
	 *            The source of the logged message.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void debug(String source, String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.debug, source, logMessage, null);
	}

	/**
	 * Log a message at the {@link LoggingLevel#debug} level with no Throwable.
	 *
	 * @param object
	 *            The where the logged message came from, Name of the class the message came from.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void debug(Object object, String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.debug, object, logMessage, null);
	}

	/**
	 * Log a message at the {@link LoggingLevel#debug} level with a Throwable.
	 *
	 * @param object
	 *            The where the logged message came from, Name of the class the message came from.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 * @param e
	 *            A throwable that occurred. Can be set to {@code null}, so it's possible to use this function as
	 *            the
	 *            default for all logging methods by using a single parameter.
	 */
	public static void debug(Object object, String logMessage, Throwable e) {
		IxnozoSDKLogger.log(LoggingLevel.debug, object, logMessage, e);
	}

	/**
	 * Log a message at the {@link LoggingLevel#trace} level with no Throwable.
	 *
	 * @param source
	 *            The source of the logged message.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void trace(String source, String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.trace, source, logMessage, null);
	}

	/**
	 * Log a message at the {@link LoggingLevel#trace} level with no Throwable.
	 *
	 * @param object
	 *            The where the logged message came from, Name of the class the message came from.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void trace(Object object, String logMessage) {
		IxnozoSDKLogger.log(LoggingLevel.trace, object, logMessage, null);
	}

	/**
	 * Log a message at the {@link LoggingLevel#trace} level with a Throwable.
	 *
	 * @param object
	 *            The where the logged message came from, Name of the class the message came from.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 * @param e
	 *            A throwable that occurred. Can be set to {@code null}, so it's possible to use this function as
	 *            the
	 *            default for all logging methods by using a single parameter.
	 */
	public static void trace(Object object, String logMessage, Throwable e) {
		IxnozoSDKLogger.log(LoggingLevel.trace, object, logMessage, e);
	}

	/**
	 * Only log a message with no {@link Throwable}.
	 *
	 * @param loggingLevel
	 *            The logging level of the desired log entry.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void log(LoggingLevel loggingLevel, String logMessage) {
		// There is only one three-argument log, so a null source resolves to it without ambiguity.
		IxnozoSDKLogger.log(loggingLevel, null, logMessage);
	}

	/**
	 * Only log a message with no {@link Throwable}.
	 *
	 * @param loggingLevel
	 *            The logging level of the desired log entry.
	 * @param source
	 *            The source of the log entry (user-defined). Can be {@code null}.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void log(LoggingLevel loggingLevel, String source, String logMessage) {
		// A String source resolves to the String overload of the four-argument log, which does the
		// filtering.
		IxnozoSDKLogger.log(loggingLevel, source, logMessage, null);
	}

	/**
	 * Only log a message with no {@link Throwable}.
	 *
	 * @param loggingLevelString
	 *            The case-sensitive logging level of the desired log entry.
	 * @param logMessage
	 *            The message to log. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 */
	public static void log(String loggingLevelString, String logMessage) {
		IxnozoSDKLogger.log(stringToLevel(loggingLevelString), logMessage);
	}

	/**
	 * Pass a message to the current {@link #logger} if its level passes the {@link #logLevel} filter.
	 *
	 * @param loggingLevel
	 *            {@link LoggingLevel} describing how important the message is .
	 * @param source
	 *            The source that is generating the logging message (user-defined). Can be {@code null}.
	 * @param logMessage
	 *            The message to log. If you are logging an uncaught exception or throwable, then expect a huge
	 *            dump of
	 *            information. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 * @param e
	 *            A throwable that occurred. Can be set to {@code null}, so it's possible to use this function as
	 *            the
	 *            default for all logging methods by using a single parameter.
	 */
	public static void log(LoggingLevel loggingLevel, String source, String logMessage, Throwable e) {
		// A message passes when logging is not off and its ordinal is at or below the current level's ordinal. Constants
		// run off 0, fatal 1, error 2, warning 3, info 4, debug 5, trace 6. With info set, fatal
		// to info are printed and debug and trace are dropped. A null level throws
		// NullPointerException here.
		if (logLevel != LoggingLevel.off && loggingLevel.ordinal() <= logLevel.ordinal()) {
			// The public field is read once, so the null check and the call use the same instance
			// even if another thread replaces it. The field can be set to null directly without
			// setLogger, and then messages are silently dropped.
			Logger logger = IxnozoSDKLogger.logger;
			if (logger != null) logger.log(loggingLevel, source, logMessage, e);
		}
	}

	/**
	 * Log a message using the class name as the source.
	 *
	 * @param loggingLevel
	 *            {@link LoggingLevel} describing how important the message is .
	 * @param clazz
	 *            The className that is generating the logging message.
	 * @param logMessage
	 *            The message to log. If you are logging an uncaught exception or throwable, then expect a huge
	 *            dump of
	 *            information. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 * @param e
	 *            A throwable that occurred. Can be set to {@code null}, so it's possible to use this function as
	 *            the
	 *            default for all logging methods by using a single parameter.
	 */
	public static void log(LoggingLevel loggingLevel, Class clazz, String logMessage, Throwable e) {
		// clazz must not be null, since getName is called on it before any filtering.
		log(loggingLevel, clazz.getName(), logMessage, e);
	}

	/**
	 * Log a message using the class name of the object as the source.
	 *
	 * @param loggingLevel
	 *            {@link LoggingLevel} describing how important the message is .
	 * @param object
	 *            The object that is generating the logging message.
	 * @param logMessage
	 *            The message to log. If you are logging an uncaught exception or throwable, then expect a huge
	 *            dump of
	 *            information. If this parameter is {@code null}, the console will print
	 *            the word 'null' instead.
	 * @param e
	 *            A throwable that occurred. Can be set to {@code null}, so it's possible to use this function as
	 *            the
	 *            default for all logging methods by using a single parameter.
	 */
	public static void log(LoggingLevel loggingLevel, Object object, String logMessage, Throwable e) {
		String className = "Unknown Class!";
		// The runtime class is used, so a subclass instance logs its own class name rather than
		// the declaring class.
		if (object != null) className = object.getClass().getName();
		// className is a String, so this resolves to the String-source overload rather than back
		// into this method.
		log(loggingLevel, className, logMessage, e);
	}

	/**
	 * Convert a string to a logging level. If there is no logging level matching {@code levelString}, then it
	 * assumes
	 * that logging should be turned off.
	 *
	 * @param levelString
	 *            The case-sensitive string to match to a logging level. e.g. "info", "debug"
	 * @return The logging level, or {@link LoggingLevel#off} if there is no match.
	 */
	public static LoggingLevel stringToLevel(String levelString) {
		try {
			// valueOf needs the exact, case-sensitive constant name. A null string makes it throw
			// NullPointerException, which the catch below does not handle.
			return LoggingLevel.valueOf(levelString);
		} catch (IllegalArgumentException e) {
			return LoggingLevel.off;
		}
	}

	/**
	 * Convert {@link LoggingLevel} to a string
	 *
	 * @param loggingLevel
	 *            {@link LoggingLevel} enum
	 * @return Logging level enum as string
	 */
	public static String levelToString(LoggingLevel loggingLevel) {

		// values()[ordinal] is the same constant, so this returns its exact enum name, such as
		// "warning".
		return LoggingLevel.values()[loggingLevel.ordinal()].name();


	}

	/**
	 * Set the logger to be used by the SDK.
	 *
	 * @param newLogger
	 *            The logger to be used by the SDK.<br/>
	 *            Set to {@code null} to reset the SDK to be using {@link DefaultLogger}.
	 */
	public static void setLogger(Logger newLogger) {
		// setLogger never leaves the field null: a null argument installs a fresh DefaultLogger
		// that writes to System.out.
		if (newLogger == null) {
			IxnozoSDKLogger.logger = new DefaultLogger();
		} else {
			IxnozoSDKLogger.logger = newLogger;
		}
	}

}
