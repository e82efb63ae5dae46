/*
 * Drives a USB fingerprint sensor through vendor control transfers and bulk reads, and hands image
 * processing and capture control to native code and helper objects. Opening the device runs
 * initDevice, which writes the sensor registers, reads device info and firmware data, passes the
 * image geometry to native code and sets the frame window. It then builds the brightness and gain
 * tables that the fake detector and SmartCapture3Fdu07 objects use. A capture starts the transfer,
 * bulk-reads a frame, stops the transfer, converts it to gray, mirrors it into
 * m_imageInfo.frameBuffer and can then run it through the native modify step into the caller's
 * buffer. The native library loads with the class, and the native object is created in the
 * constructor and destroyed by close.
 */
package ValdaTor.Driver;

import java.io.File;
import java.io.FileOutputStream;

public class Fdu07ISensor extends ISensor
{
	private static final int I2C_ADDRMODE_BYTE   = 0;
	private static final int I2C_ADDRMODE_WORD   = 1;
	private static final int I2C_DEVID_SENSOR    = 0x37;
	private static final int NUM_INTGTIME        = 20;
	private static final int MAX_GAIN_TABLE      = 60;
	/**
	 * Sensor registers that take the high and low bytes of the integration time;
	 * vxdSetExposureByCommand and vxdSetExposure write the high byte first.
	 */
	private static final int I2C_EXPO_H         = 0x30;
	private static final int I2C_EXPO_L         = 0x31;
	private static final int GA_HDS_H          = 0x41;
	private static final int GA_HDS_L          = 0x42;
	private static final int GA_HDW_H          = 0x43;
	private static final int GA_HDW_L          = 0x44;
	private static final int GA_VDS_H          = 0x45;
	private static final int GA_VDS_L          = 0x46;
	private static final int GA_VDH_H          = 0x47;
	private static final int GA_VDH_L          = 0x48;
	private static final int GC1034_START_X = 0x0000;
	private static final int GC1034_START_Y = 0x0000;
	private static final int GC1034_I2C_DEVID_SENSOR  	= 0x37;
	/**
	 * Full sensor frame of 1280 x 480, so setImageInfo allocates a 614400-byte frame buffer and
	 * SetFrameWindowPos mirrors window positions against this width.
	 */
	private static final int GC1034_FRAME_WIDTH         = 1280;
	private static final int GC1034_FRAME_HEIGHT        = 480;
	private static final int GC1034_IMAGE_WIDTH         = 252;
	private static final int GC1034_IMAGE_HEIGHT        = 330;
	private static final int GC1034_MAX_IMAGE_WIDTH     = GC1034_FRAME_WIDTH;
	private static final int GC1034_MAX_IMAGE_HEIGHT    = GC1034_FRAME_HEIGHT;
	/**
	 * Used as the bulk-read block size, so a 614400-byte frame is fetched as eight reads of 76800
	 * bytes.
	 */
	private static final int GC1034_ARRAY_SIZE          = 76800;
	private static final int SN_LEN              = 15;
	private static final int DEFAULT_GAIN        = 72;
	private static final int MIN_GAIN            = 72;
	private static final int MAX_GAIN            =  96;
	private static final int MAX_BRIGHTNESS      = 100;
	private static final int MAX_DEVS            =   10;
	private static final int DEFAULT_BRIGHTNESS =  50;
	private static final int DEFAULT_CONTRAST   =  0;
	private static final int MAX_GET_IMAGE_EX_WIDTH  = 1280;
	private static final int MAX_GET_IMAGE_EX_HEIGHT = 1024;
	/**
	 * Processed image size of 252 x 330 = 83160 bytes, which setImageInfo allocates for
	 * imageBuffer and backgroundImage.
	 */
	private static final int U10_IMAGE_WIDTH     = 252;
	private static final int U10_IMAGE_HEIGHT    = 330;
	private static final int FU10_BACKGROUND_IMAGE_WIDTH = 110;
	private static final int U10_BACKGROUND_IMAGE_HEIGHT = 126;
	/**
	 * Largest chunk vxdWriteFWData moves in one control transfer.
	 */
	private static final int MAX_ONETIME_CONTROL_DATA_LENGTH = 4096;
	/**
	 * Base offset added to every address vxdWriteFWData sends to the device.
	 */
	private static final int SEEPROM_ADDR_FIRMWARE_DATA = 0x2000;
	private static final int SRC_WIDTH           = 1280;
	private static final int SRC_HEIGHT          = 720;
	/**
	 * Capture geometry and settings; setImageInfo copies the scalars into m_imageInfo and
	 * reallocates the three buffers from the width and height fields.
	 */
	private class FP_IMAGE_INFO
	{
		int nYFix;
		long dwDPI;
		int dwContrast;
		int dwBrightness;
		long dwExposure;
		int dwGain;
		long dwFrameX;
		long dwFrameY;
		int dwFrameSize;
		int dwFrameWidth;
		int dwFrameHeight;
		int dwImageSize;
		int dwImageWidth;
		int dwImageHeight;
		byte[] imageBuffer;
		byte[] frameBuffer;
		byte[] backgroundImage;
		int nBackgroundImageMean;
		int nExposureSaturated;
	}
	private class DEVICE_ID_INFO
	{
		int nInstance;
		long dwVid;
		long dwPid;
		long dwFwVersion;
		byte[] szSerialNum = new byte[16];
	}
	private class I2C_PARAMS
	{
		int nDeviceId;
	}
	private class TRANSFER_PARAMS
	{
		int dwTransferSize;
	}
	private DEVICE_ID_INFO m_deviceIdInfo;
	private FP_IMAGE_INFO m_imageInfo;
	DeviceInfoParam m_deviceInfo2;

	byte[] m_byBackLedValues;
	/**
	 * Integration time for each brightness 0 to 100, filled by SetBrightnessTable; entry 60 is
	 * also the cap above which setExposureEx raises gain instead of integration time.
	 */
	private int[] m_dwBrightnesses;
	/**
	 * Gain values searched by setExposureEx, built by SetGainTable from the highest gain at index
	 * 0 down toward m_nMinGain at index 59.
	 */
	byte[] m_byGains;
	private boolean m_bModifyImage;
	private boolean m_bBlendImage;
	private boolean m_bIsFinger;
	private int m_nDeviceModel;
	private int m_nCmosType;
	/**
	 * Duration of one frame read as measured or fixed by SetBrightnessTable; passed to
	 * SmartCapture3 as capture_speed.
	 */
	private long m_dwSpeedOfCapture;
	private FakeDetectFdu07 m_pFakeDetector;
	private SmartCapture3Fdu07 m_pSmartCapture3;
	SmartCapture3Fdu07.SMART_CAPTURE3_DETAIL m_pSc3Details;

	private int m_nFakeDetectionLevel;
	private boolean m_bTurnOnIRLed;
	private boolean m_bUseSmartCapture;
	Fdu07FwData m_pFwData;
	private static final String TAG = "ValdaTor.Driver.Fdu07ISensor";

	I2C_PARAMS m_i2cParams;
	TRANSFER_PARAMS m_transferParams;
	private boolean m_bGainControl;
	/**
	 * Bounds of the gain table; the lower bound is replaced by the firmware gain in
	 * CreateSmartCaptureObj before the table is built.
	 */
	private byte m_nMinGain;
	private byte m_nMaxGain;
	private boolean m_bSharpness;
	
