/*
 * Binds a native type query from the media library and registers this class in NTypeMap, so native
 * handles of that type are wrapped as TIFFInfo objects. nativeTypeOf returns the type descriptor.
 */
package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

public class TIFFInfo extends NImageInfo {

	// ==============================================
	static {
		// Binds the static native method below. This must run before TiffInfoTypeOf is called.
		Native.register(TIFFInfo.class, NMedia.NATIVE_LIBRARY);
		
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference value) {
				return TiffInfoTypeOf(value);
			}
		}, TIFFInfo.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new TIFFInfo(handle, false);
			}
		});
	}

	// ==============================================

	private TIFFInfo(HNObject handle, boolean hasReference) {
		super(handle, hasReference);
	}

	// ==============================================

	public static NType nativeTypeOf() {
		HNObjectByReference type = new HNObjectByReference();
		NResult.check(TiffInfoTypeOf(type));
		HNObject typeValue = type.getValue();
		try {
			NType result = fromHandle(typeValue, true, true, NType.class);
			// Clearing the handle passes ownership to result, so the finally block's unref only
			// releases the handle when fromHandle throws.
			typeValue = null;
			return result;
		} finally {
			unref(typeValue);
		}
	}

	// ==============================================

	private static native int TiffInfoTypeOf(HNObjectByReference type);

}
