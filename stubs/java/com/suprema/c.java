package com.suprema;

import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * Stand-in for the Suprema BioMini SDK's scanner (the SDK is not available; its obfuscated names
 * are kept): a(option, callback) starts a capture that reads 300 x 400 gray frames from the
 * device's first bulk IN endpoint on another thread and hands each to the callback until f()
 * stops it; a full frame counts as a finger. Results: 0 ok, 1 failed, 2 wrong state.
 */
public class c {
	/** Scanner information: b is the serial number. */
	public static class l {
		public String b;
	}

	/** Frame status: a is true when a finger was captured. */
	public static class e {
		public boolean a;
	}

	/** Capture option, with the fields the scanner module sets; the stand-in reads none of them. */
	public static class a_2 {
		public int a;
		public boolean b;
		public f e;
	}

	public enum f { SHIGH }

	private static final int WIDTH = 300, HEIGHT = 400;
	final UsbDevice device;
	private UsbDeviceConnection connection;
	private volatile boolean capturing;

	c(UsbDevice device, UsbDeviceConnection connection) {
		this.device = device;
		this.connection = connection;
	}

	public String a(int result) {
		return result == 0 ? "OK" : result == 2 ? "Wrong scanner state" : "Scanner function failed (" + result + ")";
	}

	public l l() {
		l info = new l();
		info.b = device.getSerialNumber();
		return info;
	}

	public int g() {
		return WIDTH;
	}

	public int h() {
		return HEIGHT;
	}

	public boolean e() {
		return capturing;
	}

	public int f() {
		if (!capturing)
			return 2;
		capturing = false;
		return 0;
	}

	public int a(a_2 option, final b callback) {
		if (connection == null || capturing)
			return 2;
		UsbEndpoint endpoint = null;
		for (int i = 0; device.getInterfaceCount() > 0 && i < device.getInterface(0).getEndpointCount(); i++) {
			UsbEndpoint ep = device.getInterface(0).getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN)
				endpoint = ep;
		}
		if (endpoint == null)
			return 1;
		final UsbEndpoint in = endpoint;
		capturing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] frame = new byte[WIDTH * HEIGHT];
				int[] pixels = new int[WIDTH * HEIGHT];
				while (capturing) {
					UsbDeviceConnection conn = connection;
					e status = new e();
					status.a = conn != null && conn.bulkTransfer(in, frame, frame.length, 1000) == frame.length;
					for (int i = 0; i < pixels.length; i++)
						pixels[i] = 0xFF000000 | (frame[i] & 0xFF) * 0x010101;
					Bitmap image = Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
					if (capturing)
						callback.onCaptureEx(c.this, image, l(), status);
					if (conn == null)
						capturing = false;
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {
						capturing = false;
					}
				}
			}
		}).start();
		return 0;
	}

	void close() {
		capturing = false;
		if (connection != null)
			connection.close();
		connection = null;
	}
}
