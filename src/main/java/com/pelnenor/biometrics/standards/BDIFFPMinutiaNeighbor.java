package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.BDIFFPMinutiaNeighborData;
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
 * Represents a BDIF FP minutia neighbors.
 *
 * 
 */
public final class BDIFFPMinutiaNeighbor {

	////// start native block //////
	static {
		Native.register(BDIFFPMinutiaNeighbor.class, NBiometrics.NATIVE_LIBRARY);
		// Pairs this class with BDIFFPMinutiaNeighborData, the layout in which its fields cross to
		// native code.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference handle) {
				return BdifFPMinutiaNeighborTypeOf(handle);
			}
		}, BDIFFPMinutiaNeighbor.class, BDIFFPMinutiaNeighborData.class);
	}

	private static native int BdifFPMinutiaNeighborTypeOf(HNObjectByReference handle);

	private static native int BdifFPMinutiaNeighborToStringN(BDIFFPMinutiaNeighborData value, HNString info, HNStringByReference str);
	////// end native block //////

	/**
	 * Index points to another minutia in the minutia record that is a neighbor to this minutia.
	 */
	public int index;

	/**
	 * EIA ridge-count distance from this minutia to the minutia to which the index points.
	 */
	public byte ridgeCount;

	/**
	 * ridgeCount is a signed byte, from -128 to 127. Neither argument is checked.
	 */
	public BDIFFPMinutiaNeighbor(int index, byte ridgeCount) {
		this.index = index;
		this.ridgeCount = ridgeCount;
	}

	/**
	 * Creates a minutia neighbor with zero index and ridge count.
	 */
	public BDIFFPMinutiaNeighbor() {
		this(0, (byte)0);
	}

	/**
	 * Obtains the native type for this object type.
	 *
	 * @return The native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(BdifFPMinutiaNeighborTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType type = NObject.fromHandle(hValue, true, true, NType.class);
			// The returned type now owns the handle
			hValue = null;
			return type;
		} finally {
			NObject.unref(hValue);
		}
	}

	@Override
	public String toString() {
		return toString(null);
	}

	/**
	 * s goes to native code as format info, and toString() passes null. The native string, the
	 * structure and the wrapper are released in that order, each even if a later step throws.
	 */
	public final String toString(String s) {
		NStringWrapper nsw = new NStringWrapper(s);
		try {
			BDIFFPMinutiaNeighborData wrapper = new BDIFFPMinutiaNeighborData();
			try {
				wrapper.setObject(this);
				HNStringByReference str = new HNStringByReference();
				// The status is checked before the returned string is read.
				NResult.check(BdifFPMinutiaNeighborToStringN(wrapper, nsw.getHandle(), str));
				HNString hStr = str.getValue();
				try {
					return NTypes.toString(hStr);
				} finally {
					NTypes.free(hStr);
				}
			} finally {
				wrapper.dispose();
			}
		} finally {
			nsw.dispose();
		}
	}

	/**
	 * Marks an absent neighbor with -1 in both fields. It differs from the no-argument
	 * constructor, which gives 0 and 0.
	 */
	public final static BDIFFPMinutiaNeighbor EMPTY = new BDIFFPMinutiaNeighbor(-1, (byte)-1);

	static {
		Native.register(BDIFFPMinutiaNeighbor.class, NBiometrics.NATIVE_LIBRARY);
	}
}
