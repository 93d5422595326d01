/*
 * Cookie storage backed by one shared CookieManager, built over AndroidCookieStore and accepting
 * every cookie, which the constructor also installs as the JVM-wide default CookieHandler.
 * Clearing session cookies runs the parent's clearing, then starts a looper thread that asks the
 * WebView cookie manager to drop its session cookies, retrying at 50 ms intervals before quitting
 * that thread's looper.
 */
package com.ge.dig.sws.grid.core;

import android.os.Looper;
import android.webkit.ValueCallback;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.util.TaskObserver;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

final class AndroidCookieStorage extends HTTPCookieStorage {

	/**
	 * Static, so every instance and the default handler share one manager and its store.
	 */
	static CookieManager manager = new CookieManager(new AndroidCookieStore(), CookiePolicy.ACCEPT_ALL);
	private int clearCookieRetryCount = 0;

	AndroidCookieStorage() {
		super(manager);
		CookieHandler.setDefault(AndroidCookieStorage.manager);
	}

	@Override
	public void clearSessionCookies() {
		super.clearSessionCookies();

		final TaskObserver<Object> taskObserver = null;

		//reset the retry count - it'll be used in the clearTheSessionCookies() method
		clearCookieRetryCount = 0;

		final android.webkit.CookieManager instance = android.webkit.CookieManager.getInstance();
		if (instance != null) {

			Thread thread = new Thread(new Runnable() {
				public void run() {
					// Looper.loop keeps this thread alive until quitLooper stops it from the
					// callback.
					Looper.prepare();
					clearTheSessionCookies(taskObserver, instance);
					Looper.loop();
				}
			});

			thread.start();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

		}
	}

	/*
	 * The passed in TaskObserver may be null, in which case no completion is reported
	 */
	private void clearTheSessionCookies(final TaskObserver<Object> taskObserver, final android.webkit.CookieManager cookieManager) {
		cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {

			@Override
			public void onReceiveValue(Boolean success) {

				// Stops on success or once five retries have run, so at most six removal attempts
				// are made in total.
				if (success || clearCookieRetryCount >= 5) {

					if (null != taskObserver) {
						taskObserver.taskComplete(success, null, null);
					}

					// Either cleared or the retry limit was reached
					quitLooper();
					return;
				}

				try {

					clearCookieRetryCount++;
					IxnozoSDKLogger.warning("clear cookies failed!  trying again in 50 milliseconds");

					Thread.sleep(50);

					//try to clear again
					clearTheSessionCookies(taskObserver, cookieManager);

				} catch (InterruptedException e) {
					quitLooper();
				}
			}
		});
	}

	private static void quitLooper() {
		Looper looper = Looper.myLooper();
		if (looper != null && looper != Looper.getMainLooper()) {
			looper.quit();
		}
	}

}
