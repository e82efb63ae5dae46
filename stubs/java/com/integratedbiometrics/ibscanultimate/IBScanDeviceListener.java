/*
 * Declares the scanner callbacks, of which IBScanDevice here calls only deviceImageResultAvailable
 * and deviceFingerCountChanged.
 */
package com.integratedbiometrics.ibscanultimate;

import com.integratedbiometrics.ibscanultimate.IBScanDevice.FingerCountState;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.FingerQualityState;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.ImageData;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.ImageType;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.PlatenState;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.SegmentPosition;

/**
 * Stand-in for the Integrated Biometrics IBScanUltimate SDK's capture listener (the SDK is not available).
 */
public interface IBScanDeviceListener {
	void deviceImageResultAvailable(IBScanDevice device, ImageData image, ImageType type, ImageData[] splitImages);

	void deviceImageResultExtendedAvailable(IBScanDevice device, IBScanException error, ImageData image, ImageType type,
			int detectedFingerCount, ImageData[] segmentImages, SegmentPosition[] segmentPositions);

	void deviceImagePreviewAvailable(IBScanDevice device, ImageData image);

	void deviceFingerQualityChanged(IBScanDevice device, FingerQualityState[] fingerQualities);

	void deviceFingerCountChanged(IBScanDevice device, FingerCountState fingerState);

	void deviceCommunicationBroken(IBScanDevice device);

	void deviceAcquisitionBegun(IBScanDevice device, ImageType imageType);

	void deviceAcquisitionCompleted(IBScanDevice device, ImageType imageType);

	void devicePlatenStateChanged(IBScanDevice device, PlatenState platenState);

	void devicePressedKeyButtons(IBScanDevice device, int pressedKeyButtons);

	void deviceWarningReceived(IBScanDevice device, IBScanException warning);
}