	public long jniLoadStatus;

    static {
        // Runs when the class loads, so the native methods below resolve before any instance is
        // built.
        System.loadLibrary("jnisgfdu07");
    }

    public Fdu07ISensor()
	{
		// The native object is created first; its status is kept in jniLoadStatus and is not
		// checked here.
		jniLoadStatus = this.Open();

		initMembers();
		// Overrides the model and sensor type that initMembers sets; these two values select the
		// tables that SetBrightnessTable fetches from native code.
		m_nDeviceModel = 0x8;
		m_nCmosType = 0x6;
		m_i2cParams = new I2C_PARAMS();
		m_i2cParams.nDeviceId = I2C_DEVID_SENSOR;
		m_transferParams = new TRANSFER_PARAMS();
		m_transferParams.dwTransferSize = GC1034_ARRAY_SIZE;
		FP_IMAGE_INFO imagegInfo = new FP_IMAGE_INFO();
		imagegInfo.dwBrightness = DEFAULT_BRIGHTNESS;
		imagegInfo.dwContrast = DEFAULT_CONTRAST;
		imagegInfo.dwGain = DEFAULT_GAIN;
		imagegInfo.dwDPI = 500;
		imagegInfo.frameBuffer = null;
		imagegInfo.imageBuffer = null;
		imagegInfo.dwFrameWidth = GC1034_FRAME_WIDTH;
		imagegInfo.dwFrameHeight = GC1034_FRAME_HEIGHT;
		imagegInfo.dwImageWidth = U10_IMAGE_WIDTH;
		imagegInfo.dwImageHeight = U10_IMAGE_HEIGHT;
		// Copies these defaults into m_imageInfo and allocates the frame, image and background
		// buffers from the widths and heights.
		setImageInfo(imagegInfo);
		m_UseSensor_LED = true;
	}

