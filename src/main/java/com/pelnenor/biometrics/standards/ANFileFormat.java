/*
 * Holds a file type string and its decoding instructions as plain public fields, and ties the
 * class to a native library type. The static initializer binds the native method and maps this
 * class to ANFileFormatData; nativeTypeOf then asks the library for a type handle, checks the
 * result code and wraps the handle in an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANFileFormatData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * 
 * <b>ANFileFormat</b> class - the description of NIST file structure
 * 
 */
public final class ANFileFormat {

	static {
		// Binds the native declaration below, so it must run before nativeTypeOf can call
		// ANFileFormatTypeOf.
		Native.register(ANFileFormat.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference hType) {
				return ANFileFormatTypeOf(hType);
			}
		}, ANFileFormat.class, ANFileFormatData.class);
	}

	public String fileType;
	public String decodingInstructions;

	public ANFileFormat() {
		this(null, null);
	}

	public ANFileFormat(String fileType, String decodingInstructions) {
		this.fileType = fileType;
		this.decodingInstructions = decodingInstructions;
	}

	private static native int ANFileFormatTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANFileFormatTypeOf(hType));
		HNObject typeHandle = hType.getValue();
		try {
			NType type = NObject.fromHandle(typeHandle, true, true, NType.class);
			// The returned object now owns the handle.
			typeHandle = null;
			return type;
		} finally {
			// On success typeHandle is null here; it is non-null only if wrapping threw, and then
			// the native reference is released.
			NObject.unref(typeHandle);
		}
	}

}
