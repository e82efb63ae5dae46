package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-reporting library's Crashlytics (not on Maven Central): the members the app
 * calls; reports go to the Android log instead of a remote service.
 */
public class Crashlytics {

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag == null ? "Crashlytics" : tag, String.valueOf(msg));
	}

	public static void logException(Throwable throwable) {
		if (throwable != null) {
			Log.e("Crashlytics", throwable.toString(), throwable);
		}
	}
}
