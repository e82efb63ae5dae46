/*
 * Connects a USB fingerprint scanner to the device manager framework. plugInternal loads the
 * native library, creates the scanner API object and refreshes the device list.
 * updateDeviceListInternal wraps each matching USB device in an NDMRalsanoDevice and reuses
 * existing wrappers by device id. captureFScanner holds the device's captureEvent lock while it
 * connects and captures frames in a loop, passing each frame to the preview callback until the
 * callback returns a final status. cancel sets a flag that the loop checks on each pass, then
 * waits on the same lock until the capture ends.
 */
package com.pelnenor.devices.fscanners.ralsano;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.ralsano.fp300u.RalsanoFP300UNDK;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Plugin module for Ralsano USB fingerprint scanners. There is one instance, created by
 * moduleOf(); it keeps a single scanner API object that all devices share.
 */
public final class NDMRalsano extends NDMModuleV1Impl {

	private static final boolean DEBUG = false;

	private static final String MODULE_NAME = "NdmRalsano";
	private static final String MODULE_COPYRIGHT_YEARS = "2015-2018";
	private static final String PLUGIN_NAME = "Ralsano";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final int COMPONENT_VERSION_MAJOR = 10;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final String NDM_RALSANO_MAKE = "Ralsano 360u";
	private static String TAG = "NDMRalsano";

	/**
	 * Created lazily by moduleOf under the class lock and reused on every later call.
	 */
	private static NDMRalsano instance;

	/**
	 * Created in plugInternal, then closed and set to null in unplugInternal; every device wrapper
	 * uses this one object.
	 */
	private RalsanoFP300UNDK mScannerApi;

	/**
	 * Contains information about the device
	 */
	private final class NDMRalsanoDevice extends NDMDevice {

		/**
		 * Set when a capture starts; cancel acts only when the caller's capture parameter equals
		 * this one.
		 */
		protected Pointer pCaptureParam = null;

		private final UsbDevice device;
		private final int deviceId;
		private final int productId;
		private final int vendorId;
		/**
		 * Read by cancel and captureFScanner outside the capture lock, so it is volatile.
		 */
		private volatile boolean isCapturing = false;
		/**
		 * Set by cancel, checked by the capture loop on each pass, and reset by cancel once it
		 * gets the lock.
		 */
		private volatile boolean cancelCapturing;
		/**
		 * Held for the whole of a capture, so acquiring it from another thread waits for that
		 * capture to finish.
		 */
		protected Object captureEvent;

		/**
		 * Copies the identifiers once, so lookups and device-list matching later read these
		 * fields.
		 */
		NDMRalsanoDevice(UsbDevice device) {
			super();
			this.device = device;
			captureEvent = new Object();
			this.deviceId = device.getDeviceId();
			this.productId = device.getProductId();
			this.vendorId = device.getVendorId();
		}

	}


	@Override
	public void cancelBiometricDevice(Pointer handle, Pointer pCaptureParam) {
		cancel(NDMDevice.fromHandle(handle, NDMRalsanoDevice.class), pCaptureParam);
	}

	/**
	 * A stale parameter from a finished or different capture is ignored, and so is any call when
	 * nothing is capturing.
	 */
	private void cancel(NDMRalsanoDevice device, Pointer pCaptureParam) {
		if(device.isCapturing && pCaptureParam.equals(device.pCaptureParam)) {
			device.cancelCapturing = true;
			// Waits until the running capture releases the event
			synchronized (device.captureEvent) {
				device.cancelCapturing = false;
			}
		}
	}

	@Override
	public NBiometricStatus captureFScanner(final Pointer handle, final NObject parent,
	                                        final NFImpressionType impressionType,
	                                        final NFPosition suggestedPosition,
	                                        final NFPosition[] singleAllowedPosition, final boolean isForced, final int timeout,
	                                        final NFAttributes[] nFAttributes, final NImage[] image, final int width,
	                                        final NDMInterfaceV1.FScannerPreview fScannerPreview, final Pointer pCaptureParam) {
		NImage capturedImage = null;
		NBiometricStatus status = NBiometricStatus.NONE;
		NDMRalsanoDevice device = NDMDevice.fromHandle(handle, NDMRalsanoDevice.class);

		// Non-forced capture is rejected before any device state changes.
		if(!isForced) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}
		// A second capture on the same device is refused while the first one has isCapturing set.
		if(device.isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}

