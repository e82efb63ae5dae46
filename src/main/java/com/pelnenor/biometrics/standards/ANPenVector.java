/*
 * Holds one pen sample as x, y and pressure, and ties the class to its native counterpart: the
 * static block binds the native type function and registers this class with ANPenVectorData, and
 * nativeTypeOf wraps the handle returned by that function in an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANPenVectorData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANPenVector {
	public int x;
	public int y;
	public short pressure;
	public ANPenVector(int x, int y, short pressure) {
		super();
		this.x = x;
		this.y = y;
		this.pressure = pressure;
	}
public ANPenVector () {
	this(0, 0, (short)0);
}
static {
		// Binds ANPenVectorTypeOf to the native library; being in the static initializer, this
		// runs before nativeTypeOf can call that method.
		Native.register(ANPenVector.class, NBiometrics.NATIVE_LIBRARY);
NTypeMap.addStructure(new NCore.NativeTypeOf() {
		@Override
		public int typeOf(HNObjectByReference hType) {
				return ANPenVectorTypeOf(hType);
		}
		}, ANPenVector.class, ANPenVectorData.class);
}
private static native int ANPenVectorTypeOf(HNObjectByReference hType);
public static NType nativeTypeOf() {
HNObjectByReference hType= new HNObjectByReference();
NResult.check(ANPenVectorTypeOf(hType));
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
