/*
 * Drives a USB fingerprint sensor through vendor control transfers and bulk reads, with a native
 * library handling exposure tables, device setup and image modification. Construction loads the
 * native side and sizes a 640x480 frame and a 260x300 image. openDevice then runs initDevice,
 * which programs sensor registers, reads firmware data, builds a 101-entry brightness-to-exposure
 * table from a timed frame read, and creates the fake detector and smart-capture objects. Captures
 * either read one raw frame into the shared frame buffer and copy or transform it, or go through
 * the smart-capture object with the current fake-detection level, brightness and exposure, so
 * getImage and getImageEx need a successful openDevice first. Many helpers record their USB status
 * in m_ErrorCode, and close releases the device, buffers, helper objects and native state in that
 * order.
 */
package ValdaTor.Driver;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileOutputStream;

public class Fdu06ISensor extends ISensor
{
	static final private String TAG = "ValdaTor.Driver.Fdu06ISensor";	// log tag
	private static final int MAX_DEVS = 10;
	private static final int UPX_IMAGE_WIDTH = 260;
	private static final int UPX_IMAGE_HEIGHT= 300;
	private static final int ST77A_I2C_DEVID_SENSOR = 0x33;
	private static final int ST77A_FRAME_WIDTH = 640;
	private static final int ST77A_FRAME_HEIGHT= 480;
	private static final int ST77A_IMAGE_WIDTH = 260;
	private static final int ST77A_IMAGE_HEIGHT= 300;
	private static final int ST77A_MAX_IMAGE_WIDTH = 640;
	private static final int ST77A_MAX_IMAGE_HEIGHT= 480;
	/**
	 * Bulk-read block size: the constructor stores it in m_transferParams, so a 640x480 frame of
	 * 307200 bytes arrives in four blocks of this size.
	 */
	private static final int ST77A_ARRAY_SIZE  = 76800;
	private static final int ST77A_START_X = 0;
	private static final int ST77A_START_Y = 0;

	private boolean m_bModifyImage, m_bIsFinger;
	private int m_nDeviceModel, m_nCmosType;
	/**
	 * Milliseconds taken by the timed frame read in SetBrightnessTable; handed to the
	 * smart-capture details as capture_speed.
	 */
	private long m_dwSpeedOfCapture;
	private FakeDetectFdu06 m_pFakeDetector;
	private SmartCapture3Fdu06 m_pSmartCapture3;
    /**
     * Capped at 9 by SetFakeDetectionLevel; passed to the fake detector's initialize and to the
     * smart-capture Start and GetImage calls.
     */
    private int m_nFakeDetectionLevel;
	/**
	 * getImage and getImageEx pass this flag on as their fast-mode argument; writeData code 5 sets
	 * it and readData code 5 reports it.
	 */
	private boolean m_bUseSmartCapture;
	Fdu06FwData m_pFwData;
	private DEVICE_ID_INFO m_deviceIdInfo;
	private FP_IMAGE_INFO m_imageInfo;
	DeviceInfoParam m_deviceInfo2;
	/**
	 * Brightness-to-exposure table indexed 0..100, filled by SetBrightnessTable and read by
	 * getIntegrationTime, initBrightness and SetSmartCaptureDetails.
	 */
	private int[] m_dwBrightnesses;
	byte[] m_byGains;
	private byte m_nMaxGain, m_nMinGain;
	SmartCapture3Fdu06.SMART_CAPTURE3_DETAIL m_pSc3Details;
    /**
     * Its device id is the I2C address placed in the value field of each sensor-register write.
     */
    I2C_PARAMS m_i2cParams;
	TRANSFER_PARAMS m_transferParams;
	/**
	 * Field initializers run before the constructor body, so the native sensor object is created,
	 * after the static block has loaded the library, before initMembers runs.
	 */
	public long jniLoadStatus = Open();

	private static final int DEFAULT_BRIGHTNESS = 50;
	private static final int DEFAULT_CONTRAST = 0;

	/**
	 * Base address for firmware-data transfers; vxdWriteFWData adds the caller's index and the
	 * running offset to it.
	 */
	private static final int SEEPROM_ADDR_FIRMWARE_DATA = 0x2000;
	/**
	 * Exposure high and low byte registers; a 16-bit exposure is split across them.
	 */
	private static final int I2C_EXPO_H = 0x30;
	private static final int I2C_EXPO_L = 0x31;
	private static final int DEFAULT_EXP_TIME = 600;
	private static final int MAX_EXP_TIME = 1300;
	private static final int MIN_EXP_TIME = 100;
	private static final int I2C_DEVID_SENSOR = 0x33;
	private static final int I2C_DEVID_SEEPROM = 0x51;
	private static final int I2C_ADDRMODE_BYTE = 0;
	private static final int I2C_ADDRMODE_WORD = 1;
	private static final int SN_LEN = 15;
	/**
	 * Largest payload of one control transfer; firmware data is moved in chunks of at most this
	 * many bytes.
	 */
	private static final int MAX_ONETIME_CONTROL_DATA_LENGTH = 4096;
	/**
	 * Top brightness index, so brightness tables hold 101 entries.
	 */
	private static final int MAX_BRIGHTNESS = 100;

	static
	{
		// Runs once when the class is initialised; every native method below depends on this
		// library.
		System.loadLibrary("jnisgfdu06");
	}

	/**
	 * Image geometry and capture settings; setImageInfo copies it and derives sizes and buffers,
	 * and initDevice passes it field by field to jniInitDevice.
	 */
	private class FP_IMAGE_INFO
	{
		int nYFix;
		long dwDPI;
		int dwContrast;
		int dwBrightness;
		long dwExposure;
		int dwGain;
		long dwFrameX, dwFrameY;
		int dwFrameHeight;
		int dwFrameWidth;
		int dwFrameSize;
		int dwImageWidth;
		int dwImageHeight;
		int dwImageSize;
		int nBackgroundImageMean;
		int nExposureSaturated;
		byte[] backgroundImage;
		byte[] imageBuffer;
		byte[] frameBuffer;
	}

	/**
	 * USB identity of the opened device; openDevice fills firmware version, vendor and product id,
	 * and vxdSetExposure consults the firmware version.
	 */
	private class DEVICE_ID_INFO
	{
		int nInstance;
		byte[] szSerialNum = new byte[16];
		long dwFwVersion;
		long dwVid;
		long dwPid;
	}

	private class I2C_PARAMS {
		int nDeviceId;
	}

	private class TRANSFER_PARAMS	{
		int dwTransferSize;
	}

	/**
	 * Creates the native sensor object; called from the jniLoadStatus initializer and paired with
	 * jniIsensor_Terminate in close.
	 */
	private native long jniIsensor_Create();

    private native long jniIsensor_Terminate();

	public long Open()
	{
		long ret = jniIsensor_Create();
   		return ret;
	}

