/*
 * Holds written bytes in a buffer shared with URLInputStream, waking a waiting reader on each
 * write, flush and close.
 */
package com.ge.dig.sws.grid.network;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class URLOutputStream extends OutputStream {

	private final URLByteBuffer buffer = new URLByteBuffer();
	private final AtomicBoolean closed = new AtomicBoolean(false);

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b });
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (isClosed()) throw new IOException("Can't write to closed stream.");
		synchronized (buffer) {
			buffer.push(b, off, len);
			// Wakes one reader blocked in wait; otherwise it would wait out its one-second
			// timeout.
			buffer.notify();
		}
	}

	URLByteBuffer getBuffer() {
		return buffer;
	}

	@Override
	public void close() {
		// Set before notifying, so the woken reader sees it and reports end of stream once the
		// buffer drains.
		closed.set(true);
		synchronized (buffer) {
			buffer.notify();
		}
	}

	@Override
	public void flush() throws IOException {
		super.flush();
		synchronized (buffer) {
			buffer.notify();
		}
	}

	public boolean isClosed() {
		return closed.get();
	}

}
