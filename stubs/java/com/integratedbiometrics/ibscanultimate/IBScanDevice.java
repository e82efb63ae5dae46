/*
 * Imitates one scanner with a single one-second bulk read per capture; unlike the SDK, no preview,
 * acquisition-begun or acquisition-completed callbacks are ever sent.
 */
package com.integratedbiometrics.ibscanultimate;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the Integrated Biometrics IBScanUltimate SDK's scanner (the SDK is not available):
 * a capture reads one 400 x 500 gray frame at 500 dpi from the device's first bulk IN endpoint on
 * another thread; a full frame is the result, a short one reports no finger and ends the capture.
 */
public class IBScanDevice {
	public enum ImageType { ROLL_SINGLE_FINGER, FLAT_SINGLE_FINGER, FLAT_TWO_FINGERS, FLAT_THREE_FINGERS, FLAT_FOUR_FINGERS }

	public enum ImageFormat { GRAY }

	public enum ImageResolution { RESOLUTION_500 }

	public enum PropertyId { ENABLE_POWER_SAVE_MODE }

	public enum FingerCountState { FINGER_COUNT_OK, TOO_MANY_FINGERS, TOO_FEW_FINGERS, NON_FINGER }

	public enum FingerQualityState { FINGER_NOT_PRESENT, GOOD, FAIR, POOR }

	public enum PlatenState { CLEARD, HAS_FINGERS }

	public static class SegmentPosition {
	}

	public static class ImageData {
		public byte[] buffer;
		public int width;
		public int height;
		public double resolutionX;
		public double resolutionY;
		public ImageFormat format = ImageFormat.GRAY;
	}

	private static final int WIDTH = 400, HEIGHT = 500;
	private final UsbDevice device;
	private UsbDeviceConnection connection;
	private IBScanDeviceListener listener;
	private volatile boolean capturing;

	private IBScanDevice(UsbDevice device, UsbDeviceConnection connection) {
		this.device = device;
		this.connection = connection;
	}

	static IBScanDevice open(UsbManager usbManager, UsbDevice device) {
		UsbDeviceConnection connection = usbManager.openDevice(device);
		return connection == null ? null : new IBScanDevice(device, connection);
	}

	public void setScanDeviceListener(IBScanDeviceListener listener) {
		this.listener = listener;
	}

	public void close() throws IBScanException {
		capturing = false;
		if (connection != null)
			connection.close();
		connection = null;
	}

	/**
	 * Unlike the SDK, the value is dropped; only an open device is checked.
	 */
	public void setProperty(PropertyId id, String value) throws IBScanException {
		if (connection == null)
			throw new IBScanException(IBScanException.Type.DEVICE_NOT_INITIALIZED);
	}

	/**
	 * Drives no LEDs, unlike the SDK; only an open device is checked.
	 */
	public void setLEDs(long leds) throws IBScanException {
		if (connection == null)
			throw new IBScanException(IBScanException.Type.DEVICE_NOT_INITIALIZED);
	}

	public boolean isCaptureActive() throws IBScanException {
		return capturing;
	}

	public void cancelCaptureImage() throws IBScanException {
		if (!capturing)
			throw new IBScanException(IBScanException.Type.CAPTURE_NOT_RUNNING);
		capturing = false;
	}

	/**
	 * Resolution and options are ignored, and the type only labels the result, whereas the SDK
	 * captures according to it.
	 */
	public void beginCaptureImage(final ImageType type, ImageResolution resolution, int options) throws IBScanException {
		if (connection == null)
			throw new IBScanException(IBScanException.Type.DEVICE_NOT_INITIALIZED);
		if (capturing)
			throw new IBScanException(IBScanException.Type.CAPTURE_STILL_RUNNING);
		UsbEndpoint endpoint = null;
		for (int i = 0; device.getInterfaceCount() > 0 && i < device.getInterface(0).getEndpointCount(); i++) {
			UsbEndpoint e = device.getInterface(0).getEndpoint(i);
			if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_IN)
				endpoint = e;
		}
		if (endpoint == null)
			throw new IBScanException(IBScanException.Type.CHANNEL_IO_WRONG_PIPE_INDEX);
		final UsbEndpoint in = endpoint;
		capturing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ImageData image = new ImageData();
				image.buffer = new byte[WIDTH * HEIGHT];
				image.width = WIDTH;
				image.height = HEIGHT;
				image.resolutionX = image.resolutionY = 500;
				UsbDeviceConnection c = connection;
				boolean full = c != null && c.bulkTransfer(in, image.buffer, image.buffer.length, 1000) == image.buffer.length;
				IBScanDeviceListener l = listener;
				if (capturing && l != null) {
					if (full)
						l.deviceImageResultAvailable(IBScanDevice.this, image, type, new ImageData[0]);
					else
						l.deviceFingerCountChanged(IBScanDevice.this, FingerCountState.NON_FINGER);
				}
				capturing = false;
			}
		}).start();
	}
}