	/**
	 * Builds capture support in dependency order: the brightness table first, since it needs a
	 * timed frame read and the firmware exposure, then the fake detector, then the smart-capture
	 * details, and last the smart-capture object built from both. The first nonzero result stops
	 * the chain and is returned; the smart-capture object is created only when none exists, so a
	 * later call keeps the existing one.
	 */
	private long CreateSmartCaptureObj()
	{
		long ret = 0;

		ret = SetBrightnessTable(m_nDeviceModel, m_nCmosType);
		if (ret == 0)
			ret = m_pFakeDetector.initialize(this,
											  m_nDeviceModel, m_nCmosType,
											  m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight,
											  m_nFakeDetectionLevel,
											  m_deviceInfo2.deviceSN, false);

		if (ret == 0)
			ret = SetSmartCaptureDetails();

		if (ret == 0 && m_pSmartCapture3 == null)
			m_pSmartCapture3 = new SmartCapture3Fdu06(m_pFakeDetector, m_pSc3Details);

		return ret;
	}

	/**
	 * Writes raw bytes to a file in the shared Download folder, creating it if needed; any
	 * exception is swallowed, so a failed write never reaches the caller.
	 */
	@SuppressLint("SdCardPath")
	private void DumpFile2(String filename, byte[] lpData)
	{
		try
		{
			File file = new File("/sdcard/Download/" + filename);
			file.createNewFile();
			FileOutputStream fout = new FileOutputStream(file);

			fout.write(lpData, 0, lpData.length);
			fout.close();
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Applies the frame window taken from firmware data to the sensor registers and returns 0
	 * whatever those writes report.
	 */
	private long InitDeviceEx()
	{
		SetFrameWindowPos((int)m_imageInfo.dwFrameX, (int)m_imageInfo.dwFrameY, m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight);

		return 0;
	}

	private long InitSensorReg()
	{
		return vxdInitSensorReg();
	}

	/**
	 * Loads firmware data keyed by the device serial number in chunks of up to 4096 bytes;
	 * m_deviceInfo2 must already hold the serial, which initDevice ensures by calling
	 * getDeviceInfo first. A failed read gives 2.
	 */
	private long ReadFirmwareData()
	{
		long ret = 0;
		boolean[] bIsNewValue = new boolean[1];
		bIsNewValue[0] = false;

		m_pFwData = new Fdu06FwData(this, m_deviceInfo2.deviceSN, MAX_ONETIME_CONTROL_DATA_LENGTH);
		bIsNewValue[0] = false;
		if (m_pFwData.Read(bIsNewValue, false) == false)
			ret = 2;

		return ret;
	}

	/**
	 * Reads one frame into frameBuffer and delivers it to lpBuffer either as a raw copy of
	 * dwFrameSize bytes, so lpBuffer must be at least that long, or through the native modify
	 * step. Fast mode is used when the caller asks for it or the exposure is 500 or less; for
	 * example exposure 600 without a request reads in normal mode.
	 */
	private long ReadImage(byte[] lpBuffer, boolean bUseFastMode, boolean bModifyImage)
	{
		long ret = 0;
		boolean bFastMode = m_imageInfo.dwExposure > 500 ? false : true;
		bFastMode = bFastMode || bUseFastMode;
		ret = ReadImageData(m_imageInfo.frameBuffer, (long)m_imageInfo.dwFrameSize, bFastMode);
		if (ret != 0)
			return ret;

		if (bModifyImage == false)
		{
			for (int i=0 ; i<m_imageInfo.dwFrameSize ; i++)
				lpBuffer[i] = m_imageInfo.frameBuffer[i];
		}
		else
		{
			jniDoModify(m_imageInfo.frameBuffer, lpBuffer);
		}

		return ret;
	}

	private long ReadImageData(byte[] lpData, long dwBytes, boolean bFastMode)
	{
		return vxdReadData(lpData, dwBytes, bFastMode);
	}

	/**
	 * Sets the model's default exposure, times one frame read, then lets native code turn that
	 * time and the firmware exposure time into 101 exposures. A native refusal gives 3;
	 * m_dwSpeedOfCapture is stored even when a step fails. m_pFwData must already be loaded.
	 */
	private long SetBrightnessTable(int nDeviceModel, int nCmosType)
	{
		long captureTime[] = new long[1];
		long dwExp = 0, ret = 0;
		int[] brightnesses = new int[MAX_BRIGHTNESS + 1];

		dwExp = jniBrightnessUtilGetDefaultExposure(nDeviceModel, nCmosType);
		ret = this.setIntegrationTimeEx(dwExp);
		if (ret == 0) ret = getTimeOfCapture(captureTime);
		if (ret == 0)
		{
			if (jniBrightnessUtilGetBrightnessRange(nDeviceModel, nCmosType, (int)captureTime[0], m_pFwData.GetFwData().exposure_time, brightnesses))
			{
				for (int i=0 ; i<=MAX_BRIGHTNESS ; i++)
					m_dwBrightnesses[i] = (int)brightnesses[i];
			}
			else
				ret = 3;
		}
		m_dwSpeedOfCapture = captureTime[0];

		return ret;
	}

	/**
	 * Copies the firmware window into the image info and recomputes the frame size, e.g. 640x480
	 * gives 307200; frameBuffer is left as setImageInfo allocated it, so the firmware frame size
	 * must not exceed it.
	 */
	private void SetFrameWindow(Fdu06FwData.FW_DATA fwData)
	{
		m_imageInfo.dwFrameX = fwData.window.x;
		m_imageInfo.dwFrameY = fwData.window.y;
		m_imageInfo.dwFrameWidth = fwData.window.width;
		m_imageInfo.dwFrameHeight = fwData.window.height;
		m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
	}
	private void SetFeatures(Fdu06FwData.FW_DATA fwData)	{}

	/**
	 * Reserves room for three images and records the capture speed and 11 exposures sampled from
	 * every tenth table entry (indices 0, 10, ..., 100). With a 260x300 image dwImageSize is
	 * 78000, so images holds 234000 bytes and size is 234000 plus SMART_CAPTURE3_DETAIL.length()
	 * minus one.
	 */
	private long SetSmartCaptureDetails()
	{
		int size = m_imageInfo.dwImageSize * 3 + SmartCapture3Fdu06.SMART_CAPTURE3_DETAIL.length() - 1;

		m_pSc3Details = new SmartCapture3Fdu06.SMART_CAPTURE3_DETAIL();
		m_pSc3Details.images = new byte[m_imageInfo.dwImageSize * 3];
		m_pSc3Details.size = size;
		m_pSc3Details.version = 2;
		m_pSc3Details.capture_speed = m_dwSpeedOfCapture;
		m_pSc3Details.num_of_brightnesses = 11;
		for (int i=0 ; i<m_pSc3Details.num_of_brightnesses ; i++)
			m_pSc3Details.brightnesses[i] = this.m_dwBrightnesses[10 * i];
		m_pSc3Details.image_height = m_imageInfo.dwImageHeight;
		m_pSc3Details.image_width = m_imageInfo.dwImageWidth;
		m_pSc3Details.image_size = m_imageInfo.dwImageSize;
		m_pSc3Details.num_of_images = 3;

		return 0;
	}

	/**
	 * Register 240 packs the high bits: offsetX bits 8-9 at bit 6, width bits 8-9 at bit 4,
	 * offsetY bit 8 at bit 3 and the clamped height+2 bit 8 at bit 2; 241-244 take the low bytes,
	 * height as height+3. For offset 0,0 and 640x480: 240 gets 32+4=36, 241 gets 0, 242 gets 128,
	 * 243 gets 0 and 244 gets 483&0xff=227.
	 */
	void SetWindowRegister(int offsetX, int offsetY, int width, int height)
	{
		// high bits of the window position and size
		vxdSetSensorRegister(240, (byte)(
				(((height + 2) > 480 ? 480 : (height + 2)) & 0x1ff) >> 8 << 2) +
				((byte)((offsetX & 0x3ff)>> 8 << 6)) +
				((byte)((width & 0x3ff) >> 8 << 4)) +
				((byte)((offsetY & 0x1ff) >> 8 << 3))
				);
		vxdSetSensorRegister(241, offsetX & 0xff);
		vxdSetSensorRegister(242, width & 0xff);
		vxdSetSensorRegister(243, offsetY & 0xff);
		vxdSetSensorRegister(244, (height + 3) & 0xff);
	}

	/**
	 * Both overloads forward to vxdWriteFWData, the second with index 0.
	 */
	@Override
	public long WriteFWData(int index, byte[] fwData, int len, boolean bWriteToDevice)
	{
		return vxdWriteFWData(index, fwData, len, bWriteToDevice);
	}

	@Override
	public long WriteFWData(byte[] fwData, int len, boolean bWriteToDevice)
	{
		return vxdWriteFWData(0, fwData, len, bWriteToDevice);
	}

	/**
	 * Resets driver state to defaults; it must run before anything touches m_imageInfo or the
	 * brightness table. The constructor later overrides m_nCmosType to 6.
	 */
	private void initMembers()
	{
		m_deviceIdInfo = new DEVICE_ID_INFO();
		m_deviceIdInfo.nInstance = -1;
		m_imageInfo = new FP_IMAGE_INFO();
		m_deviceInfo2 = new DeviceInfoParam();
		m_dwBrightnesses = new int[MAX_BRIGHTNESS + 1];
		for (int i=0 ; i<MAX_BRIGHTNESS + 1 ; i++)
			m_dwBrightnesses[i] = 0;
		m_bModifyImage = true;
		m_bIsFinger = false;
		m_nDeviceModel = 7;
		m_nCmosType = 0;
		m_dwSpeedOfCapture = 0;
		m_pFakeDetector = new FakeDetectFdu06();
		m_pSmartCapture3 = null;
		m_nFakeDetectionLevel = 1;
		m_bUseSmartCapture = true;
		m_ErrorCode = 0;
		m_pFwData = null;
		m_pSc3Details = null;
	}

  	/**
  	 * Drops references and closes the smart-capture object before the fake detector it was built
  	 * around, then requests garbage collection.
  	 */
  	private void releaseMembers()
  	{
		m_deviceIdInfo = null;
		m_imageInfo = null;
		m_deviceInfo2 = null;
		m_dwBrightnesses = null;
		m_byGains = null;
		if (m_pSmartCapture3 != null) m_pSmartCapture3.close();
		m_pSmartCapture3 = null;
		if (m_pFakeDetector != null) m_pFakeDetector.close();
		m_pFakeDetector = null;
		m_transferParams = null;

		System.gc();
	}

	/**
	 * Copies settings from imageInfo, then recomputes both sizes from width and height and
	 * allocates new image and frame buffers. Null input gives 3. For the constructor's values the
	 * image is 260x300 = 78000 bytes and the frame 640x480 = 307200 bytes.
	 */
	private long setImageInfo(FP_IMAGE_INFO imageInfo)
	{
		if (imageInfo == null) return 3;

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

		//Extracted image information
		m_imageInfo.dwImageSize = m_imageInfo.dwImageWidth * m_imageInfo.dwImageHeight;
		m_imageInfo.imageBuffer = new byte[m_imageInfo.dwImageSize];

		//Frame image information
		m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
		m_imageInfo.frameBuffer = new byte[m_imageInfo.dwFrameSize];

		return 0;
	}

	/**
	 * Drops the three buffers but keeps the geometry; a frame read afterwards gets 3 from
	 * vxdReadData because frameBuffer is null.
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
	 * Both names end in the command path, which writes the exposure to registers 0x30 and 0x31.
	 */
	private long setIntegrationTime(long dwValue) { return setIntegrationTimeEx(dwValue); }
	private long setIntegrationTimeEx(long dwValue) { return vxdSetExposureByCommand(dwValue); }

	/**
	 * Dumps a pending frame, then times one frame read in milliseconds. If the fake detector
	 * reports the frame as lined, the read is repeated once, so at most two reads happen; the time
	 * and status of the last read are returned. A null array gives 3.
	 */
	private long getTimeOfCapture(long[] captureTime)
	{
		long ret = 0;
		int i = 0;
		long tStart = 0, tNeeded = 0;

		if (captureTime == null) return 3;

		dumpFrame();
		while (true)
		{
			tStart = System.currentTimeMillis();
			ret = ReadImageData(m_imageInfo.frameBuffer, (long)m_imageInfo.dwFrameSize, false);
			tNeeded = System.currentTimeMillis() - tStart;

			i++;
			// read once more only when the frame is lined
			if (m_pFakeDetector == null || !m_pFakeDetector.IsLinedImage(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.frameBuffer))
				break;
			if (i >= 2)	break;
		}
		captureTime[0] = tNeeded;

		return ret;
	}

	/**
	 * nBrightness must be 0..100 or the array access throws.
	 */
	private long getIntegrationTime(int nBrightness)
	{
		return (long)m_dwBrightnesses[nBrightness];
	}

	private long doModify(byte[] graySrc, byte[] grayDst)
	{
		return jniDoModify(graySrc, grayDst);
	}

	/**
	 * Native quality score for an image of the given size; getImageEx compares it with the
	 * requested minimum.
	 */
	private native int IprocUtilCheckImageQuality2(int Width, int Height, byte[] ImgBuffer);

	/**
	 * Repeats smart-capture reads until one succeeds with a quality score at least the clamped
	 * minimum, or until dwTimeout milliseconds pass, which gives 54. The quality check uses the
	 * image size when images are modified and the frame size otherwise. Start and End bracket the
	 * loop, and End runs on both exits.
	 */
	private long getImageEx(byte[] lpBuffer, long dwTimeout, long hWorkerThread, long nReserved2, boolean bUseFastMode)
	{
		long captureTime = 0, result;
		boolean timeOut = false;
		DeviceInfoParam info = new DeviceInfoParam();
		long dwMinQuality;

		// Clamps the minimum to 0..100: 150 becomes 100 and -5 becomes 0.
		dwMinQuality = nReserved2 > 100 ? 100 : nReserved2;
		dwMinQuality = dwMinQuality < 0 ? 0 : dwMinQuality;
		getDeviceInfo(info);
		long width = info.imageWidth;
		long height = info.imageHeight;
		if (m_bModifyImage == false)
		{
			width = m_imageInfo.dwFrameWidth;
			height = m_imageInfo.dwFrameHeight;
		}
		m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);

		captureTime = System.currentTimeMillis();
		while (true)
		{
			result = m_pSmartCapture3.GetImage(lpBuffer, m_nFakeDetectionLevel, m_imageInfo.dwBrightness, m_imageInfo.dwExposure, false, m_bModifyImage, bUseFastMode);
			if (result == 0 && IprocUtilCheckImageQuality2((int)width, (int)height, lpBuffer) >= (int)dwMinQuality)
				break;
			// The timeout is checked after each attempt, so even a zero timeout makes one attempt.
			timeOut = System.currentTimeMillis() - captureTime >= dwTimeout;
			if (timeOut) break;
		}
		m_pSmartCapture3.End();

		if (timeOut) result = 54;

		return result;
	}

	/**
	 * Brightness below 50 takes the exposure at table entry 50. setBrightnessEx first writes the
	 * entry for the stored brightness without storing it again, then the forced write here sets
	 * dwExp, so the sensor ends at dwExp; e.g. stored brightness 30 writes entry 30, then entry
	 * 50.
	 */
	private long initBrightness()
	{
		long dwExp;
		int nBrightness = (int)m_imageInfo.dwBrightness;

		dwExp = nBrightness < DEFAULT_BRIGHTNESS ? this.m_dwBrightnesses[DEFAULT_BRIGHTNESS] : m_dwBrightnesses[nBrightness];
		this.setBrightnessEx(nBrightness, false);
		vxdSetExposure(dwExp, true);

		return 0;
	}

	/**
	 * Each step needs the ones before it: registers, serial number for the firmware read, firmware
	 * data, native init, firmware window, brightness table and helpers, window registers, then the
	 * starting exposure. The first nonzero result skips the rest and is returned.
	 */
	private long initDevice()
	{
		long result = 0;

		// vxdInitSensorReg returns 0 whatever the writes report, and the getDeviceInfo status does
		// not reach result, so only later steps can fail the sequence.
		result = InitSensorReg();
		if (result == 0)
			getDeviceInfo(m_deviceInfo2);

		if (result == 0)
		{
			result = ReadFirmwareData();
			if (result == 0)
			result = jniInitDevice(m_pFwData.GetFwDataInternalBuffer(),
		                    m_imageInfo.nYFix,
		                    m_imageInfo.dwDPI,
		                    m_imageInfo.dwContrast,
		                    m_imageInfo.dwBrightness,
		                    m_imageInfo.dwExposure,
		                    m_imageInfo.dwGain,
		                    m_imageInfo.dwFrameX,
		                    m_imageInfo.dwFrameY,
		                    m_imageInfo.dwFrameSize,
		                    m_imageInfo.dwFrameWidth,
		                    m_imageInfo.dwFrameHeight,
		                    m_imageInfo.dwImageSize,
		                    m_imageInfo.dwImageWidth,
		                    m_imageInfo.dwImageHeight,
		                    m_imageInfo.nBackgroundImageMean,
		                    m_imageInfo.nExposureSaturated);
			if (result == 0)
			{
				// The native init above receives the constructor's frame values; the firmware
				// window replaces them only here.
				SetFrameWindow(m_pFwData.GetFwData());
				SetFeatures(m_pFwData.GetFwData());
			}
		}

		if (result == 0)
			result = CreateSmartCaptureObj();

		if (result == 0)
			result = InitDeviceEx();

		if (result == 0)
			RetrieveConfig();

		if (result == 0)
			result = initBrightness();

		return result;
	}

	void RetrieveConfig() {}

	/**
	 * Values above 9 become 9; lower values, negatives included, are stored unchanged. Returns 0.
	 */
	public long SetFakeDetectionLevel(int nLevel)
	{
		m_nFakeDetectionLevel = nLevel > 9 ? 9 : nLevel;
		return 0;
	}

	/**
	 * Sets defaults of brightness 50, contrast 0, 500 DPI, a 640x480 frame and a 260x300 image;
	 * setImageInfo derives sizes and allocates buffers.
	 */
	public Fdu06ISensor()
	{
		super();
		initMembers();
		m_nDeviceModel = 7;
		m_nCmosType = 6;

        m_i2cParams = new I2C_PARAMS();
		m_i2cParams.nDeviceId = I2C_DEVID_SENSOR;
		m_transferParams = new TRANSFER_PARAMS();
		m_transferParams.dwTransferSize = ST77A_ARRAY_SIZE;
		FP_IMAGE_INFO imageInfo = new FP_IMAGE_INFO();
		imageInfo.dwBrightness = DEFAULT_BRIGHTNESS;
		imageInfo.dwContrast = DEFAULT_CONTRAST;
		imageInfo.dwDPI = 500;
		imageInfo.frameBuffer = null;
		imageInfo.imageBuffer = null;
		imageInfo.dwFrameWidth = ST77A_FRAME_WIDTH;
		imageInfo.dwFrameHeight = ST77A_FRAME_HEIGHT;
		imageInfo.dwImageWidth = UPX_IMAGE_WIDTH;
		imageInfo.dwImageHeight = UPX_IMAGE_HEIGHT;
		setImageInfo(imageInfo);

		m_UseSensor_LED = true;
	}

	/**
	 * Initialises USB, answers 61 for a product id other than 8705, records firmware version and
	 * ids, then runs initDevice. It waits one second and dumps a frame before checking the result;
	 * on failure it closes the device but keeps the failure code. A missing USB interface gives 2,
	 * and every path past the product check ends with a frame dump that resets the imager if it
	 * fails.
	 */
	@Override
    public long openDevice(long dwTimeout)
    {
		long ret = 0;
		if (getSGUsbInterface() == null)
		{
			m_ErrorCode = 2;
			return m_ErrorCode;
		}
		m_ErrorCode = getSGUsbInterface().fduUSBInitialize();
		if (m_ErrorCode == 0)
		{
			if (getSGUsbInterface().getDevice().getProductId() != 8705)
			{
				m_ErrorCode = 61;
				return m_ErrorCode;
			}
			m_deviceIdInfo.dwFwVersion = getFirmwareVersion();
			m_deviceIdInfo.dwVid = getSGUsbInterface().getDevice().getVendorId();
			m_deviceIdInfo.dwPid = getSGUsbInterface().getDevice().getProductId();
			m_ErrorCode = initDevice();
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			dumpFrame();
			if (m_ErrorCode != 0)
			{
				ret = m_ErrorCode;
				// closeDevice overwrites m_ErrorCode, so the saved code is restored after it.
				closeDevice();
				m_ErrorCode = ret;
			}
		}
		else
		{
			ret = m_ErrorCode;
			closeDevice();
			m_ErrorCode = ret;
		}
		ret = dumpFrame();
		if (ret != 0)
			resetCMOSImager();

		return m_ErrorCode;
    }

	/**
	 * Turns the sensor LED off before closing USB; without a USB interface it returns 2.
	 */
	@Override
	public long closeDevice()
	{
		long ret = 0;

		if (getSGUsbInterface() == null)
			ret = 2;
		else
		{
			setLedOnEx(false);
			getSGUsbInterface().fduUSBCloseValdaTor();
		}
		m_ErrorCode = ret;

		return ret;
	}

	/**
	 * Reads without forcing fast mode.
	 */
	@Override
	public long captureImage(byte[] imageBuf, boolean bPostProcess, int[] width, int[] height, boolean[] bPostProcessed)
	{
		return captureImage(imageBuf, bPostProcess, false, width, height, bPostProcessed);
	}

	/**
	 * Reads one frame, then returns it raw at frame size, copying at most the caller's buffer
	 * length, or modified at image size. A null buffer gives 3 and a read failure 52;
	 * outFpCaptured receives the postProcessing flag.
	 */
	@Override
	public long captureImage(byte[] fpProcessedImage, boolean postProcessing, boolean forceFastMode, int[] outWidth, int[] outHeight, boolean[] outFpCaptured)
	{
		int imageWidth = 0, imageHeight = 0, minLength = 0;

		if (fpProcessedImage == null)
			return 3;

		// Passing frameBuffer as the target keeps the raw frame there for both branches below.
		if (ReadImage(m_imageInfo.frameBuffer, forceFastMode, false) != 0)
			return 52;

		if (postProcessing == false)
		{
			imageWidth = m_imageInfo.dwFrameWidth;
			imageHeight = m_imageInfo.dwFrameHeight;

			minLength = m_imageInfo.dwFrameSize;
			if (fpProcessedImage.length < m_imageInfo.dwFrameSize){
				minLength = fpProcessedImage.length;
			}

			for (int i=0 ; i<minLength ; i++)
				fpProcessedImage[i] = m_imageInfo.frameBuffer[i];
		}
		else
		{
			imageWidth = m_imageInfo.dwImageWidth;
			imageHeight = m_imageInfo.dwImageHeight;
			doModify(m_imageInfo.frameBuffer, fpProcessedImage);
		}

		if (outWidth != null) 	outWidth[0] = imageWidth;
		if (outHeight != null)	outHeight[0] = imageHeight;
		if (outFpCaptured != null)	outFpCaptured[0] = postProcessing;

		return 0;
	}

	/**
	 * Reads four status bytes with vendor request 22; status 0 sets the flag true, 1 sets it
	 * false, and any other value leaves it unchanged.
	 */
	private long vxdCheckLiveFinger(boolean[] checkFinger)
	{
        byte[] pDeviceStatus = new byte[4];

		m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(192, 22, 0, 0, pDeviceStatus, 4);
		if (pDeviceStatus[0] == 0)	checkFinger[0] = true;
		else if (pDeviceStatus[0] == 1)	checkFinger[0] = false;

		return m_ErrorCode;
	}

	@Override
	public long getStatusOfTouchChip(boolean[] nStatusOfTouchChip)
	{
		long errorCode = 0;

		// Any nonzero USB status becomes 2.
		errorCode = vxdCheckLiveFinger(nStatusOfTouchChip);
		if (errorCode != 0)
			errorCode = 2;

		return errorCode;
	}

	/**
	 * Code 1 reports image modification, 5 smart capture and 0 the fake-detection level; other
	 * codes return -1 as a byte (0xFF).
	 */
	public byte readData(byte conditionCode)
	{
		int data = -1;

		switch (conditionCode)
		{
		case 1:
			data = m_bModifyImage ? 1:0;
			break;
		case 5:
			data = m_bUseSmartCapture ? 1:0;
			break;
		case 0:
			data = (byte)m_nFakeDetectionLevel;
			break;
		}

		return (byte)data;
	}

	/**
	 * The result goes to m_ErrorCode: codes 2-4 give 4, codes 1, 7, 8 and 20 are accepted with no
	 * change, 0 sets the fake-detection level, 5 sets the smart-capture flag from nonzero data,
	 * 119 resets the imager yet reports 3, and other codes give 3.
	 */
	@Override
	public void writeData(byte conditionCode, byte data)
	{
		long ret = 3;
		switch (conditionCode)
		{
			case 2:
			case 3:
			case 4:
				ret = 4;
				break;
			case 1:
			case 7:
			case 8:
			case 20:
				ret = 0;
				break;
			case 0:
				ret = SetFakeDetectionLevel(data);
				break;
			case 119:
				resetCMOSImager();
				ret = 3;
				break;
			case 5:
				ret = 0;
				m_bUseSmartCapture = data==0 ? false : true;
				break;
		}
		m_ErrorCode = ret;
	}

	/**
	 * Closes USB, drops buffers, releases helper objects, then terminates the native object and
	 * returns its result.
	 */
	@Override
	public long close()
	{
		long result = 0;

		closeDevice();
		clearImageInfo();
		releaseMembers();
		m_i2cParams = null;
		m_transferParams = null;

		result = jniIsensor_Terminate();

		return result;
	}

	public long setExposure(long dwExp, long dwGreen) { return setExposureEx(dwExp, dwGreen); }

	/**
	 * dwExp is stored in the image info only after a successful register write.
	 */
	@Override
	public long setExposureEx(long dwExp, long dwGreen)
	{
		long result = setIntegrationTime(dwExp);
		if (result == 0)
			m_imageInfo.dwExposure = dwExp;
		return result;
	}

	/**
	 * Maps brightness to an exposure through the table and applies it; the brightness itself is
	 * stored only when bAutoGain is true and the write succeeded. nBrightness must be 0..100.
	 */
	@Override
    public long setBrightnessEx(int nBrightness, boolean bAutoGain)
    {
		long result = setExposureEx(getIntegrationTime(nBrightness), -1);
		if (result == 0 && bAutoGain)
            m_imageInfo.dwBrightness = nBrightness;
        return result;
    }

	/**
	 * Writes gain register 0x32; dwGain is updated only on success, and the method returns 0 in
	 * either case.
	 */
	public long setGainValueEx(int nGain)
	{
		long ret=0;

		ret = vxdSetGainValue(nGain);
		if (ret == 0)
			m_imageInfo.dwGain = nGain;

		return 0;
	}

	/**
	 * Window registers are written first, then a frame dump is requested; neither status is
	 * returned.
	 */
	public void SetFrameWindowPos(int offsetX, int offsetY, int width, int height)
	{
		SetWindowRegister(offsetX, offsetY, width, height);
		dumpFrame();
	}

	/**
	 * Splits the low 16 bits into two register writes; e.g. 600 (0x0258) writes 0x02 to 0x30, then
	 * 0x58 to 0x31. A failed high-byte write stops before the low byte.
	 */
	@Override
	protected long vxdSetExposureByCommand(long dwExp)
	{
		// high byte
		long ret = 0;

		ret = vxdSetSensorRegister(I2C_EXPO_H, (byte)(((dwExp & 0x0000FFFF) & 0x0000ff00) >> 8));
		if (ret != 0) return ret;

		// low byte
		ret = vxdSetSensorRegister(I2C_EXPO_L, (byte)(((dwExp & 0x0000FFFF) & 0x000000ff)));
		if (ret != 0) return ret;

		return 0;
	}

	/**
	 * Moves data in chunks of up to 4096 bytes at address 0x2000+index+offset. With bUseOrg the
	 * chunk is sent with request type 64 (host to device); otherwise type 192 reads from the
	 * device into a fresh buffer. Either way the chunk is copied back into fwData. For length
	 * 10000 the chunks are 4096, 4096 and 1808 at offsets 0, 4096 and 8192. A failed transfer
	 * returns 51.
	 */
	public long vxdWriteFWData(int index, byte[] fwData, int length, boolean bUseOrg)
	{
		int nNumOfWrite = 0, nSizeOfWrite = 0, nRestSize;
		int nAddress = 0, nType = 0;
		byte[] byData;
		int offset = 0;
		long result = 0;
		boolean bFinished = false;

		while (!bFinished)
		{
			nType = bUseOrg ? 64 : 192;
		    nAddress = index + offset + SEEPROM_ADDR_FIRMWARE_DATA;

		    nRestSize = length - offset;
		    if (nRestSize > MAX_ONETIME_CONTROL_DATA_LENGTH)
		    {
		        nSizeOfWrite = MAX_ONETIME_CONTROL_DATA_LENGTH;
		        offset += nSizeOfWrite;
		        // nRestSize is set back to the full length, so the later assignment keeps length
		        // unchanged and each pass recomputes the rest from offset.
		        nRestSize = length;
		    }
		    else
            {
		        nSizeOfWrite = nRestSize;
		        offset += nSizeOfWrite;
		        nRestSize = length;
				bFinished = true;
	        }
		    byData = new byte[nSizeOfWrite];
		    if (bUseOrg)
		        System.arraycopy(fwData, nNumOfWrite, byData, 0, nSizeOfWrite);

		    m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(
		    					nType, 8, 0, nAddress, byData, nSizeOfWrite);
		    if (m_ErrorCode != 0)
		        return 51;
		    else
            {
				for (int i=0 ; i<nSizeOfWrite ; i++)
					fwData[nNumOfWrite + i] = byData[i];

				nNumOfWrite += nSizeOfWrite;
        	}
		    length = nRestSize;
	    }

		return result;
	}

	/**
	 * Resets the imager over USB, reprograms default registers, then re-applies the window; only
	 * the window step's result, which is 0, is returned.
	 */
	@Override
	public long resetCMOSImager()
	{
		vxdResetCMOSImager();
		InitSensorReg();
		return InitDeviceEx();
	}

    @Override
	public long dumpFrame() { return vxdDumpFrame(); }

    /**
     * Uses the smart-capture flag as the fast-mode argument and records the result in m_ErrorCode.
     */
    @Override
	public long getImage(byte[] fpProcessedImage)
	{
		m_ErrorCode = getImage(fpProcessedImage, m_bUseSmartCapture);
		return m_ErrorCode;
	}

    /**
     * One smart-capture attempt bracketed by Start and End; m_pSmartCapture3 exists only after
     * initDevice has run.
     */
    public long getImage(byte[] fpProcessedImage, boolean forceFastMode)
	{
    	long ret = 0;

    	m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);
    	ret = m_pSmartCapture3.GetImage(fpProcessedImage, m_nFakeDetectionLevel, m_imageInfo.dwBrightness, m_imageInfo.dwExposure,
    									true, m_bModifyImage, forceFastMode);
    	m_pSmartCapture3.End();

    	return ret;
	}

