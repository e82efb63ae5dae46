package com.sollano.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

	private static UsbDevice usbDevice(String name, int vendorId, int productId) {
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "product", "1",
				new UsbConfiguration[0], "SN", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "SN";
					}
				});
	}

	@Test
	public void scanListsOnlyTheIrisCamerasTheUsbHostOffers() {
		Context context = RuntimeEnvironment.getApplication();
		CameraController camera = CameraController.getInstance(context);
		ArrayList<String> names = new ArrayList<String>();
		// no device attached: "no device can be found"
		assertEquals(2, camera.scanDevices(names).getCode());

		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 0x046D, 0xC31C), true);
		assertEquals(2, camera.scanDevices(names).getCode());

		shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x1F63, 0xF001), true);
		assertEquals(0, camera.scanDevices(names).getCode());
		assertEquals(1, names.size());
		assertTrue(names.get(0).startsWith("IriShield M2120 #"));
	}
}
