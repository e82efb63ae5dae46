/*
 * Converts a CBEFFTimeInterval's two dates to and from native long values through NTypes. The same
 * false flag is passed in every direction, so a write followed by a read uses one convention.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.CBEFFTimeInterval;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NTypes;

/**
 * Native form of {@link CBEFFTimeInterval}: from at 0, to at 8.
 */
public final class CBEFFTimeIntervalData extends NStructure<CBEFFTimeInterval> {

	public CBEFFTimeIntervalData() {
		super(16);
	}

	@Override
	protected CBEFFTimeInterval doGetObject() {
		return new CBEFFTimeInterval(NTypes.toDate(getLong(0), false), NTypes.toDate(getLong(8), false));
	}

	@Override
	protected void doSetObject(CBEFFTimeInterval value) {
		setLong(0, NTypes.toNativeDate(value.getFrom(), false));
		setLong(8, NTypes.toNativeDate(value.getTo(), false));
	}
}
