/*
 * Forwards driver debug and error messages to android.util.Log with the same tag and text.
 */
package ValdaTor.Driver;

import android.util.Log;

/**
 * Driver log: debug and error lines go to the Android log under the caller's tag.
 */
public class SGLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
