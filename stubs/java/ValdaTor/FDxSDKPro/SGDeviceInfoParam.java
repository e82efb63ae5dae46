package ValdaTor.FDxSDKPro;

/**
 * Stand-in for the FDx SDK Pro's device information (the SDK is not available).
 */
public class SGDeviceInfoParam {
	public int imageWidth;
	public int imageHeight;
	public int imageDPI;
	byte[] serialNumber = new byte[0];

	public byte[] deviceSN() {
		return serialNumber;
	}
}
