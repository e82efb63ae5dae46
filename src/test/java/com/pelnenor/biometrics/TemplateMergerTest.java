/*
 * Makes a face template from a synthetic 64x64 image, using a biometric client with the device
 * manager turned off. The first face record is saved as bytes and merged twice into an empty
 * template. The test then checks that the saved and reloaded template holds two face records and
 * no finger part.
 */
package com.pelnenor.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.ncheck.dataService.template.TemplateMerger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/**
 * A face record made by the engine and stored as bytes is merged into a user's template, as the
 * matcher does, and the template reads back with its records.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateMergerTest {

	@Test
	public void aTemplateMergedFromStoredRecordsReadsBackWithItsRecords() {
		byte[] pixels = new byte[64 * 64];
		for (int i = 0; i < pixels.length; i++) {
			// The pattern repeats each value over four pixels and wraps below 251, so the image is
			// textured rather than flat; for i = 8 it gives 8/4*7 % 251 = 14.
			pixels[i] = (byte) (i / 4 * 7 % 251);
		}
		NFace face = new NFace();
		face.setImage(NImage.fromData(NPixelFormat.GRAYSCALE_8U, 64, 64, 64, 64, ByteBuffer.wrap(pixels)));
		NSubject subject = new NSubject();
		subject.getFaces().add(face);
		NBiometricClient client = new NBiometricClient();
		client.setUseDeviceManager(false);
		client.initialize();
		assertEquals(NBiometricStatus.OK, client.createTemplate(subject));
		byte[] record = subject.getTemplate().getFaces().getRecords().get(0).save().toByteArray();

		NTemplate template = new NTemplate();
		TemplateMerger.mergeFaces(template, record);
		TemplateMerger.mergeFaces(template, record);
		NTemplate read = new NTemplate(ByteBuffer.wrap(template.save().toByteArray()));

		assertEquals(2, read.getFaces().getRecords().size());
		assertNull(read.getFingers());
	}
}
