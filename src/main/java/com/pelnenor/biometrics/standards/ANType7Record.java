/*
 * Wraps a native Type-7 binary record behind Java constructors that obtain a handle from native
 * create functions and pass it to ANBinaryRecord. The static block binds the native methods and
 * registers this class in NTypeMap so that native handles of this type can be turned into
 * ANType7Record objects. Public constructors own their new handle, while handles wrapped through
 * the registered factory are not owned.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.util.NVersion;
import com.sun.jna.Native;

public final class ANType7Record extends ANBinaryRecord {

	static {
		// The native methods below can only be called after this binding has run, which is why it
		// comes first in the static block.
		Native.register(ANType7Record.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return ANType7RecordTypeOf(typeRef);
			}
		}, ANType7Record.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Passes false because the handle comes from elsewhere, and releasing it stays
				// with whoever already holds it.
				return new ANType7Record(handle, false);
			}
		});
	}

	public static final int FIELD_UDF = 999;

	/**
	 * Uses the IDC-only native create with an IDC of 0, without a version or compression
	 * algorithm.
	 */
	public ANType7Record() {
		this(create(0), true);
	}

	public ANType7Record(int idc) {
		this(create(idc), true);
	}

	private ANType7Record(HNObject handle, boolean ownsHandle) {
		super(handle, ownsHandle);
	}

	public ANType7Record(NVersion version, int compressionAlgorithm) {
		this(create(version, compressionAlgorithm, 0), true);
	}

	public ANType7Record(NVersion version, int compressionAlgorithm, int idc) {
		this(create(version, compressionAlgorithm, idc), true);
	}

	private static native int ANType7RecordCreate(short version, int compressionAlgorithm, int idc, HNObjectByReference handle);

	private static native int ANType7RecordCreateEx(int idc, HNObjectByReference handle);

	private static native int ANType7RecordTypeOf(HNObjectByReference handle);

	private static HNObject create(int idc) {
		HNObjectByReference handle = new HNObjectByReference();
		// The native call writes the new handle into the reference, and its result code goes
		// through NResult.check before the handle is read.
		NResult.check(ANType7RecordCreateEx(idc, handle));
		return handle.getValue();
	}

	private static HNObject create(NVersion version, int compressionAlgorithm, int idc) {
		HNObjectByReference handle = new HNObjectByReference();
		NResult.check(ANType7RecordCreate(version.getValue(), compressionAlgorithm, idc, handle));
		return handle.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference handle = new HNObjectByReference();
		NResult.check(ANType7RecordTypeOf(handle));
		HNObject value = handle.getValue();
		// If fromHandle throws, the finally block releases the handle. On success the value is set
		// to null first, so unref gets null rather than the handle the type now owns.
		try {
			NType type = fromHandle(value, true, true, NType.class);
			// the returned type now owns the handle
			value = null;
			return type;
		} finally {
			unref(value);
		}
	}
}
