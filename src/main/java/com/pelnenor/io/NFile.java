/*
 * Static helpers that read or write a whole file through the native library, using an NBuffer for
 * the bytes. Each call wraps the Java path in an NStringWrapper that is disposed in a finally
 * block, and passes the native status through checkUnchecked, checkIO and then checkAll, so
 * failures surface as Java exceptions.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

import java.io.IOException;

public final class NFile {

	static {
		Native.register(NFile.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference phType) {
				return NFileTypeOf(phType);
			}
		}, NFile.class);
	}

	private static native int NFileReadAllBytesN(HNString path, HNObjectByReference phBuffer);

	private static native int NFileTypeOf(HNObjectByReference phType);

	private static native int NFileWriteAllBytesN(HNString path, HNObject hBuffer);

	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NFileTypeOf(phType));
		HNObject handle = phType.getValue();
		try {
			return NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable th) {
			NObject.unref(handle);
			throw th;
		}
	}

	public static NBuffer readAllBytes(String path) throws IOException {
		NStringWrapper pathW = new NStringWrapper(path);
		try {
			HNObjectByReference phBuffer = new HNObjectByReference();
			// On success, phBuffer holds a new buffer handle that the caller must own.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileReadAllBytesN(pathW.getHandle(), phBuffer))));
			HNObject handle = phBuffer.getValue();
			try {
				// If wrapping fails, the handle is unreferenced before rethrowing so the native
				// buffer is not leaked.
				return NObject.fromHandle(handle, NBuffer.class);
			} catch (Throwable th) {
				NObject.unref(handle);
				throw th;
			}
		} finally {
			pathW.dispose();
		}
	}

	public static void writeAllBytes(String path, NBuffer buffer) throws IOException {
		// A null buffer is rejected before any native string is created.
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		NStringWrapper pathW = new NStringWrapper(path);
		try {
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileWriteAllBytesN(pathW.getHandle(), buffer.getHandle()))));
		} finally {
			pathW.dispose();
		}
	}

}
