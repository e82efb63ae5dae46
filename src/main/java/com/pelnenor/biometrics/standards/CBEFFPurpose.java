package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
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

/**
 * Integral identifier value indicating the purpose for which data records would normally be created. The purpose may have
 * integrity restrictions regarding which data records should be used further. For example, there may exist data records of
 * a biometric type that are deemed suitable for verification and not suitable for enrollment.
 */
public enum CBEFFPurpose implements NEnum {

	/**
	 * Indicates an invalid or empty object.
	 */
	NO_INFORMATION_GIVEN(0),
	/**
	 * Indicates the data records are to be used for the purpose of verification.
	 */
	VERIFY(1),
	/**
	 * Indicates the data records are to be used for the purpose of identification.
	 */
	IDENTIFY(2),
	/**
	 * Indicates the data records are to be used for the purpose of enrollment.
	 */
	ENROLL(3),
	/**
	 * Indicates the data records are to be used for enrollment for verification only.
	 */
	ENROLL_FOR_VERIFICATION_ONLY(4),
	/**
	 * Indicates the data records are to be used for enrollment for identification only.
	 */
	ENROLL_FOR_IDENTIFICATION_ONLY(5),
	/**
	 * Indicates the data records are to be used for audit.
	 */
	AUDIT(5);

	/**
	 * Enum constants are initialized before this field, so the map sees every constant when it is
	 * built.
	 */
	private static final Map<Integer, CBEFFPurpose> lookup = NTypes.getEnumMap(CBEFFPurpose.class);

	static {
		// Registration has to come before any call to CbeffPurposeTypeOf, and the static block
		// ensures that order.
		Native.register(CBEFFPurpose.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference refCertOpType) {
				return CbeffPurposeTypeOf(refCertOpType);
			}
		}, CBEFFPurpose.class);
	}

	/**
	 * Resolves a native integer value through the lookup map rather than by ordinal.
	 */
	public static CBEFFPurpose get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private static native int CbeffPurposeTypeOf(HNObjectByReference refCbeffPurposeType);

	public static NType nativeTypeOf() {
		HNObjectByReference refType = new HNObjectByReference();
		// The result code is checked before the handle is read from refType.
		NResult.check(CbeffPurposeTypeOf(refType));

		HNObject handle = refType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle passes to the returned object
			handle = null;
			return type;
		} finally {
			// Runs on both paths. Only a handle that was not handed over to the returned NType is
			// released here.
			NObject.unref(handle);
		}
	}

	private int value;

	private CBEFFPurpose(int value) {
		this.value = value;
	}

	/**
	 * Gets the value as an int.
	 */
	@Override
	public int getValue() {
		return value;
	}
}
