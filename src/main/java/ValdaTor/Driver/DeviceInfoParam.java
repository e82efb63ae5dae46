/*
 * Plain holder of the sensor settings and identity that getDeviceInfo fills in; its fields carry
 * no checks and deviceSN is preallocated to 16 bytes.
 */
package ValdaTor.Driver;

/**
 * What getDeviceInfo reports about the attached sensor. deviceSN holds the 15-byte serial number
 * and its terminating zero.
 */
public class DeviceInfoParam {
	public int comPort;
	public int comSpeed;
	public int imageWidth;
	public int imageHeight;
	public int contrast;
	public int brightness;
	public int gain;
	public int imageDPI;
	public int FWVersion;
	public byte[] deviceSN = new byte[16];
	public int deviceID;
}
