package com.digitalpersona.uareu;

import android.content.Context;

/**
 * Stand-in for the DigitalPersona U.are.U SDK's entry point (the SDK is not available).
 */
public class UareUGlobal {
	public static ReaderCollection GetReaderCollection(Context context) {
		return new ReaderCollection(context);
	}
}
