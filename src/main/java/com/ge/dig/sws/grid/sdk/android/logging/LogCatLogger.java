/*
 * Routes SDK log calls to Android logcat, picking the Log method from the LoggingLevel and passing
 * any throwable along with the message.
 */
package com.ge.dig.sws.grid.sdk.android.logging;

import android.util.Log;

import com.ge.dig.sws.grid.logging.LoggingLevel;
import com.ge.dig.sws.grid.platform.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Implementation for Android
 *
 */
public class LogCatLogger implements Logger {

	@Override
	public void log(LoggingLevel level,
			String tag,
			String message,
			Throwable error) {
		// A null message is logged as an empty string.
		String msg = (message != null ? message : "");
		if (error != null) {
			switch (level) {
			case trace:
				Log.v(tag, msg, error);
				break;
			case debug:
				Log.d(tag, msg, error);
				break;
			case info:
				Log.i(tag, msg, error);
				break;
			case warning:
				Log.w(tag, msg, error);
				break;
			case error:
				Log.e(tag, msg, error);
				break;
			case fatal:
				// Log.println takes no throwable, so the stack trace is written into the message
				// text, which is then logged at ASSERT priority.
				StringWriter writer = new StringWriter();
				error.printStackTrace(new PrintWriter(writer));
				msg += "\n" + error.getLocalizedMessage() + "\n"
						+ writer.toString();
				Log.println(Log.ASSERT, tag, msg);
				break;
			default:
				Log.d(tag, msg, error);
				break;
			}
		} else {
			switch (level) {
			// Without a throwable, trace is logged at debug priority rather than verbose.
			case trace:
			case debug:
				Log.d(tag, msg);
				break;
			case info:
				Log.i(tag, msg);
				break;
			case error:
				Log.e(tag, msg);
				break;
			case fatal:
				Log.println(Log.ASSERT, tag, msg);
				break;
			case warning:
				Log.w(tag, msg);
				break;
			default:
				Log.d(tag, msg);
				break;
			}
		}
	}

	@Override
	public void log(LoggingLevel level, String component, String message) {
		// Delegates with a null error, so the no-throwable branch is taken.
		log(level, component, message, null);
	}
}
