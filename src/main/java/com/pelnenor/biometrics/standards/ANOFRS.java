/*
 * Bundles a name, an ANFPMinutiaeMethod and an equipment string into a mutable value that is
 * registered with NTypeMap as a structure backed by ANOFRSData. The static initializer binds
 * ANOfrsTypeOf and registers a callback around it, while nativeTypeOf calls it directly and wraps
 * the handle.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANOFRSData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANOFRS {

	public String name;
	public ANFPMinutiaeMethod method;
	public String equipment;

	public ANOFRS() {
		// The two strings start null, but method defaults to UNSPECIFIED rather than null.
		this(null, ANFPMinutiaeMethod.UNSPECIFIED, null);
	}

	public ANOFRS(String name, ANFPMinutiaeMethod method, String equipment) {
		this.name = name;
		this.method = method;
		this.equipment = equipment;
	}

	private static native int ANOfrsTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANOfrsTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// the returned NType now owns the handle
			hValue = null;
			return value;
		} finally {
			// This call gets the handle only if fromHandle threw; on success it gets null.
			NObject.unref(hValue);
		}
	}

	static {
		Native.register(ANOFRS.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hType) {
				return ANOfrsTypeOf(hType);
			}
		}, ANOFRS.class, ANOFRSData.class);
    }
}
