/*
 * Names the minutia kinds with the int codes shared with the native library; NFMinutia uses
 * UNKNOWN as its default type. get resolves a code through the lookup map, getValue returns the
 * code, and loading the class registers the enum with NTypeMap alongside its native type query.
 */
package com.pelnenor.biometrics;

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

@SuppressWarnings("unused")
public enum NFMinutiaType implements NEnum {

	UNKNOWN(0x00000000),

	END(0x00000001),

	BIFURCATION(0x00000002),

	OTHER(0x00000003);

	private int value;

	NFMinutiaType(int value) {
		this.value = value;
	}

	public static NFMinutiaType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * Built once from the four constants, which already exist when this field is initialized.
	 */
	private static final Map<Integer, NFMinutiaType> lookup = NTypes.getEnumMap(NFMinutiaType.class);

	private static native int NFMinutiaTypeTypeOf(HNObjectByReference handleRef);

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		// Throws on a failing native code; if fromHandle fails afterwards, finally releases the
		// handle.
		NResult.check(NFMinutiaTypeTypeOf(typeRef));
		NType type = null;
		HNObject handle = typeRef.getValue();
		try {
			type = NObject.fromHandle(handle, true, true, NType.class);
			// ownership of the handle has passed to the returned object
			handle = null;
		} finally {
			NObject.unref(handle);
		}
		return type;
	}

	static {
		Native.register(NFMinutiaType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference reference) {
				return NFMinutiaTypeTypeOf(reference);
			}
		}, NFMinutiaType.class);
	}

	@Override
	public int getValue() {
		return value;
	}
}
