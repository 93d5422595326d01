package com.ge.dig.sws.grid.network;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Objects;

/**
 * Input stream that reads the bytes written to a {@link URLOutputStream}.
 * <p>
 * This allows for the consumer to read bytes as the bytes are being produced - and in packaged pieces that are packaged
 * up
 * by the producer.
 */
public class URLInputStream extends InputStream {

	private final URLByteBuffer byteBuffer;
	private URLOutputStream outputStream;

	/**
	 * Constructor that sets the internal stream and its output {@link URLByteBuffer byte buffer}.
	 *
	 * @param stream
	 */
	public URLInputStream(URLOutputStream stream) {
		outputStream = stream;
		byteBuffer = stream.getBuffer();
	}

	@Override
	public int read() throws IOException {
		// The reader locks the same buffer the writer locks for push and notify, so waits and
		// wakeups pair up.
		synchronized (byteBuffer) {
			if (waitForData()) return -1;
			// Masking maps the signed byte to 0..255, so -1 can only mean end of stream.
			return byteBuffer.pop() & 0xFF;
		}
	}

	/**
	 * Wait until there is data, or until the stream is closed with no data left.
	 *
	 * @return {@code true} if the stream is closed and there is no data.
	 * @throws InterruptedIOException if the thread is interrupted while waiting.
	 */
	private boolean waitForData() throws InterruptedIOException {

		// Sit around and wait until there's data.
		// ... unless the stream is closed.
		while (byteBuffer.isEmpty()) {
			if (outputStream.isClosed()) return true;

			try {
				// The one-second timeout ends the wait even without a notify. The loop re-checks
				// for data and close each time. An interrupt restores the flag and ends the read with an exception.
				byteBuffer.wait(1000);
			} catch (InterruptedException e) {
				IxnozoSDKLogger.error(this, "Interrupted while waiting for data.", e);
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting for data.");
			}
		}
		return false;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		Objects.requireNonNull(b);

		// This will throw an IndexOutOfBoundsException
		if ((off < 0) || (len < 0) || (len > b.length - off)) throw new IndexOutOfBoundsException();

		// A zero length returns 0 without blocking, as the InputStream contract requires.
		if (len == 0) return 0;

		synchronized (byteBuffer) {
			// Check that there is data.
			if (waitForData()) return -1;
			// Return at least one.
			return byteBuffer.pop(b, off, len);
		}
	}

}
