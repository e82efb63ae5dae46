/*
 * Java enum for the native iris scan type codes, where each constant stores the integer the native
 * library uses and get maps an integer back through a map built from the constants. nativeTypeOf
 * wraps the native type handle as an NType, and the static block wires the native method into
 * NTypeMap.
 */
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

public enum BDIFIrisScanType implements NEnum {

	UNDEFINED(0),

	PROGRESSIVE(1),

	INTERLACE_FRAME(2),

	INTERLACE_FIELD(3),

	CORRECTED(4);

	private static final Map<Integer, BDIFIrisScanType> lookup = NTypes.getEnumMap(BDIFIrisScanType.class);
	private int value;

	private BDIFIrisScanType(int value) {
		this.value = value;
	}

	private static native int BdifIrisScanTypeTypeOf(HNObjectByReference typeRef);

	public static BDIFIrisScanType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(BdifIrisScanTypeTypeOf(handleRef));
		HNObject ptr = handleRef.getValue();
		try {
			NType type = NObject.fromHandle(ptr, true, true, NType.class);
			// the handle is now owned by the returned type
			ptr = null;
			return type;
		} finally {
			NObject.unref(ptr);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

	static {
		// Binding must happen before the NTypeMap callback below can call the native typeOf
		// method; lookup is already built because static initializers run in textual order.
		Native.register(BDIFIrisScanType.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return BdifIrisScanTypeTypeOf(typeRef);
			}
		}, BDIFIrisScanType.class);
	}

}
