/*
 * Adapts an Android Context to PlatformContext so platform-neutral code can reach the app's
 * private files directory; the wrapped context must not be null when getFilesDir is called.
 */
package com.ge.dig.sws.grid.sdk.android.context;

import android.content.Context;

import com.ge.dig.sws.grid.platform.PlatformContext;

import java.io.File;

/**
 * Application specific implementation of @link{PlatformContext}
 *
 */
public class IxnozoAndroidContext implements PlatformContext {

	private Context context;

	public IxnozoAndroidContext(Context context) {
		super();
		this.context = context;
	}

	@Override
	public File getFilesDir() {
		return context.getFilesDir();
	}

}
