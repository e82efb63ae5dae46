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
* This enumerated type specifies shape of the bounding area.
*/
public enum ANBoundaryCode implements NEnum {

	UNSPECIFIED(0),

	CIRCLE(1),

	ELLIPSE(2),

	POLYGON(3);

	/**
	 * Keyed by each constant's value, as returned by getValue.
	 */
	private static final Map<Integer, ANBoundaryCode> lookup = NTypes.getEnumMap(ANBoundaryCode.class);

	static {
		Native.register(ANBoundaryCode.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANBoundaryCodeTypeOf(hType);
			}
		}, ANBoundaryCode.class);
	}

	private int value;

	ANBoundaryCode(int value) {
		this.value = value;
	}
	
	/**
	* Returns enum with specified value or <b>null</b> if enum with requested value is not defined.
	* @param value Requested value.
	* @return Enum with specified value or <b>null</b> if enum with requested value is not defined.
	*/
	public static ANBoundaryCode get(int value) {
		// Defined values run from 0 to 3 without gaps. Any other value, including negatives,
		// returns null.
		return NTypes.getEnum(value, lookup);
	}

	private native static int ANBoundaryCodeTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		// A failing status is checked before ppType is read.
		NResult.check(ANBoundaryCodeTypeOf(ppType));
		HNObject handle = ppType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned type now owns the handle
			handle = null;
			return type;
		} finally {
			// Receives the live handle only if fromHandle threw. After success the local was set
			// to null first.
			NObject.unref(handle);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

}
