/*
 * Plugs a Suprema BioMini USB fingerprint scanner into the device manager as a single shared
 * module instance. plugInternal checks that the Android context is an Activity on API 19 or
 * higher, creates the permission manager and mBioMiniFactory, and then refreshes the device list.
 * updateDeviceListInternal rebuilds that list from attached USB devices of the Suprema vendor.
 * captureFScanner asks for USB access, registers the device with mBioMiniFactory and starts a
 * capture whose callback stores each frame and status on the device, then polls every 10 ms until
 * a final status. The module-wide mIsCapturing flag allows only one capture at a time across all
 * devices.
 */
package com.pelnenor.devices.fscanners.suprema.biomini;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public class NDMSupremaBioMini extends NDMModuleV1Impl{

	/**
	 * The getComponentVersion and getModuleVersion overrides report these four numbers unchanged.
	 */
	private static final int COMPONENT_VERSION_MAJOR = 10;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	
	private static final boolean DEBUG = false;
	private static final String TAG = "NDMSupremaBioMini";
	
	/**
	 * Created in plugInternal, so captureFScanner called before plugging fails on a null
	 * reference.
	 */
	private UsbDevicePermissionManager supremaUsbHost;
	
	/**
	 * isSupremaDevice compares only this vendor ID, so enumeration accepts every product from the
	 * vendor whatever its product ID.
	 */
	private static final int SUPREMA_VENDOR_ID = 5841;
	private static final int PRODUCT_ID = 1030;
	@SuppressWarnings("unused")
	private static final int PRODUCT_ID_SLIM = 1031;
	@SuppressWarnings("unused")
	private static final int PRODUCT_ID_PLUS = 1033;
	/**
	 * Applied horizontally and vertically to the blank start image and to every preview frame.
	 */
	private static final int SUPREMA_BIOMINI_DEFAULT_DPI = 500;

	private static final String MODULE_NAME = "NdmSupremaBioMini";
	private static final String MODULE_COPYRIGHT_YEARS = "2014-2018";	
	private static final String PLUGIN_NAME = "SupremaBioMini";
	private static final String NDM_SUPREMA_BIO_MINI_MAKE = "SupremaBioMini";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String DEVICE_MODEL = "Suprema BioMini";

	/**
	 * Created lazily by moduleOf under the class lock.
	 */
	private static NDMSupremaBioMini instance;
    /**
     * Static, so every device shares it; plugInternal sets it and unplugInternal closes it and
     * sets it to null.
     */
    private static com.suprema.a_2 mBioMiniFactory;
    
    /**
     * One flag for the whole module rather than per device: while it is set, a capture on any
     * device throws IllegalStateException.
     */
    private boolean mIsCapturing;
    /**
     * The same list object is cleared and refilled on each refresh.
     */
    private List<NDMDevice> devices = null;
       
    private NDMSupremaBioMini() {}
	 
    /**
     * Sets the flag that the capture loop polls, then waits for the capture's lock on captureEvent
     * before clearing it, so the flag stays set until that capture releases the lock.
     */
    private void cancel(NDMSupremaBioMiniDevice nDevice, Pointer pParam) {
		if (mIsCapturing) {
			nDevice.cancelCapturing = true;
			synchronized (nDevice.captureEvent) {
				nDevice.cancelCapturing = false;
			}
		} 
	}
    
    // Maps a BioMini SDK result code to an exception and reports it as the last error
    private void check(final com.suprema.c scanner, final int errorCode) {
    	// The message is fetched for every code, including 0, which raises nothing.
    	final String err = scanner.a(errorCode);
    	Throwable t = null;
    	// For example, code 4 gives IllegalArgumentException, code 15 gives Error, and an unlisted
    	// code such as 30 gives ExternalException carrying the code itself.
    	switch (errorCode) {
		case 0:
			t = null;
			break;
		case 2:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			t = new IllegalStateException(err);
			break;
		case 3:
			t = new UnsupportedOperationException(err);
			break;
		case 4:
			t = new IllegalArgumentException(err);
			break;
		case 14:
		case 15:
			t = new Error(err);
			break;
		case 1:
		case 10:
		case 11:
		case 12:
		case 13:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			t = new Exception(err);
			break;
		default:
			t = new ExternalException(errorCode, err);
			break;
		}
    	if (t != null) {
    		// Only non-zero codes get here; the throwable is recorded through NError.setLast and
    		// that result is passed to NResult.check.
    		NResult.check(NError.setLast(t));
    	}
    }
    
    private static boolean isSupremaDevice(int vid) {
    	return (vid == SUPREMA_VENDOR_ID);
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMSupremaBioMini();
		}

		return instance.getModule();
	}
    
    @Override
	public void cancelBiometricDevice(Pointer hDevice, Pointer pParam) {
		NDMSupremaBioMiniDevice device = NDMDevice.fromHandle(hDevice, NDMSupremaBioMiniDevice.class);
    	cancel(device, pParam);
	}

	@Override
	public NBiometricStatus captureFScanner( Pointer hDevice, NObject captureInfo, NFImpressionType impressionType, 
			NFPosition expectedPos, NFPosition[] detectedPos, boolean autoCapture, int timeout, NFAttributes[] attributes,
			NImage[] ppImage, int captureFlags, NDMInterfaceV1.FScannerPreview preview, Pointer pParam ) {
		NDMSupremaBioMiniDevice device = NDMDevice.fromHandle(hDevice, NDMSupremaBioMiniDevice.class);
		NBiometricStatus result = NBiometricStatus.NONE;
		// The callback stops updating once the status is OK or CANCELED, so resetting it to NONE
		// lets a repeated capture store new frames.
		device.status = result;
		captureInfo.setProperty("Fingers.CheckDetectObjectsCleared", false);
		
		// Blocks until the user answers the system permission prompt, unless access is already
		// granted.
		supremaUsbHost.requestPermision(device.getCapturingDevice().getVendorId(), device.getCapturingDevice().getProductId());
		// The factory keeps its scanners in the order they were first added, so a scanner that the
		// add appends is this device's, at the index the device then keeps.
		int added = 0;
		// Counts the scanners already registered: with two present, added ends at 2, and if the
		// add then fills index 2, this device keeps index 2. If nothing is appended, the index
		// from an earlier capture, or 0, stays.
		while (mBioMiniFactory.getDevice(added) != null) {
			added++;
		}
		mBioMiniFactory.addDevice(device.getCapturingDevice());
		if (mBioMiniFactory.getDevice(added) != null) {
			device.scannerIndex = added;
		}
		com.suprema.c scanner = mBioMiniFactory.getDevice(device.scannerIndex);
		device.setSerialNumber(scanner.l().b);
		int width = scanner.g();
		int height = scanner.h();
		// One byte per pixel for 8-bit grayscale with stride equal to width; filled with 255 so
		// the first preview shows a white frame.
		byte[] imageBuffer = new byte[width * height];
		Arrays.fill(imageBuffer, (byte)255);
		
    	NImage image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, width, height, width, width, ByteBuffer.wrap(imageBuffer));
    	image.setHorzResolution(SUPREMA_BIOMINI_DEFAULT_DPI);
    	image.setVertResolution(SUPREMA_BIOMINI_DEFAULT_DPI);

    	// These checks run after the permission request and scanner registration, so those steps
    	// happen even when the call throws.
    	if (!autoCapture)
    		throw new UnsupportedOperationException("Module does not support non-automatic capturing");

		if (mIsCapturing)
			throw new IllegalStateException("Scanner is already capturing");
		
		// The lock is held for the whole capture, which is what cancel waits on.
		synchronized (device.captureEvent) {
			mIsCapturing = true;
			// Stays true until the start call has passed check, so finally stops the scanner only
			// if capturing actually began.
			boolean exception = true;

			try {
				device.pCaptureParam = pParam;
				// The first preview gets the blank image with status NONE; its returned status is
				// later replaced by the polling loop.
				result = preview.preview(device, captureInfo, image, result, device.pCaptureParam);
				com.suprema.b callback = new com.suprema.b() {
	    			@Override
	    			public boolean onCaptureEx(Object sender, Bitmap bitmap, com.suprema.c.l info, com.suprema.c.e status) {
	    				// The frame is taken only while no final OK or CANCELED status is stored,
	    				// so an accepted image is not overwritten by later frames.
	    				if (device != null && device.status != NBiometricStatus.OK && device.status != NBiometricStatus.CANCELED) {
	    					NImage prevImage = NImage.fromBitmap(bitmap);
		        			prevImage.setVertResolution(SUPREMA_BIOMINI_DEFAULT_DPI);
		        			prevImage.setHorzResolution(SUPREMA_BIOMINI_DEFAULT_DPI);
		        			device.setImage(prevImage);
		        			// The preview handler may replace this status, and whatever it returns
		        			// is what the polling loop reads.
		        			device.status = status.a ? NBiometricStatus.OK : NBiometricStatus.OBJECT_NOT_FOUND;
		        			device.status = preview.preview(device, captureInfo, prevImage, device.status, pParam);
		        		}
	        			return true;
	        		}
	        	}; 
	        	// A non-zero result from starting the capture goes through check, so it reaches
	        	// the catch below and yields CAPTURE_ERROR.
	        	check(scanner, scanner.a(device.getCaptureOption(), callback));

	        	exception = false;
	        	
				// The cancel flag or a false e() result counts as CANCELED; otherwise the status
				// set by the callback is used. An interrupt is logged and polling goes on.
				while (true) {
					if (device.cancelCapturing || !scanner.e()) {
						result = NBiometricStatus.CANCELED;
					} else {
						result = device.status;
					}
					if (result.isFinal()) {
						break;
					}
					
					try {
						Thread.sleep(10);
					} catch (InterruptedException ex) {
						Log.e(TAG, ex.toString(), ex);
					}
				}
			} catch (Throwable t) {
				// Errors are logged, not rethrown; the method returns CAPTURE_ERROR.
				Log.e(TAG, t.getMessage(), t);
				result = NBiometricStatus.CAPTURE_ERROR;
			} finally {
				try {
					// Stop the scanner only if capturing was started
					if (!exception && scanner != null && scanner.e()) {
						check(scanner, scanner.f());
					}
					
					// On OK the image handle gets an extra reference before it goes out through
					// ppImage[0]; on any other status the slot is set to null.
					if (result != NBiometricStatus.OK) {
						ppImage[0] = null;
					} else {
						NObject.ref(device.getImage().getHandle());
						ppImage[0] = device.getImage();
					}
					
					mIsCapturing = false;
				} catch (Throwable t) {
					Log.e(TAG, t.toString(), t);
				}
			}
		}

		return result;
	}
	
	@Override
	protected void free(NDMDevice device) {
		// Freeing a device also cancels any capture that is running on it.
		if (device == null) {
			throw new NullPointerException("device");
		}
		
		NDMSupremaBioMiniDevice nDevice = (NDMSupremaBioMiniDevice)device;
		cancel(nDevice, nDevice.pCaptureParam);
	}
	
	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer hDevice) {
		return EnumSet.of(NBiometricType.FINGER);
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
	public String getDeviceDisplayName(Pointer hDevice) {
		return PLUGIN_NAME;
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMSupremaBioMiniDevice device = NDMDevice.fromHandle(pDevice, NDMSupremaBioMiniDevice.class);
		// Combines the plugin name with Android's USB device ID, for example "SupremaBioMini
		// #1002".
		return String.format("%s #%d", PLUGIN_NAME, device.getCapturingDevice().getDeviceId());
	}

	@Override
	public String getDeviceMake(Pointer hDevice) {
		return NDM_SUPREMA_BIO_MINI_MAKE;
	}

	@Override
	public String getDeviceModel(Pointer hDevice) {
		return DEVICE_MODEL;
	}

	@Override
	public String getDeviceSerialNumber(Pointer hDevice) {
		NDMSupremaBioMiniDevice device = NDMDevice.fromHandle(hDevice, NDMSupremaBioMiniDevice.class);
		return device.getSerialNumber();
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer hDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}
	
	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer hDevice) {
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
	protected void plugInternal(String arg) {
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		
		if (Build.VERSION.SDK_INT < 19) {
            throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
        }
		
		if (!(NCore.getContext() instanceof Activity)) {
			throw new IllegalArgumentException("NDMSupremaBioMini requres activity instance. "
					+ "Use NCore.setContext() to set activity for plugin");
		}
		
	    supremaUsbHost = new UsbDevicePermissionManager(NCore.getContext());
    	// onDeviceChange is empty, so hot-plug events are ignored and the list changes only
    	// through updateDeviceList.
    	mBioMiniFactory = new com.suprema.a_2(NCore.getContext(), (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE)) {
            @Override
            public void onDeviceChange(com.suprema.d.a_2 event, Object dev) {
            }
        };
		updateDeviceList();		
	}

	@Override
	protected void unplugInternal() {
		// The null check lets unplug run more than once.
		if (mBioMiniFactory != null) {
			mBioMiniFactory.close();
			mBioMiniFactory = null;
		}
	}
	
	@Override
	protected List<NDMDevice> updateDeviceListInternal() {
		if (devices == null)
			devices = new ArrayList<NDMDevice>();
				
		devices.clear();
		
		UsbManager usbMan = (UsbManager)NCore.getContext().getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> usbDevices = usbMan.getDeviceList();
		// Existing device objects are matched by USB device ID and kept, so their serial number
		// and scanner index carry over; devices that are no longer attached drop out of the list.
		for (UsbDevice usbDevice : usbDevices.values()) {
			boolean exist = false;
			if(isSupremaDevice(usbDevice.getVendorId())){
				for (NDMDevice nDevice : getDevices()) {
					if (nDevice instanceof NDMSupremaBioMiniDevice && 
							((NDMSupremaBioMiniDevice)nDevice).getCapturingDevice().getDeviceId() == usbDevice.getDeviceId()) {
						exist = true;
						devices.add(nDevice);
						break;
					} 
				}
				if (!exist) {
					devices.add(new NDMSupremaBioMiniDevice(usbDevice));
				}
			}	
		}
		
		return devices;
	}


	/**
	 * Holds per-device capture state; the capture thread and the callback read and write its
	 * fields.
	 */
	private final class NDMSupremaBioMiniDevice extends NDMDevice {
				
		private boolean cancelCapturing;
		/**
		 * Kept so that free can pass it to cancel.
		 */
		private Pointer pCaptureParam;
		
		/**
		 * Written by the capture callback and read by the polling loop in captureFScanner.
		 */
		private NBiometricStatus status = NBiometricStatus.NONE;
		private NImage image = null;
		private com.suprema.c.a_2 captureOption = null; 
		private UsbDevice capturingDevice = null;
		private String serialNumber = "";
		/**
		 * Index into mBioMiniFactory, set during capture; until then it is 0.
		 */
		private int scannerIndex = 0;
		/**
		 * Lock held by captureFScanner for the whole capture.
		 */
		private Object captureEvent = new Object(); 
		
		public UsbDevice getCapturingDevice() {
        	return capturingDevice;
        }
		
		public NImage getImage() {
			return image;
		}

		public com.suprema.c.a_2 getCaptureOption() {
			return captureOption;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public void setImage(NImage image) {
			this.image = image;
		}

		public void setSerialNumber(String serialNumber) {
			this.serialNumber = serialNumber;
		}
				
		NDMSupremaBioMiniDevice(UsbDevice capturingDevice) {
			this.capturingDevice = capturingDevice;
			// The options are built once per device and reused for every capture.
			this.captureOption = new com.suprema.c.a_2();
			this.captureOption.e = com.suprema.c.f.SHIGH;
			this.captureOption.b = true;
			this.captureOption.a = 0;
		}
	}
	
}