	private void initMembers()
	{
		m_deviceIdInfo = new DEVICE_ID_INFO();
		m_deviceIdInfo.nInstance = -1;
		m_imageInfo = new FP_IMAGE_INFO();
		m_deviceInfo2 = new DeviceInfoParam();
		m_byBackLedValues = new byte[4];
		for (int i = 0; i < 4; i++)
			m_byBackLedValues[i] = 0x00;
		// 101 entries, so every brightness from 0 to MAX_BRIGHTNESS can index the table directly.
		m_dwBrightnesses = new int[MAX_BRIGHTNESS + 1];
		for (int i2 = 0; i2 < 101; i2++)
			m_dwBrightnesses[i2] = 0;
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
		m_ErrorCode = 0;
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
	 * The smart-capture object is closed before the fake detector it was built with. Afterwards
	 * the fields the capture methods read are null, so the instance cannot capture again.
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
	 * Drops the three buffers but keeps the geometry fields, so setImageInfo can rebuild them.
	 */
	private void clearImageInfo()
	{
		if (m_imageInfo != null)
		{
			m_imageInfo.backgroundImage = null;
			m_imageInfo.imageBuffer = null;
			m_imageInfo.frameBuffer = null;
		}
		System.gc();
	}

	/**
	 * Returns 3 for a null argument and 0 otherwise. The size fields are recomputed from widths
	 * and heights, so the sizes passed in have no effect: 252 x 330 and 1280 x 480 give buffers of
	 * 83160 and 614400 bytes.
	 */
	private long setImageInfo(FP_IMAGE_INFO imageInfo)
	{
		long result;
		if (imageInfo == null)
			result = 3;
		else
			result = 0;
		if (result == 0)
		{
			m_imageInfo.nYFix = imageInfo.nYFix;
			m_imageInfo.dwDPI = imageInfo.dwDPI;
			m_imageInfo.dwContrast = imageInfo.dwContrast;
			m_imageInfo.dwBrightness = imageInfo.dwBrightness;
			m_imageInfo.dwExposure = imageInfo.dwExposure;
			m_imageInfo.dwGain = imageInfo.dwGain;
			m_imageInfo.dwFrameX = imageInfo.dwFrameX;
			m_imageInfo.dwFrameY = imageInfo.dwFrameY;
			m_imageInfo.dwFrameSize = imageInfo.dwFrameSize;
			m_imageInfo.dwFrameWidth = imageInfo.dwFrameWidth;
			m_imageInfo.dwFrameHeight = imageInfo.dwFrameHeight;
			m_imageInfo.dwImageSize = imageInfo.dwImageSize;
			m_imageInfo.dwImageWidth = imageInfo.dwImageWidth;
			m_imageInfo.dwImageHeight = imageInfo.dwImageHeight;
			m_imageInfo.nBackgroundImageMean = imageInfo.nBackgroundImageMean;
			m_imageInfo.nExposureSaturated = imageInfo.nExposureSaturated;
			m_imageInfo.dwImageSize = m_imageInfo.dwImageWidth * m_imageInfo.dwImageHeight;
			m_imageInfo.imageBuffer = new byte[m_imageInfo.dwImageSize];
			m_imageInfo.backgroundImage = new byte[m_imageInfo.dwImageSize];
			m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
			m_imageInfo.frameBuffer = new byte[m_imageInfo.dwFrameSize];
		}
		return result;
	}

	private long initBrightness()
	{
		long intgTime = 0;
		int nBright = 0;
		int nGain = 0;

		// Brightness 30 uses the time at index 50; brightness 70 uses the time at index 70.
		nBright = m_imageInfo.dwBrightness;
		// brightnesses below the default use the default integration time
		if (nBright < 50)
			intgTime = m_dwBrightnesses[50];
		else
			intgTime = m_dwBrightnesses[nBright];
		nGain = m_imageInfo.dwGain;

		// false leaves dwBrightness unchanged, since it already holds nBright; the raw exposure
		// and gain registers are then written again directly.
		setBrightnessEx(nBright, false);
		setGainValueEx(nGain);

		vxdSetExposure(intgTime, true);
		vxdSetGainValue(nGain, true);
		return 0;
	}

	/**
	 * Needs m_pFwData to have been read. Each step runs only if the previous one returned 0. The
	 * gain table needs the firmware gain as its lower bound, and the brightness table must exist
	 * before the fake detector and the smart-capture details are built. The details must exist
	 * before SmartCapture3Fdu07 is constructed with them. An existing smart-capture object is
	 * kept.
	 */
	private long CreateSmartCaptureObj()
	{
		long result;
		m_imageInfo.dwGain = m_pFwData.GetFwData().gain_value;

		m_nMinGain = (byte) m_pFwData.GetFwData().gain_value;
		SetGainTable();
		result = SetBrightnessTable(m_nDeviceModel, m_nCmosType);
		if (result == 0)
			result =  m_pFakeDetector.initialize(this, m_nDeviceModel, m_nCmosType, m_imageInfo.dwImageWidth,	m_imageInfo.dwImageHeight,
				m_nFakeDetectionLevel, m_deviceInfo2.deviceSN, false);
		if (result == 0)
			result =  SetSmartCaptureDetails();
		if (result == 0 && m_pSmartCapture3 == null)
			m_pSmartCapture3 = new SmartCapture3Fdu07(m_pFakeDetector, m_pSc3Details);
		return result;
	}

	/**
	 * Writes the frame window held in m_imageInfo to the sensor; always returns 0.
	 */
	private long InitDeviceEx()
	{
		SetFrameWindowPos((int) m_imageInfo.dwFrameX, (int) m_imageInfo.dwFrameY,
				m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight);
		return 0;
	}

	/**
	 * Takes the window from firmware data and recomputes the frame size; the sensor is written
	 * later by InitDeviceEx.
	 */
	private void SetFrameWindow(Fdu07FwData.FW_DATA fwData)
	{
		m_imageInfo.dwFrameX = fwData.window.x;
		m_imageInfo.dwFrameY = fwData.window.y;
		m_imageInfo.dwFrameWidth = fwData.window.width;
		m_imageInfo.dwFrameHeight = fwData.window.height;
		m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
	}

	private void SetFeatures(Fdu07FwData.FW_DATA fwData)
	{
	}

	private long InitSensorReg()
	{
		return vxdInitSensorReg();
	}

	/**
	 * Fills the table from the top index down, so index 0 gets the largest value. With bounds 72
	 * and 96, fVal is 24 / 60 = 0.4: index 59 gets 72 + 0.4 = 72.4, cast to 72, and index 0 gets
	 * 72 + 24 = 96.
	 */
	private void SetGainTable()
	{
		int nRange = (m_nMaxGain - m_nMinGain);
		float fVal = nRange / (float) MAX_GAIN_TABLE;
		float fRangeVal = 1;
		for (int i = MAX_GAIN_TABLE - 1; i >= 0; --i)
		{
			m_byGains[i] = (byte) ((float) m_nMinGain + (fVal * fRangeVal));

			++fRangeVal;
		}
	}

	/**
	 * Builds the SmartCapture3 parameter block with room for three images and eleven brightness
	 * samples taken from every tenth table entry (0, 10, ..., 100). With 83160-byte images the
	 * image array is 249480 bytes. Always returns 0.
	 */
	private long SetSmartCaptureDetails()
	{
		// The size counts three images, minus one byte, plus the length that SMART_CAPTURE3_DETAIL
		// reports.
		long nImageBufSize = m_imageInfo.dwImageSize * 3 - 1 + SmartCapture3Fdu07.SMART_CAPTURE3_DETAIL.length();
		m_pSc3Details = new SmartCapture3Fdu07.SMART_CAPTURE3_DETAIL();
		m_pSc3Details.images = new byte[(int) (m_imageInfo.dwImageSize * 3)];
		m_pSc3Details.size = (int) nImageBufSize;
		m_pSc3Details.version = 2;
		m_pSc3Details.capture_speed = m_dwSpeedOfCapture;
		m_pSc3Details.num_of_brightnesses =  11;
		for (int k = 0; k < m_pSc3Details.num_of_brightnesses; ++k)
			m_pSc3Details.brightnesses[k] = m_dwBrightnesses[k * 10];
		m_pSc3Details.image_height = m_imageInfo.dwImageHeight;
		m_pSc3Details.image_width = m_imageInfo.dwImageWidth;
		m_pSc3Details.image_size = (int) m_imageInfo.dwImageSize;
		m_pSc3Details.num_of_images = 3;
		return 0;
	}

	public long Open()
	{
		return jniIsensor_Create();
	}

	private long InitBackLedValue()
	{
		return GetBackLedValueEEPROM(m_byBackLedValues);
	}

	/**
	 * Reads one frame into frameBuffer and mirrors it, then either runs the native modify step
	 * into imageBuf or copies dwFrameSize bytes. On the copy path imageBuf must hold at least that
	 * many bytes.
	 */
	private long ReadImage(byte[] imageBuf, boolean waitScanFinger, boolean enableBlurriness)
	{
		SGLog.d(TAG, "ReadImage() dump=" + waitScanFinger);
		long result = ReadImageData(m_imageInfo.frameBuffer,
				m_imageInfo.dwFrameSize, waitScanFinger);
		if (result == 0)
		{
			SwitchLeftRight(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.frameBuffer);
			if (enableBlurriness)
				doModify(m_imageInfo.frameBuffer, imageBuf);
			else
				for (int i = 0; i < m_imageInfo.dwFrameSize; i++)
					imageBuf[i] = m_imageInfo.frameBuffer[i];
		}
		return result;
	}
	
	/**
	 * The LED is on only around the transfer and is switched off whether or not the read
	 * succeeded. The in-place gray conversion runs only on success.
	 */
	private long ReadImageData(byte[] imageBuf, long imageSize,	boolean waitScanFinger)
	{
		long result;

		setLedOn(true);
		result = vxdReadData(imageBuf, imageSize, waitScanFinger);
		setLedOn(false);
		if (result == 0)
			Bayer2GrayConvertGreen(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, imageBuf);

		return result;
	}

	/**
	 * Writes the native default exposure, obtains the capture time, then asks native code for the
	 * brightness table. Returns the first nonzero code, or 3 if the range lookup fails; on failure
	 * m_dwBrightnesses keeps its old values. m_dwSpeedOfCapture is updated in every case.
	 */
	private long SetBrightnessTable(int nDeviceModel, int nSensor)
	{
		long setExposure = 0;
		int[] brightnesses = new int[MAX_BRIGHTNESS + 1];
		setExposure = jniBrightnessUtilGetDefaultExposure(nDeviceModel, nSensor);
		setExposure = this.setIntegrationTimeEx(setExposure);
		long getTimeOfCapture[] = {0};
		if (setExposure == 0)
		{
			long fwVersion = m_deviceIdInfo.dwFwVersion;
			// Firmware versions with 3 in bits 12 to 15 skip the timed read and use a fixed
			// capture time; for example 0x3105 & 0xf000 gives 0x3000.
			if ((fwVersion & 0xf000) == 0x3000)
				getTimeOfCapture[0] = 0x3c;
			else
				setExposure = getTimeOfCapture(getTimeOfCapture);
		}
		if (setExposure == 0)
		{
			short targetIntgTime = m_pFwData.GetFwData().exposure_time;
			// Firmware exposure times above 2500 are replaced by 500 before the range lookup.
			if (targetIntgTime > 2500)
				targetIntgTime = 500;
			if (jniBrightnessUtilGetBrightnessRange(nDeviceModel, nSensor,
					(int) getTimeOfCapture[0], targetIntgTime, brightnesses))
			{
				for (int ia = 0; ia <= MAX_BRIGHTNESS; ++ia)
					m_dwBrightnesses[ia] = brightnesses[ia];
			}
			else
			{
				setExposure = 3;
			}
		}
		m_dwSpeedOfCapture = getTimeOfCapture[0];
		return setExposure;
	}

	/**
	 * Register 254 selects the page, as the page comments in vxdInitSensorReg show, and values go
	 * high byte first. Page 0 gets the start row and column, height + 4 and width + 8. Page 1 gets
	 * height + 1 and the width. Page 3 gets the width, low byte at 66. For 1280 x 480, 484 gives
	 * 0x01 0xE4 and 1288 gives 0x05 0x08. Write results are not checked.
	 */
	void SetWindowRegister(int nX, int nY, int nWidth, int nHeight)
	{
		SGLog.d(TAG, "SetWindowRegister() x=" + nX + ",y=" + nY + ",width=" + nWidth + ",height=" + nHeight);
		int ax = nWidth + 8;
		int ay = nHeight + 4;
		int bx = nHeight + 1;
		vxdSetSensorRegister(254, 0);
		vxdSetSensorRegister(9, (byte) (nY >> 8));
		vxdSetSensorRegister(10, (byte) (nY & 0xff));
		vxdSetSensorRegister(11, (byte) (nX >> 8));
		vxdSetSensorRegister(12, (byte) (nX & 0xff));
		vxdSetSensorRegister(149, (byte) (ay >> 8));
		vxdSetSensorRegister(150, (byte) (ay & 0xff));
		vxdSetSensorRegister(151, (byte) (ax >> 8));
		vxdSetSensorRegister(152, (byte) (ax & 0xff));
		vxdSetSensorRegister(254, 1);
		vxdSetSensorRegister(149, (byte) (bx >> 8));
		vxdSetSensorRegister(150, (byte) (bx & 0xff));
		vxdSetSensorRegister(151, (byte) (nWidth >> 8));
		vxdSetSensorRegister(152, (byte) (nWidth & 0xff));
		vxdSetSensorRegister(254, 3);
		vxdSetSensorRegister(67, (byte) (nWidth >> 8));
		vxdSetSensorRegister(66, (byte) (nWidth & 0xff));
	}

	/**
	 * The frame is read mirrored, so the start column is measured from the right edge: x 100 and
	 * width 1000 give 1280 - 1100 = 180. A frame dump follows the register writes.
	 */
	public void SetFrameWindowPos(int nX, int nY, int nWidth, int nHeight)
	{
		// the sensor is read mirrored horizontally
		int ax = GC1034_FRAME_WIDTH - (nX + nWidth);
		SetWindowRegister(ax, nY, nWidth, nHeight);
		dumpFrame();
	}

	/**
	 * Only the upper bound is clamped; values above 9 become 9 and negative values are stored as
	 * given.
	 */
	public long SetFakeDetectionLevel(int fdLev)
	{
		m_nFakeDetectionLevel = fdLev;
		if(fdLev > 9)
			m_nFakeDetectionLevel = 9;
		return 0;
	}

	/**
	 * Any exception is swallowed, so a failed write leaves no trace.
	 */
	private void DumpFile2(String s, byte[] buf)
	{
		try
		{
			File file = new File("/sdcard/Download/" + s);
			file.createNewFile();
			FileOutputStream output = new FileOutputStream(file);
			output.write(buf, 0, buf.length);
			output.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Mirrors each row in place by way of a full copy: with width 4, the row a b c d becomes d c b
	 * a. Returns -1 for a null buffer.
	 */
	@SuppressWarnings("SameParameterValue")
	int SwitchLeftRight(int width, int height, byte[] imageBuffer)
	{
		int i, j;
		if (imageBuffer == null) return (-1);
		int nSize = (width * height);
		byte[] temp = new byte[nSize];
		for (i = 0; i < nSize; i++) temp[i] = imageBuffer[i];
		for (i = 0; i < height; i++)
			for (j = 0; j < width; j++)
				imageBuffer[i * width + j]
						= temp[i * width + (width - j - 1)];
		return (0);
	}

	private long doModify(byte[] pImageIn, byte[] pImageOut)
	{
		return jniDoModify(pImageIn, pImageOut);
	}

	/**
	 * Returns 2 when there is no USB interface; otherwise it turns the LED off before closing the
	 * USB connection. The code is stored in m_ErrorCode.
	 */
	@Override
	
	public long closeDevice()
	{
		long result = 0;
		if (getSGUsbInterface() == null)
			result = 2;
		else
		{
			setLedOnEx(false);
			getSGUsbInterface().fduUSBCloseValdaTor();
		}
		m_ErrorCode = result;
		return result;
	}

	/**
	 * Closes the device first, because closeDevice needs the USB interface and the LED. Then the
	 * buffers and helpers are released and the native object is terminated, whose code is
	 * returned.
	 */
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
	public long dumpFrame()
	{
		return vxdDumpFrame();
	}

	/**
	 * The register sequence also sets the full window at the origin, so InitDeviceEx then restores
	 * the window held in m_imageInfo.
	 */
	@Override
	public long resetCMOSImager()
	{
		vxdResetCMOSImager();
		InitSensorReg();
		return InitDeviceEx();
	}

	/**
	 * Returns 2 without a USB interface, 61 for a wrong product id, or the initialize or
	 * initDevice code. Any failure after initialization closes the device but keeps the failing
	 * code.
	 */
	@Override
	public long openDevice(final long devId)
	{
		if (getSGUsbInterface() == null)
		{
			m_ErrorCode = 2;
			return 2;
		}
		m_ErrorCode = getSGUsbInterface().fduUSBInitialize();
		if (m_ErrorCode == 0)
		{
			if (getSGUsbInterface().getDevice().getProductId() != 8707)
			{
				m_ErrorCode = 61;
				return 61;
			}
			m_deviceIdInfo.dwFwVersion = getFirmwareVersion();
			m_deviceIdInfo.dwVid = getSGUsbInterface().getDevice().getVendorId();
			m_deviceIdInfo.dwPid = getSGUsbInterface().getDevice().getProductId();
			m_ErrorCode = initDevice();
			// One-second pause after initialization before the first frame dump.
			try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
			dumpFrame();
			if (m_ErrorCode != 0)
			{
				// closeDevice overwrites m_ErrorCode, so the failing code is saved and put back.
				long ret = m_ErrorCode;
				closeDevice();
				m_ErrorCode = ret;
			}
		}
		else
		{
			long ret = m_ErrorCode;
			closeDevice();
			m_ErrorCode = ret;
		}
		// Runs even after a failed open; if the dump fails, the imager is reset, and the reset
		// result is not returned.
		if (dumpFrame() != 0)
			resetCMOSImager();

		return m_ErrorCode;
	}

	/**
	 * dwBrightness must be 0 to 100 because it indexes m_dwBrightnesses. With bSave it is stored
	 * even when the exposure write failed.
	 */
	@Override
	public long setBrightnessEx(int dwBrightness, boolean bSave)
	{
		long result = setExposureEx(getIntegrationTime(dwBrightness), -1);
		if (result == 0)
			dumpFrame();
		if (bSave)
			m_imageInfo.dwBrightness = dwBrightness;
		return result;
	}

	private long getIntegrationTime(int dwBrightness)
	{
		return m_dwBrightnesses[dwBrightness];
	}

	/**
	 * Suppose entry 60 holds 400 and intgTime is 700. The scan from index 0 takes the first entry
	 * at or below 700, say index 20, applies m_byGains[20] and caps the time at 400, while
	 * dwExposure records 700. When intgTime is 400 or less, or no entry is found, gain stays 72.
	 * Without gain control only the time is written.
	 */
	@Override
	public long setExposureEx(long intgTime, long gain)
	{
		long result = 0;
		long pintgTime;
		if (m_bGainControl)
		{
			int pgain = MIN_GAIN;
			int pindex = MAX_GAIN_TABLE;
			// above the table limit the integration time is capped and the gain raised instead
			pintgTime = m_dwBrightnesses[pindex];
			if (intgTime > pintgTime)
			{
				boolean found = false;
				pindex = 0;
				while (!found && pindex < MAX_GAIN_TABLE)
					if (intgTime >= m_dwBrightnesses[pindex])
					{
						pgain = m_byGains[pindex];
						found = true;
					}
					else
						++pindex;
			}
			else
				pintgTime = intgTime;
			result = setGainValueEx(pgain);
		}
		else
			pintgTime = intgTime;
		if (result == 0)
			result = setIntegrationTime(pintgTime);
		if (result == 0)
			m_imageInfo.dwExposure = intgTime;
		return result;
	}

	public long setExposure(long dwExposure, long dwGain)
	{
		return setExposureEx(dwExposure, dwGain);
	}

	private long setIntegrationTime(long exposure)
	{
		return this.setIntegrationTimeEx(exposure);
	}

	private long setIntegrationTimeEx(long exposure)
	{
		return vxdSetExposureByCommand(exposure);
	}

	/**
	 * Returns 3 for a null array. Two frame dumps run before one timed read, and the time stored
	 * is the read's wall-clock duration in milliseconds.
	 */
	private long getTimeOfCapture(long[] getTimeOfCapture)
	{
		long result = 0;
		long startTime;
		long endTime;
		long difTime;

		if (getTimeOfCapture == null)
			return 3;

		result = dumpFrame();
		// The dump results are overwritten, so only the read's code is returned.
		result = dumpFrame();
		startTime = System.currentTimeMillis();
		result = vxdReadData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, false);
		endTime = System.currentTimeMillis();
		difTime = endTime - startTime;
		if (m_pFakeDetector != null)
			m_pFakeDetector.IsLinedImage(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight,
					m_imageInfo.frameBuffer);
		getTimeOfCapture[0] = difTime;
		return result;
	}

	/**
	 * Any nonzero transfer result becomes 2.
	 */
	@Override
	public long getStatusOfTouchChip(boolean[] bfinger)
	{
		long result = vxdCheckLiveFinger(bfinger);
		if (result != 0)
			result = 2;
		return result;
	}

	/**
	 * m_imageInfo.dwGain changes only when the register write succeeds, yet 0 is returned in every
	 * case.
	 */
	public long setGainValueEx(int gain)
	{
		long result = vxdSetGainValue(gain);
		if (result == 0)
			m_imageInfo.dwGain = gain;
		return 0;
	}

	/**
	 * Sends IN request 22 for four bytes. Byte 0 equal to 0 means a finger and 1 means none; any
	 * other value leaves bfinger unchanged. The transfer code is stored in m_ErrorCode.
	 */
	private long vxdCheckLiveFinger(boolean[] bfinger)
	{
		byte[] buffer = new byte[4];

		m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(
				192,
				22, //get chip status
				0x00,
				0x00,
				buffer,
				4);

		if (buffer[0] == 0)
			bfinger[0] = true;
		else if (buffer[0] == 1)
			bfinger[0] = false;
		return m_ErrorCode;
	}

	@Override
	public long WriteFWData(int address, byte[] buffer, int length, boolean write)
	{
		return vxdWriteFWData(address, buffer, length, write);
	}

	/**
	 * This overload passes its offset argument as the length, with address 0.
	 */
	@Override
	public long WriteFWData(byte[] buffer, int offset, boolean write)
	{
		return vxdWriteFWData(0, buffer, offset, write);
	}

	/**
	 * The frame is read into frameBuffer, with poorQMode passed as the wait flag. Returns 3 for a
	 * null buffer and 52 if the read fails. With blurfilter the native output at image size is
	 * returned; otherwise the raw frame is copied, truncated to the buffer length. The output
	 * arrays are optional.
	 */
	@Override
	public long captureImage(byte[] imageBuffer, boolean blurfilter, boolean poorQMode, int[] width, int[] height, boolean[] blurfilterApplied)
	{
		int imgWidth;
		int imgHeight;

		if (imageBuffer == null)
			return 3;
		if (ReadImage(m_imageInfo.frameBuffer, poorQMode, false) != 0)
			return 52;
		if (blurfilter)
		{
			imgWidth = m_imageInfo.dwImageWidth;
			imgHeight = m_imageInfo.dwImageHeight;
			doModify(m_imageInfo.frameBuffer, imageBuffer);
		}
		else
		{
			imgWidth = m_imageInfo.dwFrameWidth;
			imgHeight = m_imageInfo.dwFrameHeight;
			long lImgSize = m_imageInfo.dwFrameSize;
			if (imageBuffer.length < lImgSize) lImgSize = imageBuffer.length;
			for (int i = 0; i < lImgSize; i++) imageBuffer[i] = m_imageInfo.frameBuffer[i];
		}
		if (width != null) width[0] = imgWidth;
		if (height != null) height[0] = imgHeight;
		if (blurfilterApplied != null) blurfilterApplied[0] = blurfilter;
		return 0;
	}

	@Override
	public long captureImage(byte[] buffer, boolean blurfilter, int[]width, int[] height, boolean[] blurfilterApplied)
	{
		return captureImage(buffer, blurfilter, false, width, height, blurfilterApplied);
	}

	/**
	 * Fills the caller's object from m_imageInfo and the USB descriptor. Returns the code of the
	 * serial-number read, which fills deviceSN.
	 */
	@Override
	public long getDeviceInfo(DeviceInfoParam deviceInfo)
	{
		USBDeviceDescriptor d = new USBDeviceDescriptor();
		deviceInfo.comPort = 957;
		deviceInfo.comSpeed = 0;
		deviceInfo.imageWidth = m_imageInfo.dwImageWidth;
		deviceInfo.imageHeight = m_imageInfo.dwImageHeight;
		deviceInfo.contrast = m_imageInfo.dwContrast;
		deviceInfo.brightness = m_imageInfo.dwBrightness;
		deviceInfo.gain = m_imageInfo.dwGain;
		deviceInfo.imageDPI = (int) m_imageInfo.dwDPI;
		getDeviceDescriptor(d);
		deviceInfo.FWVersion = d.bcdDevice;
		final long result = vxdReadSerialNum(deviceInfo.deviceSN);
		deviceInfo.deviceID = 0;
		return result;
	}

	@Override
	public long getImage(byte[] imageBuffer)
	{
		SGLog.d(TAG, "getImage(buffer)");
		// The result is also kept in m_ErrorCode.
		return m_ErrorCode = getImage(imageBuffer, m_bUseSmartCapture);
	}

	@Override
	public long getImageEx(byte[] imageBuffer, long timeout, long reserved1, long quality)
	{
		return getImageEx(imageBuffer, timeout, reserved1, quality, m_bUseSmartCapture);
	}

	/**
	 * Retries captures until one returns 0 and reaches the requested quality, or until timeout
	 * milliseconds have passed. Returns the last capture code, or 54 on timeout.
	 */
	private long getImageEx(byte[] imageBuffer, long timeout, long reserved1, long quality, boolean bSmartCapture)
	{
		SGLog.d(TAG, "Enter getImageEx()");
		long result;
		// Quality is clamped to 0 to 100 so it can be compared with the native score.
		if (quality > 100)
			quality = 100;
		if (quality < 0)
			quality = 0;
		DeviceInfoParam deviceInfo = new DeviceInfoParam();
		boolean timedOut = false;
		getDeviceInfo(deviceInfo);
		long imgWidth = deviceInfo.imageWidth;
		long imgHeight = deviceInfo.imageHeight;
		// With image modification off, quality is scored on the full frame dimensions.
		if (!m_bModifyImage)
		{
			imgWidth = m_imageInfo.dwFrameWidth;
			imgHeight = m_imageInfo.dwFrameHeight;
		}
		m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);
		long imgQualityWaitTimeout = System.currentTimeMillis();
		// retry until an image reaches the requested quality or the timeout expires
		do
		{
			result = m_pSmartCapture3.GetImage(
					imageBuffer, m_nFakeDetectionLevel,
					m_imageInfo.dwBrightness, m_imageInfo.dwExposure, false, m_bModifyImage, bSmartCapture);
			if (result == 0 && IprocUtilCheckImageQuality2((int) imgWidth, (int) imgHeight, imageBuffer) >= (int) quality)
				break;
			// At least one attempt is always made. With timeout 0 a first attempt that fails the
			// quality check ends the loop at once and gives 54.
			timedOut = (System.currentTimeMillis() - imgQualityWaitTimeout) >= timeout;
		} while (!timedOut);
		m_pSmartCapture3.End();
		if (timedOut)
			result = 54;
		return result;
	}

	/**
	 * Makes a single smart-capture attempt with no quality check, wrapped in Start and End.
	 */
	public long getImage(byte[] imageBuffer, boolean bSmartCapture)
	{
		SGLog.d(TAG, "Enter getImage(buffer, bSmartCapture)");
		m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);
		long result = m_pSmartCapture3.GetImage(imageBuffer, m_nFakeDetectionLevel,
				m_imageInfo.dwBrightness, m_imageInfo.dwExposure, true, m_bModifyImage, bSmartCapture);
		m_pSmartCapture3.End();
		SGLog.d(TAG, "Exit getImage()");
		return result;
	}

