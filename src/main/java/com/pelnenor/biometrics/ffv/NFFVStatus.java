/*
 * Lists the status codes that enroll and verify return, each tied to its native int value, and
 * registers the enum with NTypeMap. A lookup map built from these values lets get turn a raw
 * native status int into a constant.
 */
package com.pelnenor.biometrics.ffv;

import com.pelnenor.biometrics.client.NBiometricClient;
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

public enum NFFVStatus implements NEnum {

	/**
	 * Each argument is the native code itself; the codes are not contiguous, so ordinal() cannot
	 * stand in for getValue().
	 */
	NONE(0),

	TEMPLATE_CREATED(1),

	NO_SCANNER(2),

	SCANNER_TIMEOUT(3),

	USER_CANCELLED(4),

	/**
	 * Code 100, not 5, so get(100) returns this constant.
	 */
	QUALITY_CHECK_FAILED(100);

	// ===========================================================
	// Private static fields
	// ===========================================================

	private static final Map<Integer, NFFVStatus> lookup = NTypes.getEnumMap(NFFVStatus.class);

	// ===========================================================
	// Native methods
	// ===========================================================

	static {
		// Enum constants are built before this block runs, so the lookup map above already
		// contains all of them by the time the natives are bound.
		Native.register(NFFVStatus.class, NBiometricClient.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typePtr) {
				return NffvStatusTypeOf(typePtr);
			}
		}, NFFVStatus.class);
	}

	private static native int NffvStatusTypeOf(HNObjectByReference typePtr);

	// ===========================================================
	// Constructors
	// ===========================================================

	private NFFVStatus(int value) {
		// value is set only here, so each constant's code stays fixed after construction.
		this.value = value;
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference ptr = new HNObjectByReference();
		NResult.check(NffvStatusTypeOf(ptr));
		HNObject hValue = ptr.getValue();
		try {
			// The NType takes over the type handle, and hValue is nulled so the finally block does
			// not unref it.
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Ownership passed to the returned object
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	// ===========================================================
	// Private fields
	// ===========================================================

	private int value;

	// ===========================================================
	// Public methods
	// ===========================================================

	@Override
	public int getValue() {
		return value;
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NFFVStatus get(int value) {
		// Looks the code up in the map built from getValue(), for example get(3) returns
		// SCANNER_TIMEOUT.
		return NTypes.getEnum(value, lookup);
	}
}
