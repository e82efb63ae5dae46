/*
 * Checks, with JUnit under Robolectric, enum rules that the capture code relies on. These are
 * which NBiometricStatus values end a capture, how NFPosition picks its single-finger parts from
 * an offered list, and how NDeviceType bit values decode into sets. A last test checks that two
 * first uses of native type classes on separate threads do not block each other.
 */
package com.pelnenor.biometrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.devices.NDeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Rules the capture loops and the device listing rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricEnumsTest {

	@Test
	public void captureFeedbackAndNoneAreNotFinal() {
		for (NBiometricStatus status : new NBiometricStatus[] {NBiometricStatus.NONE, NBiometricStatus.OBJECT_NOT_FOUND,
				NBiometricStatus.TOO_NORTH, NBiometricStatus.WRONG_DIRECTION}) {
			// The status name is the assertion message, so a failure shows which value broke the
			// rule.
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
		// With unknown positions offered, UNKNOWN counts one part and UNKNOWN_TWO_FINGERS two.
		// PLAIN_THUMBS yields both offered thumbs. The right four fingers yield none because none
		// of them is offered, and null offers everything, giving all four.
		assertEquals(1, NFPosition.UNKNOWN.getAvailableParts(offered).length);
		assertEquals(2, NFPosition.UNKNOWN_TWO_FINGERS.getAvailableParts(offered).length);
		assertArrayEquals(new NFPosition[] {NFPosition.RIGHT_THUMB, NFPosition.LEFT_THUMB}, NFPosition.PLAIN_THUMBS.getAvailableParts(offered));
		assertEquals(0, NFPosition.PLAIN_RIGHT_FOUR_FINGERS.getAvailableParts(offered).length);
		assertEquals(4, NFPosition.PLAIN_RIGHT_FOUR_FINGERS.getAvailableParts(null).length);
	}

	@Test
	public void aFingerScannerTypeIsBothFingerScannerAndFScanner() {
		// The two bits are ORed into one mask, and getSet must return exactly those two types. A
		// single IRIS_SCANNER bit must give a one-element set.
		int value = NDeviceType.FINGER_SCANNER.getValue() | NDeviceType.FSCANNER.getValue();
		EnumSet<NDeviceType> types = NDeviceType.getSet(value);
		assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER, NDeviceType.FSCANNER), types);
		assertFalse(types.contains(NDeviceType.PALM_SCANNER));
		assertEquals(EnumSet.of(NDeviceType.IRIS_SCANNER), NDeviceType.getSet(NDeviceType.IRIS_SCANNER.getValue()));
	}

	/**
	 * The first save of a template (the first use of the buffer class) on one thread and the first
	 * look-up of a type wrapper on another, at once as the finger and iris capture threads can: both
	 * finish.
	 */
	@Test
	public void aFirstSaveAndAFirstTypeLookupOnTwoThreadsBothFinish() throws Exception {
		NTemplate template = new NTemplate();
		// The latch holds both threads until both are started, so the two first uses overlap as
		// closely as possible.
		CountDownLatch go = new CountDownLatch(1);
		List<FutureTask<Object>> uses = new ArrayList<FutureTask<Object>>();
		for (Callable<Object> use : Arrays.<Callable<Object>>asList(template::save, template::getNativeType)) {
			FutureTask<Object> task = new FutureTask<Object>(() -> {
				go.await();
				return use.call();
			});
			Thread thread = new Thread(task);
			// Daemon threads keep a deadlocked pair from stopping the JVM from exiting after the
			// test.
			thread.setDaemon(true);
			thread.start();
			uses.add(task);
		}
		go.countDown();
		for (FutureTask<Object> use : uses) {
			try {
				// The five-second limit turns a hang into a test failure instead of a stuck build.
				use.get(5, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				fail("the first save and the first type look-up wait for each other");
			}
		}
	}
}
