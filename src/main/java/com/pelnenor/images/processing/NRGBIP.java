/*
 * Exposes a native image-processing library's RGB operations (brightness/contrast, alpha blending,
 * inversion and colour-matrix transforms) as static Java methods over NImage. Each operation has
 * up to three public forms: one returns a new image, one writes into a destination image the
 * caller supplies, and a "Same" form passes no output argument at all. Every public method checks
 * its Java arguments for null, hands the images' native handles to a private JNA-bound function,
 * and passes the returned status code to NResult.check. The methods that return a new image also
 * take over the output handle and release it if wrapping fails.
 */
package com.pelnenor.images.processing;

import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.processing.NMediaProc;
import com.sun.jna.Native;

public final class NRGBIP {

	static {
		// Binds every "private static native" method in this class to the library named by
		// NMediaProc.NATIVE_LIBRARY, using JNA direct mapping.
		Native.register(NRGBIP.class, NMediaProc.NATIVE_LIBRARY);
		// Registers a type-of callback with NTypeMap for NRGBIP and NImage; the callback just
		// forwards its by-reference argument to NrgbipTypeOf and returns that status code.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference jType) {
				return NrgbipTypeOf(jType);
			}

		}, NRGBIP.class, NImage.class);
	}

	/**
	 * The constructor is private because every member is static.
	 */
	private NRGBIP() {

	}

	/**
	 * Fills the by-reference with a handle to the native type object and returns a status code.
	 */
	private static native int NrgbipTypeOf(HNObjectByReference type);

	/**
	 * Reads the native type handle and wraps it as an NType. The handle is read from hType only
	 * after NResult.check has returned.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
	
		NResult.check(NrgbipTypeOf(hType));
	
		HNObject value = hType.getValue();
		NType jType = null;
		try {
			jType = NObject.fromHandle(value, true, true, NType.class);
			// ownership of the handle has passed to the wrapper
			value = null;
		} finally {
			// If fromHandle succeeded, value was already set to null above. So the live handle
			// reaches unref only when fromHandle threw.
			NObject.unref(value);
		}
		return jType;
	}

	/**
	 * Natives that end in an HNObjectByReference write a newly created result image into it. "Dst"
	 * natives take an existing output image, and "Same" natives take no output argument.
	 */
	private static native int NrgbipAdjustBrightnessContrast(HNObject image, double brightness, double contrast, HNObjectByReference adjustedImage);

	/**
	 * The six channel values are passed in red, green, blue order, with brightness before contrast
	 * for each channel.
	 */
	private static native int NrgbipAdjustChannelsBrightnessContrast(HNObject image, double brightnessR, double contrastR, double brightnessG, double contrastG, double brightnessB, double contrastB, HNObjectByReference adjustedImage);

	/**
	 * In the "Dst" natives the destination handle comes right after the source image(s) and before
	 * the numeric arguments. Several public overloads take the destination last, so they reorder
	 * the arguments.
	 */
	private static native int NrgbipAdjustBrightnessContrastDst(HNObject image, HNObject adjustedImage, double brightness, double contrast);

	private static native int NrgbipAdjustChannelsBrightnessContrastDst(HNObject image, HNObject adjustedImage, double brightnessR, double contrastR, double brightnessG, double contrastG, double brightnessB, double contrastB);

	private static native int NrgbipAdjustBrightnessContrastSame(HNObject image, double brightness, double contrast);

	private static native int NrgbipAdjustChannelsBrightnessContrastSame(HNObject image, double brightnessR, double contrastR, double brightnessG, double contrastG, double brightnessB, double contrastB);

	private static native int NrgbipAlphaBlend(HNObject imageA, HNObject imageB, double weight, HNObjectByReference blendedImage);

	private static native int NrgbipAlphaBlendDst(HNObject imageA, HNObject imageB, HNObject blendedImage, double weight);

	private static native int NrgbipAlphaBlendSame(HNObject imageA, HNObject imageB, double weight);

	private static native int NrgbipAlphaBlendColor(HNObject imageA, HNObject imageB, double redA, double greenA, double blueA, double alpha, HNObjectByReference blendedImage);

	private static native int NrgbipAlphaBlendColorDst(HNObject imageA, HNObject imageB, HNObject blendedImage, double redA, double greenA, double blueA, double alpha);

	private static native int NrgbipAlphaBlendColorSame(HNObject imageA, HNObject imageB, double redA, double greenA, double blueA, double alpha);

	/**
	 * Only the array reference goes to native code; its length is not passed.
	 */
	private static native int NrgbipAlphaBlendColorMatrix(HNObject imageA, HNObject imageB, double[] a, HNObjectByReference blendedImage);

	private static native int NrgbipAlphaBlendColorMatrixDst(HNObject imageA, HNObject imageB, HNObject blendedImage, double[] a);

	private static native int NrgbipAlphaBlendColorMatrixSame(HNObject imageA, HNObject imageB, double[] a);

	private static native int NrgbipInvert(HNObject image, HNObjectByReference invertedImage);

	private static native int NrgbipInvertDst(HNObject image, HNObject invertedImage);

	private static native int NrgbipInvertSame(HNObject image);

	private static native int NrgbipColorMatrixTransform(HNObject image, double[] m, HNObjectByReference transformImage);

	private static native int NrgbipColorMatrixTransformDst(HNObject image, HNObject transformedImage, double[] m);

	private static native int NrgbipColorMatrixTransformSame(HNObject image, double[] m);

	/**
	 * Returns a new image with one brightness and one contrast value applied to the source.
	 */
	public static NImage adjustBrightnessContrast(NImage image, double brightness, double contrast) {
		if (image == null) {
			throw new NullPointerException("image"); //$NON-NLS-1$
		}
		NImage adjustedImage = null;
		HNObjectByReference pAdjustedImage = new HNObjectByReference();
	
		// The output handle is read only after NResult.check has returned for the status code.
		NResult.check(NrgbipAdjustBrightnessContrast(image.getHandle(), brightness, contrast, pAdjustedImage));
	
		HNObject value = pAdjustedImage.getValue();
		try {
			adjustedImage = NObject.fromHandle(value, NImage.class);
		} finally {
			// adjustedImage is still null here if fromHandle threw, and then the native result is
			// released instead of leaking. The same pattern is used in every method below that
			// returns a new image.
			if (adjustedImage == null) {
				NObject.unref(value);
			}
		}
		return adjustedImage;
	}

	/**
	 * Per-channel form of the method above. For example, (img, 10, 1.2, 0, 1, 0, 1) sends 10 and
	 * 1.2 for red and 0 and 1 for green and blue.
	 */
	public static NImage adjustBrightnessContrast(NImage image, double brightnessR, double contrastR, double brightnessG, double contrastG, double brightnessB, double contrastB) {
		if (image == null) {
			throw new NullPointerException("image"); //$NON-NLS-1$
		}
		NImage adjustedImage = null;
		HNObjectByReference pAdjustedImage = new HNObjectByReference();
	
		NResult.check(NrgbipAdjustChannelsBrightnessContrast(image.getHandle(), brightnessR, contrastR, brightnessG, contrastG, brightnessB, contrastB, pAdjustedImage));
	
		HNObject value = pAdjustedImage.getValue();
		try {
			adjustedImage = NObject.fromHandle(value, NImage.class);
		} finally {
			if (adjustedImage == null) {
				NObject.unref(value);
			}
		}
		return adjustedImage;
	}

	/**
	 * Writes into the caller's adjustedImage and creates no new object, so there is no handle
	 * cleanup. The caller keeps ownership of both images.
	 */
	public static void adjustBrightnessContrast(NImage image, NImage adjustedImage, double brightness, double contrast) {
		if (image == null) {
			throw new NullPointerException("image"); //$NON-NLS-1$
		}
		if (adjustedImage == null) {
			throw new NullPointerException("dstImage"); //$NON-NLS-1$
		}
		NResult.check(NrgbipAdjustBrightnessContrastDst(image.getHandle(), adjustedImage.getHandle(), brightness, contrast));
	}

	/**
	 * Per-channel form of the destination variant, with the channel values passed through in R, G,
	 * B order.
	 */
	public static void adjustBrightnessContrast(NImage image, NImage adjustedImage, double brightnessR, double contrastR, double brightnessG, double contrastG, double brightnessB, double contrastB) {
		if (image == null) {
			throw new NullPointerException("image"); //$NON-NLS-1$
		}
		if (adjustedImage == null) {
			throw new NullPointerException("dstImage"); //$NON-NLS-1$
		}
		NResult.check(NrgbipAdjustChannelsBrightnessContrastDst(image.getHandle(), adjustedImage.getHandle(), brightnessR, contrastR, brightnessG, contrastG, brightnessB, contrastB));
	}

	/**
	 * Passes only the source handle and values, so the native call receives no separate output
	 * image.
	 */
	public static void adjustBrightnessContrastSame(NImage image, double brightness, double contrast) {
		if (image == null) {
			throw new NullPointerException("image"); //$NON-NLS-1$
		}
		NResult.check(NrgbipAdjustBrightnessContrastSame(image.getHandle(), brightness, contrast));
	}

	/**
	 * Per-channel variant of the "Same" form.
	 */
	public static void adjustBrightnessContrastSame(NImage image, double brightnessR, double contrastR, double brightnessG, double contrastG, double brightnessB, double contrastB) {
		if (image == null) {
			throw new NullPointerException("image"); //$NON-NLS-1$
		}
		NResult.check(NrgbipAdjustChannelsBrightnessContrastSame(image.getHandle(), brightnessR, contrastR, brightnessG, contrastG, brightnessB, contrastB));
	}

	/**
	 * Blends two images, with the Java parameter a passed as the native weight argument, and
	 * returns the result as a new image.
	 */
	public static NImage alphaBlend(NImage imageA, NImage imageB, double a) {
		if (imageA == null) {
			throw new NullPointerException("imageA"); //$NON-NLS-1$
		}
		if (imageB == null) {
			throw new NullPointerException("imageB"); //$NON-NLS-1$
		}
		NImage blendedImage = null;
		HNObjectByReference pBlendedImage = new HNObjectByReference();
	
		NResult.check(NrgbipAlphaBlend(imageA.getHandle(), imageB.getHandle(), a, pBlendedImage));
	
		HNObject value = pBlendedImage.getValue();
		try {
			blendedImage = NObject.fromHandle(value, NImage.class);
		} finally {
			if (blendedImage == null) {
				NObject.unref(value);
			}
		}
		return blendedImage;
	}

	/**
	 * The destination is the last Java parameter but the third native argument. alphaBlend(x, y,
	 * 0.5, d) calls NrgbipAlphaBlendDst(x, y, d, 0.5).
	 */
	public static void alphaBlend(NImage imageA, NImage imageB, double a, NImage blendedImage) {
		if (imageA == null) {
			throw new NullPointerException("imageA"); //$NON-NLS-1$
		}
		if (imageB == null) {
			throw new NullPointerException("imageB"); //$NON-NLS-1$
		}
		if (blendedImage == null) {
			throw new NullPointerException("resultImage"); //$NON-NLS-1$
		}
		NResult.check(NrgbipAlphaBlendDst(imageA.getHandle(), imageB.getHandle(), blendedImage.getHandle(), a));
	}

	/**
	 * Both input images must be non-null. No output image is passed, unlike the two forms above.
	 */
	public static void alphaBlendSame(NImage imageA, NImage imageB, double a) {
		if (imageA == null) {
			throw new NullPointerException("imageA"); //$NON-NLS-1$
		}
		if (imageB == null) {
			throw new NullPointerException("imageB"); //$NON-NLS-1$
		}
		NResult.check(NrgbipAlphaBlendSame(imageA.getHandle(), imageB.getHandle(), a));
	}

	/**
	 * Colour-weighted blend: redA, greenA, blueA and alpha are forwarded in that order.
	 */
	public static NImage alphaBlend(NImage imageA, NImage imageB, double redA, double greenA, double blueA, double alpha) {
		if (imageA == null) {
			throw new NullPointerException("imageA"); //$NON-NLS-1$
		}
		if (imageB == null) {
			throw new NullPointerException("imageB"); //$NON-NLS-1$
		}
		NImage blendedImage = null;
		HNObjectByReference pBlendedImage = new HNObjectByReference();
	
		NResult.check(NrgbipAlphaBlendColor(imageA.getHandle(), imageB.getHandle(), redA, greenA, blueA, alpha, pBlendedImage));
	
		HNObject value = pBlendedImage.getValue();
		try {
			blendedImage = NObject.fromHandle(value, NImage.class);
		} finally {
			if (blendedImage == null) {
				NObject.unref(value);
			}
		}
		return blendedImage;
	}

	/**
	 * Reorders the arguments as in the weight form: the destination moves from last Java parameter
	 * to third native argument, ahead of the four colour values.
	 */
	public static void alphaBlend(NImage imageA, NImage imageB, double redA, double greenA, double blueA, double alpha, NImage blendedImage) {
		if (imageA == null) {
			throw new NullPointerException("imageA"); //$NON-NLS-1$
		}
		if (imageB == null) {
			throw new NullPointerException("imageB"); //$NON-NLS-1$
		}
		if (blendedImage == null) {
			throw new NullPointerException("resultImage"); //$NON-NLS-1$
		}
		NResult.check(NrgbipAlphaBlendColorDst(imageA.getHandle(), imageB.getHandle(), blendedImage.getHandle(), redA, greenA, blueA, alpha));
	}

	/**
	 * "Same" form of the colour blend; only the two input handles and the four values are passed.
	 */
	public static void alphaBlendSame(NImage imageA, NImage imageB, double redA, double greenA, double blueA, double alpha) {
		if (imageA == null) {
			throw new NullPointerException("imageA"); //$NON-NLS-1$
		}
		if (imageB == null) {
			throw new NullPointerException("imageB"); //$NON-NLS-1$
		}
		NResult.check(NrgbipAlphaBlendColorSame(imageA.getHandle(), imageB.getHandle(), redA, greenA, blueA, alpha));
	}

	/**
	 * Matrix blend. The array a is not checked or copied here and goes to native code as it is.
	 */
	public static NImage alphaBlend(NImage imageA, NImage imageB, double[] a) {
		if (imageA == null) {
			throw new NullPointerException("imageA"); //$NON-NLS-1$
		}
		if (imageB == null) {
			throw new NullPointerException("imageB"); //$NON-NLS-1$
		}
		NImage blendedImage = null;
		HNObjectByReference pBlendedImage = new HNObjectByReference();
	
		NResult.check(NrgbipAlphaBlendColorMatrix(imageA.getHandle(), imageB.getHandle(), a, pBlendedImage));
	
		HNObject value = pBlendedImage.getValue();
		try {
			blendedImage = NObject.fromHandle(value, NImage.class);
		} finally {
			if (blendedImage == null) {
				NObject.unref(value);
			}
		}
		return blendedImage;
	}

	/**
	 * The destination again moves ahead of the array in the native call.
	 */
	public static void alphaBlend(NImage imageA, NImage imageB, double[] a, NImage blendedImage) {
		if (imageA == null) {
			throw new NullPointerException("imageA"); //$NON-NLS-1$
		}
		if (imageB == null) {
			throw new NullPointerException("imageB"); //$NON-NLS-1$
		}
		if (blendedImage == null) {
			throw new NullPointerException("resultImage"); //$NON-NLS-1$
		}
		NResult.check(NrgbipAlphaBlendColorMatrixDst(imageA.getHandle(), imageB.getHandle(), blendedImage.getHandle(), a));
	}

	/**
	 * Passes the two input handles and the array, with no output image.
	 */
	public static void alphaBlendSame(NImage imageA, NImage imageB, double[] a) {
		if (imageA == null) {
			throw new NullPointerException("imageA"); //$NON-NLS-1$
		}
		if (imageB == null) {
			throw new NullPointerException("imageB"); //$NON-NLS-1$
		}
		NResult.check(NrgbipAlphaBlendColorMatrixSame(imageA.getHandle(), imageB.getHandle(), a));
	}

	/**
	 * Returns the inverted image as a new object, using the same wrap-or-release handling as the
	 * other new-image methods.
	 */
	public static NImage invert(NImage image) {
		if (image == null) {
			throw new NullPointerException("image"); //$NON-NLS-1$
		}
		NImage invertedImage = null;
		HNObjectByReference pInvertedImage = new HNObjectByReference();
	
		NResult.check(NrgbipInvert(image.getHandle(), pInvertedImage));
	
		HNObject value = pInvertedImage.getValue();
		try {
			invertedImage = NObject.fromHandle(value, NImage.class);
		} finally {
			if (invertedImage == null) {
				NObject.unref(value);
			}
		}
		return invertedImage;
	}

	/**
	 * Writes the inversion into the caller's invertedImage.
	 */
	public static void invert(NImage image, NImage invertedImage) {
		if (image == null) {
			throw new NullPointerException("image"); //$NON-NLS-1$
		}
		if (invertedImage == null) {
			throw new NullPointerException("dstImage"); //$NON-NLS-1$
		}
		NResult.check(NrgbipInvertDst(image.getHandle(), invertedImage.getHandle()));
	}

	/**
	 * Only the single image handle is passed to native code.
	 */
	public static void invertSame(NImage image) {
		if (image == null) {
			throw new NullPointerException("image"); //$NON-NLS-1$
		}
		NResult.check(NrgbipInvertSame(image.getHandle()));
	}

	/**
	 * Applies the colour matrix m to the image and returns a new image; m is passed without a
	 * length or a null check.
	 */
	public static NImage colorMatrixTransform(NImage image, double[] m) {
		if (image == null) {
			throw new NullPointerException("image"); //$NON-NLS-1$
		}
		NImage transformImage = null;
		HNObjectByReference pTransformImage = new HNObjectByReference();
	
		NResult.check(NrgbipColorMatrixTransform(image.getHandle(), m, pTransformImage));
	
		HNObject value = pTransformImage.getValue();
		try {
			transformImage = NObject.fromHandle(value, NImage.class);
		} finally {
			if (transformImage == null) {
				NObject.unref(value);
			}
		}
		return transformImage;
	}

	/**
	 * The Java order (image, m, destination) becomes the native order (image, destination, m).
	 */
	public static void colorMatrixTransform(NImage image, double[] m, NImage transformedImage) {
		if (image == null) {
			throw new NullPointerException("image"); //$NON-NLS-1$
		}
		NResult.check(NrgbipColorMatrixTransformDst(image.getHandle(), transformedImage.getHandle(), m));
	}

	/**
	 * Passes the image handle and matrix with no output image.
	 */
	public static void colorMatrixTransformSame(NImage image, double[] m) {
		if (image == null) {
			throw new NullPointerException("image"); //$NON-NLS-1$
		}
		NResult.check(NrgbipColorMatrixTransformSame(image.getHandle(), m));
	}

}