		boolean connected = false;
		synchronized (device.captureEvent) {
			parent.setProperty("Fingers.CheckDetectObjectsCleared", Boolean.valueOf(false));
			try {
				device.isCapturing = true;
				device.pCaptureParam = pCaptureParam;
				// The API is initialized and connected again for each capture. connected becomes
				// true only after connectDevice returns, so finally disconnects only a connection
				// that was made.
				mScannerApi.initialize();

				mScannerApi.connectDevice(device.device);
				connected = true;
				// One buffer holds a whole frame, header included, and every capture pass writes
				// into it.
				byte[] rawImage = new byte[308278];
				status = NBiometricStatus.OBJECT_NOT_FOUND;

				// On each pass the loop either reports CANCELED or captures once; a failed capture
				// leaves OBJECT_NOT_FOUND. The preview callback decides the status that ends the
				// loop.
				do {
					if(device.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else {
						status = NBiometricStatus.OBJECT_NOT_FOUND;
						boolean captureStatus = mScannerApi.captureImage(rawImage);
						if (captureStatus) {
							status = NBiometricStatus.OK;
						}
						// The image is built only on the first successful pass. The first decode
						// reads size and resolution from the bitmap header. The pixels are then
						// rewrapped as 8-bit grayscale with stride w, skipping the header and
						// palette up to the pixel data offset stored in the header, e.g.
						// 308278 - 1078 = 307200 bytes.
						if(captureStatus && capturedImage == null) {
							NBuffer buffer = new NBuffer(rawImage);
							capturedImage = NImage.fromMemory(buffer);
							int w = capturedImage.getWidth();
							int h = capturedImage.getHeight();
							float horzRes = capturedImage.getHorzResolution();
							float vertRes = capturedImage.getVertResolution();
							// The first decode is used only to read width, height and resolution,
							// and is disposed before the pixels are rewrapped.
							capturedImage.dispose();
							// The pixel data offset is read as a little-endian 32-bit value from
							// header bytes 10 to 13.
							int pixelOffset = (rawImage[10] & 0xFF) | ((rawImage[11] & 0xFF) << 8)
									| ((rawImage[12] & 0xFF) << 16) | ((rawImage[13] & 0xFF) << 24);
							NBuffer bmpBuffer = new NBuffer(rawImage, pixelOffset, rawImage.length - pixelOffset);
							// The stride equals the width, so each row is read as exactly w bytes.
							capturedImage = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, w, h, w, bmpBuffer);
							capturedImage.setHorzResolution(horzRes);
							capturedImage.setVertResolution(vertRes);
						}

						// Until a capture succeeds, the preview receives a null image together
						// with OBJECT_NOT_FOUND.
						status = fScannerPreview.preview(device, parent, capturedImage, status, pCaptureParam);
					}
				} while (!status.isFinal());

			} catch (RalsanoException e) {
				// Scanner errors are logged and then passed to the framework as its last error
				// through check.
				Log.e(TAG, e.getMessage(), e);
				check(e);
			} finally {
				// The caller gets an image only with OK. That image gets an extra reference on its
				// native handle before it is stored in image[0].
				if (status != NBiometricStatus.OK) {
					capturedImage = null;
				} else {
					NObject.ref(capturedImage.getHandle());
				}
				image[0] = capturedImage;
				if (connected) {
					Log.i(TAG, "Disconnecting");
					mScannerApi.disconnect();
				}
				// Cleared last, after disconnecting and while the lock is still held, so no new
				// capture starts before cleanup is done.
				device.isCapturing = false;
			}
		}
		return status;
	}


	@Override
	protected void free(final NDMDevice device) {
		// Cancels using the device's own capture parameter, so a running capture always matches
		// and free waits for it to end.
		if(device == null) {
			throw new NullPointerException("value");
		}
		final NDMRalsanoDevice dev = (NDMRalsanoDevice)device;
		cancel(dev, dev.pCaptureParam);
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(final Pointer handle) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public int getBiometricDeviceProductId(final Pointer handle) {
		return NDMDevice.fromHandle(handle, NDMRalsanoDevice.class).productId;
	}

	@Override
	public int getBiometricDeviceVendorId(final Pointer handle) {
		return NDMDevice.fromHandle(handle, NDMRalsanoDevice.class).vendorId;
	}

	@Override
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}

	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	@Override
	public String getDeviceDisplayName(final Pointer handle) {
		final NDMRalsanoDevice device = NDMDevice.fromHandle(handle, NDMRalsanoDevice.class);
		// Combines the fixed make with the USB device name.
		return String.format("%s %s", NDM_RALSANO_MAKE, device.device.getDeviceName());
	}

	@Override
	public String getDeviceId(final Pointer handle) {
		final NDMRalsanoDevice dev = NDMDevice.fromHandle(handle, NDMRalsanoDevice.class);
		// Adds the numeric USB device id in parentheses, which tells apart two scanners with the
		// same name.
		return String.format("%s %s (%s)", NDM_RALSANO_MAKE, dev.device.getDeviceName(), dev.device.getDeviceId());
	}

	@Override
	public String getDeviceMake(final Pointer handle) {
		return NDM_RALSANO_MAKE;
	}

	@Override
	public String getDeviceModel(final Pointer handle) {
		return NDMDevice.fromHandle(handle, NDMRalsanoDevice.class).device.getDeviceName();
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(final Pointer handle) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(final Pointer handle) {
		return new NFImpressionType[] {NFImpressionType.LIVE_SCAN_PLAIN};
	}

	@Override
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}

	@Override
	protected String getModuleName() {
		return MODULE_NAME;
	}

	@Override
	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}

	@Override
	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}

	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	protected void plugInternal(final String arg0) {
		try {
			String libPath = "/data/data/" + NCore.getContext().getPackageName() + "/lib/";
			if (NCore.getContext() == null) {
				throw new NullPointerException("Android context is not set. Use NCore.setContext()");
			}
			// KitKat is the lowest API level accepted.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				throw new UnsupportedOperationException("Android API Level is lower than minimum required API " +
						Build.VERSION_CODES.KITKAT);
			}
			System.loadLibrary("startekfp300u_jni");

			mScannerApi = new RalsanoFP300UNDK(NCore.getContext());
			// The device list is refreshed only after the scanner API object exists.
			updateDeviceList();
		} catch (Throwable th) {
			// Plugging failures are ignored
		}
	}

	@Override
	protected void unplugInternal() {
		// The API is closed only if plugging created it. Setting it to null makes a repeated
		// unplug do nothing.
		if (mScannerApi != null) {
			mScannerApi.close();
			mScannerApi = null;
		}
	}

	@Override
	protected List<NDMDevice> updateDeviceListInternal() {
		// Builds a new list of the scanners that are attached now. Wrappers are kept by deviceId,
		// so their handles and capture state survive a refresh. For example, with ids 1002 and
		// 1005 attached and a wrapper already made for 1002, the list holds the old 1002 wrapper
		// and a new one for 1005. Devices no longer attached are dropped.
		final List<NDMDevice> devices = new ArrayList<NDMDevice>();
		final UsbManager msr = (UsbManager)NCore.getContext().getSystemService(Context.USB_SERVICE);
		final Map<String, UsbDevice> usbDevices = msr.getDeviceList();
		for (final UsbDevice dev : usbDevices.values()) {
			// The scanner library decides which vendor and product ids count as supported.
			if(RalsanoFP300UNDK.isRalsanoDevice(dev.getVendorId(), dev.getProductId())) {
				boolean existingDevice = false;
				for (final NDMDevice existing : getDevices()) {
					if(existing instanceof NDMRalsanoDevice) {
						NDMRalsanoDevice starteDev = (NDMRalsanoDevice) existing;
						if (starteDev.deviceId == dev.getDeviceId()) {
							devices.add(existing);
							existingDevice = true;
							break;
						}
					}
				}
				if(!existingDevice) {
					devices.add(new NDMRalsanoDevice(dev));
				}
			}
		}
		return devices;
	}

	private static void check(Exception e) {
		// Records the exception as the framework's last error and passes that result to
		// NResult.check.
		NResult.check(NError.setLast(e));
	}

	/**
	 * Private, so moduleOf is the only way to create an instance.
	 */
	private NDMRalsano() {
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance. Returns that
	 * instance's framework module.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMRalsano();
		}
		return instance.getModule();
	}

}
