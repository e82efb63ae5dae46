/*
 * Binds native media processing calls for sound buffers and exposes them as static methods.
 * getSoundLevel passes a buffer's native handle to the native library and returns the level
 * written to an out-double. The static block registers the class with NSoundBuffer in NTypeMap,
 * and nativeTypeOf wraps the native type handle in an NType.
 */
package com.pelnenor.sound.processing;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.processing.NMediaProc;
import com.pelnenor.sound.NSoundBuffer;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;

public final class NSoundProc {

	static {
		// Binds the native methods to the media processing library, which is separate from the
		// plain media library used by the sound format classes.
		Native.register(NSoundProc.class, NMediaProc.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference type) {
				return NSoundProcTypeOf(type);
			}
		}, NSoundProc.class, NSoundBuffer.class);
	}

	private static native int NspGetSoundLevel(HNObject soundBuffer, DoubleByReference soundLevel);

	private static native int NSoundProcTypeOf(HNObjectByReference type);

	// ==========================================================
	// Static Methods
	// ==========================================================

	public static double getSoundLevel(NSoundBuffer soundBuffer) {
		// Rejects a null buffer before its handle is read, so the native call always receives a
		// real buffer handle.
		if (soundBuffer == null) throw new NullPointerException("soundBuffer");
		DoubleByReference soundLevel = new DoubleByReference();
		// The native status is passed to NResult.check before the out-double is read.
		NResult.check(NspGetSoundLevel(soundBuffer.getHandle(), soundLevel));
		return soundLevel.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		NResult.check(NSoundProcTypeOf(ppType));
		HNObject hType = ppType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// After fromHandle succeeds the NType owns the handle, and clearing hType makes the
			// finally block pass null to unref.
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

}
