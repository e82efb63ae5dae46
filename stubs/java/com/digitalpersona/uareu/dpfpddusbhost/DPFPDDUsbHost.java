package com.digitalpersona.uareu.dpfpddusbhost;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the DigitalPersona U.are.U SDK's USB permission helper (the SDK is not available):
 * true when the app may use the reader with that device name, else asks for permission.
 */
public class DPFPDDUsbHost {
	public static boolean DPFPDDUsbCheckAndRequestPermissions(Context context, PendingIntent intent, String readerName)
			throws DPFPDDUsbException {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDevice device = usbManager.getDeviceList().get(readerName);
		if (device == null)
			throw new DPFPDDUsbException("Reader not found: " + readerName);
		if (usbManager.hasPermission(device))
			return true;
		usbManager.requestPermission(device, intent);
		return false;
	}
}
