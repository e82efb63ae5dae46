/*
 * Keeps the application Context in a volatile static, so any thread reads the most recently set
 * value.
 */
package com.pelnenor.lang;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * Holds the application context (and its assets) given to NCore.setContext.
 */
final class NCoreJNI {

	private static volatile Context context;

	private NCoreJNI() {
	}

	static void setContext(Context value, AssetManager assets) {
		context = value;
	}

	static Context getContext() {
		return context;
	}
}