	@Override
	public void writeData(byte dwCondition, byte dwValue)
	{
		// Conditions other than 0, 5 and 6 are ignored.
		switch (dwCondition)
		{
			case 0: // fake detection level
				SetFakeDetectionLevel(dwValue);
				break;
			case 5: // smart capture
				m_bUseSmartCapture = dwValue != 0;
				break;
			case 6: // IR LED
				m_bTurnOnIRLed = dwValue != 0;
				break;
		}
	}

	public byte readData(byte dwCondition)
	{
		byte result = -1;
		// Returns -1 for unknown conditions; the IR LED flag from condition 6 is read through
		// getStatusOfIRLed instead.
		switch (dwCondition)
		{
			case 0: // fake detection level
				result = (byte) m_nFakeDetectionLevel;
				break;
			case 1: // blur filter / image modification
				result = (byte) (m_bModifyImage ? 1 : 0);
				break;
			case 5: // smart capture
				result = (byte) (m_bUseSmartCapture ? 1 : 0);
				break;
			default :
				result = -1;
		}
		return result;
	}

	@Override
	public long getStatusOfIRLed(boolean[] bTurnOnIRLed)
	{
		// Returns 3 for a null array.
		long result = 0;
		if (bTurnOnIRLed == null)
			result = 3;
		if (result == 0)
			bTurnOnIRLed[0] = m_bTurnOnIRLed;
		return result;
	}

