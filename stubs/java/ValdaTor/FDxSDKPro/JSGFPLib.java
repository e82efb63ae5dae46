package ValdaTor.FDxSDKPro;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the FDx SDK Pro's scanner library (the SDK is not available): Init finds the first
 * attached USB scanner with the vendor id 0x1162; GetImage reads one gray image of the model's size
 * at 500 dpi from its first bulk IN endpoint. Results are the SDK's codes: 0 none, 2 failed,
 * 55 device not found, 57 wrong image, 59 already open.
 */
public class JSGFPLib {
	private final UsbManager usbManager;
	private UsbDevice device;
	private UsbDeviceConnection connection;

	public JSGFPLib(UsbManager usbManager) {
		this.usbManager = usbManager;
	}

	public long Init(long deviceName) {
		device = null;
		for (UsbDevice d : usbManager.getDeviceList().values()) {
			if (d.getVendorId() == 0x1162 && device == null)
				device = d;
		}
		return device == null ? 55 : 0;
	}

	public UsbDevice GetUsbDevice() {
		return device;
	}

	public UsbManager GetUsbManager() {
		return usbManager;
	}

	public long OpenDevice(long deviceId) {
		if (device == null)
			return 55;
		if (connection != null)
			return 59;
		connection = usbManager.openDevice(device);
		return connection == null ? 2 : 0;
	}

	/** 260 x 300 for the 0x1000 model, 258 x 336 for 0x2000, 300 x 400 for the others. */
	public long GetDeviceInfo(SGDeviceInfoParam info) {
		if (device == null)
			return 55;
		int pid = device.getProductId();
		info.imageWidth = pid == 0x1000 ? 260 : pid == 0x2000 ? 258 : 300;
		info.imageHeight = pid == 0x1000 ? 300 : pid == 0x2000 ? 336 : 400;
		info.imageDPI = 500;
		info.serialNumber = device.getSerialNumber() == null ? new byte[0] : device.getSerialNumber().getBytes();
		return 0;
	}

	public long GetImage(byte[] buffer) {
		if (connection == null)
			return 2;
		for (int i = 0; device.getInterfaceCount() > 0 && i < device.getInterface(0).getEndpointCount(); i++) {
			UsbEndpoint e = device.getInterface(0).getEndpoint(i);
			if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_IN)
				return connection.bulkTransfer(e, buffer, buffer.length, 1000) == buffer.length ? 0 : 57;
		}
		return 2;
	}

	public long CloseDevice() {
		if (connection != null)
			connection.close();
		connection = null;
		return 0;
	}

	public long Close() {
		CloseDevice();
		device = null;
		return 0;
	}
}
