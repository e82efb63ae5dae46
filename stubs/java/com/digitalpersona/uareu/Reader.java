/*
 * Imitates the SDK reader with the same fixed capabilities for any device and one blocking USB
 * bulk read per capture, and Open ignores its priority.
 */
package com.digitalpersona.uareu;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the DigitalPersona U.are.U SDK's reader (the SDK is not available): a capture-only
 * 500 dpi reader whose image is one 320 x 480 gray frame read from the device's first bulk IN
 * endpoint. Error codes: 96075786 not implemented, 96075787 failed, 96075797 reader not open.
 */
public class Reader {
	public enum Priority { EXCLUSIVE }

	public enum ImageProcessing { IMG_PROC_DEFAULT }

	public enum CaptureQuality {
		GOOD, TIMED_OUT, CANCELED, NO_FINGER, FAKE_FINGER, FINGER_TOO_LEFT, FINGER_TOO_RIGHT, FINGER_TOO_HIGH,
		FINGER_TOO_LOW, FINGER_OFF_CENTER, SCAN_SKEWED, SCAN_TOO_SHORT, SCAN_TOO_LONG, SCAN_TOO_SLOW,
		SCAN_TOO_FAST, SCAN_WRONG_DIRECTION, READER_DIRTY
	}

	public static class Description {
		public String name;
		public String serial_number;
		public Id id = new Id();
	}

	public static class Id {
		public String product_name;
		public int vendor_id;
		public int product_id;
	}

	public static class Capabilities {
		public int[] resolutions = { 500 };
		public boolean can_stream = false;
		public boolean can_capture = true;
	}

	public static class CaptureResult {
		public Fid image;
		public CaptureQuality quality;
	}

	private static final int WIDTH = 320, HEIGHT = 480;
	private final UsbManager usbManager;
	private final UsbDevice device;
	private UsbDeviceConnection connection;
	private volatile boolean canceled;

	Reader(UsbManager usbManager, UsbDevice device) {
		this.usbManager = usbManager;
		this.device = device;
	}

	public Description GetDescription() {
		Description description = new Description();
		description.name = device.getDeviceName();
		description.serial_number = device.getSerialNumber();
		description.id.product_name = device.getProductName();
		description.id.vendor_id = device.getVendorId();
		description.id.product_id = device.getProductId();
		return description;
	}

	public Capabilities GetCapabilities() {
		return new Capabilities();
	}

	public void Open(Priority priority) throws UareUException {
		connection = usbManager.openDevice(device);
		if (connection == null)
			throw new UareUException(96075787);
	}

	public void Close() throws UareUException {
		if (connection == null)
			throw new UareUException(96075797);
		connection.close();
		connection = null;
	}

	public void StartStreaming() throws UareUException {
		throw new UareUException(96075786);
	}

	public void StopStreaming() throws UareUException {
		throw new UareUException(96075786);
	}

	public CaptureResult GetStreamImage(Fid.Format format, ImageProcessing processing, int resolution) throws UareUException {
		throw new UareUException(96075786);
	}

	/** A short read gives NO_FINGER, a cancel CANCELED. */
	public CaptureResult Capture(Fid.Format format, ImageProcessing processing, int resolution, int timeout) throws UareUException {
		if (connection == null)
			throw new UareUException(96075797);
		canceled = false;
		UsbEndpoint in = null;
		for (int i = 0; device.getInterfaceCount() > 0 && i < device.getInterface(0).getEndpointCount(); i++) {
			UsbEndpoint e = device.getInterface(0).getEndpoint(i);
			if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_IN)
				in = e;
		}
		if (in == null)
			throw new UareUException(96075787);
		byte[] data = new byte[WIDTH * HEIGHT];
		// Unlike the SDK, the format, processing and resolution arguments are ignored, and the raw
		// bytes become the image.
		int read = connection.bulkTransfer(in, data, data.length, timeout < 0 ? 0 : timeout);
		CaptureResult result = new CaptureResult();
		result.quality = canceled ? CaptureQuality.CANCELED : read == data.length ? CaptureQuality.GOOD : CaptureQuality.NO_FINGER;
		result.image = result.quality == CaptureQuality.GOOD ? new Fid(WIDTH, HEIGHT, data) : null;
		return result;
	}

	public void CancelCapture() throws UareUException {
		// Only marks the result CANCELED once the bulk read returns; unlike the SDK, it does not
		// end a capture that is still waiting.
		canceled = true;
	}
}
