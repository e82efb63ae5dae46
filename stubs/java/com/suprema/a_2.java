package com.suprema;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Suprema BioMini SDK's scanner factory (the SDK is not available; its
 * obfuscated names are kept): addDevice opens a USB device the app may use, getDevice gives the
 * scanners added so far.
 */
public class a_2 {
	private final UsbManager usbManager;
	private final List<c> scanners = new ArrayList<c>();

	public a_2(Context context, UsbManager usbManager) {
		this.usbManager = usbManager;
	}

	/** Told when a scanner comes or goes; the stand-in sees no such events. */
	public void onDeviceChange(d.a_2 event, Object device) {
	}

	public boolean addDevice(UsbDevice device) {
		for (c scanner : scanners) {
			if (scanner.device.getDeviceId() == device.getDeviceId())
				return true;
		}
		UsbDeviceConnection connection = usbManager.hasPermission(device) ? usbManager.openDevice(device) : null;
		if (connection != null)
			scanners.add(new c(device, connection));
		return connection != null;
	}

	public c getDevice(int index) {
		return index < scanners.size() ? scanners.get(index) : null;
	}

	public void close() {
		for (c scanner : scanners)
			scanner.close();
		scanners.clear();
	}
}
