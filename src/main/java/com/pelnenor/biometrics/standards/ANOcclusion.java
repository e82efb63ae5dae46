/*
 * Combines an opacity constant and a type constant into a mutable value registered with NTypeMap
 * as a structure backed by ANOcclusionData. nativeTypeOf fetches the native type descriptor
 * through the same bound function that the registered callback uses.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANOcclusionData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANOcclusion {

	public ANOcclusionOpacity opacity;
	public ANOcclusionType type;

	/**
	 * Both fields start null, and neither ANOcclusionOpacity nor ANOcclusionType declares an
	 * unspecified constant to use instead.
	 */
	public ANOcclusion() {
		this(null, null);
	}

	public ANOcclusion(ANOcclusionOpacity opacity, ANOcclusionType type) {
		this.opacity = opacity;
		this.type = type;
	}

	private static native int ANOcclusionTypeOf(HNObjectByReference hType);

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(ANOcclusionTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// the returned NType now owns the handle
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	static {
		// Binding comes before the NTypeMap call because the callback it registers invokes the
		// native method.
		Native.register(ANOcclusion.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hType) {
				return ANOcclusionTypeOf(hType);
			}
		}, ANOcclusion.class, ANOcclusionData.class);
    }
}