    @Override
    public long getImageEx(byte[] fingerImage, long dwTimeOutTime, long hWorkerThread, long dwMinQuality)
	{
		// Forwards with the smart-capture flag as the fast-mode argument.
		return getImageEx(fingerImage, dwTimeOutTime, hWorkerThread, dwMinQuality, m_bUseSmartCapture);
	}

    /**
     * Fills device info from the image settings, the firmware version from the USB descriptor and
     * the serial from the device; the returned code is that of the serial read alone.
     */
    @Override
	public long getDeviceInfo(DeviceInfoParam deviceInfo)
	{
		long errorCode = 0;
		USBDeviceDescriptor usbDeviceDescriptor;

		deviceInfo.comPort = 957;
		deviceInfo.comSpeed = 0;
		deviceInfo.imageWidth = m_imageInfo.dwImageWidth;
		deviceInfo.imageHeight = m_imageInfo.dwImageHeight;
		deviceInfo.contrast = m_imageInfo.dwContrast;
		deviceInfo.brightness = m_imageInfo.dwBrightness;
		deviceInfo.gain = m_imageInfo.dwGain;
		deviceInfo.imageDPI = (int)m_imageInfo.dwDPI;

		usbDeviceDescriptor = new USBDeviceDescriptor();
		getDeviceDescriptor(usbDeviceDescriptor);
		deviceInfo.FWVersion = usbDeviceDescriptor.bcdDevice;

		errorCode = vxdReadSerialNum(deviceInfo.deviceSN);
		deviceInfo.deviceID = 0;

		return errorCode;
	}

