package com.futronictech;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/**
 * Stand-in for the Futronic scanner SDK's USB host link (the SDK is not available): scanners are
 * the attached USB devices with the vendor id 0x1491; OpenDevice opens the n-th one the app may use.
 */
public class UsbDeviceDataExchangeImpl {
	private final UsbManager usbManager;
	UsbDevice device;
	UsbDeviceConnection connection;

	public UsbDeviceDataExchangeImpl(Context context, Handler handler) {
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public static boolean IsFutronicDevice(int vendorId, int productId) {
		return vendorId == 0x1491;
	}

	public boolean OpenDevice(int index) {
		CloseDevice();
		for (UsbDevice d : usbManager.getDeviceList().values()) {
			if (IsFutronicDevice(d.getVendorId(), d.getProductId()) && usbManager.hasPermission(d) && index-- == 0) {
				connection = usbManager.openDevice(d);
				device = connection == null ? null : d;
				break;
			}
		}
		return connection != null;
	}

	public void CloseDevice() {
		if (connection != null)
			connection.close();
		connection = null;
		device = null;
	}

	public void Destroy() {
		CloseDevice();
	}
}
