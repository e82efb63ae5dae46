package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
* This enumerated type defines the country code standard used.
*/
public enum ANCountryCodeSet implements NEnum {

	/**
	* Country code standard not specified.
	*/
	UNSPECIFIED(0),

	/**
	* ISO 3166-1.
	*/
	ISO_31661(1),

	/**
	* GENC.
	*/
	GENC(2);

	/**
	 * Built from the three declared constants, keyed by the value each passes to its constructor.
	 */
	private static final Map<Integer, ANCountryCodeSet> lookup = NTypes.getEnumMap(ANCountryCodeSet.class);

	static {
		// Binds the native method below to the biometrics library. It must run before nativeTypeOf
		// uses that method.
		Native.register(ANCountryCodeSet.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANCountryCodeSetTypeOf(hType);
			}
		}, ANCountryCodeSet.class);
	}

	private int value;

	ANCountryCodeSet(int value) {
		this.value = value;
	}
	
	/**
	* Returns enum with specified value or <b>null</b> if enum with requested value is not defined.
	* @param value Requested value.
	* @return Enum with specified value or <b>null</b> if enum with requested value is not defined.
	*/
	public static ANCountryCodeSet get(int value) {
		// Only 0, 1 and 2 are defined. Any other value returns null rather than UNSPECIFIED.
		return NTypes.getEnum(value, lookup);
	}

	private native static int ANCountryCodeSetTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		// The status is checked before ppType is read.
		NResult.check(ANCountryCodeSetTypeOf(ppType));
		HNObject handle = ppType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned type now owns the handle
			handle = null;
			return type;
		} finally {
			// Receives the live handle only when fromHandle failed. After a successful wrap it was
			// set to null.
			NObject.unref(handle);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

}
