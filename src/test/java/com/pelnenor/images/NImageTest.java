/*
 * Checks pixel conversion and encoding for NImage: the bitmap from toBitmap feeds fromBitmap, and
 * the JPEG bytes saved from the gray image feed fromMemory. All three images are disposed at the
 * end.
 */
package com.pelnenor.images;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/**
 * Raw pixels go into an image and come back out as a bitmap (and back again), and an image saved
 * in an encoded format reads back with its size.
 */
@RunWith(RobolectricTestRunner.class)
public class NImageTest {

	@Test
	public void pixelsSurviveTheBitmapRoundTripAndSaving() {
		byte[] pixels = new byte[4 * 3];
		// With 4 bytes per row, index 4 + 1 is row 1, column 1; 200 is 0xC8, so it reads back as
		// opaque 0xFFC8C8C8, and its zero neighbour at (2, 1) reads back as opaque black.
		pixels[4 + 1] = (byte) 200;
		NImage gray = NImage.fromData(NPixelFormat.GRAYSCALE_8U, 4, 3, 4, 4, ByteBuffer.wrap(pixels));
		Bitmap bitmap = gray.toBitmap();
		assertEquals(0xFFC8C8C8, bitmap.getPixel(1, 1));
		assertEquals(0xFF000000, bitmap.getPixel(2, 1));

		NImage rgb = NImage.fromBitmap(bitmap);
		assertEquals(NPixelFormat.RGB_8U.getValue(), rgb.getPixelFormat().getValue());
		assertEquals(0xFFC8C8C8, rgb.toBitmap().getPixel(1, 1));

		NImage decoded = NImage.fromMemory(gray.save(NImageFormat.getJPEG()));
		assertEquals(4, decoded.getWidth());
		assertEquals(3, decoded.getHeight());
		decoded.dispose();
		rgb.dispose();
		gray.dispose();
	}
}
