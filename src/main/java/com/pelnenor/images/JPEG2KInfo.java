/*
 * When the class loads, it binds Jpeg2KInfoTypeOf to the media library and registers a factory
 * with NTypeMap, so a native handle of this type is wrapped as JPEG2KInfo without claiming the
 * handle.
 */
package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

public class JPEG2KInfo extends NImageInfo {

	static {
		Native.register(JPEG2KInfo.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference value) {
				return Jpeg2KInfoTypeOf(value);
			}
		}, JPEG2KInfo.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new JPEG2KInfo(handle, false);
			}
		});
	}

	/**
	 * Private, so instances come only from the factory registered above.
	 */
	private JPEG2KInfo(HNObject handle, boolean hasReference) {
		super(handle, hasReference);
	}

	private static native int Jpeg2KInfoTypeOf(HNObjectByReference type);
}
