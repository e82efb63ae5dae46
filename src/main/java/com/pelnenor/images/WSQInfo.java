package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.ShortByReference;

public final class WSQInfo extends NImageInfo {

	// ==========================================================================
	public static final int RECOVER_CORRUPT_FILE = 0x00100000;

	/**
	 * A predetermined bit rate.
	 */
	public static final float DEFAULT_BIT_RATE = 0.75f;

	/**
	 * Implementation number of WSQ compiled for 32-bit Microsoft Windows with x86 architecture.
	 */
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_WIN32_X86 = 10150;

	/**
	 * Implementation number of WSQ compiled for 64-bit Microsoft Windows with x64 architecture.
	 */
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_WIN64_X64 = 10151;

	/**
	 * Implementation number of WSQ compiled for 32-bit Debian systems with i386 architecture.
	 */
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_DEBIAN_I386 = 10152;

	/**
	 * Implementation number of WSQ compiled for 64-bit Debian systems with amd64 architecture.
	 */
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_DEBIAN_AMD64 = 10153;

	/**
	 * Implementation number of WSQ compiled for macOS with Intel architecture.
	 */
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_MACOSX_INTEL = 10154;

	/**
	 * Implementation number of WSQ compiled for macOS with Intel 64-bit architecture.
	 */
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_MACOSX_INTEL64 = 10155;

	// ==========================================================================

	static {
		// Binds the static native methods of this class to the media library, so it must run
		// before any Wsq* call is made.
		Native.register(WSQInfo.class, NMedia.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference value) {
				return WsqInfoTypeOf(value);
			}
		}, WSQInfo.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new WSQInfo(handle, false);
			}
		}, NISTCom.class);
	}

	// ==========================================================================

	private WSQInfo(HNObject handle, boolean hasReference) {
		super(handle, hasReference);
	}

	// ==========================================================================

	public static NType nativeTypeOf() {
		HNObjectByReference type = new HNObjectByReference();
		NResult.check(WsqInfoTypeOf(type));
		HNObject typeValue = type.getValue();
		try {
			NType result = fromHandle(typeValue, true, true, NType.class);
			// Clearing the local hands ownership to the returned NType, so the finally block
			// releases the handle only when fromHandle throws.
			typeValue = null;
			return result;
		} finally {
			unref(typeValue);
		}
	}

	// ==========================================================================

	/**
	 * Returns bit rate.
	 *
	 * @return bit rate.
	 */
	public float getBitRate() {
		FloatByReference bitRate = new FloatByReference();
		// NResult.check turns a failing result code into an exception, so the holder is read only
		// after a successful native call.
		NResult.check(WsqInfoGetBitRate(getHandle(), bitRate));
		return bitRate.getValue();
	}

	/**
	 * Returns implementation number.
	 * <p>
	 * The implementer of the encoded WSQ file. The native 16-bit value is returned as unsigned.
	 * </p>
	 *
	 * @return implementation number.
	 */
	public int getImplementationNumber() {
		ShortByReference implementationNumber = new ShortByReference();
		NResult.check(WsqInfoGetImplementationNumber(getHandle(), implementationNumber));
		// Masking reads the native 16-bit value as unsigned. For example, a raw short of -1
		// becomes 65535, and 10150 stays 10150, so values above 32767 never come back negative.
		return implementationNumber.getValue() & 0xFFFF;
	}

	/**
	 * Returns NISTCom object containing parsed information from NISTCOM file.
	 *
	 * @return NISTCom object containing parsed information from NISTCOM file.
	 */
	public NISTCom getNISTCom() {
		HNObjectByReference nistCom = new HNObjectByReference();
		NResult.check(WsqInfoGetNistCom(getHandle(), nistCom));
		HNObject nistComValue = nistCom.getValue();
		try {
			NISTCom result = fromHandle(nistComValue, true, true, NISTCom.class);
			// Clearing the local hands ownership to the returned NISTCom, so the finally block
			// releases the handle only when fromHandle throws.
			nistComValue = null;
			return result;
		} finally {
			unref(nistComValue);
		}
	}

	/**
	 * Returns {@code true} if NISTCom has a value; otherwise returns {@code false}.
	 *
	 * @return {@code true} if NISTCom has a value; otherwise returns {@code false}.
	 */
	public boolean hasNISTCom() {
		BooleanByReference hasNistCom = new BooleanByReference();
		NResult.check(WsqInfoHasNistCom(getHandle(), hasNistCom));
		return hasNistCom.getValue();
	}

	/**
	 * Sets bit rate.
	 *
	 * @param bitRate
	 *            bit rate.
	 */
	public void setBitRate(float bitRate) {
		// The value is passed through without a range check here; a rejected value surfaces as an
		// exception from NResult.check.
		NResult.check(WsqInfoSetBitRate(getHandle(), bitRate));
	}

	/**
	 * Sets the {@code hasNISTCom} property.
	 *
	 * @param hasNISTCom
	 *            a {@code boolean} value indicating whether NISTCom has a value.
	 */
	public void setHasNISTCom(boolean hasNISTCom) {
		NResult.check(WsqInfoSetHasNistCom(getHandle(), hasNISTCom));
	}

	// ==========================================================================

	private static native int WsqInfoTypeOf(HNObjectByReference type);

	private static native int WsqInfoGetBitRate(HNObject handle, FloatByReference bitRate);

	private static native int WsqInfoGetImplementationNumber(HNObject handle, ShortByReference implementationNumber);

	private static native int WsqInfoGetNistCom(HNObject handle, HNObjectByReference nistCom);

	private static native int WsqInfoHasNistCom(HNObject handle, BooleanByReference hasNISTCom);

	private static native int WsqInfoSetBitRate(HNObject handle, float bitRate);

	private static native int WsqInfoSetHasNistCom(HNObject handle, boolean hasNISTCom);

	// ==========================================================================

}
