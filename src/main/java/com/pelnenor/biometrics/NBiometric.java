/*
 * Wraps a native biometric object and exposes its properties, each getter and setter making one
 * native call on the handle and checking the status code through NResult.check. Enum-valued
 * properties travel as integers: flag sets are unpacked into EnumSets, and single values go
 * through the enum's get or getValue. Object-valued properties come back as native handles that
 * are wrapped as NBuffer, NBiometricAttributes or an error, with the reference either handed to
 * the wrapper or released in finally blocks. Strings cross over through NStringWrapper on the way
 * in and are freed after conversion on the way out.
 */
package com.pelnenor.biometrics;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.EnumSet;

/**
 * Base class for all biometrics.
 */
public class NBiometric extends NObject {

	static {
		// Binds the static native methods below to the biometrics library at class initialization,
		// before any getter or setter can call them.
		Native.register(NBiometric.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the native type with a factory that wraps handles with claimHandle false. The
		// listed classes go along with this registration.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NBiometricTypeOf(pType);
			}
		}, NBiometric.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NBiometric(handle, false);
			}
		}, NFace.class, NIris.class, NVoice.class, NFrictionRidge.class, NBiometricTypes.class, NSubject.class,
				NBiometricCaptureOption.class);
	}

	/**
	 * Package-private, so code outside this package gets instances from the type map factory or
	 * subclasses; claimHandle is passed straight to NObject.
	 */
	NBiometric(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NBiometricGetBiometricType(HNObject hThis, IntByReference pValue);

	private static native int NBiometricGetCaptureOptions(HNObject hThis, IntByReference pValue);

	private static native int NBiometricGetError(HNObject hThis, HNObjectByReference pHError);

	private static native int NBiometricGetFileName(HNObject hThis, HNStringByReference pValue);

	private static native int NBiometricGetHasMoreSamples(HNObject hThis, BooleanByReference pValue);

	private static native int NBiometricGetParentObject(HNObject hThis, HNObjectByReference pValue);

	private static native int NBiometricGetSampleBuffer(HNObject hThis, HNObjectByReference pValue);

	private static native int NBiometricGetSessionId(HNObject hThis, IntByReference pValue);

	private static native int NBiometricGetStatus(HNObject hThis, IntByReference pValue);

	private static native int NBiometricSetCaptureOptions(HNObject hThis, int value);

	private static native int NBiometricSetFileNameN(HNObject hThis, HNString value);

	private static native int NBiometricSetHasMoreSamples(HNObject hThis, boolean value);

	private static native int NBiometricSetSampleBuffer(HNObject hThis, HNObject value);

	private static native int NBiometricSetSessionId(HNObject hThis, int value);

	private static native int NBiometricSetStatus(HNObject hThis, int value);

	private static native int NBiometricTypeOf(HNObjectByReference pType);

	public static NType nativeTypeOf() {
		HNObjectByReference rtype = new HNObjectByReference();
		NResult.check(NBiometricTypeOf(rtype));
		HNObject handle = rtype.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/** Gets biometric type. */
	public final EnumSet<NBiometricType> getBiometricType() {
		IntByReference flags = new IntByReference();

		NResult.check(NBiometricGetBiometricType(getHandle(), flags));
		// The native value is a single integer of combined flags, which NBiometricType.getSet
		// turns into an EnumSet.
		return NBiometricType.getSet(flags.getValue());
	}

	/** Gets capture options. */
	public final EnumSet<NBiometricCaptureOption> getCaptureOptions() {
		IntByReference value = new IntByReference();

		NResult.check(NBiometricGetCaptureOptions(getHandle(), value));
		return NBiometricCaptureOption.getSet(value.getValue());
	}

	/** Gets the error of this biometric. */
	public Throwable getError() {
		HNObjectByReference pHError = new HNObjectByReference();
		NResult.check(NBiometricGetError(getHandle(), pHError));
		HNObject handle = pHError.getValue();
		// The error handle is never cleared before the finally block, so it is unref'd after
		// NError.get converts it, whether that conversion returns or throws.
		try {
			return NError.get(handle);
		} finally {
			unref(handle);
		}
	}

	public String getFileName() {
    	HNStringByReference pValue = new HNStringByReference();
    	NResult.check(NBiometricGetFileName(getHandle(), pValue));
    	// The native string is freed in the finally block after NTypes.toString converts it, even
    	// if the conversion throws.
    	try {
    		return NTypes.toString(pValue.getValue());
    	} finally {
    		NTypes.free(pValue.getValue());
    	}
    }

	public void setFileName(String value) {
		// The wrapper is disposed after the native setter returns or fails, so the native string
		// lives only for the call.
		NStringWrapper valueWrapper = new NStringWrapper(value);
		try {
			NResult.check(NBiometricSetFileNameN(getHandle(), valueWrapper.getHandle()));
		} finally {
			valueWrapper.dispose();
		}
	}

	@Override
	public final NSubject getOwner() {
		// Narrows the inherited owner to NSubject; an owner of any other type makes the cast throw
		// ClassCastException.
		return (NSubject) super.getOwner();
	}

	public final NBiometricAttributes getParentObject() {
		HNObjectByReference pValue = new HNObjectByReference();

		NResult.check(NBiometricGetParentObject(getHandle(), pValue));
		HNObject handle = pValue.getValue();
		// The attributes wrapper takes over the reference once handle is cleared; if wrapping
		// throws, the finally block unrefs it.
		try {
			NBiometricAttributes attributes = NObject.fromHandle(handle, NBiometricAttributes.class);
			handle = null;
			return attributes;
		} finally {
			NObject.unref(handle);
		}
	}

	/** Gets the sample buffer. */
	public final NBuffer getSampleBuffer() {
		HNObjectByReference pValue = new HNObjectByReference();

		NResult.check(NBiometricGetSampleBuffer(getHandle(), pValue));
		HNObject handle = pValue.getValue();
		try {
			// Same handoff as getParentObject: handle is nulled once the NBuffer wraps it.
			NBuffer buffer = NObject.fromHandle(handle, NBuffer.class);
			handle = null;
			return buffer;
		} finally {
			NObject.unref(handle);
		}
	}

	/** Gets Id of the session in which this object was captured/created. */
	public final int getSessionId() {
		IntByReference value = new IntByReference();

		NResult.check(NBiometricGetSessionId(getHandle(), value));
		return value.getValue();
	}

	/** Gets status of the capturing. */
	public final NBiometricStatus getStatus() {
		IntByReference pValue = new IntByReference();

		NResult.check(NBiometricGetStatus(getHandle(), pValue));
		return NBiometricStatus.get(pValue.getValue());
	}

	/** Gets whether there are more samples available. */
	public final boolean hasMoreSamples() {
		BooleanByReference pValue = new BooleanByReference();

		NResult.check(NBiometricGetHasMoreSamples(getHandle(), pValue));
		return pValue.getValue();
	}

	public final void setCaptureOptions(EnumSet<NBiometricCaptureOption> options) {
		// NTypes.getValue folds the set back into the integer form that getCaptureOptions unpacks.
		NResult.check(NBiometricSetCaptureOptions(getHandle(), NTypes.getValue(options)));
	}

	public final void setHasMoreSamples(boolean value) {
		NResult.check(NBiometricSetHasMoreSamples(getHandle(), value));
	}

	public final void setSampleBuffer(NBuffer value) {
		NResult.check(NBiometricSetSampleBuffer(getHandle(), NObject.toHandle(value)));
	}

	public final void setSessionId(int value) {
		NResult.check(NBiometricSetSessionId(getHandle(), value));
	}

	public final void setStatus(NBiometricStatus value) {
		// A null status fails with NullPointerException at value.getValue() before any native call
		// is made.
		NResult.check(NBiometricSetStatus(getHandle(), value.getValue()));
	}
}
