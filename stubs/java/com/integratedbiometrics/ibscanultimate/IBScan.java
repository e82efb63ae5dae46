package com.integratedbiometrics.ibscanultimate;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the Integrated Biometrics IBScanUltimate SDK's entry point (the SDK is not
 * available): scanners are the attached USB devices with the vendor id 0x113F.
 */
public class IBScan {
	private static IBScan instance;
	private Context context;
	private IBScanListener listener;

	public static synchronized IBScan getInstance(Context context) {
		if (instance == null)
			instance = new IBScan();
		instance.context = context;
		return instance;
	}

	public static boolean isScanDevice(UsbDevice device) {
		return device.getVendorId() == 0x113F;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setScanListener(IBScanListener listener) {
		this.listener = listener;
	}

	/**
	 * Opens the index-th scanner the app may use on another thread and reports it to the listener.
	 */
	public void openDeviceAsync(final int index) throws IBScanException {
		if (context == null)
			throw new IBScanException(IBScanException.Type.DEVICE_NOT_INITIALIZED);
		final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		final IBScanListener target = listener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				IBScanDevice opened = null;
				IBScanException error = new IBScanException(IBScanException.Type.DEVICE_NOT_FOUND);
				int n = index;
				for (UsbDevice d : usbManager.getDeviceList().values()) {
					if (isScanDevice(d) && usbManager.hasPermission(d) && n-- == 0) {
						opened = IBScanDevice.open(usbManager, d);
						error = opened == null ? new IBScanException(IBScanException.Type.DEVICE_NOT_ACCESSIBLE) : null;
						break;
					}
				}
				if (target != null)
					target.scanDeviceOpenComplete(index, opened, error);
			}
		}).start();
	}
}
