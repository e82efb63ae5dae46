/*
 * Maps the record data types binary, ASCII and combined ASCII-binary to the integer codes 0, 1 and
 * 2, and registers the enum with the native type map, so native codes convert back through get and
 * the native type descriptor comes from nativeTypeOf.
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

public enum ANRecordDataType implements NEnum {
BINARY(0),
ASCII(1),
ASCII_BINARY(2);
	private int value;

	private ANRecordDataType(int value) {
		this.value = value;
	}

/**
 * Built from the enum constants, which already exist here because enum constants are initialized
 * before the other static fields.
 */
private static final Map<Integer, ANRecordDataType> lookup = NTypes.getEnumMap(ANRecordDataType.class);

@Override
public final int getValue() {
   return value;
}

static {
		Native.register(ANRecordDataType.class, NBiometrics.NATIVE_LIBRARY);
NTypeMap.addEnum(new NCore.NativeTypeOf() {
		@Override
		public int typeOf(HNObjectByReference hType) {
				return ANRecordDataTypeTypeOf(hType);
		}
		}, ANRecordDataType.class);
}
private static native int ANRecordDataTypeTypeOf(HNObjectByReference hType);
/**
 * Resolves a native code through the lookup map, for example 1 to ASCII.
 */
public static ANRecordDataType get(int value) {
   return NTypes.getEnum(value, lookup);
}
public static NType nativeTypeOf() {
HNObjectByReference hType= new HNObjectByReference();
NResult.check(ANRecordDataTypeTypeOf(hType));
HNObject typeHandle = hType.getValue();
try {
NType type = NObject.fromHandle(typeHandle, true, true, NType.class);
// the returned object now owns the handle
typeHandle = null;
return type;
} finally {
NObject.unref(typeHandle);
}
}
}
