/*
 * Drives NBiometricClient end to end on generated 64x48 grayscale pictures. The tests cover
 * creating templates, enrolling and identifying, face location, the quality threshold, and
 * verifying against a template loaded from stored record bytes. The last test captures a finger
 * from a scanner that the device manager lists once a system property points at an image file.
 * pixels and faceSubject build the subjects, so each test can pick a matching or a non-matching
 * picture.
 */
package com.pelnenor.biometrics.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFace;
import com.pelnenor.biometrics.NFinger;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.NTemplate;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.NFScanner;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The biometric client on the SDK's native libraries: templates from images, enrollment, identification,
 * stored records read back as templates, and a capture from a scanner of the device manager.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/** A 64x48 grayscale picture; pattern 0 and 1 give two unrelated pictures. */
	private static byte[] pixels(int pattern) {
		byte[] px = new byte[64 * 48];
		for (int i = 0; i < px.length; i++) {
			int x = i % 64, y = i / 64;
			// Pattern 0 is a gradient, so pixel x=10, y=2 gets 42; pattern 1 computes (x*y*7) %
			// 251, so the same pixel gets 140.
			px[i] = (byte) (pattern == 0 ? x * 4 + y : (x * y * 7) % 251);
		}
		return px;
	}

	private static NSubject faceSubject(int pattern, String id) {
		NFace face = new NFace();
		face.setImage(NImage.fromData(NPixelFormat.GRAYSCALE_8U, 64, 48, 64, 64, ByteBuffer.wrap(pixels(pattern))));
		NSubject subject = new NSubject();
		subject.getFaces().add(face);
		// A null id leaves the subject without one, as a probe needs.
		if (id != null) {
			subject.setId(id);
		}
		return subject;
	}

	@Test
	public void identifyFindsTheEnrolledSubjectByItsOwnImageOnly() {
		NBiometricClient client = new NBiometricClient();
		NSubject alice = faceSubject(0, "alice");
		assertEquals(NBiometricStatus.OK, client.createTemplate(alice));
		assertEquals(1, alice.getTemplate().getFaces().getRecords().size());
		assertEquals(NBiometricStatus.OK, client.enroll(alice));

		NSubject probe = faceSubject(0, null);
		assertEquals(NBiometricStatus.OK, client.identify(probe));
		assertEquals("alice", probe.getMatchingResults().get(0).getId());
		// The first result must carry the enrolled id and score at least the client's matching
		// threshold.
		assertTrue(probe.getMatchingResults().get(0).getScore() >= client.getMatchingThreshold());

		// The unrelated pattern-1 picture must not match the enrolled one.
		assertEquals(NBiometricStatus.MATCH_NOT_FOUND, client.identify(faceSubject(1, null)));
	}

	@Test
	public void faceDrawnInACornerIsBoxedThere() {
		byte[] px = new byte[64 * 48];
		for (int i = 0; i < px.length; i++) {
			int x = i % 64, y = i / 64;
			// Only the 24x18 corner at the origin has texture and everything else is a flat 200,
			// so the expected box is (0,0)-(24,18).
			px[i] = (byte) (x < 24 && y < 18 ? x * y % 90 : 200);
		}
		NFace face = new NFace();
		face.setImage(NImage.fromData(NPixelFormat.GRAYSCALE_8U, 64, 48, 64, 64, ByteBuffer.wrap(px)));
		NSubject subject = new NSubject();
		subject.getFaces().add(face);
		assertEquals(NBiometricStatus.OK, new NBiometricClient().createTemplate(subject));
		assertEquals(new Rect(0, 0, 24, 18), face.getObjects().get(0).getBoundingRect());
	}

	@Test
	public void sampleBelowTheQualityThresholdIsRefused() {
		NBiometricClient client = new NBiometricClient();
		assertEquals(NBiometricStatus.OK, client.createTemplate(faceSubject(1, null)));
		// The same picture passes at the default threshold, so a refusal after raising the
		// threshold to 80 comes from the threshold alone.
		client.setFacesQualityThreshold((byte) 80);
		assertEquals(NBiometricStatus.BAD_OBJECT, client.createTemplate(faceSubject(1, null)));
	}

	@Test
	public void storedRecordBytesReadBackAsATemplate() {
		NBiometricClient client = new NBiometricClient();
		NSubject captured = faceSubject(0, null);
		assertEquals(NBiometricStatus.OK, client.createTemplate(captured));
		byte[] stored = captured.getTemplate().getFaces().getRecords().get(0).save().toByteArray();

		NSubject fromStore = new NSubject();
		// The template is built from one record's bytes rather than from a template save, yet it
		// must verify the same picture and reject the other.
		fromStore.setTemplate(new NTemplate(ByteBuffer.wrap(stored)));
		assertEquals(NBiometricStatus.OK, client.verify(fromStore, faceSubject(0, null)));
		assertEquals(NBiometricStatus.MATCH_NOT_FOUND, client.verify(fromStore, faceSubject(1, null)));
	}

	@Test
	public void scannerNamedBySettingIsListedAndCapturesItsImageOncePerPresentation() throws Exception {
		File file = File.createTempFile("finger", ".pgm");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A binary PGM header with magic P5, width 64, height 48 and maximum gray 255,
			// followed by the raw pattern-1 pixels.
			out.write("P5\n64 48\n255\n".getBytes("US-ASCII"));
			out.write(pixels(1));
		}
		NBiometricClient client = new NBiometricClient();
		client.setUseDeviceManager(true);
		NDeviceManager manager = client.getDeviceManager();
		// its finger scanners (the driver modules' devices, e.g. a microphone, are listed too)
		manager.setDeviceTypes(java.util.EnumSet.of(NDeviceType.FSCANNER));
		// Before the property names an image file, no finger scanner is listed, so the scanner
		// found next comes from the setting.
		assertEquals(0, manager.getDevices().size());
		System.setProperty("ncheck.finger.image", file.getPath());
		try {
			NDevice scanner = manager.getDevices().get(0);
			assertTrue(scanner.getDeviceType().contains(NDeviceType.FSCANNER));
			client.setFingerScanner((NFScanner) scanner);
			NSubject subject = new NSubject();
			subject.getFingers().add(new NFinger());
			assertEquals(NBiometricStatus.OK, client.createTemplate(subject));
			assertEquals(64, subject.getFingers().get(0).getImage().getWidth());
			// one capture for each presentation: the next waits till the finger is presented again (the file written anew)
			client.setTimeout(200);
			NSubject again = new NSubject();
			again.getFingers().add(new NFinger());
			assertEquals(NBiometricStatus.TIMEOUT, client.createTemplate(again));
			// Moving the modification time forward one second counts as a new presentation, so the
			// same subject's capture now succeeds.
			assertTrue(file.setLastModified(file.lastModified() + 1000));
			assertEquals(NBiometricStatus.OK, client.createTemplate(again));
		} finally {
			// Clearing the property and deleting the file in finally keeps later tests from seeing
			// this scanner.
			System.clearProperty("ncheck.finger.image");
			file.delete();
		}
	}
}
