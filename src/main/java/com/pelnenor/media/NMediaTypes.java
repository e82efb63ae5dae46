package com.pelnenor.media;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * This class is never instantiated. Loading it registers a native type that groups NMediaType,
 * NMediaState and NVideoInterlaceMode.
 */
public final class NMediaTypes {

	static {
		Native.register(NMediaTypes.class, NMedia.NATIVE_LIBRARY);
		// The enum classes listed after NMediaTypes are associated with this registration,
		// alongside their own addEnum calls.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NMediaTypesTypeOf(pType);
			}
		}, NMediaTypes.class, NMediaType.class, NMediaState.class, NVideoInterlaceMode.class);
	}

	/**
	 * The constructor is private so the class cannot be instantiated.
	 */
	private NMediaTypes() {
		super();
	}

	private static native int NMediaTypesTypeOf(HNObjectByReference pType);

	/**
	 * Returns an object which represents a managed type for {@link NMediaTypes} on native side.
	 * @return An object which represents a managed type for {@link NMediaTypes} on native side.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NMediaTypesTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

}
