/*
 * Holds an image source type as a standard enum value plus an optional vendor string. The class
 * registers itself with the type map together with ANImageSourceTypeData, and nativeTypeOf queries
 * the native descriptor for this structure.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANImageSourceTypeData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANImageSourceType {

	public BDIFImageSourceType value;
	public String vendorValue;

	static {
		Native.register(ANImageSourceType.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(final HNObjectByReference pResult) {
				return ANImageSourceTypeTypeOf(pResult);
			}
		}, ANImageSourceType.class, ANImageSourceTypeData.class);
	}

	private static native int ANImageSourceTypeTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(ANImageSourceTypeTypeOf(ref));
		HNObject handle = ref.getValue();
		NType type;
		try {
			type = NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable th) {
			// Releases the handle when wrapping it fails, then rethrows the original error.
			NObject.unref(handle);
			throw th;
		}
		NObject.unref(null);
		return type;
	}

	/**
	 * Defaults to UNSPECIFIED with no vendor string, so vendorValue stays null unless a caller
	 * sets it.
	 */
	public ANImageSourceType() {
		this(BDIFImageSourceType.UNSPECIFIED, null);
	}

	public ANImageSourceType(BDIFImageSourceType value, String vendorValue) {
		this.value = value;
		this.vendorValue = vendorValue;
	}
}
