package com.ge.dig.sws.grid.sdk.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.ge.dig.sws.grid.core.VersionAddendumProvider;
import com.ge.dig.sws.grid.core.VersionInfo;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Expose the Version of the Ixnozo Mobile Android SDK
 *
 */
public final class Version {
	/**
	 * The version of the SDK.
	 */
	public static final String Version = "5.3.0-SNAPSHOT";
	
	/**
	 * The SDK version is kept here as well so BuildVersion can be built from it, e.g.
	 * "5.3.0-SNAPSHOT" and "117" give "5.3.0-SNAPSHOT.117".
	 */
	private static final String version = "5.3.0-SNAPSHOT";
	private static final String buildnumber = "117";
	
	/**
	 * The build version of the SDK.
	 */
	public static final String BuildVersion = version + "." + buildnumber;
	
	/**
	 * The commit hash used to build the SDK.
	 */
	public static final String Commit = "unknown";
	
	/**
	 * These stay "unknown" until setupVersionAddendum runs with a non-null Context. The provider
	 * reads them on every call, so later updates appear in the next addendum.
	 */
	private static String appVersionNumber = "unknown";
	private static String appBuildNumber = "unknown";
	private static String appPackageName = "unknown";
	/**
	 * Starts as the JVM default locale and is replaced only by updateVersionAddendum.
	 */
	private static String locale = Locale.getDefault().toString();
	
	/**
	 * The VersionAddendumProvider implementation for the Android platform.
	 */
	public static final VersionAddendumProvider PROVIDER = new VersionAddendumProvider() {
		@Override
		public Map<String, String> getVersionAddendum() {
			// For example, versionName "2.1" with versionCode 14 gives "2.1.14".
			String applicationVersion = appVersionNumber.concat(".").concat(appBuildNumber);
			Map<String, String> addendum = new HashMap<>();
			addendum.put("application_build_version", applicationVersion);
			addendum.put("application_version", appVersionNumber);
			addendum.put("application_bundle_id", appPackageName);
			addendum.put("ixnozo_mobile_android_sdk_version", Version);
			addendum.put("ixnozo_mobile_android_sdk_build_version",
					BuildVersion);
			addendum.put("device_model", Build.MODEL);
			addendum.put("locale", locale);
			return addendum;
		}
	};

	static {
		// Runs once, when the class is first loaded, so the provider is registered with
		// VersionInfo a single time.
		addVersionAddendum();
		new Version();
	}

	private Version() {
	}

	private static void addVersionAddendum() {
		IxnozoSDKLogger.trace(Version.class.getName(), "Initialized AndroidSDK: Version: " + BuildVersion);
		VersionInfo.addVersionAddendumProvider(PROVIDER);
	}

	/**
	 * Set the application information as part of the VersionAddendum.
	 * 
	 * @param context
	 */
	public static void setupVersionAddendum(Context context) {
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				appPackageName = context.getPackageName();
				try {
					// Flags 0 request only the basic PackageInfo, which is enough for the version
					// name and code.
					PackageInfo info = pm.getPackageInfo(appPackageName, 0);
					if (info != null) {
						appVersionNumber = info.versionName;
						appBuildNumber = String.valueOf(info.versionCode);
					}
				} catch (PackageManager.NameNotFoundException e) {
					IxnozoSDKLogger.error("No package information while gathering version.");
				}
			}
			// gather current locale
			Resources res = Resources.getSystem();
			if (res != null) {
				updateVersionAddendum(res.getConfiguration());
			}
		}
	}
	
	/**
	 * Update the information according to the given configuration.
	 *
	 * @param newConfig the change to be applied
	 */
	public static void updateVersionAddendum(Configuration newConfig) {
		// Only the first locale in the list is used. An empty list or a null first entry keeps the
		// previous value.
		LocaleList languages = newConfig.getLocales();
		if (!languages.isEmpty()) {
			Locale l = languages.get(0);
			if (l != null) {
				locale = l.toString();
			}
		}
	}
}
