/*
 * Mutable pair of two int indexes, registered with NTypeMap as a structure backed by
 * NIndexPairData. toString copies the fields into a native data block and formats it natively with
 * an optional format string. It then converts the native string result into a Java String.
 */
package com.pelnenor.util;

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
import com.pelnenor.util.jna.NIndexPairData;
import com.sun.jna.Native;

public final class NIndexPair {
	
	static {
		Native.register(NIndexPair.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NIndexPairTypeOf(hType);
			}
		}, NIndexPair.class, NIndexPairData.class);
	}

	/**
	 * Public and unchecked, so any int values can be stored; the no-argument constructor sets both
	 * to 0.
	 */
	public int index1;
	public int index2;

	public NIndexPair() {
		this(0, 0);
	}
	
	public NIndexPair(int index1, int index2) {
		this.index1 = index1;
		this.index2 = index2;
	}
	
	private static native int NIndexPairToStringN(NIndexPairData handle, HNString hValue, HNStringByReference pValue);

	private static native int NIndexPairTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NIndexPairTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	@Override
	public final String toString() {
		return toString(null);
	}

	/**
	 * Resources are nested so each is released in reverse order of creation, even when an inner
	 * step throws. The native string is freed after conversion, then the data block, then the
	 * format wrapper. A null format is wrapped as is, which is the path toString() takes.
	 */
	public final String toString(String format) {
		NStringWrapper wStr = new NStringWrapper(format);
		try {
			NIndexPairData handle = new NIndexPairData();
			try {
				handle.setObject(this);
				HNStringByReference pValue = new HNStringByReference();
				NResult.check(NIndexPairToStringN(handle, wStr.getHandle(), pValue));
				HNString hValue = pValue.getValue();
				try {
					return NTypes.toString(hValue);
				} finally {
					NTypes.free(hValue);
				}
			} finally {
				handle.dispose();
			}
		} finally {
			wStr.dispose();
		}
	}
}