	private long notSupported()
	{
		m_ErrorCode = 61;
		return 61;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * Writes a fixed register sequence, switching pages through 0xfe, without checking results. It
	 * ends by setting the full 1280 x 480 window at the origin, which also dumps a frame. Always
	 * returns 0.
	 */
	private long vxdInitSensorReg()
	{
		SGLog.d(TAG, "vxdInitSensorReg()");
		vxdSetSensorRegister(0xf2, 0x00);
		vxdSetSensorRegister(0xf6, 0x00);
		vxdSetSensorRegister(0xfc, 0x04);

		vxdSetSensorRegister(0xf7, 0x01);
		vxdSetSensorRegister(0xf8, 0x05);
		vxdSetSensorRegister(0xf9, 0x00);
		vxdSetSensorRegister(0xfa, 0x80);

		vxdSetSensorRegister(0xfc, 0x0e);
		vxdSetSensorRegister(0xfe, 0x00); //page 0

		vxdSetSensorRegister(0x03, 0x05);
		vxdSetSensorRegister(0x04, 0x34);

		vxdSetSensorRegister(0x0d, 0x02);
		vxdSetSensorRegister(0x0e, 0xd4);
		vxdSetSensorRegister(0x0f, 0x05);
		vxdSetSensorRegister(0x10, 0x08);
		vxdSetSensorRegister(0x18, 0x02);
		vxdSetSensorRegister(0x19, 0x08);
		vxdSetSensorRegister(0x1e, 0x50);

		vxdSetSensorRegister(0x1f, 0x80);

		vxdSetSensorRegister(0x21, 0x30);

		vxdSetSensorRegister(0x23, 0xf8);
		vxdSetSensorRegister(0x25, 0x10);

		vxdSetSensorRegister(0x28, 0x20);

		vxdSetSensorRegister(0x3c, 0x10);
		vxdSetSensorRegister(0x3d, 0x0e);

		vxdSetSensorRegister(0xcc, 0x8e);
		vxdSetSensorRegister(0xcd, 0x98);
		vxdSetSensorRegister(0xcf, 0x70);
		vxdSetSensorRegister(0xd0, 0xab);
		vxdSetSensorRegister(0xd1, 0xc5);

		vxdSetSensorRegister(0xd8, 0x3c);

		vxdSetSensorRegister(0xd9, 0x7a);
		vxdSetSensorRegister(0xda, 0x12);
		vxdSetSensorRegister(0xdb, 0x50);

		vxdSetSensorRegister(0xe3, 0x60);
		vxdSetSensorRegister(0xe4, 0x78);

		vxdSetSensorRegister(0xfe, 0x01); //page 1
		vxdSetSensorRegister(0xe3, 0x01);

		vxdSetSensorRegister(0xe6, 0x10);

		vxdSetSensorRegister(0x80, 0x50);

		vxdSetSensorRegister(0x88, 0x23);
		vxdSetSensorRegister(0x92, 0x02);
		vxdSetSensorRegister(0x94, 0x03);
		vxdSetSensorRegister(0x95, 0x02);
		vxdSetSensorRegister(0x96, 0xd0);
		vxdSetSensorRegister(0x97, 0x05);
		vxdSetSensorRegister(0x98, 0x00);

		vxdSetSensorRegister(0x40, 0x22);
		vxdSetSensorRegister(0x43, 0x03);

		vxdSetSensorRegister(0x4f, 0x00);

		vxdSetSensorRegister(0x60, 0x00);
		vxdSetSensorRegister(0x61, 0x80);
		vxdSetSensorRegister(0xb0, 0x48);

		vxdSetSensorRegister(0xb6, 0x00);

		vxdSetSensorRegister(0xfe, 0x02); //page 2
		vxdSetSensorRegister(0x01, 0x00);
		vxdSetSensorRegister(0x02, 0x01);
		vxdSetSensorRegister(0x03, 0x02);
		vxdSetSensorRegister(0x04, 0x03);
		vxdSetSensorRegister(0x05, 0x04);
		vxdSetSensorRegister(0x06, 0x05);
		vxdSetSensorRegister(0x07, 0x06);
		vxdSetSensorRegister(0x08, 0x0e);
		vxdSetSensorRegister(0x09, 0x16);
		vxdSetSensorRegister(0x0a, 0x1e);
		vxdSetSensorRegister(0x0b, 0x36);
		vxdSetSensorRegister(0x0c, 0x3e);
		vxdSetSensorRegister(0x0d, 0x56);

		vxdSetSensorRegister(0xb3, 0x11);
		vxdSetSensorRegister(0xb4, 0x22);
		vxdSetSensorRegister(0xb5, 0x54);
		vxdSetSensorRegister(0xb6, 0xb8);

		vxdSetSensorRegister(0xb7, 0x60);
		vxdSetSensorRegister(0xba, 0xc0);

		vxdSetSensorRegister(0xc0, 0x20);
		vxdSetSensorRegister(0xc1, 0x2d);
		vxdSetSensorRegister(0xc2, 0x40);
		vxdSetSensorRegister(0xc3, 0x5b);
		vxdSetSensorRegister(0xc4, 0x80);
		vxdSetSensorRegister(0xc5, 0xb5);

		vxdSetSensorRegister(0xc6, 0x00);
		vxdSetSensorRegister(0xc7, 0x6a);

		vxdSetSensorRegister(0xc9, 0xd4);

		vxdSetSensorRegister(0xcb, 0xa8);

		vxdSetSensorRegister(0xcd, 0x50);

		vxdSetSensorRegister(0xcf, 0xa1);

		vxdSetSensorRegister(0x58, 0x00);
		vxdSetSensorRegister(0x5a, 0x04);

		vxdSetSensorRegister(0xfe, 0x04); // page 4

		vxdSetSensorRegister(0x81, 0x8a);

		vxdSetSensorRegister(0xfe, 0x03);		//page 3

		vxdSetSensorRegister(0x10, 0x11);

		vxdSetSensorRegister(0x15, 0x00);
		vxdSetSensorRegister(0x40, 0x01);

		vxdSetSensorRegister(0xf2, 0x0f);
		SGLog.d(TAG, "vxdInitSensorReg() before SetFrameWindowPos");
		SetFrameWindowPos(GC1034_START_X, GC1034_START_Y, GC1034_FRAME_WIDTH, GC1034_FRAME_HEIGHT);
		return 0;
	}

	@Override
	protected long vxdSetExposureByCommand(long exp)
	{
		// Only the low 16 bits are used: 500 (0x1F4) writes 0x01 to 0x30, then 0xF4 to 0x31. The
		// low byte is written only if the high write succeeds.
		long result = vxdSetSensorRegister(I2C_EXPO_H, (byte) ((exp & 0xFFFF) >> 8));
		if (result == 0)
			result = vxdSetSensorRegister(I2C_EXPO_L, (byte) (exp & 0xFF));
		return result;
	}

	private long vxdSetSensorRegister(int nRegAddr, int dwValue)
	{
		// Sends vendor OUT request 34 with the I2C device id as value, the register as index and
		// one data byte. m_ErrorCode ends up holding the transfer result.
		m_ErrorCode = 2;
		byte[] data = new byte[4];

		data[0] = (byte) dwValue;

		m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(
				64,
				34,
				m_i2cParams.nDeviceId, //I2C address
				nRegAddr, //	Register Index
				data,
				1);
		return m_ErrorCode;
	}

	/**
	 * Writes the gain to register 0x32, then page-select and value pairs from the table; the loop
	 * count is table.length divided by DataConversion.byteLength * 2. Stops at the first failed
	 * write.
	 */
	private long vxdSetGainValue(int gain)
	{
		byte fpga_gain = (byte) (gain & 0xff);

		long result = vxdSetSensorRegister(0x32, fpga_gain);

		byte [][] table = new byte [][]
				{
						{(byte) 0xfe, 0x01},
						{(byte) 0xb0, fpga_gain},
				};

		int count = table.length / (DataConversion.byteLength * 2);
		for (int i = 0; i < count; i++)
		{
			result = vxdSetSensorRegister(table[i][0], table[i][1]);
			if (result != 0)
				break;
		}
		return result;
	}

	private long vxdSetGainValue(int gain, boolean bUse)
	{
		return vxdSetGainValue(gain);
	}

	/**
	 * With bUse true or a firmware version below 8707, the two exposure registers are written
	 * directly; otherwise vxdSetExposureByCommand is used.
	 */
	private long vxdSetExposure(long exposure, boolean bUse)
	{
		if (bUse || m_deviceIdInfo.dwFwVersion < 8707)
		{
			long result = vxdSetSensorRegister(I2C_EXPO_H, (byte) ((0xFFFF & exposure) >> 8));
			if (result == 0)
				result = vxdSetSensorRegister(I2C_EXPO_L, (byte) (0xFF & exposure));
			return result;
		}
		else
			return vxdSetExposureByCommand(exposure);

	}

	/**
	 * Moves data in chunks of at most 4096 bytes at 0x2000 + address + offset, with OUT for writes
	 * and IN for reads. For 10000 bytes the chunks are 4096, 4096 and 1808. Returns 51 on the
	 * first failed transfer, otherwise 0.
	 */
	public long vxdWriteFWData(int address, byte[] buffer, int length, boolean doWrite)
	{
		int offset = 0;
		boolean lastChunk = false;
		int bufferIndex = 0;
		// transfer in chunks of at most MAX_ONETIME_CONTROL_DATA_LENGTH bytes
		while (!lastChunk)
		{
			int direction = (doWrite) ? 64 : 192;

			int addr = offset + address + SEEPROM_ADDR_FIRMWARE_DATA;
			int remainLen;
			if(length > MAX_ONETIME_CONTROL_DATA_LENGTH)
			{
				offset += MAX_ONETIME_CONTROL_DATA_LENGTH;
				remainLen = length - MAX_ONETIME_CONTROL_DATA_LENGTH;
				length = MAX_ONETIME_CONTROL_DATA_LENGTH;
			}
			else
			{
				offset += length;
				remainLen = length;
				lastChunk = true;
			}

			byte[] data = new byte[length];

			if(doWrite)
				for(int i = 0; i < length; i++) data[i] = buffer[bufferIndex + i];

			m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(
					direction,
					8,
					0,
					addr,
					data,
					length
			);

			if (m_ErrorCode != 0)
				return 51;

			// Each chunk is copied back into buffer, which is how reads deliver the received
			// bytes.
			for(int i = 0; i < length; i++) buffer[bufferIndex + i] = data[i];
			bufferIndex += length;
			length = remainLen;
		}
		return 0;
	}

	/**
	 * Uses request 8 to write or 9 to read at index 0x1C00 with length 4. A nonzero transfer
	 * result becomes 51.
	 */
	public long vxdWriteLedData(byte[] buffer, boolean doWrite)
	{
		int direction;
		int request;

		if (doWrite)
		{
			direction = 64;
			request = 8;
		}
		else
		{
			direction = 192;
			request = 9;
		}

		long result = getSGUsbInterface().fduUSBControlMessage(
				direction,
				request,
				0,
				0x1C00,
				null,
				4
		);

		if (result != 0)
			return 51;

		return result;
	}

	/**
	 * Sends vendor OUT request 5 with value 1 and no data; failure becomes 51.
	 */
	public long vxdDumpFrame()
	{
		long result = getSGUsbInterface().fduUSBControlMessage(
				64,
				5,
				1,
				0,
				null,
				0
		);

		if(result != 0)
			return 51;

		return result;
	}

	/**
	 * Request 3 is sent for a pre-capture and request 1 otherwise; any failure becomes 2.
	 */
	protected long vxdStartSendingImage(boolean preCapture)
	{
		int dwRequest = 0x01;
		if(preCapture)
			dwRequest = 0x03;

		long result = getSGUsbInterface().fduUSBControlMessage(
				64,
				dwRequest,
				0,
				0,
				null,
				0
		);

		if(result != 0)
			return 2;

		return 0;
	}

	private long vxdReadIntgTime(byte[] buffer, int length)
	{
		return vxdWriteIntgTime(buffer, length, false);
	}

	/**
	 * Request 8 writes and 9 reads the data at index 0x1C24; the code is also kept in m_ErrorCode.
	 */
	private long vxdWriteIntgTime(byte[] buffer, int length, boolean doWrite)
	{
		int bDirection = 0;
		int dwRequest = 0;

		if(doWrite)
		{
			bDirection = 64;
			dwRequest = 8;
		}
		else
		{
			bDirection = 192;
			dwRequest = 9;
		}

		m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(
				bDirection,
				dwRequest,
				0x00,
				0x1C24,
				buffer,
				length
		);

		return m_ErrorCode;
	}

	/**
	 * The length is rounded up to a multiple of 512: 1000 becomes 1511 - 487 = 1024, while 614400
	 * is already a multiple. Returns 3 for a null buffer.
	 */
	private long vxdReadData(byte[] imageBuffer, long imageSize, boolean doCapture)
	{
		long result = 0;
		// round the transfer up to a multiple of 512 bytes
		long remain = imageSize + (long) 0x1ff;
		int blockSize = m_transferParams.dwTransferSize;
		if (imageBuffer == null)
			return 3;
		result = vxdStartSendingImage(doCapture);
		if (result != 0) return result;
		result = vxdReadStream(imageBuffer, (int) (remain - (remain % 0x200)), m_transferParams.dwTransferSize);
		// The stop is attempted after every read, and a failed stop overrides the read result.
		long stopResult = vxdStopSendingImage();
		if (stopResult != 0) return stopResult;
		return result;
	}

	/**
	 * Reads in blocks of dwTransferSize, shortening the last block to what remains, and appends
	 * each block at dwIndex. A negative read length returns 53.
	 */
	private long vxdReadStream(byte[] buffer, int length, int dwTransferSize)
	{
		int buf = dwTransferSize;
		int dwIndex = 0;

		byte[] abBuffer = new byte[buf];

		while (length > 0)
		{
			if (length < buf)
				buf = length;

			int readLength = (int) getSGUsbInterface().fduUSBBulkRead(buf, abBuffer);
			if (readLength < 0)
				return 53;

			for (int i = 0; i < readLength; i++)
				buffer[dwIndex + i] = abBuffer[i];

			dwIndex += readLength;
			length -= readLength;
		}
		return 0;
	}

	/**
	 * Sends vendor OUT request 20; any failure becomes 2.
	 */
	private long vxdResetCMOSImager()
	{
		long result = getSGUsbInterface().fduUSBControlMessage(
				64,
				20,
				0,
				0,
				null,
				0
		);
		if (result != 0)
			return 2;
		return 0;
	}

	void RetrieveConfig()
	{
	}

	/**
	 * Needs deviceSN already filled by getDeviceInfo. A false read becomes 2.
	 */
	private long ReadFirmwareData()
	{
		m_pFwData = new Fdu07FwData(this, m_deviceInfo2.deviceSN);
		boolean[] is240 = {false};
		boolean result = m_pFwData.Read(is240);
		return result ? 0 : 2;
	}

	/**
	 * Each step runs only if the earlier ones returned 0. The register setup comes first, then
	 * device info for the serial number, which firmware data needs. Native init, the firmware
	 * window, the window write, the capture objects and brightness follow. The results of
	 * getDeviceInfo and initBrightness are not checked.
	 */
	private long initDevice()
	{
		long result = InitSensorReg();
		if (result == 0)
			getDeviceInfo(m_deviceInfo2);
		if (result == 0)
		{
			result = ReadFirmwareData();
			if (result == 0)
			result = jniInitDevice(m_pFwData.GetFwDataInternalBuffer(), m_imageInfo.nYFix, m_imageInfo.dwDPI,
					m_imageInfo.dwContrast, m_imageInfo.dwBrightness, m_imageInfo.dwExposure,
					m_imageInfo.dwGain, m_imageInfo.dwFrameX, m_imageInfo.dwFrameY, m_imageInfo.dwFrameSize,
					m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.dwImageSize,
					m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight,
					m_imageInfo.nBackgroundImageMean, m_imageInfo.nExposureSaturated);
			if (result == 0)
			{
				SetFrameWindow(m_pFwData.GetFwData());
				SetFeatures(m_pFwData.GetFwData());
			}
		}
		if (result == 0)
			result = InitDeviceEx();
		if (result == 0)
			result = CreateSmartCaptureObj();
		if (result == 0)
			RetrieveConfig();
		if (result == 0)
			initBrightness();
		return result;
	}

	private native long jniIsensor_Create();
	private native long jniIsensor_Terminate();

	private native long jniDoModify(byte[] pImageIn, byte[] pImageOut);

	/**
	 * Receives the firmware data buffer and every FP_IMAGE_INFO scalar by value, in field order.
	 */
	private native long jniInitDevice(
			byte[] firmwareDataBuffer,
			int nYFix,
			long dwDPI,
			int dwContrast,
			int dwBrightness,
			long dwExposure,
			int dwGain,
			long dwFrameX,
			long dwFrameY,
			int dwFrameSize,
			int dwFrameWidth,
			int dwFrameHeight,
			int dwImageSize,
			int dwImageWidth,
			int dwImageHeight,
			int nBackgroundImageMean,
			int nExposureSaturated);

    private native long jniBrightnessUtilGetDefaultExposure(int deviceModel, int cmosType);
    private native boolean jniBrightnessUtilGetBrightnessRange(int nDeviceModel, int nCmosType, int getTimeOfCapture, int exposureTime, int []brightnesses);

	private native void Bayer2GrayConvertGreen(int width, int height, byte[] buffer);
	private native void IprocUtilUnsharpMask(int nImageWidth, int nImageHeight, byte[] nImageBuf);
	private native int IprocUtilCheckImageQuality2(int nImageWidth, int nImageHeight, byte[] pImageBuf);

	private native void BlcPixelCompensation(byte[] buffer, int i, int j, long l);

	/**
	 * Copies the first four bytes of the five-byte receive buffer, only when the transfer
	 * succeeds.
	 */
	private long GetBackLedValueEEPROM(byte[] pByBackLedMean)
	{
		long result;
		byte[] pRxData = new byte[5];
		int dwI = 0;
		result =  vxdWriteLedData(pRxData, false);
		if (result == 0)
			for (dwI = 0; dwI < 4; dwI++)
				pByBackLedMean[dwI] = pRxData[dwI];
		return result;
	}
}
