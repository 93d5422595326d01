package com.ge.dig.sws.grid.logging;

import com.ge.dig.sws.grid.platform.Logger;

import java.io.PrintStream;

/**
 * Default logger used by the {@link IxnozoSDKLogger} class.
 * <p>
 * By default, it will log any messages to the {@link System#out} PrintStream.
 * However, the print stream can be overridden via the {@link #DefaultLogger(PrintStream)} constructor.
 * </p>
 * <p>
 * All log lines consist of the log level, the source, and the log message, with each entry separated
 * by a colon.
 * </p>
 */
public class DefaultLogger implements Logger {
	private PrintStream printStream;

	/**
	 * Default constructor. Uses {@link System#out} as the objects print stream.
	 */
	public DefaultLogger() {
		printStream = System.out;
	}

	/**
	 * Constructor that allows for a different {@link PrintStream} to be set.
	 *
	 * @param printStream
	 *            Print stream the object will output to. Cannot be {@code null}.
	 */
	public DefaultLogger(PrintStream printStream) {
		this.printStream = printStream;
	}

	@Override
	public void log(LoggingLevel loggingLevel, String source, String logMessage, Throwable t) {
		// The message line always comes first. The throwable's text and then one line per stack
		// frame follow only when t is non-null. Each of those lines starts with a blank line from
		// the leading "\n" and the upper-cased level.
		printStreamMessage(loggingLevel, source, logMessage);
		if (t != null) {
			printStreamThrowableMessage(loggingLevel, t);
			printStreamStackTrace(loggingLevel, t);
		}
	}

	@Override
	public void log(LoggingLevel loggingLevel, String source, String logMessage) {
		// Passing a null throwable prints only the message line.
		log(loggingLevel, source, logMessage, null);
	}

	private void printStreamStackTrace(LoggingLevel loggingLevel, Throwable t) {
		if (t != null && t.getStackTrace() != null) {
			for (StackTraceElement element : t.getStackTrace()) {
				this.printStream.println("\n" + loggingLevel.name().toUpperCase() + ": " + element.toString());
			}
		}
	}

	private void printStreamThrowableMessage(LoggingLevel loggingLevel, Throwable t) {
		if (t != null) {
			this.printStream.println("\n" + loggingLevel.name().toUpperCase() + ": " + t.toString());
		}
	}

	private void printStreamMessage(LoggingLevel loggingLevel, String source, String logMessage) {
		// Level info, source "Net" and message "up" print "INFO: Net: up". A null source prints
		// "INFO: up", and a null message prints the word null.
		String preMessage = ": " + (source == null ? "" : source + ": ");
		this.printStream.println(loggingLevel.name().toUpperCase() + preMessage + logMessage);
	}

	PrintStream getPrintStream() {
		return this.printStream;
	}

}
