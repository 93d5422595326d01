/*
 * Collects written bytes in memory so they can be read back as one UTF-8 string or counted.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

class StringOutputStream extends OutputStream {

	private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	@Override
	public void write(int oneByte) throws IOException {
		outputStream.write(oneByte);
	}

	String getOutput() {
		try {
			// Decoding all bytes at once rebuilds characters whose bytes arrived in separate write
			// calls.
			return new String(outputStream.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			IxnozoSDKLogger.warning(this, "Could not convert stream to string due to exception: " +  e.getLocalizedMessage(), e);
		}
		return null;
	}

	int length() {
		// Counts bytes, not characters: "é" written as UTF-8 gives 2.
		return outputStream.size();
	}
}
