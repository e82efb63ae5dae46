/*
 * Java counterpart of the native asynchronous status enumeration. Each constant carries the
 * integer the native library uses, and get maps such an integer back to its constant through a
 * lookup table built once. The static block binds the native type function and registers the enum
 * with the type map; nativeTypeOf returns the native type object.
 */
package com.pelnenor.util.concurrent;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NAsyncStatus implements NEnum {

	/**
	 * These integers must match the native ones, because NAsyncOperation.getStatus converts its
	 * raw result through get.
	 */
	NONE(0), STARTED(1), COMPLETED(2), CANCELED(3), FAULTED(4);

	/**
	 * Built after the constants exist, since an enum's static fields are initialized after its
	 * constant declarations.
	 */
	private static final Map<Integer, NAsyncStatus> lookup = NTypes.getEnumMap(NAsyncStatus.class);

	static {
		Native.register(NAsyncStatus.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference reference) {
				return NAsyncStatusTypeOf(reference);
			}
		}, NAsyncStatus.class);
	}

	private static native int NAsyncStatusTypeOf(HNObjectByReference type);

	public static NAsyncStatus get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NAsyncStatusTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			// If wrapping fails, the handle is released here and the error is rethrown; on success
			// the returned type owns it.
			return NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable e) {
			// the handle is owned by the returned type only on success
			NObject.unref(handle);
			throw e;
		}
	}

	private int value;

	private NAsyncStatus(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
