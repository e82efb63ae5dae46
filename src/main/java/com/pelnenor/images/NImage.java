/*
 * Each creation method calls a native constructor that fills an out-handle, checks the result
 * code, then wraps the handle. If wrapping fails, the new native reference is released. Property
 * getters check the result code before reading the single value from a by-reference holder. The
 * static block binds the native functions to the media library and registers the type with
 * NTypeMap, so handles returned elsewhere are also wrapped as NImage. toBitmap and fromBitmap
 * convert between packed ARGB ints and rows of 8-bit gray or 24-bit RGB.
 */
package com.pelnenor.images;

import android.graphics.Bitmap;

import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.util.NExpandableObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A raster image held natively: pixel format, size, stride, resolutions and the pixels. Images are
 * made from raw pixels (copied or wrapped), from encoded data (stream or memory) and from video
 * samples, and saved to an encoded buffer.
 */
public final class NImage extends NExpandableObject {

	static {
		Native.register(NImage.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NImageTypeOf(phType);
			}
		}, NImage.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Handles that come through the type map are wrapped without being claimed.
				return new NImage(handle, false);
			}
		}, NImageInfo.class, NImageFormat.class, NPixelFormat.class, NImageRotateFlipType.class);
	}

	private NImage(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	// ===========================================================
	// Native functions
	// ===========================================================

	private static native int NImageTypeOf(HNObjectByReference phType);

	/**
	 * srcStride describes the rows in pixels; dstStride sets the spacing of the new image's rows.
	 */
	private static native int NImageCreateFromDataEx(int pixelFormat, int width, int height, int srcStride, int dstStride,
			ByteBuffer pixels, NativeSize pixelsSize, HNObjectByReference phImage);

	private static native int NImageCreateWrapperForPartEx(int pixelFormat, int srcWidth, int srcHeight, int srcStride, HNObject hSrcBuffer,
			int left, int top, int width, int height, HNObjectByReference phImage);

	private static native int NImageCreateFromStreamEx(HNObject hStream, HNObject hImageFormat, int flags, HNObjectByReference phImage);

	private static native int NImageCreateFromMemoryN(HNObject hBuffer, HNObject hImageFormat, int flags, HNObjectByReference phImage);

	private static native int NImageCreateFromImageEx(int pixelFormat, int stride, HNObject hSrcImage, int flags, HNObjectByReference phImage);

	/**
	 * data is passed whole, with its length as the sample size.
	 */
	private static native int NImageCreateFromVideoSample(HNObject hVideoFormat, byte[] data, NativeSize dataSize, HNObjectByReference phImage);

	private static native int NImageGetPixelFormat(HNObject hImage, IntByReference pValue);

	private static native int NImageGetWidth(HNObject hImage, IntByReference pValue);

	private static native int NImageGetHeight(HNObject hImage, IntByReference pValue);

	private static native int NImageGetStride(HNObject hImage, IntByReference pValue);

	private static native int NImageGetPixels(HNObject hImage, PointerByReference ppPixels);

	private static native int NImageGetHorzResolution(HNObject hImage, FloatByReference pValue);

	private static native int NImageSetHorzResolution(HNObject hImage, float value);

	private static native int NImageGetVertResolution(HNObject hImage, FloatByReference pValue);

	private static native int NImageSetVertResolution(HNObject hImage, float value);

	private static native int NImageGetInfoEx(HNObject hImage, HNObjectByReference phInfo);

	private static native int NImageRotateFlip(HNObject hImage, int rotateFlipType, HNObjectByReference phResult);

	private static native int NImageFlipVertically(HNObject hImage);

	private static native int NImageSaveToMemoryN(HNObject hImage, HNObject hImageFormat, HNObject hInfo, int flags, HNObjectByReference phBuffer);

	// ===========================================================
	// Creation
	// ===========================================================

	private static NImage fromResult(int result, HNObjectByReference phImage) {
		// A failed native call throws here, before any handle is wrapped.
		NResult.check(result);
		return wrap(phImage.getValue());
	}

	/**
	 * If fromHandle throws, hImage is still set and the finally block releases it; on success it
	 * is nulled, so the reference now owned by the image is kept.
	 */
	private static NImage wrap(HNObject hImage) {
		try {
			NImage image = fromHandle(hImage, NImage.class);
			hImage = null;
			return image;
		} finally {
			unref(hImage);
		}
	}

	/**
	 * Copies height rows of stride bytes (a stride of 0 means rows packed without padding) into a
	 * new image whose rows are dstStride bytes apart.
	 */
	public static NImage fromData(NPixelFormat pixelFormat, int width, int height, int stride, int dstStride, ByteBuffer pixels) {
		// The null checks run before any native call, so a missing argument fails with a
		// NullPointerException naming the parameter.
		if (pixelFormat == null) throw new NullPointerException("pixelFormat");
		if (pixels == null) throw new NullPointerException("pixels");
		HNObjectByReference phImage = new HNObjectByReference();
		// The size passed is pixels.remaining(), the bytes between the buffer's position and
		// limit: 100 rows of stride 300 amount to 30000.
		return fromResult(NImageCreateFromDataEx(pixelFormat.getValue(), width, height, stride, dstStride, pixels,
				new NativeSize(pixels.remaining()), phImage), phImage);
	}

	/**
	 * An image over the pixels of buffer, without copying them.
	 */
	public static NImage getWrapper(NPixelFormat pixelFormat, int width, int height, int stride, NBuffer buffer) {
		// Covers the whole source: the part starts at (0, 0) and has the full width and height.
		return getWrapper(pixelFormat, width, height, stride, buffer, 0, 0, width, height);
	}

	/**
	 * An image over the width x height part at (left, top) of the srcWidth x srcHeight pixels in
	 * buffer, without copying them.
	 */
	public static NImage getWrapper(NPixelFormat pixelFormat, int srcWidth, int srcHeight, int srcStride, NBuffer buffer,
			int left, int top, int width, int height) {
		if (pixelFormat == null) throw new NullPointerException("pixelFormat");
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference phImage = new HNObjectByReference();
		return fromResult(NImageCreateWrapperForPartEx(pixelFormat.getValue(), srcWidth, srcHeight, srcStride, buffer.getHandle(),
				left, top, width, height, phImage), phImage);
	}

	public static NImage fromStream(NStream stream, NImageFormat format) throws IOException {
		if (stream == null) throw new NullPointerException("stream");
		HNObjectByReference phImage = new HNObjectByReference();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NImageCreateFromStreamEx(stream.getHandle(), toHandle(format), 0, phImage))));
		return wrap(phImage.getValue());
	}

	/**
	 * Decodes the encoded image in buffer; its format is recognised from the data.
	 */
	public static NImage fromMemory(NBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference phImage = new HNObjectByReference();
		return fromResult(NImageCreateFromMemoryN(buffer.getHandle(), null, 0, phImage), phImage);
	}

	/**
	 * A copy of image converted to pixelFormat, with rows stride bytes apart (0: packed).
	 */
	public static NImage fromImage(NPixelFormat pixelFormat, int stride, NImage image) {
		if (pixelFormat == null) throw new NullPointerException("pixelFormat");
		if (image == null) throw new NullPointerException("image");
		HNObjectByReference phImage = new HNObjectByReference();
		return fromResult(NImageCreateFromImageEx(pixelFormat.getValue(), stride, image.getHandle(), 0, phImage), phImage);
	}

	/**
	 * The image of one video frame of the given format.
	 */
	public static NImage fromVideoSample(NVideoFormat format, byte[] data) {
		if (format == null) throw new NullPointerException("format");
		if (data == null) throw new NullPointerException("data");
		HNObjectByReference phImage = new HNObjectByReference();
		// For a 640 x 480 NV21 frame from the camera manager, the sample is 460800 bytes.
		return fromResult(NImageCreateFromVideoSample(format.getHandle(), data, new NativeSize(data.length), phImage), phImage);
	}

	/**
	 * A 24-bit RGB copy of the bitmap.
	 */
	public static NImage fromBitmap(Bitmap bitmap) {
		if (bitmap == null) throw new NullPointerException("bitmap");
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One call fills width * height ints with rows width apart, so there is no padding: a 1000
		// x 1000 bitmap takes 1000000 ints and then 3000000 RGB bytes.
		int[] colors = new int[width * height];
		bitmap.getPixels(colors, 0, width, 0, 0, width, height);
		byte[] rgb = new byte[colors.length * 3];
		for (int i = 0; i < colors.length; i++) {
			// Each color is 0xAARRGGBB; shifting by 16 or 8 and casting to byte keeps red, green
			// and blue and drops alpha, so 0xFF336699 becomes 0x33, 0x66, 0x99.
			rgb[3 * i] = (byte) (colors[i] >> 16);
			rgb[3 * i + 1] = (byte) (colors[i] >> 8);
			rgb[3 * i + 2] = (byte) colors[i];
		}
		// The rows are packed, so both strides are width * 3: 1920 bytes for a 640-pixel row.
		return fromData(NPixelFormat.RGB_8U, width, height, width * 3, width * 3, ByteBuffer.wrap(rgb));
	}

	// ===========================================================
	// Properties
	// ===========================================================

	private int getInt(int result, IntByReference pValue) {
		NResult.check(result);
		return pValue.getValue();
	}

	public NPixelFormat getPixelFormat() {
		IntByReference pValue = new IntByReference();
		// Each call wraps the raw int in a new NPixelFormat, so formats are compared by getValue,
		// as toBitmap does, rather than by reference.
		return new NPixelFormat(getInt(NImageGetPixelFormat(getHandle(), pValue), pValue));
	}

	public int getWidth() {
		IntByReference pValue = new IntByReference();
		return getInt(NImageGetWidth(getHandle(), pValue), pValue);
	}

	public int getHeight() {
		IntByReference pValue = new IntByReference();
		return getInt(NImageGetHeight(getHandle(), pValue), pValue);
	}

	public int getStride() {
		IntByReference pValue = new IntByReference();
		// Stride is the byte distance between row starts and can exceed the row's pixel bytes, as
		// fromData's dstStride allows; toBitmap steps through rows by it.
		return getInt(NImageGetStride(getHandle(), pValue), pValue);
	}

	public float getHorzResolution() {
		FloatByReference pValue = new FloatByReference();
		NResult.check(NImageGetHorzResolution(getHandle(), pValue));
		return pValue.getValue();
	}

	public void setHorzResolution(float value) {
		NResult.check(NImageSetHorzResolution(getHandle(), value));
	}

	public float getVertResolution() {
		FloatByReference pValue = new FloatByReference();
		NResult.check(NImageGetVertResolution(getHandle(), pValue));
		return pValue.getValue();
	}

	public void setVertResolution(float value) {
		NResult.check(NImageSetVertResolution(getHandle(), value));
	}

	public NImageInfo getInfo() {
		HNObjectByReference phInfo = new HNObjectByReference();
		NResult.check(NImageGetInfoEx(getHandle(), phInfo));
		HNObject hInfo = phInfo.getValue();
		try {
			NImageInfo info = fromHandle(hInfo, NImageInfo.class);
			// As in wrap, clearing hInfo hands the reference to info, and it is released only if
			// fromHandle throws.
			hInfo = null;
			return info;
		} finally {
			unref(hInfo);
		}
	}

	// ===========================================================
	// Operations
	// ===========================================================

	/**
	 * A new image: this one rotated and/or flipped.
	 */
	public NImage rotateFlip(NImageRotateFlipType type) {
		if (type == null) throw new NullPointerException("type");
		HNObjectByReference phImage = new HNObjectByReference();
		// This image is left unchanged; the result is a separate NImage that the caller disposes.
		return fromResult(NImageRotateFlip(getHandle(), type.getValue(), phImage), phImage);
	}

	/**
	 * Turns this image upside down, in place.
	 */
	public void flipVertically() {
		// No new image is made, so every holder of this NImage sees the flipped pixels.
		NResult.check(NImageFlipVertically(getHandle()));
	}

	/**
	 * This image encoded in format.
	 */
	public NBuffer save(NImageFormat format) {
		if (format == null) throw new NullPointerException("format");
		HNObjectByReference phBuffer = new HNObjectByReference();
		NResult.check(NImageSaveToMemoryN(getHandle(), format.getHandle(), null, 0, phBuffer));
		HNObject hBuffer = phBuffer.getValue();
		try {
			NBuffer buffer = fromHandle(hBuffer, NBuffer.class);
			hBuffer = null;
			return buffer;
		} finally {
			unref(hBuffer);
		}
	}

	/**
	 * An ARGB_8888 bitmap of this image; images that are neither 8-bit grayscale nor 24-bit RGB
	 * are converted to RGB first.
	 */
	public Bitmap toBitmap() {
		int pixelFormat = getPixelFormat().getValue();
		boolean gray = pixelFormat == NPixelFormat.GRAYSCALE_8U.getValue();
		if (!gray && pixelFormat != NPixelFormat.RGB_8U.getValue()) {
			// Any other format is first copied into packed RGB and converted by this same method.
			// The temporary copy is disposed even if that fails, and the recursion stops after one
			// level because the copy is RGB_8U.
			NImage rgb = fromImage(NPixelFormat.RGB_8U, 0, this);
			try {
				return rgb.toBitmap();
			} finally {
				rgb.dispose();
			}
		}
		int width = getWidth();
		int height = getHeight();
		int stride = getStride();
		PointerByReference ppPixels = new PointerByReference();
		// The pointer refers to this image's own pixel memory, so the image must not be disposed
		// while the loop reads through it.
		NResult.check(NImageGetPixels(getHandle(), ppPixels));
		Pointer pixels = ppPixels.getValue();
		int[] colors = new int[width * height];
		// One row buffer is reused for every row: width bytes for gray, width * 3 for RGB; any
		// padding beyond that in a stride is never read.
		byte[] row = new byte[gray ? width : width * 3];
		for (int y = 0; y < height; y++) {
			// The offset is computed as a long so that large images cannot overflow int: row 3
			// with stride 1924 starts at byte 5772.
			pixels.read((long) y * stride, row, 0, row.length);
			for (int x = 0; x < width; x++) {
				int r, g, b;
				if (gray) {
					// The & 0xFF turns the signed byte into 0 to 255, so a stored 0xC8 gives 200,
					// not -56.
					r = g = b = row[x] & 0xFF;
				} else {
					r = row[3 * x] & 0xFF;
					g = row[3 * x + 1] & 0xFF;
					b = row[3 * x + 2] & 0xFF;
				}
				// Alpha is forced to 0xFF: red 200, green 100, blue 50 packs to 0xFFC86432.
				colors[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		// colors holds rows width apart, which is the layout this createBitmap overload takes.
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}
}
