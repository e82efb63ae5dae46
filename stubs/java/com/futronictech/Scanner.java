package com.futronictech;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Stand-in for the Futronic scanner SDK's scanner API (the SDK is not available): a frame is one
 * 320 x 480 gray image read from the device's first bulk IN endpoint; rolled capture is not
 * supported (the FS80 model). Error codes are those the scanner module knows: 21 not ready,
 * 4306 no fingerprint, 536870916 not supported, 536870919 roll not started, 536870929 USB error.
 */
public class Scanner {
	private static final int WIDTH = 320, HEIGHT = 480;
	private UsbDeviceDataExchangeImpl host;
	private int errorCode;

	private boolean fail(int code) {
		errorCode = code;
		return false;
	}

	public boolean OpenDeviceOnInterfaceUsbHost(UsbDeviceDataExchangeImpl usbHost) {
		if (usbHost.connection == null)
			return fail(21);
		host = usbHost;
		return true;
	}

	public boolean CloseDeviceUsbHost() {
		host = null;
		return true;
	}

	/** "compatibility:product id"; the compatibility code 0 stands for the plain FS80 model. */
	public String GetVersionInfo() {
		return host == null ? null : "0:" + host.device.getProductId();
	}

	public boolean SetOptions(int mask, int flags) {
		return host != null || fail(21);
	}

	public boolean ControlPin3(int leds, int param1, int param2) {
		return host != null || fail(21);
	}

	public boolean GetImageSize() {
		return host != null || fail(21);
	}

	public int GetImageWidth() {
		return WIDTH;
	}

	public int GetImaegHeight() {
		return HEIGHT;
	}

	public boolean RollStart() {
		return fail(536870916);
	}

	public boolean RollAbort(boolean wait) {
		return fail(536870919);
	}

	public boolean RollGetImage(int timeout, byte[] buffer) {
		return fail(536870919);
	}

	public boolean IsFingerPresent() {
		return host != null || fail(21);
	}

	public boolean GetFrame(byte[] buffer) {
		if (host == null)
			return fail(21);
		UsbInterface usbInterface = host.device.getInterfaceCount() > 0 ? host.device.getInterface(0) : null;
		for (int i = 0; usbInterface != null && i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				int read = host.connection.bulkTransfer(endpoint, buffer, WIDTH * HEIGHT, 1000);
				return read == WIDTH * HEIGHT || fail(read < 0 ? 536870929 : 4306);
			}
		}
		return fail(536870929);
	}

	public int GetErrorCode() {
		return errorCode;
	}
}