	@Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

	// default sensor register values
	private long vxdInitSensorReg()
	{
		// Each write's status is ignored and the method returns 0. Registers 0xF0-0xF4 (240-244)
		// are the window registers SetWindowRegister writes, so InitDeviceEx replaces these values
		// afterwards.
		vxdSetSensorRegister(0x04, 0x02);
		vxdSetSensorRegister(0x05, 0x07);
		vxdSetSensorRegister(0x11, 0x04);
		vxdSetSensorRegister(0x12, 0x0A);
		vxdSetSensorRegister(0x13, 0x1F);
		vxdSetSensorRegister(0x16, 0x89);
		vxdSetSensorRegister(0x1B, 0x90);
		vxdSetSensorRegister(0x1F, 0x52);
		vxdSetSensorRegister(0x22, 0x00);
		vxdSetSensorRegister(0x25, 0x00);
		vxdSetSensorRegister(0x30, 0x05);
		vxdSetSensorRegister(0x31, 0x14);
		vxdSetSensorRegister(0x32, 0x00);
		vxdSetSensorRegister(0x40, 0x00);
		vxdSetSensorRegister(0x43, 0xC0);
		vxdSetSensorRegister(0x44, 0x48);
		vxdSetSensorRegister(0x45, 0x28);
		vxdSetSensorRegister(0x46, 0x08);
		vxdSetSensorRegister(0x47, 0x15);
		vxdSetSensorRegister(0x48, 0x1E);
		vxdSetSensorRegister(0x49, 0x13);
		vxdSetSensorRegister(0x4A, 0x63);
		vxdSetSensorRegister(0x4B, 0xC4);
		vxdSetSensorRegister(0x4C, 0x3C);
		vxdSetSensorRegister(0x4E, 0x17);
		vxdSetSensorRegister(0x4F, 0x8A);
		vxdSetSensorRegister(0x50, 0x94);
		vxdSetSensorRegister(0x5A, 0x00);
		vxdSetSensorRegister(0x60, 0x00);
		vxdSetSensorRegister(0x61, 0x08);
		vxdSetSensorRegister(0x62, 0x01);
		vxdSetSensorRegister(0x63, 0x7F);
		vxdSetSensorRegister(0x64, 0x80);
		vxdSetSensorRegister(0x65, 0xD0);
		vxdSetSensorRegister(0x66, 0x8C);
		vxdSetSensorRegister(0x67, 0xC8);
		vxdSetSensorRegister(0x68, 0x8B);
		vxdSetSensorRegister(0x69, 0x8A);
		vxdSetSensorRegister(0x6A, 0x73);
		vxdSetSensorRegister(0x6B, 0x90);
		vxdSetSensorRegister(0x6C, 0x70);
		vxdSetSensorRegister(0x6D, 0x88);
		vxdSetSensorRegister(0x6E, 0x77);
		vxdSetSensorRegister(0x6F, 0x46);
		vxdSetSensorRegister(0x70, 0xEA);
		vxdSetSensorRegister(0x71, 0x60);
		vxdSetSensorRegister(0x72, 0x05);
		vxdSetSensorRegister(0x73, 0x02);
		vxdSetSensorRegister(0x74, 0x0C);
		vxdSetSensorRegister(0x75, 0x0F);
		vxdSetSensorRegister(0x76, 0x20);
		vxdSetSensorRegister(0x77, 0xB7);
		vxdSetSensorRegister(0x78, 0x97);
		vxdSetSensorRegister(0x80, 0x8F);
		vxdSetSensorRegister(0x81, 0x0C);
		vxdSetSensorRegister(0x82, 0x3A);
		vxdSetSensorRegister(0x83, 0x00);
		vxdSetSensorRegister(0x84, 0x50);
		vxdSetSensorRegister(0x86, 0xA1);
		vxdSetSensorRegister(0x87, 0x04);
		vxdSetSensorRegister(0x88, 0x28);
		vxdSetSensorRegister(0x89, 0x0F);
		vxdSetSensorRegister(0x92, 0x00);
		vxdSetSensorRegister(0x93, 0x10);
		vxdSetSensorRegister(0x94, 0x1D);
		vxdSetSensorRegister(0x95, 0x40);
		vxdSetSensorRegister(0x96, 0x10);
		vxdSetSensorRegister(0x97, 0x1D);
		vxdSetSensorRegister(0x98, 0x40);
		vxdSetSensorRegister(0x99, 0x24);
		vxdSetSensorRegister(0x9A, 0x50);
		vxdSetSensorRegister(0xA4, 0xDD);
		vxdSetSensorRegister(0xA5, 0xDD);
		vxdSetSensorRegister(0xA6, 0xDD);
		vxdSetSensorRegister(0xA7, 0xDC);
		vxdSetSensorRegister(0xA8, 0xBA);
		vxdSetSensorRegister(0xA9, 0x00);
		vxdSetSensorRegister(0xAA, 0x00);
		vxdSetSensorRegister(0xAB, 0x00);
		vxdSetSensorRegister(0xAC, 0x00);
		vxdSetSensorRegister(0xAD, 0x00);
		vxdSetSensorRegister(0xAE, 0x00);
		vxdSetSensorRegister(0xAF, 0x98);
		vxdSetSensorRegister(0xB0, 0x90);
		vxdSetSensorRegister(0xB1, 0x00);
		vxdSetSensorRegister(0xB2, 0x04);
		vxdSetSensorRegister(0xB3, 0x0C);
		vxdSetSensorRegister(0xB4, 0x22);
		vxdSetSensorRegister(0xB5, 0x42);
		vxdSetSensorRegister(0xB6, 0x5D);
		vxdSetSensorRegister(0xB7, 0x72);
		vxdSetSensorRegister(0xB8, 0x86);
		vxdSetSensorRegister(0xB9, 0x97);
		vxdSetSensorRegister(0xBA, 0xA5);
		vxdSetSensorRegister(0xBB, 0xB2);
		vxdSetSensorRegister(0xBC, 0xC9);
		vxdSetSensorRegister(0xBD, 0xDD);
		vxdSetSensorRegister(0xBE, 0xF0);
		vxdSetSensorRegister(0xBF, 0xF8);
		vxdSetSensorRegister(0xC0, 0xFF);
		vxdSetSensorRegister(0xC1, 0x20);
		vxdSetSensorRegister(0xC2, 0xE5);
		vxdSetSensorRegister(0xC3, 0xFB);
		vxdSetSensorRegister(0xC4, 0x13);
		vxdSetSensorRegister(0xC5, 0x25);
		vxdSetSensorRegister(0xC6, 0x07);
		vxdSetSensorRegister(0xC7, 0xF5);
		vxdSetSensorRegister(0xC8, 0xEB);
		vxdSetSensorRegister(0xC9, 0x20);
		vxdSetSensorRegister(0xCA, 0xC0);
		vxdSetSensorRegister(0xCB, 0x08);
		vxdSetSensorRegister(0xCC, 0x08);
		vxdSetSensorRegister(0xCD, 0x05);
		vxdSetSensorRegister(0xCE, 0x05);
		vxdSetSensorRegister(0xCF, 0x18);
		vxdSetSensorRegister(0xD0, 0x20);
		vxdSetSensorRegister(0xD1, 0x24);
		vxdSetSensorRegister(0xD2, 0x66);
		vxdSetSensorRegister(0xD3, 0x00);
		vxdSetSensorRegister(0xD4, 0x10);
		vxdSetSensorRegister(0xD5, 0x10);
		vxdSetSensorRegister(0xD6, 0x10);
		vxdSetSensorRegister(0xD7, 0x00);
		vxdSetSensorRegister(0xD8, 0x00);
		vxdSetSensorRegister(0xD9, 0x00);
		vxdSetSensorRegister(0xDA, 0x00);
		vxdSetSensorRegister(0xDB, 0xFF);
		vxdSetSensorRegister(0xDC, 0x0A);
		vxdSetSensorRegister(0xDD, 0xFF);
		vxdSetSensorRegister(0xDE, 0x00);
		vxdSetSensorRegister(0xDF, 0xFF);
		vxdSetSensorRegister(0xE0, 0x00);
		vxdSetSensorRegister(0xE1, 0x28);
		vxdSetSensorRegister(0xE2, 0x46);
		vxdSetSensorRegister(0xF0, 0x24);
		vxdSetSensorRegister(0xF1, 0x00);
		vxdSetSensorRegister(0xF2, 0x80);
		vxdSetSensorRegister(0xF3, 0x00);
		vxdSetSensorRegister(0xF4, 0xE0);
		vxdSetSensorRegister(0x03, 0x05);
		// Registers written in decimal here are 0x7A-0x7C.
		vxdSetSensorRegister(122, 0x90);
		vxdSetSensorRegister(123, 0xB0);
		vxdSetSensorRegister(124, 0x80);

		return 0;
	}

