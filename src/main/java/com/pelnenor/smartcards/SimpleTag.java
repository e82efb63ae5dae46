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

/**
 * SimpleTag class implements a simple tag from 0 to 255.
 */
public final class SimpleTag {

	static {
		// Runs before any native method of this class can be called. It binds the private native
		// declarations below to the media library.
		Native.register(SimpleTag.class, NMedia.NATIVE_LIBRARY);
	}

	private static native boolean SimpleTagIsValid(byte bValue);

	private static native int SimpleTagToStringN(byte bValue, HNString stResult, HNStringByReference phStr);

	private static native int SimpleTagTypeOf(HNObjectByReference phType);

	public static NType nativeTypeOf() {
		int result;
		HNObjectByReference phType = new HNObjectByReference();

		result = SimpleTagTypeOf(phType);
		NResult.check(result);

		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object.
			hType = null;
			return type;
		} finally {
			// On success hType was cleared above, so a handle reaches this unref only when
			// fromHandle threw before taking ownership.
			NObject.unref(hType);
		}
	}

	/**
     * Checks if simple tag value is valid.
     *
     * @param value  Value <code>[0..255]</code>.
     * @return True is simple tag value is valid, false otherwise.
     * @throws IllegalArgumentException if <code>value</code> is outside <code>[0..255]</code>.
     */
	public boolean isValid(int value) {
		if (value < 0 || value > 255) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		// Values 128..255 wrap to negative bytes, e.g. 200 becomes -56. The native side receives
		// the same 8-bit pattern.
		return SimpleTagIsValid((byte) value);
	}

	/**
	 * Converts simple tag value to string.
     *
	 * @param value  Value <code>[0..255]</code>.
	 * @return String with simple tag value.
	 */
	public String toString(int value) {
		return toString(value, null);
	}

	/**
	 * Converts simple tag value to string.
     *
	 * @param value Value <code>[0..255]</code>.
	 * @param format Format.
	 * @return String with simple tag value.
	 */
	public String toString(int value, String format) {
		if (value < 0 || value > 255) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}

		NStringWrapper stFormat = new NStringWrapper(format);
		try {
	        int result;
	        HNStringByReference phStr = new HNStringByReference();

	        result = SimpleTagToStringN((byte) value, stFormat.getHandle(), phStr);
	        NResult.check(result);

			try {
				return NTypes.toString(phStr.getValue());
			} finally {
				// The Java string is built before this free runs, and the free also runs when that
				// conversion throws.
				NTypes.free(phStr.getValue());
			}
		} finally {
			// Runs after the native call, including when NResult.check throws, so the format
			// wrapper never outlives this method.
			stFormat.dispose();
		}
	}

}
