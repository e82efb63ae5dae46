/*
 * Holds an integer range as public from and to fields and gives it a string form produced by the
 * native library. Loading the class binds its native methods and registers NRange with NRangeData
 * as a structure pair with NTypeMap, so the native type can be looked up. For formatting, the
 * fields are copied into an NRangeData, the native side builds a string handle, and that handle is
 * turned into a Java String and then freed.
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
import com.pelnenor.util.jna.NRangeData;
import com.sun.jna.Native;

public final class NRange {

	public int from;
	public int to;

	static {
		// Binds this class's native methods to the core library and registers how NRange maps to
		// the NRangeData structure; both happen once, before any instance is used.
		Native.register(NRange.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference ref) {
				return NRangeTypeOf(ref);
			}
		}, NRange.class, NRangeData.class);
	}

	public NRange() {
		this(0, 0);
	}

	public NRange(int from, int to) {
		this.from = from;
		this.to = to;
	}

	private static native int NRangeTypeOf(HNObjectByReference phType);

	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		// The result code is checked before the out handle is read.
		NResult.check(NRangeTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// The returned type now owns the handle
			hType = null;
			return type;
		} finally {
			// On success hType was cleared above, so only a handle left unowned because fromHandle
			// failed reaches unref.
			NObject.unref(hType);
		}
	}

	private static native int NRangeToStringN(NRangeData range, HNString hType, HNStringByReference phValue);

	@Override
	public final String toString() {
		return toString(null);
	}

	/**
	 * A null format, as passed by toString(), is wrapped like any other value; the nested finally
	 * blocks release the result string, the structure copy and the format wrapper in reverse order
	 * of creation.
	 */
	public final String toString(String format) {
		NStringWrapper typeW = new NStringWrapper(format);
		try {
			NRangeData range = new NRangeData();
			try {
				range.setObject(this);
				HNStringByReference phValue = new HNStringByReference();
				NResult.check(NRangeToStringN(range, typeW.getHandle(), phValue));
				HNString hValue = phValue.getValue();
				try {
					return NTypes.toString(hValue);
				} finally {
					NTypes.free(hValue);
				}
			} finally {
				range.dispose();
			}
		} finally {
			typeW.dispose();
		}
	}
}