	/**
	 * Vendor request 20 with no data; any failure becomes 2.
	 */
	private long vxdResetCMOSImager()
	{
		long ret = 0;

		ret = getSGUsbInterface().fduUSBControlMessage(64, 20, 0, 0, null, 0);
		if (ret != 0)
			ret = 2;

		return ret;
	}

	/**
	 * Without bForce, firmware version 0x2203 or later goes to vxdSetExposureByCommand; either
	 * path writes the high and low bytes of the low 16 bits to registers 0x30 and 0x31.
	 */
	private long vxdSetExposure(long dwExp, boolean bForce)
	{
		long ret = 0;

		if (!bForce && m_deviceIdInfo.dwFwVersion >= 0x2203L)
			return vxdSetExposureByCommand(dwExp);

		// high byte
		ret = vxdSetSensorRegister(0x30, (byte)((dwExp & 0x0000FFFF) >> 8));
		if (ret != 0) return ret;

		// low byte
		ret = vxdSetSensorRegister(0x31, (byte)(((int)(dwExp & 0x0000FFFF) & 0x000000ff)));
		if (ret != 0) return ret;

		return 0;
	}
	private long vxdSetGainValue(int nGain) { return vxdSetSensorRegister(0x32, (byte)(nGain & 0xff)); }
	/**
	 * bForce does not change the write.
	 */
	private long vxdSetGainValue(int nGain, boolean bForce) { return vxdSetGainValue(nGain); }

