/*
 * Receives capture-client events: connect and disconnect, device readiness with its types and
 * resolutions, each captured result, and status changes.
 */
package com.pelnenor.ncheck.capture;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.List;

public interface CaptureCallback {
	public void onConnected();

	public void onDisconnected();

	public void onDeviceReady(String deviceName, List<CaptureType> types, List<Point> resolutions);

	public void onCaptured(CaptureType captureType, Bitmap image, String text, byte[] originalImage);

	public void onStatusChanged(DeviceStatus status);
}
