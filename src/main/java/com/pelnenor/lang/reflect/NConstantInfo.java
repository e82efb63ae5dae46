/*
 * Wraps native metadata for a constant member, exposing its declared type and its value converted
 * to a plain Java object. The static block binds the native declarations and registers a factory
 * with NTypeMap so handles of this type become NConstantInfo; each getter calls a native function,
 * checks the status code, then wraps or converts the returned handle and releases native
 * references on every path.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;

public final class NConstantInfo extends NMemberInfo {

	static {
		Native.register(NConstantInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			
			public int typeOf(HNObjectByReference phValue) {
				return NConstantInfoTypeOf(phValue);
			}
		}, NConstantInfo.class, new NObject.FromHandle() {
			
			public NObject fromHandle(HNObject handle) {
				return new NConstantInfo(handle, false);
			}
		});
	}
	
	private NConstantInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NConstantInfoTypeOf(refValue));
		HNObject handle = refValue.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
	
	/**
	 * Returns the type declared for the constant, wrapped with the same fromHandle overload as
	 * nativeTypeOf.
	 */
	public NType getConstantType() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NConstantInfoGetConstantType(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
	
	/**
	 * The NValue wrapper is disposed right after conversion, and the raw handle is unrefed only if
	 * fromHandle threw, so only the converted Java object outlives the call.
	 */
	public Object getValue() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NConstantInfoGetValue(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NValue nValue = fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(nValue);
			} finally {
				if (nValue != null) {
					nValue.dispose();
				}
			}
		} finally {
			unref(handle);
		}
	}
	
	private native static int NConstantInfoGetConstantType(HNObject hInfo, HNObjectByReference phConstantType);
	private native static int NConstantInfoGetValue(HNObject hInfo, HNObjectByReference phValue);
	private native static int NConstantInfoTypeOf(HNObjectByReference phType);
}
