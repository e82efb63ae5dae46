/*
 * Holds three codes describing a subject as a mutable Java value that NTypeMap pairs with the
 * native structure layout ANSubjectConditionData. The no-argument constructor sets each code to
 * the constant whose integer is 0, while the other constructor stores its arguments as given, with
 * no null check. nativeTypeOf and the static registration both rely on the same native type
 * function.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANSubjectConditionData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANSubjectCondition {

	/**
	 * Public and mutable, so a caller may change any code after construction.
	 */
	public ANSubjectStatusCode subjectStatusCode;
	public ANSubjectBodyStatusCode subjectBodyStatusCode;
	public ANSubjectBodyClassCode subjectBodyClassCode;

	/**
	 * Each default is the zero-valued constant of its enum: UNKNOWN, UNSPECIFIED and UNSPECIFIED.
	 */
	public ANSubjectCondition() {
		subjectStatusCode = ANSubjectStatusCode.UNKNOWN;
		subjectBodyStatusCode = ANSubjectBodyStatusCode.UNSPECIFIED;
		subjectBodyClassCode = ANSubjectBodyClassCode.UNSPECIFIED;
	}

	public ANSubjectCondition(ANSubjectStatusCode subjectStatusCode, ANSubjectBodyStatusCode subjectBodyStatusCode, ANSubjectBodyClassCode subjectBodyClassCode) {
		this.subjectStatusCode = subjectStatusCode;
		this.subjectBodyStatusCode = subjectBodyStatusCode;
		this.subjectBodyClassCode = subjectBodyClassCode;
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(ANSubjectConditionTypeOf(hValue));
		HNObject hType = hValue.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// the returned type now owns the handle
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	private static native int ANSubjectConditionTypeOf(HNObjectByReference type);

	static {
		Native.register(ANSubjectCondition.class, NBiometrics.NATIVE_LIBRARY);
		// Registered as a structure, linking this class to ANSubjectConditionData so conversion to
		// and from the native layout can find it.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return ANSubjectConditionTypeOf(typeRef);
			}

		}, ANSubjectCondition.class, ANSubjectConditionData.class);
	}

}