	/**
	 * Vendor request 34: the value field carries the I2C device id and the index the register
	 * address, and one data byte is sent from a four-byte buffer. The status is stored in
	 * m_ErrorCode and returned.
	 */
	private long vxdSetSensorRegister(int address, int data) {
		long ret;

		m_ErrorCode = 2;
		byte[] buffer = new byte[4];
		buffer[0] = (byte)data;
		m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(
										64,
										34,
										m_i2cParams.nDeviceId, address, buffer, 1);
		ret = m_ErrorCode;

		return ret;
	}

	/**
	 * Set mode sends with request 8 (type 64); otherwise it reads with request 9 (type 192); both
	 * use index 7204.
	 */
	private long vxdWriteIntgTime(byte[] pIntgTime, int size, boolean bSetMode) {
		long ret = 0;
		int option, request;

		if (bSetMode == true) {
			option = 64;
			request = 8;
		} else {
			option = 192;
			request = 9;
		}

		m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(option, request, 0, 7204, pIntgTime, size);
		ret = m_ErrorCode;

		return ret;
	}

	private long vxdReadIntgTime(byte[] pIntgTime, int size) {
		return vxdWriteIntgTime(pIntgTime, size, false);
	}

	/**
	 * Starts streaming, reads the size rounded up to a multiple of 512, then stops; the stop runs
	 * even after a read error, and a stop error takes precedence over the read result. Example:
	 * 307200 + 511 = 307711, minus 307711 % 512 = 511, gives 307200; 78000 would give 78336.
	 * fpProcessedImage must hold the rounded size.
	 */
	private long vxdReadData(byte[] fpProcessedImage, long size, boolean bForceFastMode)
	{
		long resp = 0;
		long readResult;
		long sizeToRead = size + 511;
		int transferBlockSize = m_transferParams.dwTransferSize;

		if (fpProcessedImage == null)
			return 3;

		resp = vxdStartSendingImage(bForceFastMode);
		if (resp != 0)
			return resp;

		// read size rounded up to a multiple of 512 bytes
		readResult = vxdReadStream(fpProcessedImage, (int)(sizeToRead - (sizeToRead % (long)512)), m_transferParams.dwTransferSize);
		resp = vxdStopSendingImage();
		if (resp != 0)
			return resp;

		return readResult;
	}

