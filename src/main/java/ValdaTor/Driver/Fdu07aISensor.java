/*
 * Drives a USB fingerprint sensor: sensor registers are written one byte at a time through a
 * vendor control request, frames come back through bulk reads, and native routines build
 * brightness tables, post-process frames and score image quality. openDevice checks the product id
 * and then runs initDevice, which goes in a fixed order: sensor register setup, device info and
 * serial, firmware data, native init, frame window, gain and brightness tables, fake detector and
 * smart-capture setup, then initial brightness. The shared m_imageInfo holds frame and image
 * geometry plus buffers, and every read and capture path uses it. getImage and getImageEx go
 * through m_pSmartCapture3, which exists only after initDevice gets that far. close undoes all of
 * this and ends the native instance.
 */
package ValdaTor.Driver;

import com.alcorlink.alcorlinkfingerprint.CameraFinder;
import com.alcorlink.alcorlinkfingerprint.CameraHelper;
import com.alcorlink.camera.AlCameraDevice;
import com.alcorlink.camera.AlFrame;

import java.io.File;
import java.io.FileOutputStream;

public class Fdu07aISensor extends ISensor
{
	/**
	 * Log tag passed to every SGLog call in this class.
	 */
	private static final String TAG = "ValdaTor.Driver.Fdu07ISensor";

	private static final int NUM_INTGTIME = 20;
	private static final int MAX_DEVS = 10;

	// module
	private static final int I2C_DEVID_SENSOR = 0x37;
	/**
	 * The three defaults below are copied into m_imageInfo by the constructor.
	 */
	private static final int DEFAULT_CONTRAST = 0;
	private static final int DEFAULT_BRIGHTNESS = 50;
	private static final int DEFAULT_GAIN = 0;

	// config
	private static final int SN_LEN = 15;

	// register address
	private static final int I2C_EXPO_H = 0x30;
	private static final int I2C_EXPO_L = 0x31;

	/**
	 * Brightness runs from 0 to this value, so the brightness-to-exposure table m_dwBrightnesses
	 * has 101 entries.
	 */
	private static final int MAX_BRIGHTNESS = 100;
	private static final int MAX_GET_IMAGE_EX_WIDTH = 1280;
	private static final int MAX_GET_IMAGE_EX_HEIGHT= 1024;

	/**
	 * MIN_GAIN and MAX_GAIN seed m_nMinGain and m_nMaxGain; SetGainTable spreads that range over
	 * MAX_GAIN_TABLE entries.
	 */
	private static final int MIN_GAIN = 0;
	private static final int MAX_GAIN = 60;
	private static final int MAX_GAIN_TABLE = 50;
	private static final int MAX_GAIN_8 = 70;

	/**
	 * SetFrameWindowPos mirrors X coordinates against this width.
	 */
	private static final int SRC_WIDTH = 1280;
	private static final int SRC_HEIGHT = 720;

	// FU10 background image
	private static final int FU10_BACKGROUND_IMAGE_WIDTH = 110;
	private static final int U10_BACKGROUND_IMAGE_HEIGHT = 126;
	private static final int U10_IMAGE_WIDTH = 252;
	private static final int U10_IMAGE_HEIGHT = 330;

	// GC1034 sensor
	private static final int GC1034_ARRAY_SIZE = 76800;
	/**
	 * Default raw frame size; 1280 x 480 gives a 614400-byte frameBuffer in setImageInfo.
	 */
	private static final int GC1034_FRAME_WIDTH = 1280;
	private static final int GC1034_FRAME_HEIGHT = 480;
	private static final int GC1034_I2C_DEVID_SENSOR = 0x37;
	/**
	 * Default output image size; 252 x 330 gives 83160-byte image and background buffers.
	 */
	private static final int GC1034_IMAGE_WIDTH = 252;
	private static final int GC1034_IMAGE_HEIGHT = 330;
	private static final int GC1034_MAX_IMAGE_WIDTH = 1280;
	private static final int GC1034_MAX_IMAGE_HEIGHT = 480;
	private static final int GC1034_START_X = 0;
	private static final int GC1034_START_Y = 0;

	private static final int I2C_ADDRMODE_BYTE = 0;
	private static final int I2C_ADDRMODE_WORD = 1;

	/**
	 * Only GA_HDW_H and GA_HDW_L are written, on page 3 in SetWindowRegister.
	 */
	private static final int GA_HDW_H		= 0x43;
	private static final int GA_HDW_L		= 0x44;
	private static final int GA_HDS_H		= 0x41;
	private static final int GA_HDS_L		= 0x42;
	private static final int GA_VDH_H		= 0x47;
	private static final int GA_VDH_L		= 0x48;
	private static final int GA_VDS_H		= 0x45;
	private static final int GA_VDS_L		= 0x46;

	/**
	 * vxdWriteFWData sends firmware data in chunks of at most 4096 bytes.
	 */
	private static final int MAX_ONETIME_CONTROL_DATA_LENGTH = 0x1000;
	// Firmware data address offset (EEPROM)
	private static final int SEEPROM_ADDR_FIRMWARE_DATA = 0x2000;

	/* For libjnisgfdu07.so */
	static {
		// Static initialization runs before any instance field, so the native methods are bound by
		// the time the field initializer below calls Open.
		System.loadLibrary("jnisgfdu07");
	}

	/**
	 * Field initializers run before the constructor body, so the native instance is created before
	 * initMembers runs; this holds the return code of that create call.
	 */
	public long jniLoadStatus = Open();

	/**
	 * initMembers has to come first because it allocates m_imageInfo, which setImageInfo copies
	 * into. The CMOS type of 6 set here replaces the 0 that initMembers sets, and the transfer
	 * params are built again with the same packet size.
	 */
	public Fdu07aISensor()
	{
		initMembers();
		m_nDeviceModel = 8;
		m_nCmosType = 6;
		m_i2cParams = new I2C_PARAMS();
		m_i2cParams.nDeviceId = I2C_DEVID_SENSOR;
		m_transferParams = new TRANSFER_PARAMS();
		m_transferParams.dwTransferSize = GC1034_ARRAY_SIZE;

		// Only the scalar fields matter here; setImageInfo works out both sizes from width times
		// height and allocates new buffers instead of using the null ones.
		FP_IMAGE_INFO imageInfo = new FP_IMAGE_INFO();
		imageInfo.dwBrightness			= DEFAULT_BRIGHTNESS;
		imageInfo.dwContrast			= DEFAULT_CONTRAST;
		imageInfo.dwGain				= DEFAULT_GAIN;
		imageInfo.dwDPI					= 500;
		imageInfo.frameBuffer			= null;
		imageInfo.imageBuffer			= null;
		imageInfo.dwFrameWidth			= GC1034_FRAME_WIDTH;
		imageInfo.dwFrameHeight			= GC1034_FRAME_HEIGHT;
		imageInfo.dwImageWidth			= GC1034_IMAGE_WIDTH;
		imageInfo.dwImageHeight			= GC1034_IMAGE_HEIGHT;
		setImageInfo(imageInfo);
		m_UseSensor_LED = true;
	}

	/**
	 * Sends the current frame window in m_imageInfo to the sensor. Always returns 0, so any
	 * register failure inside is not passed on.
	 */
	private long   InitDeviceEx() {

		long ErrorCode = 0;

		SetFrameWindowPos((int)m_imageInfo.dwFrameX, (int)m_imageInfo.dwFrameY, (int)m_imageInfo.dwFrameWidth, (int)m_imageInfo.dwFrameHeight);

		return ErrorCode;
	}

