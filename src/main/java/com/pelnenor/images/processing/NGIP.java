package com.pelnenor.images.processing;

import com.pelnenor.geometry.NGeometry;
import com.pelnenor.geometry.NInterpolationMode;
import com.pelnenor.graphics.Size;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.processing.NMediaProc;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * Advanced processing capabilities for {@link NImage}, such as geometrical transformations,
 * filtering, and image analysis.
 */
public final class NGIP {

	/**
	 * Holds the two output images of fft. The constructor is private, so only fft creates
	 * instances, and the fields are never reassigned after construction.
	 */
	public static final class FFTResult {

		private NImage real;
		private NImage imaginary;

		private FFTResult(NImage r, NImage i) {
			this.real = r;
			this.imaginary = i;
		}

		public NImage getImaginary() {
			return imaginary;
		}

		public NImage getReal() {
			return real;
		}

	}

	static {
		// Binds the static native methods of this class to the media-processing library, so it
		// must run before any Ngip* call is made.
		Native.register(NGIP.class, NMediaProc.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference value) {
				return NgipTypeOf(value);
			}
		}, NGIP.class, NImage.class, NGeometry.class);
	}

	/**
	 * Never instantiated; every operation is static.
	 */
	private NGIP() {
	}

	// ==========================================================================

	public static NImage adjustBrightnessContrast(NImage image, double brightness, double contrast) {
		if (image == null)
			throw new NullPointerException("image");

		HNObjectByReference dstImage = new HNObjectByReference();
		NResult.check(NgipAdjustBrightnessContrast(image.getHandle(), brightness, contrast, dstImage));
		HNObject dstImageValue = dstImage.getValue();
		// The result stays null if fromHandle throws, so the finally block releases the native
		// handle only in that case. On success the NImage owns it.
		NImage result = null;
		try {
			result = NObject.fromHandle(dstImageValue, NImage.class);
		} finally {
			if (result == null) {
				NObject.unref(dstImageValue);
			}
		}
		return result;
	}

	public static void adjustBrightnessContrast(NImage image, NImage dstImage, double brightness, double contrast) {
		if (image == null)
			throw new NullPointerException("image");
		if (dstImage == null)
			throw new NullPointerException("dstImage");

		NResult.check(NgipAdjustBrightnessContrastDst(image.getHandle(), dstImage.getHandle(), brightness, contrast));
	}

	/**
	 * Works on the given image itself; no new image is created.
	 */
	public static void adjustBrightnessContrastSame(NImage image, double brightness, double contrast) {
		if (image == null)
			throw new NullPointerException("image");

		NResult.check(NgipAdjustBrightnessContrastSame(image.getHandle(), brightness, contrast));
	}

	/**
	 * Returns nothing and creates no new Java image; only the three handles are passed to native
	 * code.
	 */
	public static void applyMaskToSpectrum(NImage srcReal, NImage srcImaginary, NImage mask) {
		if (srcReal == null)
			throw new NullPointerException("srcReal");
		if (srcImaginary == null)
			throw new NullPointerException("srcImaginary");
		if (mask == null)
			throw new NullPointerException("mask");

		NResult.check(NgipApplyMaskToSpectrum(srcReal.getHandle(), srcImaginary.getHandle(), mask.getHandle()));
	}

	public static NImage createMagnitudeFromSpectrum(NImage srcReal, NImage srcImaginary) {
		if (srcReal == null)
			throw new NullPointerException("srcReal");
		if (srcImaginary == null)
			throw new NullPointerException("srcImaginary");

		HNObjectByReference dstImage = new HNObjectByReference();
		NResult.check(NgipCreateMagnitudeFromSpectrum(srcReal.getHandle(), srcImaginary.getHandle(), dstImage));
		HNObject dstImageValue = dstImage.getValue();
		NImage result = null;
		try {
			result = NObject.fromHandle(dstImageValue, NImage.class);
		} finally {
			if (result == null) {
				NObject.unref(dstImageValue);
			}
		}
		return result;
	}

	public static FFTResult fft(NImage src) {
		if (src == null)
			throw new NullPointerException("src");

		HNObjectByReference dstReal = new HNObjectByReference();
		HNObjectByReference dstImaginary = new HNObjectByReference();

		NResult.check(NgipFFT(src.getHandle(), dstReal, dstImaginary));
		HNObject dstRealValue = dstReal.getValue();
		HNObject dstImaginaryValue = dstImaginary.getValue();
		// Each handle is cleared right after its wrapper is built, so the finally block releases
		// only the handles that were not yet wrapped. If wrapping the imaginary part throws, only
		// dstImaginaryValue is released here.
		try {
			NImage real = NObject.fromHandle(dstRealValue, NImage.class);
			dstRealValue = null;
			NImage imaginary = NObject.fromHandle(dstImaginaryValue, NImage.class);
			dstImaginaryValue = null;
			// The caller owns both images in the returned FFTResult.
			return new FFTResult(real, imaginary);
		} finally {
			NObject.unref(dstRealValue);
			NObject.unref(dstImaginaryValue);
		}
	}

	/**
	 * Returns the optimal dimensions of the width and height of an image.
	 *
	 * @param src
	 *            The input image.
	 * @return The optimal width and height.
	 */
	public static Size fftGetOptimalSize(NImage src) {
		if (src == null)
			throw new NullPointerException("src");

		IntByReference width = new IntByReference();
		IntByReference height = new IntByReference();
		NResult.check(NgipFFTGetOptimalSize(src.getHandle(), width, height));
		// Width and height are used exactly as the native call returned them.
		return new Size(width.getValue(), height.getValue());
	}

	/**
	 * Performs the inverse discrete Fourier transform. The resulting image is the same as the
	 * original image (of the {@link #fft(NImage) fft()} method) if all parameters are unchanged.
	 *
	 * @param srcReal
	 *            An image containing the real component of the spectrum.
	 * @param srcImaginary
	 *            An image containing the imaginary component of the spectrum.
	 * @return The reverted image.
	 */
	public static NImage ifft(NImage srcReal, NImage srcImaginary) {
		if (srcReal == null)
			throw new NullPointerException("srcReal");
		if (srcImaginary == null)
			throw new NullPointerException("srcImaginary");

		HNObjectByReference dstImage = new HNObjectByReference();
		NResult.check(NgipIFFT(srcReal.getHandle(), srcImaginary.getHandle(), dstImage));
		HNObject dstImageValue = dstImage.getValue();
		NImage result = null;
		try {
			result = NObject.fromHandle(dstImageValue, NImage.class);
		} finally {
			if (result == null) {
				NObject.unref(dstImageValue);
			}
		}
		return result;
	}

	public static NImage invert(NImage image) {
		if (image == null)
			throw new NullPointerException("image");

		HNObjectByReference dstImage = new HNObjectByReference();
		NResult.check(NgipInvert(image.getHandle(), dstImage));
		HNObject dstImageValue = dstImage.getValue();
		NImage result = null;
		try {
			result = NObject.fromHandle(dstImageValue, NImage.class);
		} finally {
			if (result == null) {
				NObject.unref(dstImageValue);
			}
		}
		return result;
	}

	public static void invert(NImage image, NImage dstImage) {
		if (image == null)
			throw new NullPointerException("image");
		if (dstImage == null)
			throw new NullPointerException("dstImage");

		NResult.check(NgipInvertDst(image.getHandle(), dstImage.getHandle()));
	}

	public static void invertSame(NImage image) {
		if (image == null)
			throw new NullPointerException("image");

		NResult.check(NgipInvertSame(image.getHandle()));
	}

	public static NType nativeTypeOf() {
		HNObjectByReference type = new HNObjectByReference();
		NResult.check(NgipTypeOf(type));
		HNObject typeValue = type.getValue();
		try {
			// Clearing the local hands ownership to the returned NType, so the finally block
			// releases the handle only when fromHandle throws.
			NType result = NObject.fromHandle(typeValue, true, true, NType.class);
			typeValue = null;
			return result;
		} finally {
			NObject.unref(typeValue);
		}
	}

	/**
	 * Creates a new rotated image from a new position.
	 *
	 * @param image
	 *            An image.
	 * @param x
	 *            An x coordinate of the center.
	 * @param y
	 *            A y coordinate of the center.
	 * @param angle
	 *            An angle to rotate.
	 * @param width
	 *            A width of the new image.
	 * @param height
	 *            A height of the new image.
	 * @param flags
	 *            A coordinate base.
	 * @param fill
	 *            A space filling color.
	 * @param quality
	 *            A quality of interpolation.
	 * @param size
	 *            The memory size limit of the resulting image in bytes.
	 * @return The new rotated {@link NImage image}.
	 */
	public static NImage rotatedCopy(NImage image, int x, int y, double angle, int width, int height,
			int flags, int fill, int quality, int size) {
		// Widening to long keeps the value and its sign, so both overloads reach the same native
		// call.
		return rotatedCopy(image, x, y, angle, width, height, flags, fill, quality, (long) size);
	}

	/**
	 * Creates a new rotated image from a new position.
	 *
	 * @param image
	 *            An image.
	 * @param x
	 *            An x coordinate of the center.
	 * @param y
	 *            A y coordinate of the center.
	 * @param angle
	 *            An angle to rotate.
	 * @param width
	 *            A width of the new image.
	 * @param height
	 *            A height of the new image.
	 * @param flags
	 *            A coordinate base.
	 * @param fill
	 *            A space filling color.
	 * @param quality
	 *            A quality of interpolation.
	 * @param size
	 *            A memory size limit of the result image in bytes.
	 * @return The new rotated {@link NImage image}.
	 */
	public static NImage rotatedCopy(NImage image, int x, int y, double angle, int width, int height,
			int flags, int fill, int quality, long size) {
		if (image == null)
			throw new NullPointerException("image");

		HNObjectByReference dstImage = new HNObjectByReference();
		// The size limit is wrapped in NativeSize, as the native signature expects.
		NResult.check(NgipRotatedCopy(image.getHandle(), x, y, angle, width, height, flags, fill, quality, new NativeSize(size), dstImage));
		HNObject dstImageValue = dstImage.getValue();
		NImage result = null;
		try {
			result = NObject.fromHandle(dstImageValue, NImage.class);
		} finally {
			if (result == null) {
				NObject.unref(dstImageValue);
			}
		}
		return result;
	}

	public static void rotatedCopy(NImage image, NImage dstImage, int srcX, int srcY, double angle,
			int dstX, int dstY, int quality) {
		if (image == null) {
			throw new NullPointerException("image");
		}
		if (dstImage == null) {
			throw new NullPointerException("dstImage");
		}
		NResult.check(NgipRotatedCopyDst(image.getHandle(), dstImage.getHandle(), srcX, srcY, angle, dstX, dstY, quality));
	}

	public static NImage scale(NImage srcImage, int srcX, int srcY, int srcWidth, int srcHeight, int dstWidth, int dstHeight, NInterpolationMode interpolationMode) {
		if (srcImage == null)
			throw new NullPointerException("srcImage");
		// Null is rejected here because getValue is called on the mode, and only its int value
		// reaches native code.
		if (interpolationMode == null)
			throw new NullPointerException("interpolationMode");

		HNObjectByReference dstImage = new HNObjectByReference();
		NResult.check(NgipScale(srcImage.getHandle(), srcX, srcY, srcWidth, srcHeight, dstWidth, dstHeight, interpolationMode.getValue(), dstImage));
		HNObject dstImageValue = dstImage.getValue();
		NImage result = null;
		try {
			result = NObject.fromHandle(dstImageValue, NImage.class);
		} finally {
			if (result == null) {
				NObject.unref(dstImageValue);
			}
		}
		return result;
	}

	public static NImage scale(NImage srcImage, int dstWidth, int dstHeight, NInterpolationMode interpolationMode) {
		// This null check must come first, because getWidth and getHeight are called before
		// delegating.
		if (srcImage == null) {
			throw new NullPointerException("srcImage");
		}
		// Scales the whole source image. For example, a 640x480 source becomes srcX=0, srcY=0,
		// srcWidth=640, srcHeight=480, then is scaled to dstWidth by dstHeight.
		return scale(srcImage, 0, 0, srcImage.getWidth(), srcImage.getHeight(), dstWidth, dstHeight, interpolationMode);
	}

	public static void scale(NImage srcImage, int srcX, int srcY, int srcWidth, int srcHeight, NImage dstImage, int dstX, int dstY, int dstWidth, int dstHeight, NInterpolationMode interpolationMode) {
		if (srcImage == null)
			throw new NullPointerException("srcImage");
		if (dstImage == null)
			throw new NullPointerException("dstImage");
		if (interpolationMode == null)
			throw new NullPointerException("interpolationMode");

		NResult.check(NgipScaleDst(srcImage.getHandle(), srcX, srcY, srcWidth, srcHeight, dstImage.getHandle(), dstX, dstY, dstWidth, dstHeight, interpolationMode.getValue()));
	}

	public static void scale(NImage srcImage, NImage dstImage, int dstX, int dstY, int dstWidth, int dstHeight, NInterpolationMode interpolationMode) {
		// This null check must come first, because getWidth and getHeight are called before
		// delegating; the dstImage and mode checks are left to the full overload.
		if (srcImage == null) {
			throw new NullPointerException("srcImage");
		}
		scale(srcImage, 0, 0, srcImage.getWidth(), srcImage.getHeight(), dstImage, dstX, dstY, dstWidth, dstHeight, interpolationMode);
	}

	// ==========================================================================

	private static native int NgipAdjustBrightnessContrast(HNObject image, double brightness, double contrast, HNObjectByReference dstImage);

	private static native int NgipAdjustBrightnessContrastDst(HNObject image, HNObject dstImage, double brightness, double contrast);

	private static native int NgipAdjustBrightnessContrastSame(HNObject image, double brightness, double contrast);

	// ==========================================================================

	private static native int NgipApplyMaskToSpectrum(HNObject srcReal, HNObject srcImaginary, HNObject mask);

	private static native int NgipCreateMagnitudeFromSpectrum(HNObject srcReal, HNObject srcImaginary, HNObjectByReference dstImage);

	private static native int NgipFFT(HNObject src, HNObjectByReference dstReal, HNObjectByReference dstImaginary);

	private static native int NgipFFTGetOptimalSize(HNObject src, IntByReference width, IntByReference height);

	private static native int NgipIFFT(HNObject srcReal, HNObject srcImaginary, HNObjectByReference dstImage);

	// ==========================================================================

	private static native int NgipInvert(HNObject image, HNObjectByReference dstImage);

	private static native int NgipInvertDst(HNObject image, HNObject dstImage);

	private static native int NgipInvertSame(HNObject image);

	private static native int NgipRotatedCopy(HNObject image, int x, int y, double angle, int width, int height, int flags, int fill, int quality, NativeSize size, HNObjectByReference dstImage);

	private static native int NgipRotatedCopyDst(HNObject image, HNObject dstImage, int srcX, int srcY, double angle, int dstX, int dstY, int quality);

	// ==========================================================================

	private static native int NgipTypeOf(HNObjectByReference type);

	private static native int NgipScale(HNObject srcImage, int srcX, int srcY, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int interpolationMode, HNObjectByReference dstImage);

	private static native int NgipScaleDst(HNObject srcImage, int srcX, int srcY, int srcWidth, int srcHeight, HNObject dstImage, int dstX, int dstY, int dstWidth, int dstHeight, int interpolationMode);

	// ==========================================================================
}