	/**
	 * Sets and returns 61, the code openDevice uses for an unexpected product id.
	 */
	private long notSupported()
	{
		m_ErrorCode = 61;
		return m_ErrorCode;
	}

	/**
	 * Request 3 starts fast streaming and request 1 normal streaming; failures become 2.
	 */
	protected long vxdStartSendingImage(boolean fastMode)
	{
		long error = 0;
		int reqType = fastMode == true ? 3 : 1;
		error = getSGUsbInterface().fduUSBControlMessage(
									64,
									reqType, 0, 0, null, 0);
		if (error != 0)
			error = 2;

		return error;
	}

	/**
	 * Vendor request 5 with value 1; failures become 51.
	 */
	public long vxdDumpFrame()
	{
		long ret = 0;

		ret = getSGUsbInterface().fduUSBControlMessage(
									64,
									5, 1, 0, null, 0);
		if (ret != 0)
			ret = 51;

		return ret;
	}

	/**
	 * Bulk-reads in blocks of blockSize, shrinking the last block to the remainder, and appends
	 * each chunk at sizeHasRead. A negative count stops with 53; the destination must hold size
	 * bytes. 307200 bytes with block 76800 take four reads when each returns a full block.
	 */
	private long vxdReadStream(byte[] fpProcessedImage, int size, int blockSize)
	{
		long resp = 0;
		int sizeToRead = size;
		int sizeHasRead = 0;
		int readBlockSize = blockSize;
		int sizeActual = 0;

		byte[] pBuffer = new byte[readBlockSize];
		while (sizeToRead > 0)
		{
			if (sizeToRead < readBlockSize)
				readBlockSize = sizeToRead;
			sizeActual = (int)getSGUsbInterface().fduUSBBulkRead(readBlockSize, pBuffer);
			if (sizeActual < 0)
			{
				resp = 53;
				break;
			}
			else
			{
				for (int i=0 ; i<sizeActual ; i++)
					fpProcessedImage[sizeHasRead + i] = pBuffer[i];
				sizeHasRead += sizeActual;
			}
			sizeToRead -= sizeActual;
		}

		return(resp);
	}

