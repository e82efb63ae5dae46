package com.integratedbiometrics.ibscanultimate;

/**
 * Stand-in for the Integrated Biometrics IBScanUltimate SDK's scanner-list listener (the SDK is not available).
 */
public interface IBScanListener {
	void scanDeviceCountChanged(int deviceCount);

	void scanDeviceInitProgress(int deviceIndex, int progressValue);

	void scanDeviceAttached(int deviceIndex);

	void scanDeviceDetached(int deviceIndex);

	void scanDeviceOpenComplete(int deviceIndex, IBScanDevice device, IBScanException exception);

	void scanDevicePermissionGranted(int deviceIndex, boolean granted);
}
