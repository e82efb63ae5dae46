/*
 * Registers one native type descriptor for this class and lets callers fetch it as an NType. The
 * class cannot be instantiated, so no handle factory is passed to NTypeMap.
 */
package com.pelnenor.smartcards;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

public final class NSmartCardsCommands {

	static {
		Native.register(NSmartCardsCommands.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(
				new NCore.NativeTypeOf() {
					@Override
					public int typeOf(HNObjectByReference typeRef) {
						return NSmartCardsCommandsTypeOf(typeRef);
					}
				},
				NSmartCardsCommands.class);
	}

	private static native int NSmartCardsCommandsTypeOf(HNObjectByReference typeRef);

	/**
	 * The status is checked before the handle is read. If wrapping fails, handle is still set and
	 * the finally block releases it.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(NSmartCardsCommandsTypeOf(typeRef));
		HNObject handle = typeRef.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	private NSmartCardsCommands() {
	}
}
