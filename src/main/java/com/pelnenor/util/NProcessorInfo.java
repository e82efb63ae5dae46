/*
 * Exposes static queries about the host processor: model numbers, model and vendor names, the
 * vendor code and instruction-set support flags. Each public method allocates a JNA out-parameter
 * and calls one native function registered in the static block. It then runs the returned status
 * through NResult.check before reading the out-value and converting it to a Java type. The
 * constructor is private and all members are static. The static block also registers a type-of
 * callback with NTypeMap for this class together with NProcessorVendor.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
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

public final class NProcessorInfo {

	static {
		Native.register(NProcessorInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference hoValue) {
				return NProcessorInfoTypeOf(hoValue);
			}
		},
		NProcessorInfo.class,
		NProcessorVendor.class);
	}

	private NProcessorInfo() {

	}

	/**
	 * Holds the three numbers returned together by one native call; only NProcessorInfo can create
	 * it, and it has no setters.
	 */
	public static final class ModelInfo {
		private int family;
		private int model;
		private int stepping;

		private ModelInfo(int family, int model, int stepping) {
			this.family = family;
			this.model = model;
			this.stepping = stepping;
		}

		public int getFamily() {
			return family;
		}

		public int getModel() {
			return model;
		}

		public int getStepping() {
			return stepping;
		}
	}

	/**
	 * Reads family, model and stepping in a single native call, so the three values in the
	 * returned ModelInfo come from the same query.
	 */
	public static ModelInfo getModelInfo() {
		IntByReference familyRef = new IntByReference();
		IntByReference modelRef = new IntByReference();
		IntByReference steppingRef = new IntByReference();
		NResult.check(NProcessorInfoGetModelInfo(familyRef, modelRef, steppingRef));
		return new ModelInfo(familyRef.getValue(), modelRef.getValue(), steppingRef.getValue());
	}

	/**
	 * The native call returns a string handle, which is converted to a Java String and then freed
	 * in finally, so it is released even when conversion throws. If NResult.check throws, the try
	 * is never entered and free is not called.
	 */
	public static String getModelName() {
		HNStringByReference nameRef = new HNStringByReference();
		NResult.check(NProcessorInfoGetModelNameN(nameRef));
		try {
			return NTypes.toString(nameRef.getValue());
		} finally {
			NTypes.free(nameRef.getValue());
		}
	}

	/**
	 * Maps the native integer vendor code to a constant through NProcessorVendor.get; for example,
	 * a code of 4 is INTEL's value.
	 */
	public static NProcessorVendor getVendor() {
		IntByReference valueRef = new IntByReference();
		NResult.check(NProcessorInfoGetVendor(valueRef));
		return NProcessorVendor.get(valueRef.getValue());
	}

	public static String getVendorName() {
		HNStringByReference nameRef = new HNStringByReference();
		NResult.check(NProcessorInfoGetVendorNameN(nameRef));
		try {
			return NTypes.toString(nameRef.getValue());
		} finally {
			NTypes.free(nameRef.getValue());
		}
	}

	/**
	 * The feature checks below share one pattern: a fresh out-flag, one native call, a status
	 * check, and the flag's value returned. None of them caches the answer, so every call goes to
	 * the native library.
	 */
	public static boolean is3DNowSupported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIs3DNowSupportedEx(resultRef));
		return resultRef.getValue();
	}

	public static boolean isLZCNTSupported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIsLZCntSupportedEx(resultRef));
		return resultRef.getValue();
	}

	public static boolean isMMXSupported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIsMmxSupportedEx(resultRef));
		return resultRef.getValue();
	}

	public static boolean isNeonSupported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIsNeonSupported(resultRef));
		return resultRef.getValue();
	}

	public static boolean isPOPCNTSupported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIsPopCntSupportedEx(resultRef));
		return resultRef.getValue();
	}

	public static boolean isSSE2Supported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIsSse2SupportedEx(resultRef));
		return resultRef.getValue();
	}

	public static boolean isSSE3Supported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIsSse3SupportedEx(resultRef));
		return resultRef.getValue();
	}

	public static boolean isSSE41Supported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIsSse41SupportedEx(resultRef));
		return resultRef.getValue();
	}

	public static boolean isSSE42Supported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIsSse42SupportedEx(resultRef));
		return resultRef.getValue();
	}

	public static boolean isSSE4aSupported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIsSse4aSupportedEx(resultRef));
		return resultRef.getValue();
	}

	public static boolean isSSE5Supported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIsSse5SupportedEx(resultRef));
		return resultRef.getValue();
	}

	public static boolean isSSESupported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIsSseSupportedEx(resultRef));
		return resultRef.getValue();
	}

	public static boolean isSSSE3Supported() {
		BooleanByReference resultRef = new BooleanByReference();
		NResult.check(NProcessorInfoIsSsse3SupportedEx(resultRef));
		return resultRef.getValue();
	}

	/**
	 * Fetches the native type descriptor for this class. value is nulled once NObject.fromHandle
	 * has wrapped it, so the finally block passes the raw handle to NObject.unref only when
	 * wrapping threw.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference valueRef = new HNObjectByReference();
		NResult.check(NProcessorInfoTypeOf(valueRef));
		HNObject value = valueRef.getValue();
		try {
			NType type = NObject.fromHandle(value, true, true, NType.class);
			value = null;
			return type;
		} finally {
			NObject.unref(value);
		}
	}

	/**
	 * These are JNA direct-mapped functions bound by Native.register in the static block. Each
	 * writes its answer through the out-parameter and returns an int status, which the public
	 * wrappers pass to NResult.check.
	 */
	private static native int NProcessorInfoIsSseSupportedEx(BooleanByReference supported);

	private static native int NProcessorInfoIsSse2SupportedEx(BooleanByReference supported);

	private static native int NProcessorInfoIsSse3SupportedEx(BooleanByReference supported);

	private static native int NProcessorInfoIsSsse3SupportedEx(BooleanByReference supported);

	private static native int NProcessorInfoIsSse41SupportedEx(BooleanByReference supported);

	private static native int NProcessorInfoIsSse42SupportedEx(BooleanByReference supported);

	private static native int NProcessorInfoIsSse4aSupportedEx(BooleanByReference supported);

	private static native int NProcessorInfoIsSse5SupportedEx(BooleanByReference supported);

	private static native int NProcessorInfoIsMmxSupportedEx(BooleanByReference supported);

	private static native int NProcessorInfoIs3DNowSupportedEx(BooleanByReference supported);

	private static native int NProcessorInfoIsPopCntSupportedEx(BooleanByReference supported);

	private static native int NProcessorInfoIsLZCntSupportedEx(BooleanByReference supported);

	private static native int NProcessorInfoGetVendor(IntByReference valuePtr);

	private static native int NProcessorInfoIsNeonSupported(BooleanByReference supported);

	private static native int NProcessorInfoGetVendorNameN(HNStringByReference namePtr);

	private static native int NProcessorInfoGetModelNameN(HNStringByReference namePtr);

	private static native int NProcessorInfoGetModelInfo(IntByReference familyPtr, IntByReference modelPtr, IntByReference steppingPtr);

	private static native int NProcessorInfoTypeOf(HNObjectByReference valuePtr);
}