	private FP_IMAGE_INFO m_imageInfo;
	private int m_nDeviceModel;
	private int m_nCmosType;
	I2C_PARAMS m_i2cParams;
	TRANSFER_PARAMS m_transferParams;
	DeviceInfoParam m_deviceInfo2;

	private native void BlcPixelCompensation(	//Backlight compensation
			byte[] baBuffer,			//The pixels buffer(by reference).
			int nWidth,					//(image's) width.
			int nHeight,				//(image's) height.
			long nThreshold				//The threshold.
	);
	private native void IprocUtilUnsharpMask(
			int width,
			int height,
			byte byPixelData[]);

	/**
	 * Returns a quality score that getImageEx compares against a threshold clamped to 0..100.
	 */
	private native int IprocUtilCheckImageQuality2(
			int width, // const int width
			int height, // const int height
			byte byPixelData[]);

	/**
	 * Order matters. The gain table comes first. The brightness table reads firmware data, so
	 * ReadFirmwareData must already have run. The fake detector needs the image size and the
	 * serial read by getDeviceInfo. The detail block is built last. Each step runs only if the
	 * previous one returned SGFDX_ERROR_NONE. The smart-capture object is created only while the
	 * field is null, so a repeated init keeps the existing object.
	 */
	private long CreateSmartCaptureObj()
	{
		long ErrorCode;

		SetGainTable();
		ErrorCode = SetBrightnessTable(m_nDeviceModel, m_nCmosType);
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			ErrorCode = m_pFakeDetector.initialize(this, m_nDeviceModel, m_nCmosType, m_imageInfo.dwImageWidth,
					m_imageInfo.dwImageHeight, m_nFakeDetectionLevel, m_deviceInfo2.deviceSN, false);
		}
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			ErrorCode = SetSmartCaptureDetails();
		}
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE && m_pSmartCapture3 == null)
		{
			m_pSmartCapture3 = new SmartCapture3Fdu07(m_pFakeDetector, m_pSc3Details);
		}
		return ErrorCode;
	}

	// Debug helper: writes a buffer to the download folder
	private void DumpFile2(String fileName, byte[] data)
	{
		// Creates the file if it is missing and writes the whole buffer from the start; the method
		// reports nothing back to the caller.
		try {
			File file = new File("/sdcard/Download/" + fileName);
			file.createNewFile();
			FileOutputStream stream = new FileOutputStream(file);
			stream.write(data, 0, data.length);
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads through vxdWriteLedData with bWrite false, which makes it a GET request for 4 bytes
	 * into a 5-byte buffer. Only on success are the first four bytes copied into backLedValues; on
	 * failure the caller's array is left untouched and the transfer code is returned.
	 */
	private long GetBackLedValueEEPROM(byte[] backLedValues)
	{
		byte[] ledData = new byte[5];
		long ErrorCode = vxdWriteLedData(ledData, false);
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			for (int i = 0; i < 4; i++)
			{
				backLedValues[i] = ledData[i];
			}
		}
		return ErrorCode;
	}

	/**************************************************************
	 * Reads the firmware data block
	 * */
	private long ReadFirmwareData()
	{
		long ErrorCode = 0;
		boolean []bResult = {false};
		// The serial passed here comes from m_deviceInfo2, so getDeviceInfo must have filled it
		// first, as initDevice does. Read returning false maps to error 2.
		m_pFwData = new Fdu07FwData(this, m_deviceInfo2.deviceSN);

		if (m_pFwData.Read(bResult) == false) {
			ErrorCode = 2L;
		}

		return ErrorCode;
	}

	/**
	 * Reads one raw frame into frameBuffer, mirrors it left to right, and then either copies
	 * dwFrameSize bytes into buffer or has the native jniDoModify write the processed image into
	 * it. When captureImage passes frameBuffer itself with bModify false, the copy writes each
	 * byte onto itself.
	 */
	private long ReadImage(byte[] buffer, boolean bDump, boolean bModify)
	{
		SGLog.d(TAG, "ReadImage() dump=" + bDump);
		long ErrorCode = -1;

		// bDump picks the start-sending request: 0x03 when true, 0x01 when false.
		ErrorCode = ReadImageData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, bDump);
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE) {
			SwitchLeftRight(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.frameBuffer);

			if(!bModify) {
				for(int i = 0;i < m_imageInfo.dwFrameSize;i++)
					buffer[i] = m_imageInfo.frameBuffer[i];
			}
			else {
				jniDoModify(m_imageInfo.frameBuffer, buffer);
			}

		}
		return ErrorCode;
	}

	private long ReadImageData(byte[] buffer, long dwSize, boolean bDump)
	{
		return vxdReadData(buffer, dwSize, bDump);
	}

	/**
	 * Builds m_dwBrightnesses. It writes the native default exposure, then gets a capture time.
	 * Firmware whose version has 0x3 in the top nibble uses a fixed 0x3C; for example, 0x3105 &
	 * 0xF000 is 0x3000. Any other firmware times a real frame read. The firmware exposure_time is
	 * the input time, but a value above 2500 is replaced by 500. The native call fills 101
	 * entries; a false return gives error 3. m_dwSpeedOfCapture is stored even when an earlier
	 * step failed.
	 */
	private long SetBrightnessTable(int nModel, int nCmosType)
	{
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;
		long []dwCaptureSpeed = {0};
		int dwBrightnessInputTime;
		int i;
		// One slot for each brightness from 0 to MAX_BRIGHTNESS.
		int[] table = new int[101];

		ErrorCode = setIntegrationTimeEx(jniBrightnessUtilGetDefaultExposure(nModel, nCmosType));
		if(ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			if((m_deviceIdInfo.dwFwVersion & 0xF000) == 0x3000) {
				dwCaptureSpeed[0] = 0x3C;
			}
			else {
				ErrorCode = getTimeOfCapture(dwCaptureSpeed);
			}
		}
		if(ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE) {
			// normalize dwInputTime base on the exposure time
			dwBrightnessInputTime = m_pFwData.GetFwData().exposure_time;
			if(dwBrightnessInputTime > 2500) {
				dwBrightnessInputTime = 500;
			}
			if (jniBrightnessUtilGetBrightnessRange(nModel, nCmosType, (int)(dwCaptureSpeed[0]),
					dwBrightnessInputTime, table) == true)
			{
				for (i = 0; i <= MAX_BRIGHTNESS; i++)
				{
					m_dwBrightnesses[i] = table[i];
				}
			}
			else
			{
				ErrorCode = 3L;
			}
		}

		m_dwSpeedOfCapture = dwCaptureSpeed[0];

		return ErrorCode;
	}

	private void SetFeatures(Fdu07FwData.FW_DATA pData)
	{
	}

	/**
	 * Replaces the constructor's frame geometry with the firmware window and recomputes
	 * dwFrameSize, which vxdReadData then uses as its transfer length.
	 */
	private void SetFrameWindow(Fdu07FwData.FW_DATA pData)
	{
		m_imageInfo.dwFrameX = pData.window.x;
		m_imageInfo.dwFrameY = pData.window.y;
		m_imageInfo.dwFrameWidth = pData.window.width;
		m_imageInfo.dwFrameHeight = pData.window.height;

		m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
	}

	/**
	 * Index 0 gets the highest gain. With a 0..60 range and 50 entries, fStep is 1.2, so i = 49
	 * gives (byte)1.2 = 1 and i = 0 gives 60. The cast truncates the fraction.
	 */
	private void SetGainTable()
	{
		int i;
		float fStep = (m_nMaxGain - m_nMinGain) / (float)(MAX_GAIN_TABLE);
		byte gainBase = m_nMinGain;

		for (i = MAX_GAIN_TABLE - 1; i >= 0; i--)
		{
			m_byGains[i] = (byte) (gainBase + fStep * (MAX_GAIN_TABLE - i));
		}
	}

	/**
	 * Sizes the detail block for three images. With a 252 x 330 image (83160 bytes) the buffer is
	 * 249480 bytes. size is the detail length plus that minus one. The brightness samples are
	 * every tenth table entry, 0, 10, …, 100, which gives 11 values.
	 */
	private long SetSmartCaptureDetails()
	{
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		m_pSc3Details = new SmartCapture3Fdu07.SMART_CAPTURE3_DETAIL();
		int dwImageSize = SmartCapture3Fdu07.SMART_CAPTURE3_DETAIL.length() + m_imageInfo.dwImageSize*3 - 1;

		m_pSc3Details.images = new byte[m_imageInfo.dwImageSize*3];
		m_pSc3Details.size = dwImageSize;
		m_pSc3Details.version = 2;
		m_pSc3Details.capture_speed = m_dwSpeedOfCapture;
		m_pSc3Details.num_of_brightnesses = MAX_BRIGHTNESS / 10 + 1;

		for (int i = 0; i < m_pSc3Details.num_of_brightnesses; i++) {
			m_pSc3Details.brightnesses[i] = m_dwBrightnesses[i*10];
		}

		m_pSc3Details.image_height = m_imageInfo.dwImageHeight;
		m_pSc3Details.image_width = m_imageInfo.dwImageWidth;
		m_pSc3Details.image_size = m_imageInfo.dwImageSize;
		m_pSc3Details.num_of_images = 3;

		return ErrorCode;
	}

	/**
	 * openDevice fills vid, pid and firmware version; SetBrightnessTable and vxdSetExposure read
	 * dwFwVersion to choose their path.
	 */
	private class DEVICE_ID_INFO
	{
		public int nInstance;
		public long dwVid;
		public long dwPid;
		public long dwFwVersion;
		public byte[] szSerialNum;

		public DEVICE_ID_INFO() {
			szSerialNum = new byte[16];

		}
	}

	/**
	 * Frame fields describe the raw sensor window that is read over USB; image fields describe the
	 * processed output. Every size field is width times height, as set by setImageInfo and
	 * SetFrameWindow.
	 */
	private class FP_IMAGE_INFO
	{
		public int nYFix;
		public long dwDPI;
		public int dwContrast;
		public int dwBrightness;
		public long dwExposure;
		public int dwGain;
		public long dwFrameX;
		public long dwFrameY;
		public int dwFrameSize;
		public int dwFrameWidth;
		public int dwFrameHeight;
		public int dwImageSize;
		public int dwImageWidth;
		public int dwImageHeight;
		public byte[] imageBuffer;
		public byte[] frameBuffer;
		public byte[] backgroundImage;
		public int nBackgroundImageMean;
		public int nExposureSaturated;
	}

	/**
	 * Holds the largest single bulk read that vxdReadStream may make.
	 */
	private class TRANSFER_PARAMS
	{
		public int dwTransferSize;
	}

	/**
	 * Holds the device id sent with every sensor register write.
	 */
	private class I2C_PARAMS
	{
		public int nDeviceId;
	}

	private CameraHelper mCameraH;

	private AlCameraDevice mDev;
	private AlFrame mImageBuffer;
	private CameraFinder mFinder;


	/**
	 * Drops the three buffers and asks for a garbage collection. It does nothing to the buffers
	 * when m_imageInfo is already null.
	 */
	private void clearImageInfo() {
		if(m_imageInfo!=null) {
			m_imageInfo.backgroundImage = null;
			m_imageInfo.imageBuffer = null;
			m_imageInfo.frameBuffer = null;
		}
		System.gc();
	}

	private long InitBackLedValue()
	{
		return GetBackLedValueEEPROM(m_byBackLedValues);
	}

	private long InitSensorReg()
	{
		return vxdInitSensorReg();
	}

	/**************************************************************
	 * 모듈 초기화 (디바이스 오픈시)
	 * */
	private long initDevice()
	{
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		ErrorCode = InitSensorReg();
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			// Its return value is not checked; what matters here is the serial it reads, which
			// ReadFirmwareData uses.
			getDeviceInfo(m_deviceInfo2);
		}
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			ErrorCode = ReadFirmwareData();
			// Without braces, only the native init is guarded here; the check below then sees
			// either the firmware-read error or the native result.
			if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
			ErrorCode = jniInitDevice(m_pFwData.GetFwDataInternalBuffer(), m_imageInfo.nYFix, m_imageInfo.dwDPI,
					m_imageInfo.dwContrast, m_imageInfo.dwBrightness, m_imageInfo.dwExposure, m_imageInfo.dwGain,
					m_imageInfo.dwFrameX, m_imageInfo.dwFrameY, m_imageInfo.dwFrameSize, m_imageInfo.dwFrameWidth,
					m_imageInfo.dwFrameHeight, m_imageInfo.dwImageSize, m_imageInfo.dwImageWidth,
					m_imageInfo.dwImageHeight, m_imageInfo.nBackgroundImageMean, m_imageInfo.nExposureSaturated);
			if(ErrorCode ==SGFDxErrorCode.SGFDX_ERROR_NONE) {
				SetFrameWindow(m_pFwData.GetFwData());
				SetFeatures(m_pFwData.GetFwData());
			}
		}
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			ErrorCode = InitDeviceEx();
		}
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			ErrorCode = CreateSmartCaptureObj();
		}
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			RetrieveConfig();
		}
		if(ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE) {
			initBrightness();
		}
		return ErrorCode;
	}

	/**
	 * Resets all driver state to its starting values. The constructor depends on the m_imageInfo,
	 * m_deviceIdInfo and m_deviceInfo2 objects this allocates. Gain control is on with a 0..60
	 * range, and both smart capture and image modification are on.
	 */
	private void initMembers()
	{
		m_deviceIdInfo = new DEVICE_ID_INFO();
		m_deviceIdInfo.nInstance = -1;
		m_imageInfo = new FP_IMAGE_INFO();
		m_deviceInfo2 = new DeviceInfoParam();
		m_byBackLedValues = new byte[4];			// initBackLedValue() 에서 사용
		for (int i = 0; i < 4; i++)
		{
			m_byBackLedValues[i] = 0;
		}
		// Sized MAX_BRIGHTNESS + 1 so that indexes 0..100 from setBrightnessEx are valid.
		m_dwBrightnesses = new int[MAX_BRIGHTNESS + 1];
		for (int i = 0; i < MAX_BRIGHTNESS + 1; i++)
		{
			m_dwBrightnesses[i] = 0;
		}
		m_byGains = new byte[MAX_GAIN_TABLE];
		m_bModifyImage = true;
		m_bBlendImage = true;
		m_bIsFinger = false;
		m_nDeviceModel = 8;
		m_nCmosType = 0;
		m_dwSpeedOfCapture = 0;
		m_pFakeDetector = new FakeDetectFdu07();
		m_pSmartCapture3 = null;
		m_nFakeDetectionLevel = 1;
		m_bTurnOnIRLed = false;
		m_bUseSmartCapture = true;
		m_ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;
		m_pFwData = null;
		m_bGainControl = true;
		m_nMinGain = MIN_GAIN;
		m_nMaxGain = MAX_GAIN;
		m_bSharpness = true;
		m_pSc3Details = null;

		m_transferParams = new TRANSFER_PARAMS();
		m_transferParams.dwTransferSize = GC1034_ARRAY_SIZE;
	}

	/**
	 * The smart-capture object, built with the fake detector, is closed before the detector
	 * itself. Every reference is then nulled, so the driver cannot be used again without
	 * initMembers.
	 */
	private void releaseMembers()
	{
		m_deviceIdInfo = null;
		m_imageInfo = null;
		m_deviceInfo2 = null;
		m_byBackLedValues = null;
		m_dwBrightnesses = null;
		m_byGains = null;
		if (m_pSmartCapture3 != null)
			m_pSmartCapture3.close();
		m_pSmartCapture3 = null;
		if (m_pFakeDetector != null)
			m_pFakeDetector.close();
		m_pFakeDetector = null;
		m_transferParams = null;
		System.gc();
	}

	/**
	 * Returns 3 for null. The size fields copied from the argument are then replaced by width
	 * times height; for example 252 x 330 gives 83160 and 1280 x 480 gives 614400. All three
	 * buffers are freshly allocated at those sizes, and the argument's buffers are ignored.
	 */
	private long setImageInfo(FP_IMAGE_INFO imageInfo)
	{
		if(imageInfo == null)
			return 3L;

		m_imageInfo.nYFix					= imageInfo.nYFix;
		m_imageInfo.dwDPI					= imageInfo.dwDPI;
		m_imageInfo.dwContrast				= imageInfo.dwContrast;
		m_imageInfo.dwBrightness			= imageInfo.dwBrightness;
		m_imageInfo.dwExposure				= imageInfo.dwExposure;
		m_imageInfo.dwGain					= imageInfo.dwGain;
		m_imageInfo.dwFrameX				= imageInfo.dwFrameX;
		m_imageInfo.dwFrameY				= imageInfo.dwFrameY;
		m_imageInfo.dwFrameSize				= imageInfo.dwFrameSize;
		m_imageInfo.dwFrameWidth			= imageInfo.dwFrameWidth;
		m_imageInfo.dwFrameHeight			= imageInfo.dwFrameHeight;
		m_imageInfo.dwImageSize				= imageInfo.dwImageSize;
		m_imageInfo.dwImageWidth			= imageInfo.dwImageWidth;
		m_imageInfo.dwImageHeight			= imageInfo.dwImageHeight;
		m_imageInfo.nBackgroundImageMean	= imageInfo.nBackgroundImageMean;
		m_imageInfo.nExposureSaturated		= imageInfo.nExposureSaturated;

		m_imageInfo.dwImageSize = m_imageInfo.dwImageWidth * m_imageInfo.dwImageHeight;
		m_imageInfo.imageBuffer = new byte[m_imageInfo.dwImageSize];
		m_imageInfo.backgroundImage = new byte[m_imageInfo.dwImageSize];

		m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
		m_imageInfo.frameBuffer = new byte[m_imageInfo.dwFrameSize];

		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}


	@Override
	public long close()
	{
		closeDevice();
		clearImageInfo();
		releaseMembers();
		m_i2cParams = null;
		m_transferParams = null;
		return jniIsensor_Terminate();
	}

	@Override
	public long closeDevice()
	{
		// Returns 2 when there is no USB interface. Otherwise it switches the LED off before
		// closing the USB connection. The result is also kept in m_ErrorCode.
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;
		if (getSGUsbInterface() == null) {
			ErrorCode = 2L;
		} else {
			setLedOnEx(false);
			getSGUsbInterface().fduUSBCloseValdaTor();
		}
		m_ErrorCode = ErrorCode;
		return ErrorCode;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	private long doModify(byte[] baInImage, byte[] baOutImage)
	{
		return jniDoModify(baInImage, baOutImage);
	}

	@Override
	public long captureImage(byte[] baBuffer, boolean bModifyImage, boolean bCheckFinger,
							 int[] LenImgRow, int[] LenImgCol,
							 boolean[] bModified)
	{
		if(baBuffer == null)
			return 3L;

		long ErrorCode = ReadImage(m_imageInfo.frameBuffer, bCheckFinger, false);
		if(ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE) {
			int nWidth = 0;
			int nHeight = 0;

			if(!bModifyImage) {
				nWidth = m_imageInfo.dwFrameWidth;
				nHeight = m_imageInfo.dwFrameHeight;
				int imgSize = m_imageInfo.dwFrameSize;

				// Raw copies are limited to the caller's buffer; a 100000-byte buffer against a
				// 614400-byte frame receives the first 100000 bytes.
				int len = baBuffer.length;
				if(len < m_imageInfo.dwFrameSize)
					imgSize = len;

				for(int i = 0;i < imgSize;i++) {
					baBuffer[i] = m_imageInfo.frameBuffer[i];
				}
			}
			else {
				nWidth = m_imageInfo.dwImageWidth;
				nHeight = m_imageInfo.dwImageHeight;

				// The modified path writes native output straight into baBuffer and reports the
				// image size instead of the frame size.
				doModify(m_imageInfo.frameBuffer, baBuffer);
			}

			if(LenImgRow!= null) {
				LenImgRow[0] = nWidth;
			}
			if(LenImgCol != null) {
				LenImgCol[0] = nHeight;
			}
			if(bModified != null) {
				bModified[0] = bModifyImage;
			}
		}
		else {
			ErrorCode = 52L;
		}

		return ErrorCode;
	}

	@Override
	public long captureImage(byte[] baBuffer, boolean bModifyImage, int[] LenImgRow, int[] LenImgCol, boolean[] bModified) {
		return captureImage(baBuffer, bModifyImage, false, LenImgRow, LenImgCol, bModified);
	}

	@Override
	public long dumpFrame() {
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		ErrorCode = vxdDumpFrame();

		return ErrorCode;
	}

	@Override
	public long getDeviceInfo(DeviceInfoParam devInfo) {
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		devInfo.comPort 		= 0x3BD;
		devInfo.comSpeed 		= 0;
		devInfo.imageWidth 	= m_imageInfo.dwImageWidth;
		devInfo.imageHeight	 = m_imageInfo.dwImageHeight;
		devInfo.contrast 		= m_imageInfo.dwContrast;
		devInfo.brightness 	= m_imageInfo.dwBrightness;
		devInfo.gain 			= m_imageInfo.dwGain;
		devInfo.imageDPI 		= (int)m_imageInfo.dwDPI;

		USBDeviceDescriptor descriptor = new USBDeviceDescriptor();
		getDeviceDescriptor(descriptor);

		devInfo.FWVersion = descriptor.bcdDevice;
		ErrorCode = vxdReadSerialNum(devInfo.deviceSN);
		devInfo.deviceID = 0;

		return ErrorCode;
	}

	/**
	 * Start and End bracket a single GetImage on m_pSmartCapture3. That object is null until
	 * initDevice creates it, so this must follow a successful openDevice.
	 */
	public long getImage(byte[] buffer, boolean useSmartCapture) {
		SGLog.d(TAG, "Enter getImage(buffer, bSmartCapture)");
		long ErrorCode;

		m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);
		ErrorCode = m_pSmartCapture3.GetImage(buffer, m_nFakeDetectionLevel, m_imageInfo.dwBrightness,
				m_imageInfo.dwExposure, true, m_bModifyImage, useSmartCapture);
		m_pSmartCapture3.End();

		SGLog.d(TAG, "Exit getImage()");

		return ErrorCode;
	}

	@Override
	public long getImage(byte[] buffer) {
		SGLog.d(TAG, "getImage(buffer)");
		long ErrorCode = -1;

		//read data
		ErrorCode = getImage(buffer, m_bUseSmartCapture);

		m_ErrorCode = ErrorCode;
		return ErrorCode;
	}

	@Override
	public long getImageEx(byte[] buffer, long dwTimeout, long fakeDetectionLevel, long imageQuality) {

		return getImageEx(buffer, dwTimeout, fakeDetectionLevel, imageQuality, m_bUseSmartCapture);
	}

	/**
	 * The quality threshold is clamped to 0..100, so 150 becomes 100 and -5 becomes 0. The check
	 * uses image dimensions when modification is on and frame dimensions otherwise. Capture
	 * repeats until a successful capture scores at or above the threshold, or until the elapsed
	 * time reaches dwTimeout. After the loop, an elapsed time at or beyond dwTimeout turns the
	 * result into 54.
	 */
	private long getImageEx(byte[] buffer, long dwTimeout, long fakeDetectionLevel, long imageQuality, boolean useSmartCapture) {
		SGLog.d(TAG, "Enter getImageEx()");
		long startTime;
		long elapsedTime = 0;
		long ErrorCode = -1;

		long quality = (imageQuality <= 100)?imageQuality:100;

		if (quality < 0)
			quality = 0;

		DeviceInfoParam devInfo = new DeviceInfoParam();
		getDeviceInfo(devInfo);
		int width = devInfo.imageWidth;
		int height = devInfo.imageHeight;

		if (!m_bModifyImage) {
			width = (int) m_imageInfo.dwFrameWidth;
			height = (int) m_imageInfo.dwFrameHeight;
		}

		m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);
		startTime = System.currentTimeMillis();
		// The do-while runs one capture even when dwTimeout is zero.
		do {
			ErrorCode = m_pSmartCapture3.GetImage(buffer, m_nFakeDetectionLevel, m_imageInfo.dwBrightness,
					m_imageInfo.dwExposure, false, m_bModifyImage, useSmartCapture);

			if ((ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE) && (IprocUtilCheckImageQuality2(width, height, buffer) >= (int)quality)) {
				ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;
				break;
			}
			elapsedTime = System.currentTimeMillis() - startTime;
		} while (elapsedTime < dwTimeout);
		m_pSmartCapture3.End();

		if (elapsedTime >= dwTimeout) {
			ErrorCode = 54L;
		}
		return ErrorCode;
	}

	/**
	 * Looks up the exposure for a brightness; valid indexes are 0..MAX_BRIGHTNESS.
	 */
	private long getIntegrationTime(int nBrightness)
	{
		return m_dwBrightnesses[nBrightness];
	}

	/**
	 * Returns 3 for null. It flushes a frame, then times one bulk frame read in milliseconds. If
	 * the fake detector reports a lined image, it reads once more. The time of the last read is
	 * stored, together with that read's error code.
	 */
	private long getTimeOfCapture(long[] dwCaptureSpeed)
	{
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;
		long dwTick;

		if (dwCaptureSpeed == null)
			return 3L;

		int nRetry = 0;

		dumpFrame();
		do
		{
			nRetry++;
			dwTick = System.currentTimeMillis();
			ErrorCode = vxdReadData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, false);
			dwTick = System.currentTimeMillis() - dwTick;
			// retry once only when a lined image was read
			if (m_pFakeDetector == null || m_pFakeDetector.IsLinedImage(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight,
					m_imageInfo.frameBuffer) == false)
			{
				break;
			}
		} while (nRetry < 2);
		dwCaptureSpeed[0] = dwTick;

		return ErrorCode;
	}

	/**
	 * A brightness below 50 writes the exposure from table index 50 straight to the sensor instead
	 * of its own entry. The default brightness of 50 uses index 50 either way. setBrightnessEx
	 * with false leaves the stored brightness as it is. Exposure and gain are then written
	 * directly through the register path. Always returns success.
	 */
	private long initBrightness()
	{
		int dwBrightnessRealValue;
		int dwGainRealValue;
		long dwExpoRealValue;

		dwBrightnessRealValue = m_imageInfo.dwBrightness;
		if (dwBrightnessRealValue < MAX_GAIN_TABLE)
			dwExpoRealValue = m_dwBrightnesses[MAX_GAIN_TABLE];
		else
			dwExpoRealValue = m_dwBrightnesses[dwBrightnessRealValue];

		dwGainRealValue = m_imageInfo.dwGain;

		setBrightnessEx(dwBrightnessRealValue, false);
		setGainValueEx(dwGainRealValue);
		vxdSetExposure(dwExpoRealValue, true);
		vxdSetGainValue(dwGainRealValue, true);
		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	@Override
	public long setBrightnessEx(int nBrightness, boolean bUserSetting)
	{
		long ErrorCode;

		ErrorCode = setExposureEx(getIntegrationTime(nBrightness), -1);
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE && bUserSetting == true)
			m_imageInfo.dwBrightness = nBrightness;

		return ErrorCode;
	}

	public long setExposure(long dwExposure, long dwMillisecondPeriod)
	{
		return setExposureEx(dwExposure, dwMillisecondPeriod);
	}

	@Override
	public long setExposureEx(long dwExposure, long dwMillisecondPeriod)
	{
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;
		long dwRealExposure = dwExposure;
		byte nRealGain;
		Fdu07FwData.FW_DATA pData;

		if(m_bGainControl) {
			nRealGain = m_nMinGain;

			// Dereferences firmware data, so this needs ReadFirmwareData to have run.
			pData = m_pFwData.GetFwData();
			if (dwExposure > pData.exposure_time)
			{
				dwRealExposure = pData.exposure_time;

				boolean bFound = false;
				for (int i = 0; !bFound && i  < MAX_GAIN_TABLE; i++)
				{
					if (dwExposure >= m_dwBrightnesses[i])
					{
						nRealGain = m_byGains[i];
						bFound = true;
					}
				}
			}
			else
			{
				dwRealExposure = dwExposure;
			}

			ErrorCode = setGainValueEx(nRealGain);
		}

		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			ErrorCode = setIntegrationTime(dwRealExposure);
		}
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			m_imageInfo.dwExposure = dwExposure;
		}

		return ErrorCode;
	}

	@Override
	public long getStatusOfIRLed(boolean[] bOn) {
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		if (bOn == null)
			ErrorCode = 3L;

		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE) {
			bOn[0] = m_bTurnOnIRLed;
		}

		return ErrorCode;
	}

	@Override
	public long getStatusOfTouchChip(boolean[] bLiveFinger) {

		if(vxdCheckLiveFinger(bLiveFinger) != SGFDxErrorCode.SGFDX_ERROR_NONE)
			return 2L;
		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	public long setGainValueEx(int nGain)
	{
		if (vxdSetGainValue(nGain) == SGFDxErrorCode.SGFDX_ERROR_NONE)
			m_imageInfo.dwGain = nGain;

		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	@Override
	public long openDevice(long deviceKey)
	{
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		if (getSGUsbInterface() != null) {

			ErrorCode = getSGUsbInterface().fduUSBInitialize();

			if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE) {

				if (getSGUsbInterface().getDevice().getProductId() != 0x2203) {
					m_ErrorCode = 61L;
					return m_ErrorCode;
				}

				m_deviceIdInfo.dwFwVersion = getFirmwareVersion();
				m_deviceIdInfo.dwVid = getSGUsbInterface().getDevice().getVendorId();
				m_deviceIdInfo.dwPid = getSGUsbInterface().getDevice().getProductId();

				ErrorCode = initDevice();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				dumpFrame();

				if(ErrorCode != SGFDxErrorCode.SGFDX_ERROR_NONE) {
					closeDevice();
				}
			}
			else {
				closeDevice();
			}

			// This check runs on both the success and failure paths; a failed frame flush triggers
			// a sensor reset and a reapply of the window.
			if(dumpFrame() != SGFDxErrorCode.SGFDX_ERROR_NONE) {
				resetCMOSImager();
			}
		}
		else
			ErrorCode = 2L;

		m_ErrorCode = ErrorCode;
		return ErrorCode;
	}

	public byte readData(byte name)
	{
		int ret = 0xFF;

		switch(name) {
			case 0:
				ret = (byte)m_nFakeDetectionLevel;
				break;
			case 1:
				ret = (m_bModifyImage)?1:0;
				break;
			case 5:
				ret = (m_bUseSmartCapture)?1:0;
				break;
		}

		return (byte)ret;
	}

	@Override
	public long resetCMOSImager()	{
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		ErrorCode = vxdResetCMOSImager();
		InitSensorReg();
		ErrorCode = InitDeviceEx();

		return ErrorCode;
	}

	private long setIntegrationTime(long dwIntegrationTime) {
		// Goes through setIntegrationTimeEx to the exposure register pair.
		return setIntegrationTimeEx(dwIntegrationTime);
	}

	private long setIntegrationTimeEx(long dwIntegrationTime) {
		return vxdSetExposureByCommand(dwIntegrationTime);
	}

	@Override
	public long WriteFWData(byte abySector[], int LenData, boolean bWrite)
	{
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		ErrorCode = vxdWriteFWData(0x0000, abySector, LenData, bWrite);

		return ErrorCode;
	}

	@Override
	public long WriteFWData(int offset, byte[] abySector, int LenData, boolean bWrite)
	{
		return vxdWriteFWData(offset, abySector, LenData, bWrite);
	}

	@Override
	public void writeData(byte name, byte data)
	{

		switch (name) {
			case 0:
				SetFakeDetectionLevel(data);
				break;
			case 5:
				m_bUseSmartCapture = (data == 0)? false:true;
				break;
			case 6:
				m_bTurnOnIRLed = (data == 0) ? false:true;
				break;
			case 20:
				break;
		}
	}

	/**
	 * The caller passes a 101-entry buffer and copies indexes 0..100 on a true return.
	 */
	private native boolean jniBrightnessUtilGetBrightnessRange(int nModel, int nCmosType, int dwIntegrationTime, int dwInputTime, int[] pBuffer);
	private native long jniBrightnessUtilGetDefaultExposure(int nModel, int nCmosType);
	private native long jniDoModify(	byte[] baInData, 		//change modify input image
										byte[] baOutData);		//change modify output image
	private native long jniInitDevice(byte[] pFwData, int nYFix, long dwDPI, int dwContrast, int dwBrightness, long dwExposure,
			int dwGain, long dwFrameX, long dwFrameY, int dwFrameSize, int dwFrameWidth, int dwFrameHeight, int dwImageSize,
			int dwImageWidth, int dwImageHeight, int nBackgroundImageMean, int nExposureSaturated);
	private native long jniIsensor_Create();
	private native long jniIsensor_Terminate();

	private long notSupported()
	{
		m_ErrorCode = 61L;
		return 61L;
	}

	public long Open()
	{
		return jniIsensor_Create();
	}

	void RetrieveConfig()
	{
	}

	/**
	 * Set by ReadFirmwareData; SetBrightnessTable and setExposureEx dereference it.
	 */
	Fdu07FwData m_pFwData;
	private boolean m_bGainControl;
	private byte m_nMinGain;
	private byte m_nMaxGain;
	private boolean m_bSharpness;
	SmartCapture3Fdu07.SMART_CAPTURE3_DETAIL m_pSc3Details;
	private DEVICE_ID_INFO m_deviceIdInfo;
	private boolean m_bModifyImage;
	private boolean m_bBlendImage;
	private long m_dwSpeedOfCapture;
	/**
	 * Gains from highest at index 0 to lowest at index 49; it has the same indexes that
	 * setExposureEx scans in m_dwBrightnesses.
	 */
	byte[] m_byGains;
	/**
	 * Exposure for each brightness from 0 to 100; setExposureEx also uses entries 0..49 as
	 * thresholds for choosing a gain.
	 */
	private int[] m_dwBrightnesses;
	byte[] m_byBackLedValues;
	private FakeDetectFdu07 m_pFakeDetector;
	private SmartCapture3Fdu07 m_pSmartCapture3;
	private int m_nFakeDetectionLevel;
	private boolean m_bTurnOnIRLed;
	private boolean m_bUseSmartCapture;
	private boolean m_bIsFinger;


	//****FDU07 Command ************************

	private long vxdReadIntgTime(byte[] pbyBuffer, int LenData)
	{
		// Sends the shared transfer as a GET, with bWrite false.
		return vxdWriteIntgTime(pbyBuffer, LenData, false);
	}

	public long vxdWriteLedData(byte[] pbyBuffer, boolean bWrite)
	{
		int nRequestType;
		int nRequest;
		if (bWrite == true) {
			nRequestType = 0x40;
			nRequest = 0x08; // SEND DATA
		} else {
			nRequestType = 0xC0;
			nRequest = 0x09; // GET DATA
		}

		int nVALUE = 0x1C00;
		int nINDEX = 0x0000;

		long ErrorCode = getSGUsbInterface().fduUSBControlMessage(nRequestType, nRequest, nINDEX, nVALUE, pbyBuffer, 4);
		if (ErrorCode != 0x00) {
			return 51L;
		}

		return ErrorCode;

	}

	public long SetFakeDetectionLevel(int nLevel)
	{
		m_nFakeDetectionLevel = (nLevel > 9)?9:nLevel;

		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	public void SetFrameWindowPos(int x, int y, int width, int height)
	{
		// the sensor's X axis is mirrored
		SetWindowRegister(SRC_WIDTH-(x+width), y, width, height);
		dumpFrame();
	}

	void SetWindowRegister(int wStartX, int wStartY, int nWidth, int nHeight)
	{
		SGLog.d(TAG, "SetWindowRegister() x="+wStartX + ",y="+wStartY + ",width="+nWidth + ",height="+nHeight);
		int nWidth_OutputCount = nWidth + 4 * 2;
		int nHeight_OutputCount = nHeight + 4;

		int wVDS = wStartY;
		int wHDS = wStartX;
		int wVDW = nHeight + 1;
		int wHDW = nWidth;

		vxdSetSensorRegister(0xfe, 0);	// Page Selection reg

		// vds, hds, vdw, hdw reg
		vxdSetSensorRegister(0x09, (byte) (wVDS >> 8));
		vxdSetSensorRegister(0x0a, (byte) (wVDS & 0xff));
		vxdSetSensorRegister(0x0b, (byte) (wHDS >> 8));
		vxdSetSensorRegister(0x0c, (byte) (wHDS & 0xff));
		vxdSetSensorRegister(0x95, (byte) (nHeight_OutputCount >> 8));
		vxdSetSensorRegister(0x96, (byte) (nHeight_OutputCount & 0xff));
		vxdSetSensorRegister(0x97, (byte) (nWidth_OutputCount >> 8));
		vxdSetSensorRegister(0x98, (byte) (nWidth_OutputCount & 0xff));

		vxdSetSensorRegister(0xfe, 1);	// Page Selection reg ==> page 1
		vxdSetSensorRegister(0x95, (byte) (wVDW >> 8));
		vxdSetSensorRegister(0x96, (byte) (wVDW & 0xff));
		vxdSetSensorRegister(0x97, (byte) (wHDW >> 8));
		vxdSetSensorRegister(0x98, (byte) (wHDW & 0xff));

		vxdSetSensorRegister(0xfe, 3);
		vxdSetSensorRegister(GA_HDW_H, (byte) (wHDW >> 8));
		vxdSetSensorRegister(GA_HDW_L, (byte) (wHDW & 0xff));

	}

	int SwitchLeftRight(int nWidth, int nHeight, byte[] pbyImageBuffer)
	{
		if (pbyImageBuffer == null)
			return -1;
		int dwImageSize = nWidth * nHeight;

		byte[]pbyImageBufCpy = new byte[dwImageSize];
		for (int i = 0; i < dwImageSize; i++)
			pbyImageBufCpy[i] = pbyImageBuffer[i];

		for (int y = 0; y < nHeight; y++)
		{
			for (int x = 0; x < nWidth; x++)
			{
				pbyImageBuffer[y * nWidth + x] = pbyImageBufCpy[y * nWidth + (nWidth - x - 1)];
			}
		}
		return 0x00;
	}

	private long vxdReadData(byte[] pbyDataBuffer, long LenData, boolean bDump)	{
		// Returns 3 for null before any transfer. Otherwise it starts sending, bulk-reads the
		// rounded length, and always sends stop; a stop failure replaces the read result. The
		// destination must hold the rounded length, because every received byte is stored.
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;
		long lengthToTransfer = LenData + 511;
		long length;		//Image Length
		int dwTransferSize = m_transferParams.dwTransferSize;

		if (pbyDataBuffer == null)
			return 3L;

		ErrorCode = vxdStartSendingImage(bDump);
		if (ErrorCode != SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			return ErrorCode;
		}

		// round up to a multiple of 512 bytes
		length = lengthToTransfer - (lengthToTransfer % 512);
		ErrorCode = vxdReadStream(pbyDataBuffer, (int)(length), m_transferParams.dwTransferSize);

		long StopErrorCode = vxdStopSendingImage();
		if (StopErrorCode != SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			return StopErrorCode;
		}

		return ErrorCode;
	}

	@Override
	protected long vxdSetExposureByCommand(long dwExposure)	{
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;
		long dwReal = dwExposure;

		// Set Exposure time
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			ErrorCode = vxdSetSensorRegister((int)I2C_EXPO_H, (byte)((dwReal & 0xffff) >> 8));
		}
		if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			ErrorCode = vxdSetSensorRegister((int)I2C_EXPO_L, (byte)(dwReal & 0xff));
		}

		return ErrorCode;
	}
	private long vxdWriteIntgTime(byte[] pbyBuffer, int LenData, boolean bWrite) {
		// The same GET/SEND choice as vxdWriteLedData, but at value 0x1C24 with a caller-given
		// length. The raw transfer result is returned and also kept in m_ErrorCode.
		int nRequestType;
		int nRequest;
		if (bWrite == true) {
			nRequestType = 0x40;
			nRequest = 0x08; // SEND DATA
		} else {
			nRequestType = 0xC0;
			nRequest = 0x09; // GET DATA
		}

		int nVALUE = 0x1C24;
		int nINDEX = 0x0000;

		m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(nRequestType, nRequest, nINDEX, nVALUE, pbyBuffer, LenData);

		return m_ErrorCode;
	}

	protected long vxdStartSendingImage(boolean bDump)
	{
		int ControlMesg;
		if(!bDump)
			ControlMesg = 0x01;
		else
			ControlMesg = 0x03;

		int field = 0x00;
		int index = 0x00;
		byte[] pData = null;
		int LenData = 0x00;

		if(getSGUsbInterface().fduUSBControlMessage(0x40,ControlMesg,field,index,pData,LenData) != 0x00)
		{
			return 2L;
		}
		else
		{
			return SGFDxErrorCode.SGFDX_ERROR_NONE;
		}
	}

	private long vxdResetCMOSImager()
	{
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;
		ErrorCode = getSGUsbInterface().fduUSBControlMessage(0x40,0x14,0x00,0x00,null,0x00);
		if (ErrorCode != 0x00) {
			return 2L;
		}

		return SGFDxErrorCode.SGFDX_ERROR_NONE;

	}

	private long vxdSetExposure(long dwExposure, boolean bUseFwVersion) {
		// With bUseFwVersion false and firmware version 0x2203 or higher, it delegates to
		// vxdSetExposureByCommand; otherwise it writes the same two registers here. Either path
		// ends with the same register writes.
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		if (bUseFwVersion == false && m_deviceIdInfo.dwFwVersion >= 0x2203) {
			ErrorCode = vxdSetExposureByCommand(dwExposure);
		} else {
			long dwReal = dwExposure;

			// Set Exposure time
			if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE) {
				ErrorCode = vxdSetSensorRegister(I2C_EXPO_H, (byte) ((dwReal & 0xffff) >> 8));
			}
			if (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE) {
				ErrorCode = vxdSetSensorRegister(I2C_EXPO_L, (byte) (dwReal & 0xff));
			}
		}
		return ErrorCode;
	}

	private long vxdSetGainValue(int nGain) {
		// Only the low byte reaches gain register 0x32, so 300 is sent as 0x2C.
		return vxdSetSensorRegister(0x32, (byte) (nGain & 0xff));
	}

	private long vxdSetGainValue(int nGain, boolean bUseFwVersion) {
		// Delegates whatever the flag says.
		return vxdSetGainValue(nGain);
	}

	private long vxdSetSensorRegister(int nRegAddr, int nData) {
		// Sends one data byte from a 4-byte buffer as vendor request 0x22, with the device id from
		// m_i2cParams. That field is null after close, so this only works on an open driver. The
		// raw result is kept in m_ErrorCode.
		m_ErrorCode = 2L;
		byte[] pData = new byte[4];
		pData[0] = (byte) nData;
		m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(0x40, 0x22, m_i2cParams.nDeviceId, nRegAddr, pData, 0x01);
		return m_ErrorCode;
	}


	private long vxdReadStream(byte[] pbyBuffer, int LenData, int LenPkt)
	{
		long ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;
		byte[] pbyBuf;
		int LenReaded;

		int dwBlockSize;

		//Read Input Data
		int index = 0;
		pbyBuf = new byte[LenPkt];

		while( (LenData > 0) && (ErrorCode == SGFDxErrorCode.SGFDX_ERROR_NONE) ) {
			if( LenData < LenPkt ) {
				dwBlockSize = LenData;
			}
			else {
				dwBlockSize = LenPkt;
			}

			LenReaded = (int)getSGUsbInterface().fduUSBBulkRead(dwBlockSize, pbyBuf);
			if( LenReaded < 0 ) {
				ErrorCode = 53L;
				break;
			}

			for( int index2 = 0; index2 < LenReaded; index2++ ) {
				pbyBuffer[index + index2] = pbyBuf[index2];
			}

			index = index + LenReaded;
			LenData = LenData - LenReaded;
		}

		return ErrorCode;
	}

	public long vxdDumpFrame()
	{
		long error = getSGUsbInterface().fduUSBControlMessage(0x40, 0x05, 0x01, 0x000, null, 0);
		if(error != 0x00)
		{
			error = 51L;
		}
		return error;
	}

	private long vxdCheckLiveFinger(boolean[] bResult) {
		// Byte 0 equal to 0 means a finger is present and 1 means none; any other value leaves
		// bResult as it was. The raw transfer code is returned.
		byte result[] = new byte[4];

		m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(0xC0, 0x16, 0x00, 0x00, result, 4);

		if  (result[0] == 0x00)		//status finger
			bResult[0] = true;
		else if (result[0] == 0x01)	//status no finger
			bResult[0] = false;

		return m_ErrorCode;
	}

	private long vxdInitSensorReg()	{
		// GC1034 sensor register setup
		SGLog.d(TAG, "vxdInitSensorReg()");

		vxdSetSensorRegister(0xF2,0x00);
		vxdSetSensorRegister(0xF6,0x00);
		vxdSetSensorRegister(0xFC,0x04);
		vxdSetSensorRegister(0xF7,0x01);
		vxdSetSensorRegister(0xF8,0x05);
		vxdSetSensorRegister(0xF9,0x00);
		vxdSetSensorRegister(0xFA,0x80);
		vxdSetSensorRegister(0xFC,0x0E);
		vxdSetSensorRegister(0xFE,0x00);

		vxdSetSensorRegister(0x03,0x05);
		vxdSetSensorRegister(0x04,0x34);
		vxdSetSensorRegister(0x0D,0x02);
		vxdSetSensorRegister(0x0E,0xD4);
		vxdSetSensorRegister(0x0F,0x05);
		vxdSetSensorRegister(0x10,0x08);
		vxdSetSensorRegister(0x18,0x02);
		vxdSetSensorRegister(0x19,0x08);
		vxdSetSensorRegister(0x1E,0x50);
		vxdSetSensorRegister(0x1F,0x80);
		vxdSetSensorRegister(0x21,0x30);
		vxdSetSensorRegister(0x23,0xF8);
		vxdSetSensorRegister(0x25,0x10);

		vxdSetSensorRegister(0x28,0x20);
		vxdSetSensorRegister(0x3C,0x10);
		vxdSetSensorRegister(0x3D,0x0E);

		vxdSetSensorRegister(0xCC,0x8E);
		vxdSetSensorRegister(0xCD,0x98);
		vxdSetSensorRegister(0xCF,0x70);
		vxdSetSensorRegister(0xD0,0xAB);
		vxdSetSensorRegister(0xD1,0xC5);

		vxdSetSensorRegister(0xD8,0x3C);
		vxdSetSensorRegister(0xD9,0x7A);
		vxdSetSensorRegister(0xDA,0x12);
		vxdSetSensorRegister(0xDB,0x50);
		vxdSetSensorRegister(0xE3,0x60);
		vxdSetSensorRegister(0xE4,0x78);

		vxdSetSensorRegister(0xFE,0x01);
		vxdSetSensorRegister(0xE3,0x01);
		vxdSetSensorRegister(0xE6,0x10);
		vxdSetSensorRegister(0x80,0x50);
		vxdSetSensorRegister(0x88,0x23);
		vxdSetSensorRegister(0x92,0x02);
		vxdSetSensorRegister(0x94,0x03);
		vxdSetSensorRegister(0x95,0x02);
		vxdSetSensorRegister(0x96,0xD0);
		vxdSetSensorRegister(0x97,0x05);
		vxdSetSensorRegister(0x98,0x00);

		vxdSetSensorRegister(0x40,0x22);
		vxdSetSensorRegister(0x43,0x03);
		vxdSetSensorRegister(0x4F,0x00);

		vxdSetSensorRegister(0x60,0x00);
		vxdSetSensorRegister(0x61,0x80);
		vxdSetSensorRegister(0xB0,0x48);
		vxdSetSensorRegister(0xB6,0x00);

		vxdSetSensorRegister(0xFE,0x02);
		vxdSetSensorRegister(0x01,0x00);
		vxdSetSensorRegister(0x02,0x01);
		vxdSetSensorRegister(0x03,0x02);
		vxdSetSensorRegister(0x04,0x03);
		vxdSetSensorRegister(0x05,0x04);
		vxdSetSensorRegister(0x06,0x05);
		vxdSetSensorRegister(0x07,0x06);
		vxdSetSensorRegister(0x08,0x0E);
		vxdSetSensorRegister(0x09,0x16);
		vxdSetSensorRegister(0x0A,0x1E);
		vxdSetSensorRegister(0x0B,0x36);
		vxdSetSensorRegister(0x0C,0x3E);
		vxdSetSensorRegister(0x0D,0x56);

		vxdSetSensorRegister(0xB3,0x11);
		vxdSetSensorRegister(0xB4,0x22);
		vxdSetSensorRegister(0xB5,0x54);
		vxdSetSensorRegister(0xB6,0xB8);
		vxdSetSensorRegister(0xB7,0x60);
		vxdSetSensorRegister(0xBA,0xC0);

		vxdSetSensorRegister(0xC0,0x20);
		vxdSetSensorRegister(0xC1,0x2D);
		vxdSetSensorRegister(0xC2,0x40);
		vxdSetSensorRegister(0xC3,0x5B);
		vxdSetSensorRegister(0xC4,0x80);
		vxdSetSensorRegister(0xC5,0xB5);
		vxdSetSensorRegister(0xC6,0x00);
		vxdSetSensorRegister(0xC7,0x6A);
		vxdSetSensorRegister(0xC9,0xD4);
		vxdSetSensorRegister(0xCB,0xA8);

		vxdSetSensorRegister(0xCD,0x50);
		vxdSetSensorRegister(0xCF,0xA1);

		vxdSetSensorRegister(0x58,0x00);
		vxdSetSensorRegister(0x5A,0x04);

		vxdSetSensorRegister(0xFE,0x04);
		vxdSetSensorRegister(0x81,0x8A);

		vxdSetSensorRegister(0xFE,0x03);
		vxdSetSensorRegister(0x10,0x11);
		vxdSetSensorRegister(0x15,0x00);
		vxdSetSensorRegister(0x40,0x01);

		vxdSetSensorRegister(0xF2,0x0F);

		SGLog.d(TAG, "vxdInitSensorReg() before SetFrameWindowPos");
		SetFrameWindowPos(0, 0, GC1034_FRAME_WIDTH, GC1034_FRAME_HEIGHT);

		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	public long vxdWriteFWData(int offset, byte[] abySector, int LenData, boolean bWrite)
	{
		int nRequestType;
		int nValue;
		int dwOnetimeLength;
		int dwRemainLength = LenData;
		int dwTransferred = 0;
		int nIndex = 0;
		boolean bLast = false;
		byte[] pbyBuffer;

		// transfer in chunks of at most MAX_ONETIME_CONTROL_DATA_LENGTH bytes
		while (!bLast)
		{
			// Both directions use request 0x08; only the request type, 0x40 or 0xC0, changes.
			nRequestType = bWrite ? 0x40 : 0xC0;
			nValue = dwTransferred + offset + SEEPROM_ADDR_FIRMWARE_DATA;

			if (dwRemainLength > MAX_ONETIME_CONTROL_DATA_LENGTH) {
				dwOnetimeLength = MAX_ONETIME_CONTROL_DATA_LENGTH;
			} else {
				dwOnetimeLength = dwRemainLength;
				bLast = true;
			}
			dwTransferred += dwOnetimeLength;
			dwRemainLength -= dwOnetimeLength;

			pbyBuffer = new byte[dwOnetimeLength];
			if (bWrite) {
				System.arraycopy(abySector, nIndex, pbyBuffer, 0, dwOnetimeLength);
			}

			m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(nRequestType, 0x08, 0x0000, nValue, pbyBuffer, dwOnetimeLength);
			if (m_ErrorCode != 0x00) {
				return 51L;
			}

			for (int i = 0; i < dwOnetimeLength; i++) {
				abySector[nIndex + i] = pbyBuffer[i];
			}

			nIndex += dwOnetimeLength;
		}

		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}
}
