/*
 * Provides the base for fingerprint sensor drivers that talk to the device through an
 * SGUsbInterface. Subclasses supply open, capture, brightness and firmware operations, while this
 * class holds the shared settings and error state and wraps the common USB control requests.
 * selectDevice finds an attached device with a matching vendor and product ID and records it on
 * the interface, and the control helpers then send standard or vendor requests over whatever
 * connection that interface holds. Most methods return a long status: 0 for success, 2 for a
 * failed transfer and 3 for a bad argument. Several of them also store that status in m_ErrorCode
 * for getError.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

public abstract class ISensor {
	
	/**
	 * Nothing in this class assigns the field, so it stays 0 unless a subclass sets it.
	 */
	public long HowToDetectFinger()
	{
		return m_howToDetectFinger;
	}
	
	/**
	 * With write, the first 15 bytes of sncode are sent to the device; otherwise 15 bytes are read
	 * into sncode. Either way sncode needs at least 15 elements.
	 */
	public long ReadWriteSN(byte[] sncode, boolean write)
	{
		if (write)
			return this.vxdWriteSerialNum(sncode);
		else
			return this.vxdReadSerialNum(sncode);
	}

	
	 public abstract long WriteFWData(int offset, byte[] aPayload,
			int aLength, boolean erase);

	 public abstract long WriteFWData(byte[] aPayload, int aLength, boolean erase);
	 
	 public abstract long getDeviceInfo(DeviceInfoParam deviceInfo);

	/**
	 * Fetches the 18-byte USB device descriptor with a standard GET_DESCRIPTOR request (0x80
	 * device-to-host, request 0x06, value 0x100 for descriptor type 1, index 0) and unpacks it
	 * field by field. Returns 2 when the transfer reports an error, else 0.
	 */
	protected long getDeviceDescriptor(USBDeviceDescriptor devicedescriptor) {

		long result = 0;
		byte[] sbuffer = new byte[18];

		result = getSGUsbInterface().fduUSBControlMessage(0x80, 0x06, 0x100, 0x0, sbuffer, 18);

		// Check for any errors encountered.
		if (result < 0) {
			return 2L;
		}

		devicedescriptor.bLength = sbuffer[0];
		devicedescriptor.bDescriptorType = sbuffer[1];
		// Convert the two byte-array into short values.
		devicedescriptor.bcdUSB = sbuffer[3];
		// Multi-byte fields arrive little-endian. The high byte is shifted up, and the low byte is
		// masked with 0xFF so its sign bit does not spread. For example, bytes 0x00 and 0x02 at
		// offsets 2 and 3 give 0x0200.
		devicedescriptor.bcdUSB = (short) ((devicedescriptor.bcdUSB << 8) | (sbuffer[2] & 0xFF));
		devicedescriptor.bDeviceClass = sbuffer[4];
		devicedescriptor.bDeviceSubClass = sbuffer[5];
		devicedescriptor.bDeviceProtocol = sbuffer[6];
		devicedescriptor.bMaxPacketSize0 = sbuffer[7];

		// Convert the two byte-array into short values.
		devicedescriptor.idVendor = sbuffer[9];
		// For example, 0x62 at offset 8 and 0x11 at offset 9 give 0x1162, the vendor ID that
		// selectDevice matches.
		devicedescriptor.idVendor = (short) ((devicedescriptor.idVendor << 8) | (sbuffer[8] & 0xFF));
		// Convert the two byte-array into short values.
		devicedescriptor.idProduct = sbuffer[11];
		devicedescriptor.idProduct = (short) ((devicedescriptor.idProduct << 8) | (sbuffer[10] & 0xFF));
		// Convert the two byte-array into short values.
		devicedescriptor.bcdDevice = sbuffer[13];
		devicedescriptor.bcdDevice = (short) ((devicedescriptor.bcdDevice << 8) | (sbuffer[12] & 0xFF));

		devicedescriptor.iManufacturer = sbuffer[14];
		devicedescriptor.iProduct = sbuffer[15];
		devicedescriptor.iSerialNumber = sbuffer[16];
		devicedescriptor.bNumConfigurations = sbuffer[17];

		return 0;
	}

	/**
	 * Returns the descriptor's bcdDevice as the firmware version, or 0 when the descriptor read
	 * fails, so a failed read looks the same as a version of 0.
	 */
	protected long getFirmwareVersion() {
		USBDeviceDescriptor ddesc = new USBDeviceDescriptor();
		long result = getDeviceDescriptor(ddesc);
		if (result != 0) {
			return 0;
		} else {
			return ddesc.bcdDevice;
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// Member variables
	// ---------------------------------------------------------------------------------------------------
	protected int m_Contrast;
	protected int m_Brightness;
	protected int m_ExpGain;
	/**
	 * When false, setLedOnEx sends an off request whatever the caller asked.
	 */
	protected boolean m_UseSensor_LED;
	/**
	 * Cached IR LED state, used by setIRLedOn and reported by getStatusOfIRLed; this class never
	 * changes it.
	 */
	protected boolean m_bTurnOnIRLed;
	/**
	 * When false, vxdGetFakeDetectionLevel sends no request and returns the default level.
	 */
	protected boolean m_bIRLedPopulated;
	protected boolean m_AutoOnFlag;
	protected byte[] m_ImageBuffer; // local buffer to store image (for dump
									// mode)
	protected long m_ErrorCode;
	protected long m_howToDetectFinger;
	

	protected static final int USB = 957;

	protected static final int SG_DEV_FDU03 = 4;
	protected static final int SG_DEV_FDU04 = 5;
	protected static final int SG_DEV_FDU05 = 6;
	protected static final int SG_DEV_FDU06 = 7;
	protected static final int SG_DEV_FDU07 = 8;
	protected static final int SG_DEV_FDU07A = 7;

	protected static final int VXD_SENSOR_CHIP_TYPE_UNKNOWN = 0;
	protected static final int VXD_SENSOR_CHIP_TYPE_PO3130 = 1;
	protected static final int VXD_SENSOR_CHIP_TYPE_PO3130_REV1 = 2;
	protected static final int VXD_SENSOR_CHIP_TYPE_POA030R = 4;
	protected static final int VXD_SENSOR_CHIP_TYPE_SIDO020A = 5;
	protected static final int VXD_SENSOR_CHIP_TYPE_ST77A = 6;

	protected static final int FAKE_DETECTION_LEVEL_1 = 1;
	protected static final int FAKE_DETECTION_LEVEL_DEFAULT = FAKE_DETECTION_LEVEL_1;

	/**
	 * Product IDs that selectDevice pairs with VALDATOR_USB_VID.
	 */
	public static final int VALDATOR_U20_PID = 0x2200;
	public static final int VALDATOR_UPx_PID = 0x2201;
	public static final int VALDATOR_U10_PID = 0x2203;
	public static final int VALDATOR_SDU03P_PID = 0x1000;
	public static final int VALDATOR_SDU04P_PID = 0x2000;
	public static final int VALDATOR_U10A_PID = 0x2303;

	private static final int VALDATOR_USB_VID = 0x1162;

	protected static final int MAX_BRIGHTNESS = 100;
	protected static final int MAX_DEVS = 10;
	private static final String TAG = "ValdaTor.Driver.ISensor";
	
    private Context m_AppCtx=null;

    protected void finalize() throws Throwable {
    	mSGUsbInterface = null;
    	m_ImageBuffer = null;
    	super.finalize();
    }


	// ---------------------------------------------------------------------------------------------------
	// Public Interface
	// ---------------------------------------------------------------------------------------------------
	public abstract long openDevice(long devName);

	/**
	 * No separate reset is done; this just reopens with the same argument.
	 */
	public long resetDevice(long devName) {
		return openDevice(devName);
	}

	public abstract long close();

	public abstract long closeDevice();

	public long getError() {
		return m_ErrorCode;
	}

	/**
	 * Only the upper bound is checked. A value above 100 returns 3 and leaves m_ErrorCode as it
	 * was. Any other value, negatives included, goes to setBrightnessEx with checkLed set, and the
	 * result becomes the last error.
	 */
	public long setBrightness(int aBrightness) {
		if (aBrightness > ISensor.MAX_BRIGHTNESS)
			return 3L;
		m_ErrorCode = setBrightnessEx(aBrightness, true);
		return m_ErrorCode;
	}

	public long setLedOn(boolean on) {
		return setLedOnEx(on);
	}

	/**
	 * The base sends nothing and returns 4; a subclass may override it.
	 */
	protected long resetCMOSImager() {
		return 4L;
	}

	/**
	 * Switches the sensor LED with vendor request 0x11 (0x40 host-to-device), value 1 or 0.
	 * Returns 2 when there is no interface. When no device is selected, nothing is sent and 0 is
	 * returned. Any nonzero transfer status is folded to 2.
	 */
	protected long setLedOnEx(boolean on) {
		boolean turnOn = on;

		if (getSGUsbInterface() == null) {
			m_ErrorCode = 2L;
			return 2L;
		}

		m_ErrorCode = 0;
		if (!m_UseSensor_LED)
			turnOn = false;
		int value = turnOn ? 1 : 0;
		
		if (getSGUsbInterface().getDevice() != null)
			m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(
					0x40, 0x11, value, 0, null, 0);

		if (m_ErrorCode != 0)
			m_ErrorCode = 2L;

		return m_ErrorCode;
	}

	public void setSGUsbInterface(SGUsbInterface _SGUsbInterface){
		mSGUsbInterface = _SGUsbInterface;
	}
	
	public SGUsbInterface getSGUsbInterface(){
		return mSGUsbInterface;
	}  
	/**
     * Keep instance of SGUSBInterface
     */
    private SGUsbInterface mSGUsbInterface = new SGUsbInterface();
	
    public Context getApplicationContext(){
		return m_AppCtx;
	}
	
    public void setApplicationContext(Context appCtx)
    {
		m_AppCtx = appCtx;
	}
    
	public abstract long getImage(byte[] buffer);

	public abstract long getImageEx(byte[] buffer, long timeoutEnable,
			long timeout, long quality);

	public abstract long captureImage(byte[] buffer, boolean autoLedOn,
			boolean blocked, int[] imagequality, int[] nfiqvalue,
			boolean[] templatequality);

	public abstract long captureImage(byte[] buffer, boolean blocked,
			int[] imageresbuffer, int[] imagesize, boolean[] minutiaebuffer);
	
	public abstract void writeData(byte Command, byte Param);

	public abstract long setBrightnessEx(int brightness, boolean checkLed);

	public abstract long setExposureEx(long gain, long timeExpLed);

	/**
	 * Reapplies the cached IR LED flag through setIRLedOnEx, which returns 4 in this base.
	 */
	protected long setIRLedOn() {
		return setIRLedOnEx(m_bTurnOnIRLed);
	}

	protected long setIRLedOnEx(boolean on) {
		return 4L;
	}

	/**
	 * Reports the cached flag rather than reading the device. A null array returns 3 and nothing
	 * is written.
	 */
	protected long getStatusOfIRLed(boolean[] on) {
		long dwError = 0;
		if (on == null)
			dwError = 3L;
		if (dwError == 0)
			on[0] = m_bTurnOnIRLed;
		return dwError;
	}

	public abstract long getStatusOfTouchChip(boolean[] result);

	public abstract long dumpFrame();

	/**
	 * Vendor request 0x25 (0xC0 device-to-host) fills a 30-byte buffer in which the serial sits in
	 * the even bytes. Bytes 0, 2, ..., 28 become serialnum[0] to serialnum[14].
	 */
	protected long vxdReadSerialNum(byte[] serialnum) {
		long result = 0;
		byte i = 0;
		byte[] bsnBuff = new byte[2 * 15];

		result = (long) getSGUsbInterface().fduUSBControlMessage(0xC0,
				0x25, 0x0, 0x0, bsnBuff, 30);

		if (result < 0)
			return 2L;

		for (i = 0; i < 15; i++)
			serialnum[i] = bsnBuff[2 * i];

		return 0;
	}

	/**
	 * Uses the same layout as the read: serialnum[i] goes to offset 2*i and the odd bytes stay 0,
	 * so serialnum[1] lands at offset 2. All 30 bytes are then sent with vendor request 0x25.
	 */
	protected long vxdWriteSerialNum(byte[] serialnum) {
		long result = 0;
		int i = 0;
		byte[] bsnBuff = new byte[2 * 15];

		for (i = 0; i < 30; i++)
			bsnBuff[i] = 0;

		for (i = 0; i < 15; i++)
			bsnBuff[2 * i] = serialnum[i];

		result = (long) getSGUsbInterface().fduUSBControlMessage(0x40,
				0x25, 0x0, 0x0, bsnBuff, 30);

		if (result < 0)
			return 2L;

		return 0;
	}

	/**
	 * Reads one byte with vendor request 0x31 and returns it as a signed value. Falls back to
	 * FAKE_DETECTION_LEVEL_DEFAULT (1) when no IR LED is populated or the request fails.
	 */
	protected int vxdGetFakeDetectionLevel() {
		byte[] buffer = new byte[4];
		long result = 0;
		if (m_bIRLedPopulated) {
			result = (long) getSGUsbInterface().fduUSBControlMessage(0xC0,
					0x31, 0x0, 0x0, buffer, 1);
			if (result == 0)
				return (int) buffer[0];
		}
		return ISensor.FAKE_DETECTION_LEVEL_DEFAULT;
	}

	/**
	 * True only for a firmware value of exactly 4.
	 */
	protected boolean vxdIsIRLedPopulated(long Firmware) {
		return ((Firmware == 4) ? true : false);
	}

	/**
	 * Sends the low 32 bits of the exposure time as four bytes, most significant first, with
	 * vendor request 0x40. For example, 0x00012345 goes out as 00 01 23 45. Any nonzero status
	 * becomes 51.
	 */
	protected long vxdSetExposureByCommand(long ExposureTime) {
		byte[] bParam = new byte[4];
		long result = 0;
		bParam[0] = (byte) ((ExposureTime & 0xFF000000) >> 24);
		bParam[1] = (byte) ((ExposureTime & 0x00FF0000) >> 16);
		bParam[2] = (byte) ((ExposureTime & 0x0000FF00) >> 8);
		bParam[3] = (byte) (ExposureTime & 0x000000FF);

		result = (long) getSGUsbInterface().fduUSBControlMessage(0x40,
				0x40, 0x0, 0x0, bParam, 4);

		if (result != 0)
			return 51L;
		else
			return 0;
	}

	/**
	 * Sends vendor request 0x12 with value 1 or 0 and keeps the status in m_ErrorCode. It does not
	 * update m_bTurnOnIRLed.
	 */
	protected long vxdSetIrLedOn(boolean iron) {
		m_ErrorCode = (long) getSGUsbInterface().fduUSBControlMessage(
				0x40, 0x12, (iron ? 1 : 0), 0x0, null, 0);
		return m_ErrorCode;
	}

	/**
	 * Sends vendor request 0x1 with no data; a nonzero status becomes 2.
	 */
	protected long vxdStartSendingImage() {
		long val;

		val = (long) getSGUsbInterface().fduUSBControlMessage(0x40, 0x1,
				0x0, 0x0, null, 0);

		if (val != 0) {
			return 2L;
		} else {
			return 0;
		}
	}

	/**
	 * Works like vxdStartSendingImage but uses request 0x2.
	 */
	protected long vxdStopSendingImage() {
		long val;

		val = (long) getSGUsbInterface().fduUSBControlMessage(0x40, 0x2,
				0x0, 0x0, null, 0);

		if (val != 0) {
			return 2L;
		} else {
			return 0;
		}
	}

	/**
	 * Picks the first attached device with the ValdaTor vendor ID whose product ID fits the
	 * requested code: 4 SDU03P, 5 SDU04P, 6 U20, 7 UPx, 8 U10, 9 U10A, or 255 for any of them.
	 * HashMap order is unspecified, so with 255 and several sensors attached the choice is not
	 * fixed. This only records the device and opens no connection. Returns 55 when nothing
	 * matches.
	 */
	public long selectDevice(long device) {
		// ---------------------------------------
		// find USB device and attached
		UsbManager usbManager = this.getSGUsbInterface().getUsbManager();
		// getUsbManager returns whatever setUsbManager stored, so setUsbManager must run before
		// this.
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		
		// a device value of 255 accepts any supported sensor
		if (deviceList.size() > 0) {
			for (int i = 0; i < deviceList.size(); i++) {
				UsbDevice usbDevice = (UsbDevice) deviceList.values().toArray()[i];
				int pid = usbDevice.getProductId();

				// Each branch needs the requested code or 255, the vendor ID, and its own product
				// ID. For example, device 8 with product 0x2203 takes the U10 branch.
				if (((device == SG_DEV_FDU03) || (device == 255))
						&& (VALDATOR_USB_VID == usbDevice.getVendorId())
						&& (VALDATOR_SDU03P_PID == pid)) {
					Log.d(TAG, "Found SDU03P");
				}
				else if (((device == SG_DEV_FDU04) || (device == 255))
						&& (VALDATOR_USB_VID == usbDevice.getVendorId())
						&& (VALDATOR_SDU04P_PID == pid)) {
					Log.d(TAG, "Found SDU04P");
				}
				else if (((device == 6) || (device == 255))
						&& (VALDATOR_USB_VID == usbDevice.getVendorId())
						&& (VALDATOR_U20_PID == pid)) {
					Log.d(TAG, "Found U20");
				}
				else if (((device == 7) || (device == 255))
						&& (VALDATOR_USB_VID == usbDevice.getVendorId())
						&& (VALDATOR_UPx_PID == pid)) {
					Log.d(TAG, "Found UPx");
				} else if (((device == 8) || (device == 255))
						&& (VALDATOR_USB_VID == usbDevice.getVendorId())
						&& (VALDATOR_U10_PID == pid)) {
					Log.d(TAG, "Found U10");
				} else if (((device == 9) || (device == 255))
						&& (VALDATOR_USB_VID == usbDevice.getVendorId())
						&& (VALDATOR_U10A_PID == pid)) {
					Log.d(TAG, "Found U10");
				} else {
					// A device that fits no branch is skipped so that later entries are still
					// tried.
					continue;
				}
				
				// The device field in SGUsbInterface is static, so every SGUsbInterface instance
				// now sees this device.
				getSGUsbInterface().setDevice(usbDevice);
				m_ErrorCode = 0;
				return 0;
			}
		}
		// Also reached when the device list is empty.
		m_ErrorCode = 55L;
		return 55L;
	}
}
