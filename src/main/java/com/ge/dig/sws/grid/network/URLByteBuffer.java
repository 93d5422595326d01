package com.ge.dig.sws.grid.network;

import java.util.ArrayDeque;

/**
 * First-in, first-out queue of bytes between a {@link URLOutputStream} and its
 * {@link URLInputStream}. It does no locking itself: both sides synchronize, wait and notify on
 * this object.
 */
class URLByteBuffer {

	/** Chunks in the order they were pushed; each is a private copy. */
	private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
	/** Bytes of the head chunk already popped. */
	private int headOffset;

	/**
	 * Appends len bytes of b, starting at off. The bytes are copied, so the caller may reuse b.
	 */
	void push(byte[] b, int off, int len) {
		if ((off < 0) || (len < 0) || (len > b.length - off)) throw new IndexOutOfBoundsException();
		if (len == 0) return;
		byte[] chunk = new byte[len];
		System.arraycopy(b, off, chunk, 0, len);
		chunks.addLast(chunk);
	}

	/**
	 * Removes and returns the oldest byte. Throws IllegalStateException when empty.
	 */
	byte pop() {
		byte[] head = chunks.peekFirst();
		if (head == null) throw new IllegalStateException("Buffer is empty.");
		byte b = head[headOffset++];
		if (headOffset == head.length) {
			chunks.removeFirst();
			headOffset = 0;
		}
		return b;
	}

	/**
	 * Moves up to len of the oldest bytes into b at off.
	 *
	 * @return the number of bytes moved, 0 when the buffer is empty.
	 */
	int pop(byte[] b, int off, int len) {
		int moved = 0;
		while (moved < len && !chunks.isEmpty()) {
			byte[] head = chunks.peekFirst();
			int n = Math.min(len - moved, head.length - headOffset);
			System.arraycopy(head, headOffset, b, off + moved, n);
			moved += n;
			headOffset += n;
			if (headOffset == head.length) {
				chunks.removeFirst();
				headOffset = 0;
			}
		}
		return moved;
	}

	boolean isEmpty() {
		return chunks.isEmpty();
	}
}
