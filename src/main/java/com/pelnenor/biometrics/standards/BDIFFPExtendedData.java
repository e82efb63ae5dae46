/*
 * Holds one extended-data entry, a short code plus an NBuffer payload, and connects it to the
 * native library. The static block binds the native functions and registers the class in NTypeMap
 * as a structure paired with BDIFFPExtendedDataData. nativeTypeOf asks the library for the type
 * handle, and toString copies the fields into a BDIFFPExtendedDataData wrapper for native
 * formatting.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.BDIFFPExtendedDataData;
import com.pelnenor.io.NBuffer;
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
 * Represents a BDIF FP Extended data.
 *
 */
public final class BDIFFPExtendedData {

	////// start native block //////
	static {
		Native.register(BDIFFPExtendedData.class, NBiometrics.NATIVE_LIBRARY);
		// The callback reports the native type, and the class is paired with
		// BDIFFPExtendedDataData as its structure form.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference handle) {
				return BdifFPExtendedDataTypeOf(handle);
			}
		}, BDIFFPExtendedData.class, BDIFFPExtendedDataData.class);
		Native.register(BDIFFPExtendedData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int BdifFPExtendedDataTypeOf(HNObjectByReference handle);

	private static native int BdifFPExtendedDataToStringN(BDIFFPExtendedDataData value, HNString info, HNStringByReference str);
	////// end native block //////

	/**
	 * Code.
	 */
	public short code;

	/**
	 * Data.
	 */
	public NBuffer data;

	public BDIFFPExtendedData(short code, NBuffer data) {
		super();
		this.code = code;
		this.data = data;
	}

	/**
	 * Obtains the native type for this object type.
	 *
	 * @return The native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(BdifFPExtendedDataTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			// If fromHandle throws, hValue still holds the handle and the finally block releases
			// it; on success hValue is nulled before finally runs.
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
		// A null format string is passed through to the native formatter.
		return toString(null);
	}

	/**
	 * Three nested finally blocks release the native result string, the structure wrapper and the
	 * string wrapper, innermost first, even when the native call fails.
	 */
	public final String toString(String s) {
		NStringWrapper nsw = new NStringWrapper(s);
		try {
			BDIFFPExtendedDataData wrapper = new BDIFFPExtendedDataData();
			try {
				// The wrapper must hold this object's fields before the native call reads it.
				wrapper.setObject(this);
				HNStringByReference str = new HNStringByReference();
				NResult.check(BdifFPExtendedDataToStringN(wrapper, nsw.getHandle(), str));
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

}
