package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;

/**
 * Provides file enumerator support.
 */
public final class NFileEnumerator extends NObject {

	static {
		// Binds this class's native methods to the core library and registers the native
		// enumerator type, so handles of that type are wrapped as NFileEnumerator.
		Native.register(NFileEnumerator.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference pResult) {
				return NFileEnumeratorTypeOf(pResult);
			}
		}, NFileEnumerator.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				// Handles wrapped through the type map pass referenced as false. The public
				// constructor passes true for the handle it has just created.
				return new NFileEnumerator(handle, false);
			}
		});
	}

	private NFileEnumerator(HNObject handle, boolean referenced) {
		super(handle, referenced);
	}

	public NFileEnumerator(String directoryPath) throws IOException {
		this(create(directoryPath), true);
	}

	private static native int NFileEnumeratorCreateN(HNString directoryPath, HNObjectByReference pResult);

	private static HNObject create(String directoryPath) throws IOException {
		NStringWrapper directoryPath_ = new NStringWrapper(directoryPath);
		try {
			HNObjectByReference pResult = new HNObjectByReference();
			// The result code is checked in layers: unchecked errors first, then I/O errors
			// surfaced as IOException, then any remaining failure.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileEnumeratorCreateN(directoryPath_.getHandle(), pResult))));
			return pResult.getValue();
		} finally {
			// The native string is disposed whether creation succeeds or throws.
			directoryPath_.dispose();
		}
	}

	private static native int NFileEnumeratorTypeOf(HNObjectByReference pResult);

	public static NType nativeTypeOf() {
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NFileEnumeratorTypeOf(pResult));
		HNObject typeHandle = pResult.getValue();
		NType type;
		try {
			type = NObject.fromHandle(typeHandle, true, true, NType.class);
		} catch (Throwable e) {
			// If wrapping fails, the type handle is released before rethrowing so it is not
			// leaked.
			NObject.unref(typeHandle);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	private static native int NFileEnumeratorGetFileAttributes(HNObject handle, IntByReference pValue);

	/**
	 * Gets the file attributes of the current file or directory.
	 *
	 * @return The file attributes of the current file or directory.
	 */
	public NFileAttributes getFileAttributes() {
		IntByReference pValue = new IntByReference();
		NResult.check(NFileEnumeratorGetFileAttributes(getHandle(), pValue));
		return NFileAttributes.get(pValue.getValue());
	}

	private static native int NFileEnumeratorGetFileName(HNObject handle, HNStringByReference pValue);

	/**
	 * Gets the file or directory name of the current file or directory.
	 *
	 * @return The file or directory name of the current file or directory.
	 */
	public String getFileName() {
		HNStringByReference pValue = new HNStringByReference();
		NResult.check(NFileEnumeratorGetFileName(getHandle(), pValue));
		try {
			// The string is converted before the finally block frees the native value, so the
			// returned String does not depend on it.
			return NTypes.toString(pValue.getValue());
		} finally {
			NTypes.free(pValue.getValue());
		}
	}

	private static native int NFileEnumeratorMoveNext(HNObject handle, BooleanByReference pResult);

	/**
	 * Advances the enumerator to the next element of the directory iterator.
	 *
	 * @return <code>true</code> if the enumerator was successfully advanced; <code>false</code> if
	 *         the enumerator has passed the end of the collection.
	 */
	public boolean moveNext() {
		BooleanByReference pResult = new BooleanByReference();
		NResult.check(NFileEnumeratorMoveNext(getHandle(), pResult));
		// This is false once the enumerator has passed the last entry.
		return pResult.getValue();
	}
}
