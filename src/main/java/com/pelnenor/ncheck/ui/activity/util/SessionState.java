/*
 * Holds process-wide session flags and a single listener in static fields; initialize marks the
 * state as set up with enabled off.
 */
package com.pelnenor.ncheck.ui.activity.util;

import android.content.Context;

public class SessionState {

	private static final String logTag = "a";

	private static boolean initialized;
	private static boolean enabled;

	public static interface SessionListener {
	}

	private static SessionListener listener;

	public static void initialize(Context context) {
        initialized = true;

		enabled = false;
	}

	public static void setListener(SessionListener listener) {
        SessionState.listener = listener;
	}

    public static void writeBytes(byte[] bytes, int offset, int length) {
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void removeListener(SessionListener listener) {
		// Clears the listener only when the argument equals the stored one; a null argument throws
		// NullPointerException.
		if (listener.equals(SessionState.listener)) SessionState.listener = null;
	}
}
