/*
 * Wraps a native matching-result object and exposes its connection, id, details, score and subject
 * as Java values. Every getter calls a native function through JNA, passes the returned status to
 * NResult.check, and then reads what the native side wrote into a by-reference holder. Object
 * results are turned into Java wrappers with fromHandle, and the handle is released in a finally
 * block only when wrapping fails. The static initializer binds the native methods and registers
 * this class with NTypeMap before any instance is built.
 */
package com.pelnenor.biometrics;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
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

public final class NMatchingResult extends NObject {

	static {
		// Binds every static native method declared here to the NBiometrics library; running it in
		// the static initializer means the binding exists before any native call in this class.
		Native.register(NMatchingResult.class, NBiometrics.NATIVE_LIBRARY);
		// Registers a native type query and a factory with NTypeMap, so a native handle can be
		// turned into an NMatchingResult wrapper.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phValue) {
				return NMatchingResultTypeOf(phValue);
			}
		}, NMatchingResult.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject hHandle) {
				// Passes false for claimHandle; NObject.fromHandle, which calls this, then
				// claims the handle.
				return new NMatchingResult(hHandle, false);
			}
		}, NSubject.class, NMatchingDetails.class, NBiometricConnection.class);
	}

	private NMatchingResult(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NMatchingResultTypeOf(HNObjectByReference phType);

	/**
	 * Returns the native type descriptor for matching results, wrapped as an NType.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NMatchingResultTypeOf(phType));
		HNObject typeHandle = phType.getValue();
		try {
			NType value = fromHandle(typeHandle, true, true, NType.class);
			// Ownership passed to the wrapper; only release the handle on failure
			typeHandle = null;
			return value;
		} finally {
			unref(typeHandle);
		}
	}

	private static native int NMatchingResultGetConnection(HNObject hHandle, HNObjectByReference phConnection);

	public NBiometricConnection getConnection() {
		HNObjectByReference phConnection = new HNObjectByReference();
		NResult.check(NMatchingResultGetConnection(getHandle(), phConnection));
		HNObject valueHandle = phConnection.getValue();
		try {
			NBiometricConnection value = fromHandle(valueHandle, true, true, NBiometricConnection.class);
			// Clearing the local after a successful wrap stops the finally block from releasing a
			// handle the returned wrapper now holds.
			valueHandle = null;
			return value;
		} finally {
			unref(valueHandle);
		}
	}

	private static native int NMatchingResultGetId(HNObject hHandle, HNStringByReference phId);

	/**
	 * The native string is freed in finally after NTypes.toString has run, so it is released even
	 * when that conversion throws.
	 */
	public String getId() {
		HNStringByReference pId = new HNStringByReference();
		NResult.check(NMatchingResultGetId(getHandle(), pId));
		try {
			return NTypes.toString(pId.getValue());
		} finally {
			NTypes.free(pId.getValue());
		}
	}

	private static native int NMatchingResultGetMatchingDetails(HNObject hHandle, HNObjectByReference phDetails);

	public NMatchingDetails getMatchingDetails() {
		HNObjectByReference phDetails = new HNObjectByReference();
		NResult.check(NMatchingResultGetMatchingDetails(getHandle(), phDetails));
		HNObject valueHandle = phDetails.getValue();
		try {
			NMatchingDetails value = fromHandle(valueHandle, true, true, NMatchingDetails.class);
			valueHandle = null;
			return value;
		} finally {
			unref(valueHandle);
		}
	}

	private static native int NMatchingResultGetMatchingDetailsBuffer(HNObject hHandle,
			HNObjectByReference phBuffer);

	/**
	 * Uses a separate native call to return the matching details as an NBuffer instead of an
	 * NMatchingDetails object.
	 */
	public NBuffer getMatchingDetailsBuffer() {
		HNObjectByReference phBuffer = new HNObjectByReference();
		NResult.check(NMatchingResultGetMatchingDetailsBuffer(getHandle(), phBuffer));
		HNObject valueHandle = phBuffer.getValue();
		try {
			NBuffer value = fromHandle(valueHandle, true, true, NBuffer.class);
			valueHandle = null;
			return value;
		} finally {
			unref(valueHandle);
		}
	}

	/**
	 * Narrows the inherited owner to NSubject; a null owner passes through, while an owner of any
	 * other type makes the cast throw ClassCastException.
	 */
	@Override
	public final NSubject getOwner() {
		return (NSubject) super.getOwner();
	}

	private static native int NMatchingResultGetScore(HNObject hHandle, IntByReference pScore);

	/**
	 * The score comes back as a plain int, so no handle has to be wrapped or released.
	 */
	public int getScore() {
		IntByReference pScore = new IntByReference();
		NResult.check(NMatchingResultGetScore(getHandle(), pScore));
		return pScore.getValue();
	}

	private static native int NMatchingResultGetSubject(HNObject hHandle, HNObjectByReference phSubject);

	/**
	 * Wraps the subject handle the same way, releasing it only if fromHandle fails.
	 */
	public NSubject getSubject() {
		HNObjectByReference phSubject = new HNObjectByReference();
		NResult.check(NMatchingResultGetSubject(getHandle(), phSubject));
		HNObject valueHandle = phSubject.getValue();
		try {
			NSubject value = fromHandle(valueHandle, true, true, NSubject.class);
			valueHandle = null;
			return value;
		} finally {
			unref(valueHandle);
		}
	}
}
