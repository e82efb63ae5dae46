/*
 * Pairs a BDIFFPPosition with a portion, given as an ANFMajorCase, in a mutable structure
 * registered with NTypeMap alongside ANFPositionDescriptorData. Loading the class binds
 * ANFPositionDescriptorTypeOf to the native library and registers a callback that calls it.
 * nativeTypeOf calls the same function directly, checks its result code, and wraps the returned
 * handle as an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANFPositionDescriptorData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANFPositionDescriptor {

	static {
		Native.register(ANFPositionDescriptor.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference nType) {
				return ANFPositionDescriptorTypeOf(nType);
			}
		}, ANFPositionDescriptor.class, ANFPositionDescriptorData.class);
	}

	private static native int ANFPositionDescriptorTypeOf(HNObjectByReference type);

	/**
	 * Returns Pelnenor native type of this structure.
	 *
	 * @return Native type of this structure.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANFPositionDescriptorTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			// If fromHandle throws, handle is still set, so the finally block passes the native
			// handle to unref instead of dropping it.
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	public BDIFFPPosition position;
	public ANFMajorCase portion;

	public ANFPositionDescriptor() {
		// The defaults are an UNKNOWN position and an NA portion.
		this(BDIFFPPosition.UNKNOWN, ANFMajorCase.NA);
	}

	public ANFPositionDescriptor(BDIFFPPosition position, ANFMajorCase portion) {
		this.position = position;
		this.portion = portion;
	}
}
