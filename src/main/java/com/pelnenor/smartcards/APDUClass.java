/*
 * Static helpers for an APDU class byte, with each query forwarded to a native function bound from
 * `NMedia.NATIVE_LIBRARY`. Java-side work is limited to range handling: callers pass an `int` that
 * must lie in 0..255, which is narrowed to a signed `byte` for the native call. `getValue` goes
 * the other way and widens the native byte back to 0..255. `isValid` answers false for
 * out-of-range input where the other queries throw `IllegalArgumentException`. Native string and
 * type handles obtained here are released in `finally` blocks.
 */
package com.pelnenor.smartcards;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;

public final class APDUClass {

	static {
		Native.register(APDUClass.class, NMedia.NATIVE_LIBRARY);
	}

	/**
	 * Builds the class byte from its three parts and writes it through `pValue`; the return value
	 * is a status code, not the byte.
	 */
	private static native int ApduClassCreate(boolean interindustry, int secureMessaging, int channelNumber,
	        ByteByReference pValue);

	public static int getValue(boolean interindustry, APDUClassSecureMessaging secureMessaging, int channelNumber) {
		ByteByReference pValue = new ByteByReference();
		// A null `secureMessaging` fails with `NullPointerException` at `getValue()` before the
		// native call is made.
		NResult.check(ApduClassCreate(interindustry, secureMessaging.getValue(), channelNumber, pValue));
		// Class byte is unsigned, in range [0..255]
		return pValue.getValue() & 0xFF;
	}

	private static native int ApduClassGetChannelNumber(byte value);

	public static int getChannelNumber(int value) {
		if (value < 0 || value > 0xFF) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		// Narrowing keeps the bit pattern: 200 becomes byte -56 (0xC8), so the native side
		// receives the same octet the caller passed.
		return ApduClassGetChannelNumber((byte) value);
	}

	private static native int ApduClassGetSecureMessaging(byte value);

	public static APDUClassSecureMessaging getSecureMessaging(int value) {
		if (value < 0 || value > 0xFF) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		// The native code is mapped back to a Java constant through the enum's lookup table.
		return APDUClassSecureMessaging.get(ApduClassGetSecureMessaging((byte) value));
	}

	private static native boolean ApduClassIsInterindustry(byte value);

	public static boolean isInterindustry(int value) {
		if (value < 0 || value > 0xFF) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		return ApduClassIsInterindustry((byte) value);
	}

	private static native boolean ApduClassIsInterindustryFirst(byte value);

	public static boolean isInterindustryFirst(int value) {
		if (value < 0 || value > 0xFF) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		return ApduClassIsInterindustryFirst((byte) value);
	}

	private static native boolean ApduClassIsInterindustryFurther(byte value);

	public static boolean isInterindustryFurther(int value) {
		if (value < 0 || value > 0xFF) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		return ApduClassIsInterindustryFurther((byte) value);
	}

	private static native boolean ApduClassIsInterindustryReserved(byte value);

	public static boolean isInterindustryReserved(int value) {
		if (value < 0 || value > 0xFF) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		return ApduClassIsInterindustryReserved((byte) value);
	}

	private static native boolean ApduClassIsLastOrTheOnly(byte value);

	public static boolean isLastOrTheOnly(int value) {
		if (value < 0 || value > 0xFF) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		return ApduClassIsLastOrTheOnly((byte) value);
	}

	private static native boolean ApduClassIsProprietary(byte value);

	public static boolean isProprietary(int value) {
		if (value < 0 || value > 0xFF) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		return ApduClassIsProprietary((byte) value);
	}

	private static native boolean ApduClassIsValid(byte value);

	/**
	 * Unlike the other queries, out-of-range input is treated as simply not a valid class byte, so
	 * no exception is thrown.
	 */
	public static boolean isValid(int value) {
		if (value < 0 || value > 0xFF) {
			return false;
		}
		return ApduClassIsValid((byte) value);
	}

	private static native int ApduClassToStringN(byte value, HNString str, HNStringByReference pResult);

	/**
	 * A null spec is handed on to `NStringWrapper`; what format that selects is decided natively.
	 */
	public String toString(int value) {
		return toString(value, null);
	}

	public String toString(int value, String spec) {
		if (value < 0 || value > 0xFF) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		// The wrapper owns a native copy of `spec` and is disposed in the outer `finally` only
		// after the result string has been read.
		NStringWrapper str = new NStringWrapper(spec);
		try {
			HNStringByReference pResult = new HNStringByReference();
			NResult.check(ApduClassToStringN((byte) value, str.getHandle(), pResult));
			HNString hResult = pResult.getValue();
			try {
				return NTypes.toString(hResult);
			} finally {
				// The result handle is freed even if conversion to a Java string throws.
				NTypes.free(hResult);
			}
		} finally {
			str.dispose();
		}
	}

	private static native int ApduClassTypeOf(HNObjectByReference phType);

	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(ApduClassTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			// If `fromHandle` succeeds, `hType` is cleared so the `finally` block does not release
			// the handle now held by the `NType`; if it throws, the raw handle is unreferenced
			// instead.
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// The handle is now owned by the returned object
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}
}
