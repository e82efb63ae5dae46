/*
 * Robolectric tests of FingerImage's gray-scale and WSQ handling. Raw 256 x 360 pixels go in
 * through putImage and come out compressed by getWSQImage. A second FingerImage then decodes them
 * with putWSQImage, and isValidImage and getGrayScaleImageData report the result. Other tests
 * check that two images keep separate pixels, that decoding starts at a given offset, and that
 * bytes which are not WSQ leave no valid image.
 */
package com.quatanex.btsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FingerImageTest {

	@Test
	public void wsqOfACapturedImageDecodesBackToTheImage() {
		// ridges on a white background, like a scanned finger
		byte[] pixels = new byte[256 * 360];
		for (int y = 0; y < 360; y++)
			for (int x = 0; x < 256; x++) {
				double r = Math.hypot(x - 128, y - 180);
				// Pixels more than 110 from the centre (128, 180) are white (255). Inside that
				// circle the gray follows 128 + 90 * sin(r / 1.5), which stays between 38 and 218,
				// so every value fits an unsigned byte.
				pixels[y * 256 + x] = (byte) (r > 110 ? 255 : 128 + 90 * Math.sin(r / 1.5));
			}
		FingerImage captured = new FingerImage();
		captured.putImage(pixels, 0, pixels.length);
		byte[] wsq = captured.getWSQImage();
		assertNotNull(wsq);
		// The WSQ output must be smaller than the 92160 raw bytes (256 * 360).
		assertTrue(wsq.length < pixels.length);

		FingerImage received = new FingerImage();
		received.putWSQImage(wsq, 0, wsq.length);
		assertTrue(received.isValidImage());
		// The test compares the decoded pixels byte for byte, so the round trip must reproduce
		// this image exactly.
		assertArrayEquals(pixels, received.getGrayScaleImageData());
	}

	@Test
	public void eachImageKeepsItsOwnPixels() {
		byte[] first = new byte[256 * 360];
		byte[] second = new byte[256 * 360];
		Arrays.fill(first, (byte) 40);
		Arrays.fill(second, (byte) 200);
		FingerImage firstImage = new FingerImage();
		firstImage.putImage(first, 0, first.length);
		FingerImage secondImage = new FingerImage();
		secondImage.putImage(second, 0, second.length);
		// Only the first image is read back, after the second was loaded. If the two instances
		// shared one buffer, this would return 200s instead of 40s.
		assertArrayEquals(first, firstImage.getGrayScaleImageData());
	}

	@Test
	public void wsqDataBehindAnOffsetIsDecoded() {
		byte[] pixels = new byte[256 * 360];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (byte) (i % 256 < 128 ? 60 : 220);
		FingerImage captured = new FingerImage();
		captured.putImage(pixels, 0, pixels.length);
		byte[] wsq = captured.getWSQImage();
		// The WSQ bytes start at index 4 of a larger array, so decoding must begin at the given
		// offset rather than at index 0.
		byte[] packet = new byte[4 + wsq.length];
		System.arraycopy(wsq, 0, packet, 4, wsq.length);

		FingerImage received = new FingerImage();
		received.putWSQImage(packet, 4, packet.length);
		assertTrue(received.isValidImage());
	}

	@Test
	public void dataThatIsNoWsqImageLeavesNoImage() {
		FingerImage received = new FingerImage();
		// Ten arbitrary bytes hold no WSQ image. The call must return normally and leave
		// isValidImage false; an exception would fail the test.
		received.putWSQImage(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, 0, 10);
		assertFalse(received.isValidImage());
	}
}
