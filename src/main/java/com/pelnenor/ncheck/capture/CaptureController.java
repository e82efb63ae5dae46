/*
 * Commands a capture source: bind and unbind it, then start or stop a capture.
 */
package com.pelnenor.ncheck.capture;

import android.graphics.Point;

public interface CaptureController {
	public void bind();
	public void unbind();
	
	public void startCapture(CaptureType captureType, Point resolution);
	public void stopCapture(CaptureType captureType);
	
}
