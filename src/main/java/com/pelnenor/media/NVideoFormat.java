/*
 * Wraps a native video-format object so Java code can read and change its properties. Each getter
 * or setter passes the object's handle to a matching native function bound from NMedia's library,
 * checks the returned status code with NResult.check, and converts between Java values and native
 * buffers. The static initializer binds the native methods and registers the class with NTypeMap,
 * so native handles of this type can be wrapped as NVideoFormat. Rational and stride values pass
 * through temporary NRationalData and NativeSize objects. Setters reject negative sizes and
 * rationals, and getters reject negative rationals coming back.
 */
package com.pelnenor.media;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NRational;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.jna.NRationalData;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

@SuppressWarnings("unused")
public final class NVideoFormat extends NMediaFormat {

	static {
		// Binds every static native method declared in this class to the NMedia library; this has
		// to happen before any native call below can run.
		Native.register(NVideoFormat.class, NMedia.NATIVE_LIBRARY);
		// Registers a type-of callback and a handle factory, so generic code that meets a native
		// handle of this type can wrap it as NVideoFormat; the factory passes false for
		// claimHandle, while the public constructor passes true.
		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference ref) {
				return NVideoFormatTypeOf(ref);
			}
		}, NVideoFormat.class, new FromHandle() {

			public NObject fromHandle(HNObject handle) {
				return new NVideoFormat(handle, false);
			}
		});
	}

	/**
	 * Subtype code constants kept as raw ints; nothing in this class checks them, and
	 * mediaSubtypeToString takes the same int type.
	 */
	public static final int UNKNOWN = 0x0;
	public static final int RGB24 = 0x14;
	public static final int ARGB32 = 0x15;
	public static final int RGB32 = 0x16;
	public static final int RGB565 = 0x17;
	public static final int RGB555 = 0x18;
	public static final int RGB8 = 0x29;
	public static final int YUY2 = 0x32595559;
	public static final int YV12 = 0x32315659;
	public static final int YVU9 = 0x39555659;
	public static final int YVYU = 0x55595659;
	public static final int UYVY = 0x59565955;
	public static final int IYUV = 0x56555949;
	public static final int AYUV = 0x56555941;
	public static final int AI44 = 0x34344941;
	public static final int I420 = 0x30323449;
	public static final int MJPG = 0x47504A4D;
	public static final int MP4S = 0x5334504D;
	public static final int M4S2 = 0x3253344D;
	public static final int MP4V = 0x5634504D;
	public static final int DX50 = 0x30355844;
	public static final int MPG1 = 0x3147504D;
	public static final int MSS1 = 0x3153534D;
	public static final int L8 = 0x32;
	public static final int L16 = 0x51;
	public static final int NV11 = 0x3131564E;
	public static final int NV12 = 0x3231564E;
	public static final int NV21 = 0x3132564E;
	public static final int P010 = 0x30313050;
	public static final int P016 = 0x36313050;
	public static final int P210 = 0x30313250;
	public static final int P216 = 0x36313250;
	public static final int Y210 = 0x30313259;
	public static final int Y216 = 0x36313259;
	public static final int Y410 = 0x30313459;
	public static final int Y416 = 0x36313459;
	public static final int V410 = 0x30313476;
	public static final int V210 = 0x30313276;
	public static final int V216 = 0x36313276;
	public static final int DVC = 0x20637664;
	public static final int DV25 = 0x35327664;
	public static final int DV50 = 0x30357664;
	public static final int DVH1 = 0x31687664;
	public static final int DVHD = 0x64687664;
	public static final int DVSD = 0x64737664;
	public static final int DVSL = 0x6C737664;
	public static final int WVC1 = 0x31435657;
	public static final int WMV1 = 0x31564D57;
	public static final int WMV2 = 0x32564D57;
	public static final int WMV3 = 0x33564D57;
	public static final int MSS2 = 0x3253534D;
	public static final int Y42T = 0x54323459;
	public static final int Y41T = 0x54313459;
	public static final int Y41P = 0x50313459;
	public static final int H264 = 0x34363248;
	public static final int MP43 = 0x3334504D;

	/**
	 * Creates a fresh native object through create() and passes true for claimHandle, because this
	 * wrapper receives the handle that was just created.
	 */
	public NVideoFormat() {
		super(create(), true);
	}

	private NVideoFormat(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NVideoFormatTypeOf(HNObjectByReference typeRef);

	/**
	 * Wraps defaultValue as a native string, asks the native side for the subtype's text and
	 * copies the result into a Java String; the nested finally blocks free the returned native
	 * string and dispose the wrapper even when the check or the conversion throws.
	 */
	public static String mediaSubtypeToString(int subtype, String defaultValue) {
		NStringWrapper defaultValueWrapper = new NStringWrapper(defaultValue);
		try {
			HNStringByReference resultRef = new HNStringByReference();
			int result = NVideoFormatMediaSubtypeToStringN(subtype, defaultValueWrapper.getHandle(), resultRef);
			NResult.check(result);
			HNString handle = resultRef.getValue();
			try {
				return NTypes.toString(handle);
			} finally {
				NTypes.free(handle);
			}
		} finally {
			defaultValueWrapper.dispose();
		}
	}

	private static native int NVideoFormatMediaSubtypeToStringN(int subtype, HNString defaultValue, HNStringByReference resultRef);

	/**
	 * NResult.check throws before the return on a failed status, so the constructor only receives
	 * a handle from a successful native call.
	 */
	private static HNObject create() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NVideoFormatCreate(ref);
		NResult.check(result);
		return ref.getValue();
	}

	private static native int NVideoFormatCreate(HNObjectByReference typeRef);

	/**
	 * If fromHandle throws, the handle from the native call is released with NObject.unref; once
	 * it succeeds, needsDispose is cleared and the handle stays with the returned NType.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		int result = NVideoFormatTypeOf(typeRef);
		NResult.check(result);
		HNObject handle = typeRef.getValue();
		boolean needsDispose = true;
		try {
			NType value = fromHandle(handle, true, true, NType.class);
			needsDispose = false;
			return value;
		} finally {
			if (needsDispose) {
				NObject.unref(handle);
			}
		}
	}

	private static native int NVideoFormatGetFrameRate(HNObject format, NRationalData value);

	private static native int NVideoFormatSetFrameRate(HNObject format, NRationalData value);

	/**
	 * Reads into a temporary NRationalData that is disposed in finally; a returned rational with a
	 * negative numerator or denominator raises ArithmeticException, which matches the rule
	 * setFrameRate enforces on input.
	 */
	public NRational getFrameRate() {
		NRationalData valueData = new NRationalData();
		try {
			int result = NVideoFormatGetFrameRate(getHandle(), valueData);
			NResult.check(result);
			NRational value = valueData.getObject();
			if (value.numerator < 0 || value.denominator < 0) {
				throw new ArithmeticException();
			}
			return value;
		} finally {
			valueData.dispose();
		}
	}

	/**
	 * Null throws NullPointerException and a negative numerator or denominator throws
	 * IllegalArgumentException, both before any native buffer is made; zero parts pass these
	 * checks, so 30/1 and 0/1 both reach the native call.
	 */
	public void setFrameRate(NRational value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		if (value.numerator < 0 || value.denominator < 0) {
			throw new IllegalArgumentException("value has negative numerator or denominator");
		}
		NRationalData valueData = new NRationalData();
		try {
			valueData.setObject(value);
			int result = NVideoFormatSetFrameRate(getHandle(), valueData);
			NResult.check(result);
		} finally {
			valueData.dispose();
		}
	}

	private static native int NVideoFormatGetHeight(HNObject format, IntByReference valueRef);

	private static native int NVideoFormatSetHeight(HNObject format, int value);

	public int getHeight() {
		IntByReference valueRef = new IntByReference();
		int result = NVideoFormatGetHeight(getHandle(), valueRef);
		NResult.check(result);
		return valueRef.getValue();
	}

	/**
	 * Negative heights are rejected here before the native call; zero is allowed.
	 */
	public void setHeight(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		int result = NVideoFormatSetHeight(getHandle(), value);
		NResult.check(result);
	}

	private static native int NVideoFormatGetInterlaceMode(HNObject format, IntByReference valueRef);

	private static native int NVideoFormatSetInterlaceMode(HNObject format, int value);

	/**
	 * Maps the native int to the enum through NVideoInterlaceMode.get; for example, 2 gives
	 * PROGRESSIVE.
	 */
	public NVideoInterlaceMode getInterlaceMode() {
		IntByReference valueRef = new IntByReference();
		int result = NVideoFormatGetInterlaceMode(getHandle(), valueRef);
		NResult.check(result);
		return NVideoInterlaceMode.get(valueRef.getValue());
	}

	/**
	 * Sends the enum's int code to the native side; for example, INTERLACED goes as 1.
	 */
	public void setInterlaceMode(NVideoInterlaceMode value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		int result = NVideoFormatSetInterlaceMode(getHandle(), value.getValue());
		NResult.check(result);
	}

	private static native int NVideoFormatGetPixelAspectRatio(HNObject format, NRationalData value);

	private static native int NVideoFormatSetPixelAspectRatio(HNObject format, NRationalData value);

	/**
	 * Uses the same temporary buffer, disposal and negative-part check as getFrameRate, applied to
	 * the pixel aspect ratio.
	 */
	public NRational getPixelAspectRatio() {
		NRationalData valueData = new NRationalData();
		try {
			int result = NVideoFormatGetPixelAspectRatio(getHandle(), valueData);
			NResult.check(result);
			NRational value = valueData.getObject();
			if (value.numerator < 0 || value.denominator < 0) {
				throw new ArithmeticException();
			}
			return value;
		} finally {
			valueData.dispose();
		}
	}

	/**
	 * Uses the same validation as setFrameRate: null throws NullPointerException and a negative
	 * part throws IllegalArgumentException.
	 */
	public void setPixelAspectRatio(NRational value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		if (value.numerator < 0 || value.denominator < 0) {
			throw new IllegalArgumentException("value has negative numerator or denominator");
		}
		NRationalData valueData = new NRationalData();
		try {
			valueData.setObject(value);
			int result = NVideoFormatSetPixelAspectRatio(getHandle(), valueData);
			NResult.check(result);
		} finally {
			valueData.dispose();
		}
	}

	private static native int NVideoFormatGetStride(HNObject format, NativeSizeByReference valueRef);

	private static native int NVideoFormatSetStride(HNObject format, NativeSize value);


	/**
	 * Returns the native size-typed stride widened to long, so the full range of the native value
	 * is kept.
	 */
	public long getLongStride() {
		NativeSizeByReference valueRef = new NativeSizeByReference();
		int result = NVideoFormatGetStride(getHandle(), valueRef);
		NResult.check(result);
		return valueRef.getValue().longValue();
	}

	/**
	 * Stride can be negative
	 * @return Stride
	 */
	public int getStride() {
		// Values above Integer.MAX_VALUE raise ArithmeticException; otherwise the long is narrowed
		// by the cast, so -1024 stays -1024.
		long stride = getLongStride();
		if (stride > Integer.MAX_VALUE) {
			throw new ArithmeticException();
		}
		return (int) stride;
	}

	/**
	 * Stride values can be negative.
	 * @param value
	 */
	public void setLongStride(long value) {
		// When the native size type is 4 bytes wide, a value above Integer.MAX_VALUE is rejected
		// with ArithmeticException before the native call; with 8-byte sizes, any long is passed
		// on.
		if (NativeSize.SIZE == 4 && value > Integer.MAX_VALUE) {
			throw new ArithmeticException();
		}
		int result = NVideoFormatSetStride(getHandle(), new NativeSize(value));
		NResult.check(result);
	}

	/**
	 * Stride values can be negative.
	 * @param value
	 */
	public void setStride(int value) {
		// Widens the int to long, so the 4-byte size check in setLongStride never fires on this
		// path.
		setLongStride(value);
	}

	/**
	 * Instance convenience method that delegates to the static overload with a null default value.
	 */
	public String mediaSubtypeToString(int subtype) {
		return mediaSubtypeToString(subtype, null);
	}

	private static native int NVideoFormatGetWidth(HNObject format, IntByReference valueRef);

	private static native int NVideoFormatSetWidth(HNObject format, int value);

	public int getWidth() {
		IntByReference valueRef = new IntByReference();
		int result = NVideoFormatGetWidth(getHandle(), valueRef);
		NResult.check(result);
		return valueRef.getValue();
	}

	/**
	 * Follows the same rule as setHeight: negative widths throw IllegalArgumentException and zero
	 * passes.
	 */
	public void setWidth(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		int result = NVideoFormatSetWidth(getHandle(), value);
		NResult.check(result);
	}

}
