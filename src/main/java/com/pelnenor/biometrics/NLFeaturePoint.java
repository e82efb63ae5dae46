/*
 * Holds a feature point's coordinates, code and confidence as plain Java fields; it is not an
 * NObject. The static block registers it with NTypeMap as a structure paired with
 * NLFeaturePointData. toString hands the fields to an NLFeaturePointData struct and asks a native
 * function to format them, releasing every native resource on the way out.
 */
package com.pelnenor.biometrics;

import com.pelnenor.biometrics.jna.NLFeaturePointData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

/**
* Represents a feature point.
*/
public final class NLFeaturePoint {

	static {
		Native.register(NLFeaturePoint.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference result) {
				return NLFeaturePointTypeOf(result);
			}
		}, NLFeaturePoint.class, NLFeaturePointData.class);
		Native.register(NLFeaturePoint.class, NBiometrics.NATIVE_LIBRARY);
	}

	/** X-coordinate. */
	public short x;
	/** Y-coordinate. */
	public short y;
	/** Feature point code. */
	public short code;
	/** Feature point confidence. */
	public byte confidence;

	private static native int NLFeaturePointToStringN(NLFeaturePointData instance, HNString format, HNStringByReference result);

	private static native int NLFeaturePointTypeOf(HNObjectByReference result);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NLFeaturePointTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Delegates with confidence set to -2.
	 */
	public NLFeaturePoint(short code, short x, short y) {
		this(code, x, y, (byte) -2);
	}

	/**
	 * Creates a new instance of this class with specified values.
	 * @param code Feature point code.
	 * @param x X-coordinate.
	 * @param y Y-coordinate.
	 * @param confidence Feature point confidence.
	 */
	public NLFeaturePoint(short code, short x, short y, byte confidence) {
		this.code = code;
		this.x = x;
		this.y = y;
		this.confidence = confidence;
	}

	/**
	 * Creates a new instance of this class with zero code and coordinates.
	 */
	public NLFeaturePoint() {
		// Chains through the three-argument constructor, so code, x and y become 0 and confidence
		// ends as -2.
		this((short) 0, (short) 0, (short) 0);
	}

	@Override
	public String toString() {
		// Takes the same path as toString(String) with a null format.
		return toString(null);
	}

	/**
	 * Nested try/finally blocks release the native string, then the struct, then the format
	 * wrapper, in reverse order of acquisition. They run even when NResult.check throws, so none
	 * of the three is left allocated.
	 */
	public final String toString(String format) {
		NStringWrapper nFormat = new NStringWrapper(format);
		try {
			NLFeaturePointData nData = new NLFeaturePointData();
			try {
				// Loads this point's fields into the struct before the native formatter reads it.
				nData.setObject(this);
				HNStringByReference str = new HNStringByReference();
				NResult.check(NLFeaturePointToStringN(nData, nFormat.getHandle(), str));
				HNString value = str.getValue();
				try {
					// Converts the native string to a Java String before the finally block frees
					// it.
					return NTypes.toString(value);
				} finally {
					NTypes.free(value);
				}
			} finally {
				nData.dispose();
			}
		} finally {
			nFormat.dispose();
		}
	}

}
