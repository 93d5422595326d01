/*
 * Lets a thread block until a task reports completion. taskComplete stores the outcome and
 * releases a one-shot latch that waitForResult waits on, and the latch makes the stored fields
 * visible to the waiting thread.
 */
package com.ge.dig.sws.grid.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SynchronousTaskObserver<T> implements TaskObserver<T> {
	
	private final CountDownLatch latch = new CountDownLatch(1);

	private T result;
	private boolean success;
	private String errorMessage;
	
	@Override
	public void taskComplete(boolean success, T result, String errorMessage) {
		this.result = result;
		this.success = success;
		this.errorMessage = errorMessage;
		latch.countDown();
	}
	
	public void waitForResult(long timeout, TimeUnit unit) throws InterruptedException {
		// -1 waits without limit. If any other timeout runs out first, the call returns silently
		// and isFailure reports true because success is still false.
		if(timeout == -1){
			latch.await();
		}else{
			latch.await(timeout, unit);
		}
	}
	
	public void waitForResult() {
		try {
			waitForResult(-1, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			// An interrupt is recorded as a failure carrying the exception's message.
			taskComplete(false, null, e.getMessage());
		}
	}

	public final boolean isFailure() {
		return !success;
	}

	public final T getResult() {
		return result;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}
	
}
