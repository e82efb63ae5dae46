package com.digitalpersona.uareu;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/**
 * Stand-in for the DigitalPersona U.are.U SDK's reader list (the SDK is not available): the
 * readers are the attached USB devices with the vendor id 0x05BA.
 */
public class ReaderCollection extends ArrayList<Reader> {
	private final UsbManager usbManager;

	ReaderCollection(Context context) {
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public void GetReaders() throws UareUException {
		clear();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (device.getVendorId() == 0x05BA)
				add(new Reader(usbManager, device));
		}
	}
}
