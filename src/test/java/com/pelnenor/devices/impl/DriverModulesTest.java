package com.pelnenor.devices.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.fscanners.ralsano.RalsanoException;
import com.pelnenor.devices.fscanners.suprema.biomini.UsbDevicePermissionManager;
import com.pelnenor.devices.media.NDMAndroid21ApiCameraDevice;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NRational;
import com.pelnenor.media.NAudioFormat;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.util.NPropertyBag;
import com.peltanex.driver.UsbDeviceController;
import com.ralsano.fp300u.RalsanoFP300UNDK;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import ValdaTor.Driver.Fdu06FwData;
import ValdaTor.Driver.Fdu06ISensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DriverModulesTest {

	private static final String[] SCANNER_MODULES = { "fscanners.bluefin.NDMBlueFin",
			"fscanners.digitalpersona.uareu.NDMDigitalPersonaUareU", "fscanners.futronic.NDMFutronic",
			"fscanners.integratedbiometrics.NDMIntegratedBiometrics", "fscanners.jalvarel.NDMJalvaRel",
			"fscanners.quatanex.NDMQuataNex", "fscanners.ralsano.NDMRalsano", "fscanners.suprema.biomini.NDMSupremaBioMini",
			"fscanners.valdator.NDMValdaTor", "irisscanners.iritech.iddk.NDMIriTechIriShield" };

	private static UsbDevice usbDevice(String name, int vendorId, int productId, String serial) {
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "product", "1",
				new UsbConfiguration[0], serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
	}

	private static NDMModuleV1Impl plug(String name, Pointer hostInterface) throws Exception {
		Constructor<?> constructor = Class.forName("com.pelnenor.devices." + name).getDeclaredConstructor();
		constructor.setAccessible(true);
		NDMModuleV1Impl module = (NDMModuleV1Impl) constructor.newInstance();
		module.plugNative("", (short) 0x0104, hostInterface, Pointer.NULL);
		return module;
	}

	/**
	 * One test: the iris module keeps one camera controller for the process, bound to the first
	 * context it is given.
	 */
	@Test
	public void modulesPlugWithNoDeviceAndTheIrisModuleFindsTheCameraOnTheUsbHost() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the Suprema module wants an activity as the SDK context
		NCore.setContext(Robolectric.buildActivity(Activity.class).setup().get());
		// plugged as the plugin manager does, with host interface 1.4; without devices the module
		// never calls the host
		Memory hostInterface = new Memory(6 * Pointer.SIZE);
		hostInterface.clear();
		for (String name : SCANNER_MODULES) {
			NDMModuleV1Impl module = plug(name, hostInterface);
			assertEquals(name, 0, module.getDevices().size());
			module.unplugNative();
		}

		NDMModuleV1Impl iris = plug("irisscanners.iritech.iddk.NDMIriTechIriShield", hostInterface);
		UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 0x046D, 0xC31C, "SN"), true);
		assertEquals(0, iris.updateDeviceListInternal().size());
		shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x1F63, 0xF001, "SN"), true);
		List<NDMDevice> found = iris.updateDeviceListInternal();
		assertEquals(1, found.size());
		assertTrue(iris.getDeviceDisplayName(found.get(0).getHandle()).matches(".* IriShield M2120 #\\d+"));
		assertEquals(EnumSet.of(NDeviceType.IRIS_SCANNER), iris.getDeviceType(found.get(0).getHandle()));
	}

	/**
	 * The firmware data of an FDU06 sensor whose firmware memory is the array firmware, writing
	 * records of the given version.
	 */
	private static Fdu06FwData fdu06FwData(byte[] firmware, int version) {
		NCore.setContext(RuntimeEnvironment.getApplication());
		Fdu06ISensor sensor = new Fdu06ISensor() {
			@Override
			public long WriteFWData(int offset, byte[] data, int length, boolean write) {
				if (write) {
					System.arraycopy(data, 0, firmware, offset, length);
				} else {
					System.arraycopy(firmware, offset, data, 0, length);
				}
				return 0;
			}

			@Override
			public long WriteFWData(byte[] data, int length, boolean write) {
				return WriteFWData(0, data, length, write);
			}
		};
		return new Fdu06FwData(sensor, new byte[16], version);
	}

	private static Method fdu06Method(String name, Class<?>... types) throws Exception {
		Method method = Fdu06FwData.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method;
	}

	/** The field name of Fdu06FwData's nested class type. */
	private static Field fdu06Field(String type, String name) throws Exception {
		Field field = Class.forName("ValdaTor.Driver.Fdu06FwData$" + type).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The cross-point grid of data's firmware data. */
	private static Object[][] fdu06Points(Fdu06FwData data) throws Exception {
		return (Object[][]) fdu06Field("FW_DATA", "cross_points").get(data.GetFwData());
	}

	/** The x and y of each cross point, row by row. */
	private static float[] fdu06Coordinates(Object[][] points) throws Exception {
		Field x = fdu06Field("Point_", "x"), y = fdu06Field("Point_", "y");
		float[] coordinates = new float[31 * 27 * 2];
		for (int i = 0; i < 31 * 27; i++) {
			coordinates[2 * i] = x.getFloat(points[i / 27][i % 27]);
			coordinates[2 * i + 1] = y.getFloat(points[i / 27][i % 27]);
		}
		return coordinates;
	}

	/**
	 * An FDU06 sensor's firmware data keeps the sensor window as four little-endian shorts at
	 * offset 14; a window written there is read back. The sensor's firmware memory is an array.
	 */
	@Test
	public void theFdu06FirmwareDataWritesTheSensorWindowInItsLayoutAndReadsItBack() throws Exception {
		byte[] firmware = new byte[5044];
		Fdu06FwData fwData = fdu06FwData(firmware, Fdu06FwData.FW_DATA_VERSION_LATEST);
		Method write = fdu06Method("Write", int.class, int.class, int.class, int.class);
		Method read = fdu06Method("Read", int[].class, int[].class, int[].class, int[].class);
		assertTrue((Boolean) write.invoke(fwData, 100, 40, 260, 300));
		assertArrayEquals(new byte[] { 100, 0, 40, 0, 4, 1, 44, 1 }, Arrays.copyOfRange(firmware, 14, 22));
		int[] x = new int[1], y = new int[1], width = new int[1], height = new int[1];
		assertTrue((Boolean) read.invoke(fwData, x, y, width, height));
		assertArrayEquals(new int[] { 100, 40, 260, 300 }, new int[] { x[0], y[0], width[0], height[0] });
	}

	/**
	 * The cross points follow the window from offset 22, 6 bytes a point: x and y each as a
	 * little-endian short integer part and a byte of hundredths. A grid written there is read back.
	 */
	@Test
	public void theFdu06FirmwareDataWritesTheCrossPointsInTheirLayoutAndReadsThemBack() throws Exception {
		byte[] firmware = new byte[5044];
		Fdu06FwData fwData = fdu06FwData(firmware, Fdu06FwData.FW_DATA_VERSION_LATEST);
		Object[][] points = fdu06Points(fwData);
		Field x = fdu06Field("Point_", "x"), y = fdu06Field("Point_", "y");
		// point [i][j] at x j + 0.5, y i + 0.25, so the odd rows and columns are their neighbours' mean
		for (int i = 0; i < 31 * 27; i++) {
			x.setFloat(points[i / 27][i % 27], i % 27 + 0.5f);
			y.setFloat(points[i / 27][i % 27], i / 27 + 0.25f);
		}
		Method write = fdu06Method("Write", points.getClass());
		assertTrue((Boolean) write.invoke(fwData, (Object) points));
		// point [1][2], at 22 + 6 * 29
		assertArrayEquals(new byte[] { 2, 0, 50, 1, 0, 25 }, Arrays.copyOfRange(firmware, 196, 202));
		Method read = fdu06Method("Read", points.getClass());
		Object[][] readPoints = fdu06Points(fdu06FwData(firmware, Fdu06FwData.FW_DATA_VERSION_LATEST));
		assertTrue((Boolean) read.invoke(fwData, (Object) readPoints));
		assertArrayEquals(fdu06Coordinates(points), fdu06Coordinates(readPoints), 0);
		// a version 0x0100 record keeps the even rows and columns, 16 x 14 points, and a read
		// interpolates the others
		Fdu06FwData shortData = fdu06FwData(firmware, 0x0100);
		assertTrue((Boolean) write.invoke(shortData, (Object) points));
		readPoints = fdu06Points(fdu06FwData(firmware, 0x0100));
		assertTrue((Boolean) read.invoke(shortData, (Object) readPoints));
		assertArrayEquals(fdu06Coordinates(points), fdu06Coordinates(readPoints), 0);
		// and so does the read of the whole record, whose version field (offset 4) says 0x0100
		firmware[5] = 1;
		assertTrue((Boolean) fdu06Method("Read", boolean[].class, boolean.class).invoke(shortData, new boolean[1], false));
		assertArrayEquals(fdu06Coordinates(points), fdu06Coordinates(fdu06Points(shortData)), 0);
	}

	/**
	 * The record starts with a 10-byte header, little-endian: checksum, size and version (shorts)
	 * and a reserved int. A header written there is read back, and a checksum written over the
	 * record is found good when the record is read.
	 */
	@Test
	public void theFdu06FirmwareDataWritesTheHeaderAndChecksumInTheirLayoutAndReadsThemBack() throws Exception {
		byte[] firmware = new byte[5044];
		Fdu06FwData fwData = fdu06FwData(firmware, Fdu06FwData.FW_DATA_VERSION_LATEST);
		Constructor<?> newHeader = Class.forName("ValdaTor.Driver.Fdu06FwData$FW_DATA_INTERNAL_HEADER").getDeclaredConstructor();
		newHeader.setAccessible(true);
		Object header = newHeader.newInstance();
		Field checksum = fdu06Field("FW_DATA_INTERNAL_HEADER", "checksum"), size = fdu06Field("FW_DATA_INTERNAL_HEADER", "size"),
				version = fdu06Field("FW_DATA_INTERNAL_HEADER", "version"), reserved = fdu06Field("FW_DATA_INTERNAL_HEADER", "reserved");
		checksum.setShort(header, (short) 0x1234);
		size.setShort(header, (short) 5044);
		version.setShort(header, (short) Fdu06FwData.FW_DATA_VERSION_LATEST);
		reserved.setInt(header, 0x01020304);
		assertTrue((Boolean) fdu06Method("WriteHeader", header.getClass()).invoke(fwData, header));
		assertArrayEquals(new byte[] { 0x34, 0x12, (byte) 0xB4, 0x13, 0, 0x10, 4, 3, 2, 1 }, Arrays.copyOfRange(firmware, 0, 10));
		Object readHeader = newHeader.newInstance();
		assertTrue((Boolean) fdu06Method("ReadHeader", header.getClass()).invoke(fwData, readHeader));
		assertArrayEquals(new int[] { 0x1234, 5044, 0x1000, 0x01020304 }, new int[] { checksum.getShort(readHeader),
				size.getShort(readHeader), version.getShort(readHeader), reserved.getInt(readHeader) });
		// the checksum: the header for the version to write, then the CRC over the bytes after it
		assertTrue((Boolean) fdu06Method("WriteChecksum").invoke(fwData));
		boolean[] checksumOk = new boolean[1];
		assertTrue((Boolean) fdu06Method("Read", boolean[].class, boolean.class).invoke(fwData, checksumOk, false));
		assertTrue(checksumOk[0]);
		// size, version and exposure time (an int at offset 10) written one by one
		assertTrue((Boolean) fdu06Method("WriteSize", int.class).invoke(fwData, 1366));
		assertTrue((Boolean) fdu06Method("WriteVersion", short.class).invoke(fwData, (short) 0x0100));
		assertTrue((Boolean) fdu06Method("WriteExposureTime", int.class).invoke(fwData, 1000));
		assertArrayEquals(new byte[] { 0x56, 5, 0, 1 }, Arrays.copyOfRange(firmware, 2, 6));
		assertArrayEquals(new byte[] { (byte) 0xE8, 3, 0, 0 }, Arrays.copyOfRange(firmware, 10, 14));
	}

	/**
	 * The built-in microphone offers one format, mono 16-bit at 44100 Hz; another is refused and
	 * the current format stays.
	 */
	@Test
	public void theMicrophoneRefusesAFormatOutsideItsList() throws Exception {
		NCore.setContext(RuntimeEnvironment.getApplication());
		Constructor<?> constructor = Class.forName("com.pelnenor.devices.media.NDMAndroidMicrophoneDevice").getDeclaredConstructor();
		constructor.setAccessible(true);
		Object microphone = constructor.newInstance();
		Method setFormat = microphone.getClass().getMethod("setFormat", NMediaFormat.class);
		setFormat.setAccessible(true);
		// the stand-in clones no object, so the format is read from the field that getCurrentFormat clones
		Field currentFormat = microphone.getClass().getDeclaredField("currentFormat");
		currentFormat.setAccessible(true);
		NAudioFormat format = new NAudioFormat();
		format.setMediaSubtype(1);
		format.setBitsPerChannel(16);
		format.setChannelCount(1);
		format.setSampleRate(8000);
		InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> setFormat.invoke(microphone, format));
		assertTrue(refused.getCause() instanceof UnsupportedOperationException);
		assertEquals(44100, ((NAudioFormat) currentFormat.get(microphone)).getSampleRate());
	}

	/**
	 * A camera2 camera that reports no JPEG output size has no still format, so no current one.
	 */
	@Test
	public void aCamera2CameraWithoutStillSizesHasNoCurrentStillFormat() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NCore.setContext(context);
		CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		Constructor<?> constructor = NDMAndroid21ApiCameraDevice.class.getDeclaredConstructor(String.class);
		constructor.setAccessible(true);
		NDMAndroid21ApiCameraDevice camera = (NDMAndroid21ApiCameraDevice) constructor.newInstance("0");
		assertNull(camera.getCameraStillFormats());
		assertNull(camera.getCameraCurrentStillFormat());
	}

	/** A camera that refuses the parameters it is set, as a device camera refuses a size it lacks. */
	@Implements(Camera.class)
	public static class RefusingCamera extends ShadowCamera {
		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			throw new RuntimeException("setParameters failed");
		}
	}

	/**
	 * A legacy camera that refuses the capture's parameters does not start: the refusal is reported
	 * and the camera released.
	 */
	@Test
	@Config(shadows = RefusingCamera.class)
	public void aLegacyCameraRefusingTheParametersDoesNotStartCapturing() throws Exception {
		NCore.setContext(RuntimeEnvironment.getApplication());
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Constructor<?> constructor = Class.forName("com.pelnenor.devices.media.NDMAndroidCameraDevice").getDeclaredConstructor(int.class);
		constructor.setAccessible(true);
		Object camera = constructor.newInstance(0);
		Method start = camera.getClass().getMethod("startCapturing");
		Method capturing = camera.getClass().getMethod("isCapturing");
		Field opened = camera.getClass().getDeclaredField("camera");
		start.setAccessible(true);
		capturing.setAccessible(true);
		opened.setAccessible(true);
		// a format the camera lists, set as initialize would (the stand-in clones no object)
		for (String name : new String[] { "previewFormat", "pictureFormat" }) {
			NVideoFormat format = new NVideoFormat();
			format.setWidth(640);
			format.setHeight(480);
			format.setFrameRate(new NRational(15000, 1000));
			Field field = camera.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(camera, format);
		}
		InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> start.invoke(camera));
		assertEquals("setParameters failed", refused.getCause().getMessage());
		assertFalse((Boolean) capturing.invoke(camera));
		assertNull(opened.get(camera));
	}

	@Test
	public void theSupremaPermissionRequestEndsWhenTheAnswerComesBeforeItWaits() throws Exception {
		Context application = RuntimeEnvironment.getApplication();
		UsbDevice scanner = usbDevice("/dev/bus/usb/001/004", 0x16D1, 0x0406, "SN");
		// the system answers the request at once: its broadcast is delivered before the requesting
		// thread goes on to wait for it
		UsbManager usbManager = new UsbManager(application, null) {
			@Override
			public void requestPermission(UsbDevice device, PendingIntent intent) {
				CountDownLatch delivered = new CountDownLatch(1);
				application.registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent answer) {
						delivered.countDown();
					}
				}, new IntentFilter("com.android.biomini.USB_PERMISSION"));
				try {
					intent.send(application, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
							.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
					delivered.await();
				} catch (PendingIntent.CanceledException | InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		};
		shadowOf(usbManager).addOrUpdateUsbDevice(scanner, false);
		UsbDevicePermissionManager permissions = new UsbDevicePermissionManager(new ContextWrapper(application) {
			@Override
			public Object getSystemService(String name) {
				return Context.USB_SERVICE.equals(name) ? usbManager : super.getSystemService(name);
			}
		});
		Thread requesting = new Thread(() -> permissions.requestPermision(0x16D1, 0x0406));
		requesting.start();
		try {
			// broadcasts are delivered on the main thread
			for (int i = 0; i < 500 && requesting.isAlive(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				requesting.join(10);
			}
			assertFalse(requesting.isAlive());
		} finally {
			requesting.interrupt();
		}
	}

	/** Device ids as the system makes them from the device's name: bus * 1000 + address. */
	@Implements(UsbDevice.class)
	public static class NamedUsbDevice {
		@Implementation
		protected static int native_get_device_id(String name) {
			String[] parts = name.split("/");
			return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
		}
	}

	/**
	 * Two scanners attached: each capture takes its own scanner, whose serial number its device then
	 * reports. The stand-in scanners have no endpoint to read, so each capture ends in an error.
	 */
	@Test
	@Config(shadows = NamedUsbDevice.class)
	public void eachOfTwoSupremaScannersCapturesWithItsOwnScanner() throws Exception {
		NCore.setContext(Robolectric.buildActivity(Activity.class).setup().get());
		Memory hostInterface = new Memory(6 * Pointer.SIZE);
		hostInterface.clear();
		NDMModuleV1Impl suprema = plug("fscanners.suprema.biomini.NDMSupremaBioMini", hostInterface);
		UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/005", 0x16D1, 0x0406, "SN1005"), true);
		shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/006", 0x16D1, 0x0406, "SN1006"), true);
		List<NDMDevice> found = suprema.updateDeviceListInternal();
		assertEquals(2, found.size());
		for (NDMDevice device : found) {
			Pointer handle = device.getHandle();
			suprema.captureFScanner(handle, new NPropertyBag(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, null,
					true, 0, null, new NImage[1], 0, null, Pointer.NULL);
			assertEquals("SN" + suprema.getDeviceId(handle).replaceAll(".*#", ""), suprema.getDeviceSerialNumber(handle));
		}
		suprema.unplugNative();
	}

	@Test
	public void theIrisCameraOpenedWithPermissionAlreadyGrantedIsClosed() {
		Context context = RuntimeEnvironment.getApplication();
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x1F63, 0xF001, "SN"), true);
		UsbDeviceController controller = new UsbDeviceController(context, true);
		ArrayList<String> names = new ArrayList<String>();
		controller.scanDevices(names);
		controller.openDevice(names.get(0));
		int handle = controller.getFileDescriptor2(names.get(0));
		assertEquals(0, controller.closeDevice(handle));
		// closed: the handle is no longer one of the open connections
		assertEquals(-1, controller.closeDevice(handle));
	}

	@Test
	public void theFp300uReaderRefusesToCaptureBeforeItIsConnected() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NCore.setContext(context);
		System.loadLibrary("startekfp300u_jni");
		RalsanoFP300UNDK reader = new RalsanoFP300UNDK(context);
		assertThrows(RalsanoException.class, () -> reader.captureImage(new byte[308278]));
	}
}
