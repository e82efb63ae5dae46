/*
 * Copies the three subject condition codes into and out of a 16-byte native block as int enum
 * codes, leaving bytes 12–15 unused. doGetObject maps each int back through its enum's get.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANSubjectBodyClassCode;
import com.pelnenor.biometrics.standards.ANSubjectBodyStatusCode;
import com.pelnenor.biometrics.standards.ANSubjectCondition;
import com.pelnenor.biometrics.standards.ANSubjectStatusCode;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANSubjectCondition}: subjectStatusCode at 0, subjectBodyStatusCode at 4, subjectBodyClassCode at 8.
 */
public final class ANSubjectConditionData extends NStructure<ANSubjectCondition> {

	public ANSubjectConditionData() {
		super(16);
	}

	@Override
	protected ANSubjectCondition doGetObject() {
		ANSubjectCondition value = new ANSubjectCondition();
		value.subjectStatusCode = ANSubjectStatusCode.get(getInt(0));
		value.subjectBodyStatusCode = ANSubjectBodyStatusCode.get(getInt(4));
		value.subjectBodyClassCode = ANSubjectBodyClassCode.get(getInt(8));
		return value;
	}

	@Override
	protected void doSetObject(ANSubjectCondition value) {
		// All three enum fields must be non-null, since getValue() is called on each. A null later
		// field throws only after the earlier ones have already been written.
		setInt(0, value.subjectStatusCode.getValue());
		setInt(4, value.subjectBodyStatusCode.getValue());
		setInt(8, value.subjectBodyClassCode.getValue());
	}
}
