/*
 * Plugs a fingerprint reader module into the device framework: it enumerates readers through the
 * U.are.U reader collection, wraps each one in a device object, and captures fingerprint images on
 * request. Each reader call is posted as a message to one handler thread. The caller closes the
 * shared mSig, sends the message and blocks until handleMessage opens it again, and mRequestLock
 * lets only one such request run at a time. A capture runs initialize (USB permission), then open,
 * then loops over stream or capture requests, turning each frame's quality into a biometric status
 * for the preview listener until a final status comes back. plugInternal must run first, because
 * it creates the thread, the handler and the signal that every request uses.
 */
package com.pelnenor.devices.fscanners.digitalpersona.uareu;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbException;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHost;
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
import java.util.EnumSet;
import java.util.List;

/**
 * One module object exists per process; moduleOf creates it lazily and hands out its framework
 * module.
 */
public final class NDMDigitalPersonaUareU extends NDMModuleV1Impl {

	private static final boolean DEBUG = false;
	private static final String TAG = NDMDigitalPersonaUareU.class.getSimpleName();

	/**
	 * These are request codes carried in Message.what. handleRequest switches on them and throws
	 * AssertionError for any other value.
	 */
	private static final int INITIALIZE = 1;
	private static final int OPEN = 2;
	private static final int CLOSE = 3;
	private static final int START_STREAMING = 4;
	private static final int STOP_STREAMING = 5;
	private static final int GET_STREAM_IMAGE = 6;
	private static final int GRAB_IMAGE = 7;

	private static final String PLUGIN_NAME = "DigitalPersonaUareU";
	private static final String MODULE_COPYRIGHT_YEARS = "2013-2019";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String MODULE_NAME = "NdmDigitalPersonaUareU";
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final int COMPONENT_VERSION_MAJOR = 11;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final String NDM_DIGITALPERSONA_UAREU_MAKE = "Digital Persona U.are.U";

	private final static int MIN_FRAME_COUNT = 10;
	/**
	 * The same action string is used for the PendingIntent given to the permission request and for
	 * the IntentFilter of mUsbReceiver, so the permission answer broadcast reaches that receiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION";

	/**
	 * This flag is module-wide, not per device. captureFScanner sets it and finishCapture clears
	 * it. While it is true, another capture is refused and updateDeviceListInternal returns the
	 * current device list instead of enumerating readers again.
	 */
	private volatile boolean isCapturing = false;
	private static NDMDigitalPersonaUareU instance;

	/**
	 * These are all created in plugInternal and stay null until it runs. mSig is the one
	 * completion signal shared by every request.
	 */
	private HandlerThread apiThread;
	private LooperThread mThread;
	private ConditionVariable mSig;

	private final Object mRequestLock = new Object();

