package com.pelnenor.biometrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnenor.devices.NDeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;

/**
 * Rules the capture loops and the device listing rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricEnumsTest {

	@Test
	public void captureFeedbackAndNoneAreNotFinal() {
		for (NBiometricStatus status : new NBiometricStatus[] {NBiometricStatus.NONE, NBiometricStatus.OBJECT_NOT_FOUND,
				NBiometricStatus.TOO_NORTH, NBiometricStatus.WRONG_DIRECTION}) {
			assertFalse(status.name(), status.isFinal());
		}
		for (NBiometricStatus status : new NBiometricStatus[] {NBiometricStatus.OK, NBiometricStatus.CANCELED,
				NBiometricStatus.TIMEOUT, NBiometricStatus.BAD_SHARPNESS, NBiometricStatus.SPOOF_DETECTED}) {
			assertTrue(status.name(), status.isFinal());
		}
	}

	@Test
	public void availablePartsAreTheSingleFingersOfAPositionThatAreOffered() {
		NFPosition[] offered = {NFPosition.UNKNOWN, NFPosition.UNKNOWN_TWO_FINGERS, NFPosition.RIGHT_THUMB, NFPosition.LEFT_THUMB};
		assertEquals(1, NFPosition.UNKNOWN.getAvailableParts(offered).length);
		assertEquals(2, NFPosition.UNKNOWN_TWO_FINGERS.getAvailableParts(offered).length);
		assertArrayEquals(new NFPosition[] {NFPosition.RIGHT_THUMB, NFPosition.LEFT_THUMB}, NFPosition.PLAIN_THUMBS.getAvailableParts(offered));
		assertEquals(0, NFPosition.PLAIN_RIGHT_FOUR_FINGERS.getAvailableParts(offered).length);
		assertEquals(4, NFPosition.PLAIN_RIGHT_FOUR_FINGERS.getAvailableParts(null).length);
	}

	@Test
	public void aFingerScannerTypeIsBothFingerScannerAndFScanner() {
		int value = NDeviceType.FINGER_SCANNER.getValue() | NDeviceType.FSCANNER.getValue();
		EnumSet<NDeviceType> types = NDeviceType.getSet(value);
		assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER, NDeviceType.FSCANNER), types);
		assertFalse(types.contains(NDeviceType.PALM_SCANNER));
		assertEquals(EnumSet.of(NDeviceType.IRIS_SCANNER), NDeviceType.getSet(NDeviceType.IRIS_SCANNER.getValue()));
	}
}