	/**
	 * Native setup from firmware data and the current image settings; a nonzero result stops
	 * initDevice.
	 */
	private native long jniInitDevice(byte[] fwData,
									  int nYFix,
				    	   	   	   	  long dwDPI,
									  int dwContrast,
				    	   	   	   	  int dwBrightness,
									  long dwExposure,
				    	   	   	   	  int dwGain,
									  long dwFrameX, long dwFrameY,
									  int dwFrameSize, int dwFrameWidth, int dwFrameHeight, int dwImageSize, int dwImageWidth, int dwImageHeight,
									  int dwBackgroundImageMean, int dwExposureSaturated
				    	   	   	   	  );

	/**
	 * Default exposure for the model and CMOS type, set before the timed read in
	 * SetBrightnessTable.
	 */
	private native long jniBrightnessUtilGetDefaultExposure(int nDeviceModel, int nCmosType);

	/**
	 * Fills pBrightnessTable from the capture time and firmware exposure time; false makes
	 * SetBrightnessTable return 3.
	 */
	private native boolean jniBrightnessUtilGetBrightnessRange(int nDeviceModel, int nCmosType,
															   int dwSpeedOfCapture, int dwExpTimeOfFwData, int[] pBrightnessTable);

	/**
	 * Turns a raw frame into a processed image; used by ReadImage and captureImage.
	 */
	private native long jniDoModify(byte[] graySrc, byte[] grayDst);
}