	/**
	 * This is re-created on each INITIALIZE that asks for permission. It is also the monitor the
	 * API thread waits on and the receiver notifies.
	 */
	private PendingIntent permissionIntent = null;
	/**
	 * The receiver writes this on the thread that delivers broadcasts, and the API thread reads it
	 * after waking, so it is volatile.
	 */
	private volatile boolean permissionGranted = false;
	/**
	 * Reads and writes of this flag happen inside the permissionIntent monitor, so the wait loop
	 * cannot miss the notify between its check and its wait.
	 */
	private boolean permissionAnswered = false;
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// A missing extra reads as false, so an answer without the flag counts as a
					// refusal.
					permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				}
			}

			// Wake up the API thread waiting for the permission answer
			synchronized (permissionIntent) {
				// The flag is set before notifyAll, so a waiter that checks the flag after the
				// notify still sees the answer and does not wait again.
				permissionAnswered = true;
				permissionIntent.notifyAll();
			}
		}
	};

	// ===========================================================
	// Constructors
	// ===========================================================

	private NDMDigitalPersonaUareU() {
	}

	// Runs all reader calls on the API thread; the calling thread waits on mSig until the request is done
	class LooperThread extends Handler {
		/**
		 * The handler is bound to apiThread's looper, so handleMessage and every reader call run
		 * on that thread.
		 */
		LooperThread(Looper looper) {
			super(looper);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void handleMessage(Message msg) {
			try {
				handleRequest(msg);
			} finally {
				// Releases the caller even when a request raises an error
				mSig.open();
			}
		}

		@SuppressWarnings("synthetic-access")
		private void handleRequest(Message msg) {
			// handleMessage releases the caller once every case has ended, also on an error.
			switch (msg.what) {
			case INITIALIZE:
				NDMDigitalPersonaUareUDevice deviceInit = (NDMDigitalPersonaUareUDevice) msg.obj;
				// Only the first INITIALIZE for a device asks for permission. Once it is marked
				// initialized, later captures pass straight through.
				if (!deviceInit.isInitialized()) {
					Reader readerInit = deviceInit.getReader();
					permissionIntent = PendingIntent.getBroadcast(NCore.getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
					IntentFilter filterInit = new IntentFilter(ACTION_USB_PERMISSION);
					NCore.getContext().registerReceiver(mUsbReceiver, filterInit);
					permissionGranted = false;
					permissionAnswered = false;
					try {
						// The reader description's name identifies the USB device to the
						// permission helper. A false result means permission is not yet held, and
						// the thread waits below for the receiver's answer.
						boolean havePermission = DPFPDDUsbHost.DPFPDDUsbCheckAndRequestPermissions(NCore.getContext(),
								permissionIntent,
								readerInit.GetDescription().name);
						if (!havePermission) {
							synchronized (permissionIntent) {
								try {
									// Any broadcast matching the filter wakes this wait, whether
									// permission was granted or not. The device is then marked
									// initialized only if permission was granted.
									while (!permissionAnswered)
										permissionIntent.wait();
								} catch (InterruptedException e) {
									// If the thread is interrupted, the wait ends and
									// permissionGranted keeps whatever value it has, which may
									// still be false.
									Log.e(TAG, "Thread was interrupted while waiting for device permission.", e);
								}
							}
						}
						// For example, permission already held gives true, while permission asked
						// for and refused gives false, so the following OPEN reports Not
						// Initialized.
						deviceInit.setInitialized(havePermission || permissionGranted);
					} catch (DPFPDDUsbException e) {
						// A permission helper error is only logged, and the device stays
						// uninitialized.
						Log.e(TAG, e.getMessage(), e);
					}
				}
				break;
			case OPEN:
				NDMDigitalPersonaUareUDevice deviceOpen = (NDMDigitalPersonaUareUDevice) msg.obj;
				// The device must be initialized and not yet open. Opening twice only logs a
				// warning.
				if (deviceOpen.isInitialized() && !deviceOpen.isDeviceOpened()) {
					Reader readerOpen = deviceOpen.getReader();
					try {
						readerOpen.Open(Reader.Priority.EXCLUSIVE);
						int[] resolutions = readerOpen.GetCapabilities().resolutions;
						// This keeps the largest resolution the reader offers. For example,
						// resolutions {500, 1000} with imageResolution 0 end at 1000. The value is
						// never lowered, so reopening keeps the largest value seen so far.
						for (int res : resolutions) {
							if (deviceOpen.getImageResolution() < res) {
								deviceOpen.setImageResolution(res);
							}
						}
						deviceOpen.setDeviceOpened(true);
					} catch (UareUException e) {
						NDMDigitalPersonaUareU.check(e);
					}
				} else {
					if (!deviceOpen.isInitialized()) {
						Log.e(TAG, "Device is not initialised");
						// The error is recorded with NError.setLast and passed to NResult.check,
						// the same route check() uses for reader errors. handleMessage's finally
						// still releases the waiting caller.
						NResult.check(NError.setLast(new IllegalStateException("Not Initialized")));
					} else {
						Log.w(TAG, "Device is already opened");
					}
				}
				break;
			case CLOSE:
				NDMDigitalPersonaUareUDevice deviceClose = (NDMDigitalPersonaUareUDevice) msg.obj;
				// Close is attempted only on an initialized, open device, and only a successful
				// Close clears the opened flag.
				if (deviceClose.isInitialized() && deviceClose.isDeviceOpened()) {
					try {
						Reader readerClose = deviceClose.getReader();
						readerClose.Close();
						deviceClose.setDeviceOpened(false);
					} catch (UareUException e) {
						NDMDigitalPersonaUareU.check(e);
					}
				} else {
					if (!deviceClose.isInitialized()) {
						Log.e(TAG, "Device is not initialized");
						NResult.check(NError.setLast(new IllegalStateException("Not initialised")));
					} else {
						Log.w(TAG, "Device is not oppened");
					}
				}
				break;
			case START_STREAMING:
				// The streaming cases do not look at the initialized or opened flags.
				// captureFScanner posts them only after initialize and openDevice.
				NDMDigitalPersonaUareUDevice startStreamDevice = (NDMDigitalPersonaUareUDevice) msg.obj;
				Reader readerStart = startStreamDevice.getReader();
				try {
					readerStart.StartStreaming();
				} catch (UareUException e) {
					NDMDigitalPersonaUareU.check(e);
				}
				return;
			case STOP_STREAMING:
				NDMDigitalPersonaUareUDevice stopStramDevice = (NDMDigitalPersonaUareUDevice) msg.obj;
				Reader readerStop = stopStramDevice.getReader();
				try {
					readerStop.StopStreaming();
				} catch (UareUException e) {
					NDMDigitalPersonaUareU.check(e);
				}
				return;
			case GET_STREAM_IMAGE:
				NDMDigitalPersonaUareUDevice streamImageDevice = (NDMDigitalPersonaUareUDevice) msg.obj;
				// The result is cleared first, so a failed read leaves null. The caller then
				// treats it as no new frame.
				streamImageDevice.setCaptureResult(null);
				try {
					Reader readerStreamImage = streamImageDevice.getReader();
					// Frames are requested in ANSI 381-2004 format at the resolution chosen during
					// OPEN.
					streamImageDevice.setCaptureResult(readerStreamImage.GetStreamImage(
							Fid.Format.ANSI_381_2004, Reader.ImageProcessing.IMG_PROC_DEFAULT, streamImageDevice.getImageResolution()));
				} catch (UareUException e) {
					NDMDigitalPersonaUareU.check(e);
				}
				return;
			case GRAB_IMAGE:
				NDMDigitalPersonaUareUDevice grabImageDevice = (NDMDigitalPersonaUareUDevice) msg.obj;
				grabImageDevice.setCaptureResult(null);
				try {
					Reader readerGrabImage = grabImageDevice.getReader();
					grabImageDevice.setCaptureResult(readerGrabImage.Capture(Fid.Format.ANSI_381_2004,
							Reader.ImageProcessing.IMG_PROC_DEFAULT, grabImageDevice.getImageResolution(), -1));
				} catch (UareUException e) {
					// After cancel has called CancelCapture, the exception from the interrupted
					// Capture is expected and is not reported.
					if (!grabImageDevice.cancelCapturing) {
						NDMDigitalPersonaUareU.check(e);
					}
				}
				return;
			default:
				throw new AssertionError("Unrecognized message");
			}
		}
	}

	/**
	 * This holds per-reader state. The framework passes a handle to each callback, and
	 * NDMDevice.fromHandle recovers the object from it.
	 */
	private final class NDMDigitalPersonaUareUDevice extends NDMDevice {

		// ===========================================================
		// Private fields
		// ===========================================================

		private final String serialNumber;
		private final String model;
		private final int vendorId;
		private final int productId;

		private final Reader reader;

		/**
		 * cancel writes this from another thread, and the capture loops and the GRAB_IMAGE error
		 * path read it, so it is volatile.
		 */
		private volatile boolean cancelCapturing;
		/**
		 * This holds the userState of the running capture. cancel acts only when its scenario
		 * pointer equals this value.
		 */
		private Pointer pCaptureParam;
		/**
		 * A capture holds this monitor from start to return, so cancel and free lock it to wait
		 * until the capture has ended.
		 */
		private Object captureEvent;

		/**
		 * These three fields and captureResult are written only by handleRequest on the API
		 * thread. Requesters read them after mSig.block returns.
		 */
		private boolean initialized = false;
		private boolean deviceOpened = false;
		private int imageResolution = 0;

		private Reader.CaptureResult captureResult = null;

		// ===========================================================
		// Constructors
		// ===========================================================

		NDMDigitalPersonaUareUDevice(Reader reader) {
			this.reader = reader;

			// The description is read once, here. The serial number is the key
			// updateDeviceListInternal uses to match readers to existing devices.
			this.serialNumber = reader.GetDescription().serial_number;
			this.model = reader.GetDescription().id.product_name;
			this.vendorId = reader.GetDescription().id.vendor_id;
			this.productId = reader.GetDescription().id.product_id;

			this.captureEvent = new Object();
		}

		// ===========================================================
		// Getter & Setter
		// ===========================================================

		public String getSerialNumber() {
			return this.serialNumber;
		}

		public String getModel() {
			return this.model;
		}

		public int getVendorId() {
			return this.vendorId;
		}

		public int getProductId() {
			return this.productId;
		}

		public Reader getReader() {
			return this.reader;
		}

		public int getImageResolution() {
			return this.imageResolution;
		}

		public void setInitialized(boolean initialized) {
			this.initialized = initialized;
		}

		public boolean isInitialized() {
			return this.initialized;
		}

		public void setDeviceOpened(boolean deviceOpened) {
			this.deviceOpened = deviceOpened;
		}

		public boolean isDeviceOpened() {
			return this.deviceOpened;
		}

		public void setCaptureResult(Reader.CaptureResult captureResult) {
			this.captureResult = captureResult;
		}

		public Reader.CaptureResult getCaptureResult() {
			return this.captureResult;
		}

		/**
		 * Both capability checks ask the reader each time instead of caching the answer.
		 */
		public boolean isCanStream() {
			return this.reader.GetCapabilities().can_stream;
		}

		public boolean isCanCapture() {
			return this.reader.GetCapabilities().can_capture;
		}

		public void setImageResolution(int imageResolution) {
			this.imageResolution = imageResolution;
		}

	}

	// ===========================================================
	// Public static method
	// ===========================================================

	public static synchronized NModule moduleOf() {
		// moduleOf is synchronized, so concurrent first calls still create only one instance.
		if (instance == null) {
			instance = new NDMDigitalPersonaUareU();
		}
		return instance.getModule();
	}

	// ===========================================================
	// Methods for/from superclass/interfaces
	// ===========================================================

	@Override
	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}

	@Override
	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}

	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	@Override
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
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
	public String getDeviceMake(Pointer bioDevice) {
		return NDM_DIGITALPERSONA_UAREU_MAKE;
	}

	@Override
	public String getDeviceModel(Pointer bioDevice) {
		NDMDigitalPersonaUareUDevice dev = (NDMDigitalPersonaUareUDevice) NDMDevice.fromHandle(bioDevice, NDMDigitalPersonaUareUDevice.class);
		return dev.getModel();
	}

	@Override
	public String getDeviceSerialNumber(Pointer bioDevice) {
		NDMDigitalPersonaUareUDevice dev = (NDMDigitalPersonaUareUDevice) NDMDevice.fromHandle(bioDevice, NDMDigitalPersonaUareUDevice.class);
		return dev.getSerialNumber();
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer bioDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public String getDeviceId(Pointer bioDevice) {
		NDMDigitalPersonaUareUDevice dev = (NDMDigitalPersonaUareUDevice) NDMDevice.fromHandle(bioDevice, NDMDigitalPersonaUareUDevice.class);
		// For model M and serial S this gives "Digital Persona U.are.U M (S)".
		return String.format("%s %s (%s)", NDM_DIGITALPERSONA_UAREU_MAKE, dev.getModel(), dev.getSerialNumber());
	}

	@Override
	public String getDeviceDisplayName(Pointer bioDevice) {
		NDMDigitalPersonaUareUDevice dev = (NDMDigitalPersonaUareUDevice) NDMDevice.fromHandle(bioDevice, NDMDigitalPersonaUareUDevice.class);
		return String.format("%s %s", NDM_DIGITALPERSONA_UAREU_MAKE, dev.getModel());
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer bioDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public void cancelBiometricDevice(Pointer bioDevice, Pointer scenario) {
		NDMDigitalPersonaUareUDevice dev = (NDMDigitalPersonaUareUDevice) NDMDevice.fromHandle(bioDevice,
				NDMDigitalPersonaUareUDevice.class);
		// The scenario pointer is compared with the userState of the running capture, so only that
		// capture is cancelled.
		cancel(dev, scenario);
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
	public int getBiometricDeviceProductId(Pointer device) {
		return NDMDevice.fromHandle(device, NDMDigitalPersonaUareUDevice.class).getProductId();
	}

	@Override
	public int getBiometricDeviceVendorId(Pointer device) {
		return NDMDevice.fromHandle(device, NDMDigitalPersonaUareUDevice.class).getVendorId();
	}

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer fscanner) {
		return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	protected void unplugInternal() {
		// This stops the API thread's looper, so requests posted afterwards are no longer handled.
		apiThread.quit();
	}

	@Override
	public NBiometricStatus captureFScanner(Pointer device, NObject nbiometric, NFImpressionType impressionType, NFPosition position,
			NFPosition[] positions, boolean detectPresence, int impressionCount, NFAttributes[] attributes, NImage[] images,
			int maxClasses, NDMInterfaceV1.FScannerPreview listener, Pointer userState) {
		NDMDigitalPersonaUareUDevice dev = (NDMDigitalPersonaUareUDevice) NDMDevice.fromHandle(device, NDMDigitalPersonaUareUDevice.class);
		NBiometricStatus status = NBiometricStatus.NONE;

		// Only capture with presence detection is supported.
		if (!detectPresence)
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		// isCapturing is module-wide, so a capture running on any reader refuses this one.
		if (isCapturing)
			throw new IllegalStateException("Scanner is already capturing");

		// captureEvent stays held until the method returns, and cancel and free wait on it.
		synchronized (dev.captureEvent) {
			nbiometric.setProperty("Fingers.PerformDetection", true);
			isCapturing = true;
			dev.pCaptureParam = userState;
			// initialize may block until the user answers the USB permission request. If
			// permission is refused, openDevice reports the uninitialized state.
			initialize(dev);
			openDevice(dev);

			NImage image = null;

			try {
				// Streaming is preferred when the reader supports it. Otherwise each iteration
				// makes one blocking Capture call.
				if (dev.isCanStream()) {
					startStreaming(dev);
					do {
						// cancel sets this flag and stops streaming, and the loop then reports
						// CANCELED to the listener.
						if (dev.cancelCapturing) {
							status = NBiometricStatus.CANCELED;
						} else {
							Reader.CaptureResult capturedImage = getStreamImage(dev);
							if (null != capturedImage) {
								if (capturedImage.image != null) {
									// Only the first view is used, and it is built as an 8-bit
									// grayscale image tagged with the resolution chosen during
									// OPEN.
									Fid.Fiv fiv = capturedImage.image.getViews()[0];
									image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, fiv.getWidth(), fiv.getHeight(), fiv.getWidth(), fiv.getWidth(),
											ByteBuffer.wrap(fiv.getImageData()));
									image.setHorzResolution(dev.getImageResolution());
									image.setVertResolution(dev.getImageResolution());
								}
								status = qualityToNBiometricStatus(capturedImage.quality);
							}
						}
						// The listener gets each frame with its status and returns the status to
						// continue with. The loop ends once that status is final. When no frame
						// arrives, image still holds the previous frame.
						status = listener.preview(dev, nbiometric, image, status, userState);
					} while (!status.isFinal());
					stopStreaming(dev);
				} else if (dev.isCanCapture()) {
					// When a frame comes back, each iteration blocks in grabImage for one Capture
					// call, with the same status and listener handling as the streaming loop.
					do {
						if (dev.cancelCapturing) {
							status = NBiometricStatus.CANCELED;
						} else {
							Reader.CaptureResult capturedImage = grabImage(dev);
							if (null != capturedImage) {
								if (capturedImage.image != null) {
									Fid.Fiv fiv = capturedImage.image.getViews()[0];
									image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, fiv.getWidth(), fiv.getHeight(), fiv.getWidth(), fiv.getWidth(),
											ByteBuffer.wrap(fiv.getImageData()));
									image.setHorzResolution(dev.getImageResolution());
									image.setVertResolution(dev.getImageResolution());
								}

								status = qualityToNBiometricStatus(capturedImage.quality);
							}
						}
						status = listener.preview(dev, nbiometric, image, status, userState);
					} while (!status.isFinal());
				} else {
					throw new IllegalStateException("Device can not stream nor capture");
				}
			} finally {
				// Only an OK result hands an image out. The extra reference on its handle is taken
				// for the caller receiving it through images[0].
				if (status != NBiometricStatus.OK) {
					image = null;
				} else {
					NObject.ref(image.getHandle());
				}
				images[0] = image;
				// This runs even when the loop throws, so isCapturing is always cleared.
				finishCapture(dev, false);
			}

			return status;
		}
	}

	// ===========================================================
	// Private methods
	// ===========================================================

	private static void check(UareUException ex) {
		// A reader error becomes a framework error. Listed codes map to standard Java exception
		// types, and any other code becomes an ExternalException carrying the raw code and the
		// original exception. Each one gets its message from getErrorMessage.
		int errorCode = ex.getCode();
		String errMsg = getErrorMessage(errorCode);
		final Exception e;
		switch (errorCode) {
		case 96075786:
			e = new UnsupportedOperationException(errMsg);
			break;
		case 96075787:
		case 96075788:
		case 96075807:
			e = new Exception(errMsg);
			break;
		case 96075789:
		case 96075796:
		case 96075797:
			e = new IllegalArgumentException(errMsg);
			break;
		case 96075806:
			e = new IllegalStateException(errMsg);
			break;
		default:
			e = new ExternalException(-90, errorCode, errMsg, ex);
			break;
		}
		// Reader errors reach the framework through this call, as in the rest of the module.
		NResult.check(NError.setLast(e));
	}

	private static String getErrorMessage(int code) {
		// Any code not listed here gets the generic unknown-error message.
		switch (code) {
		case 96075786:
			return "Requested feature/function not implemented";
		case 96075787:
			return "The function failed";
		case 96075788:
			return "No data is available";
		case 96075789:
			return "The memory allocated is not big enough for the data which is expected";
		case 96075796:
			return "Invalid parameter";
		case 96075797:
			return "Reader handle is not valid";
		case 96075806:
			return "The API call cannot be completed because another call is in progress";
		case 96075807:
			return "The reader is not working properly";
		default:
			return "Unknown Digital Persona U.are.U error occured";
		}
	}

	private void cancel(NDMDigitalPersonaUareUDevice dev, Pointer pCaptureParam) {
		if (dev != null) {
			// This acts only while a capture runs and the scenario pointer equals the one it
			// started with. A null pointer never matches.
			if (isCapturing && pCaptureParam != null && pCaptureParam.equals(dev.pCaptureParam)) {
				dev.cancelCapturing = true;

				try {
					if (dev.isInitialized()) {
						if (dev.isCanStream()) {
							// A streaming reader is stopped through the request queue, which only
							// waits for the current frame request. A capture-only reader is
							// cancelled by calling CancelCapture directly on this thread. A queued
							// request would wait behind the blocking Capture, because grabImage
							// holds mRequestLock until Capture returns.
							stopStreaming(dev);
						} else if (dev.isCanCapture()) {
							dev.getReader().CancelCapture();
						}
					}
				} catch (UareUException e) {
					Log.e(TAG, e.getMessage(), e);
					// The error is logged and then reported through the same route as reader
					// errors on the API thread.
					check(e);
				}
			}

			// Waits until the running capture has left its synchronized block
			synchronized (dev.captureEvent) {
				// The flag is reset so the next capture starts uncancelled. The reset also runs
				// when no capture matched.
				dev.cancelCapturing = false;
			}
		}
	}

	private NBiometricStatus qualityToNBiometricStatus(Reader.CaptureQuality quality) {
		// Any quality not listed below returns NONE.
		NBiometricStatus status = NBiometricStatus.NONE;
		switch (quality) {
		case CANCELED:
			status = NBiometricStatus.CANCELED;
			break;
		case FAKE_FINGER:
			status = NBiometricStatus.SPOOF_DETECTED;
			break;
		case FINGER_OFF_CENTER:
			status = NBiometricStatus.BAD_POSITION;
			break;
		case FINGER_TOO_HIGH:
			status = NBiometricStatus.TOO_NORTH;
			break;
		case FINGER_TOO_LEFT:
			status = NBiometricStatus.TOO_WEST;
			break;
		case FINGER_TOO_LOW:
			status = NBiometricStatus.TOO_SOUTH;
			break;
		case FINGER_TOO_RIGHT:
			status = NBiometricStatus.TOO_EAST;
			break;
		case GOOD:
			status = NBiometricStatus.OK;
			break;
		case NO_FINGER:
			status = NBiometricStatus.OBJECT_NOT_FOUND;
			break;
		case SCAN_SKEWED:
			status = NBiometricStatus.TOO_SKEWED;
			break;
		case SCAN_TOO_FAST:
			status = NBiometricStatus.TOO_FAST;
			break;
		case SCAN_TOO_LONG:
			status = NBiometricStatus.TOO_LONG;
			break;
		case SCAN_TOO_SHORT:
			status = NBiometricStatus.TOO_SHORT;
			break;
		case SCAN_TOO_SLOW:
			status = NBiometricStatus.TOO_SLOW;
			break;
		case SCAN_WRONG_DIRECTION:
			status = NBiometricStatus.WRONG_DIRECTION;
			break;
		case TIMED_OUT:
			status = NBiometricStatus.TIMEOUT;
			break;
		case READER_DIRTY:
			status = NBiometricStatus.CLEANING_NEEDED;
			break;
		}
		return status;
	}

	private void finishCapture(NDMDigitalPersonaUareUDevice device, boolean errorWhileCapturing) {
		if (device == null) {
			throw new NullPointerException("device");
		}

		// Clearing the flag lets another capture start and re-enables reader enumeration.
		isCapturing = false;
	}

	@Override
	protected void plugInternal(String pluginName) {
		// Every permission request and reader lookup uses NCore.getContext(), so it is checked
		// first.
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // Android API Level lower than 19
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API " + Build.VERSION_CODES.KITKAT);
		}
		// The signal, thread and handler must exist before updateDeviceList and before any request
		// method posts to mThread.
		mSig = new ConditionVariable();
		apiThread = new HandlerThread("th");
		apiThread.start();
		mThread = new LooperThread(apiThread.getLooper());
		updateDeviceList();
	}

	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}

		NDMDigitalPersonaUareUDevice dev = (NDMDigitalPersonaUareUDevice) value;

		// Any capture this device runs is cancelled with its own capture pointer, and this waits
		// on captureEvent until the capture ends. Then the reader is closed if the device was
		// initialized.
		cancel(dev, dev.pCaptureParam);
		if (dev.isInitialized()) {
			closeDevice(dev);
		}
	}

	private void initialize(NDMDigitalPersonaUareUDevice device) {
		// Every request follows the same pattern: close, post, block. Closing before posting keeps
		// block() from returning early on an open left by an earlier request. All requests share
		// one mSig, so they are serialized on mRequestLock and only one can be in flight at a time.
		synchronized (mRequestLock) {
			mSig.close();
			mThread.obtainMessage(INITIALIZE, device).sendToTarget();
			mSig.block();
		}
	}

	private void openDevice(NDMDigitalPersonaUareUDevice device) {
		synchronized (mRequestLock) {
			mSig.close();
			mThread.obtainMessage(OPEN, device).sendToTarget();
			mSig.block();
		}
	}

	private void closeDevice(NDMDigitalPersonaUareUDevice device) {
		synchronized (mRequestLock) {
			mSig.close();
			mThread.obtainMessage(CLOSE, device).sendToTarget();
			mSig.block();
		}
	}

	private void startStreaming(NDMDigitalPersonaUareUDevice device) {
		synchronized (mRequestLock) {
			mSig.close();
			mThread.obtainMessage(START_STREAMING, device).sendToTarget();
			mSig.block();
		}
	}

	private void stopStreaming(NDMDigitalPersonaUareUDevice device) {
		synchronized (mRequestLock) {
			mSig.close();
			mThread.obtainMessage(STOP_STREAMING, device).sendToTarget();
			mSig.block();
		}
	}

	private Reader.CaptureResult getStreamImage(NDMDigitalPersonaUareUDevice device) {
		synchronized (mRequestLock) {
			mSig.close();
			mThread.obtainMessage(GET_STREAM_IMAGE, device).sendToTarget();
			mSig.block();
			// The result is read while mRequestLock is still held, so no other request can
			// overwrite captureResult first.
			return device.getCaptureResult();
		}
	}

	private Reader.CaptureResult grabImage(NDMDigitalPersonaUareUDevice device) {
		synchronized (mRequestLock) {
			mSig.close();
			mThread.obtainMessage(GRAB_IMAGE, device).sendToTarget();
			mSig.block();
			// As with stream images, the result is read under the lock. It is null if Capture
			// failed or was cancelled.
			return device.getCaptureResult();
		}
	}

	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		List<NDMDevice> list = new ArrayList<NDMDevice>();
		try {
			// While a capture runs, the current list is returned unchanged, so readers are not
			// enumerated again in the middle of a capture.
			if (isCapturing) {
				list = getDevices();
			} else {
				ReaderCollection readers = UareUGlobal.GetReaderCollection(NCore.getContext().getApplicationContext());
				readers.GetReaders();
				if (readers.size() != 0) {
					for (Reader reader : readers) {
						boolean existingDev = false;
						List<NDMDevice> devices = getDevices();
						for (NDMDevice dev : devices) {
							if (dev instanceof NDMDigitalPersonaUareUDevice) {
								// Readers are matched by serial number. For example, readers A and
								// B with an existing device A give [existing A, new B]. A device
								// whose reader is gone is left out of the returned list.
								if (((NDMDigitalPersonaUareUDevice) dev).getSerialNumber().equals(reader.GetDescription().serial_number)) {
									existingDev = true;
									list.add(dev);
									break;
								}
							}
						}

						if (!existingDev) {
							list.add(new NDMDigitalPersonaUareUDevice(reader));
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any failure is logged, and whatever was collected so far is returned, possibly an
			// empty list.
			Log.e(TAG, t.toString(), t);
		}
		return list;
	}

}
