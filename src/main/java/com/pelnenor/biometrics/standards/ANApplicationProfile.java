package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANApplicationProfileData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
* This structure defines the application profile for the record.
*/
public final class ANApplicationProfile {

	/**
	* Textual name of the organization maintaining this application profile.
	*/
	public String organization;

	/**
	* Name of the application profile.
	*/
	public String profileName;

	/**
	* Version of the application profile.
	*/
	public String version;

	static {
		// Binds the native method declared below to the biometrics library. This must run before
		// nativeTypeOf calls ANApplicationProfileTypeOf.
		Native.register(ANApplicationProfile.class, NBiometrics.NATIVE_LIBRARY);
		// Registers this class with ANApplicationProfileData as its structure mapping. The
		// callback supplies the native type on request.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANApplicationProfileTypeOf(hType);
			}
		}, ANApplicationProfile.class, ANApplicationProfileData.class);
	}

	public ANApplicationProfile() {
		// All three strings start as null.
		this(null, null, null);
	}

	public ANApplicationProfile(String organization, String profileName, String version) {
		super();
		this.organization = organization;
		this.profileName = profileName;
		this.version = version;
	}
	
	private native static int ANApplicationProfileTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		NResult.check(ANApplicationProfileTypeOf(ppType));
		HNObject handle = ppType.getValue();
		try {
			// If fromHandle throws, the finally block releases the handle. Otherwise the returned
			// type keeps it.
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned type now owns the handle
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

}
