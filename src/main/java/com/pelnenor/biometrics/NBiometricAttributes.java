/*
 * Abstract Java base over a native attributes object: the static block binds the native functions
 * and registers the class's type lookup, nativeTypeOf wraps the native type, and getStatus reads
 * the status as an NBiometricStatus.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * Base class of the attributes the engine finds for a biometric (face, finger, iris, voice).
 */
public abstract class NBiometricAttributes extends NObject {

	static {
		// Binding must happen before any native method here is called, which is why it runs in the
		// static initializer.
		Native.register(NBiometricAttributes.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NBiometricAttributesTypeOf(hType);
			}
		}, NBiometricAttributes.class, NLAttributes.class, NFAttributes.class, NEAttributes.class, NSAttributes.class, NBiometricStatus.class);
	}

	private static native int NBiometricAttributesTypeOf(HNObjectByReference typePointer);
	private static native int NBiometricAttributesGetStatus(HNObject attributes, IntByReference value);

	protected NBiometricAttributes(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NBiometricAttributesTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			// Once fromHandle succeeds, the NType owns the handle; clearing it keeps finally from
			// unreffing it, while a throwing fromHandle leaves the handle to be released there.
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets the status of the biometric these attributes describe.
	 */
	public NBiometricStatus getStatus() {
		IntByReference value = new IntByReference();
		NResult.check(NBiometricAttributesGetStatus(getHandle(), value));
		// Maps the native integer to the enum constant with that value.
		return NBiometricStatus.get(value.getValue());
	}
}
