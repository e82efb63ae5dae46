package com.suprema;

import android.graphics.Bitmap;

/**
 * Stand-in for the Suprema BioMini SDK's capture callback (the SDK is not available; its
 * obfuscated names are kept): called with each captured frame.
 */
public interface b {
	boolean onCaptureEx(Object sender, Bitmap image, c.l info, c.e status);
}
