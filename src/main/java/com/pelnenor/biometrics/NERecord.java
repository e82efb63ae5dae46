/*
 * Wraps a native iris record handle; the static block binds the natives and registers a factory
 * that builds an NERecord around an existing handle, while nativeTypeOf and getQuality query the
 * native side.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;

/**
 * Java wrapper over a native iris record.
 */
public final class NERecord extends NObject implements Cloneable {

	static {
		Native.register(NERecord.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NERecordTypeOf(hType);
			}
		}, NERecord.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// The factory path passes false for claimHandle when it builds the wrapper.
				return new NERecord(handle, false);
			}
		}, NETemplate.class);
	}

	private static native int NERecordTypeOf(HNObjectByReference typePointer);
	private static native int NERecordGetQuality(HNObject record, ByteByReference value);

	private NERecord(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NERecordTypeOf(hType));
		// Ownership of the type handle moves to the NType on success; on failure the finally block
		// releases it.
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets the quality of the record, 0 to 255.
	 */
	public short getQuality() {
		ByteByReference value = new ByteByReference();
		NResult.check(NERecordGetQuality(getHandle(), value));
		// The native byte is signed in Java, so masking turns 0xC8 from -56 into 200.
		return (short) (value.getValue() & 0xFF);
	}
}
