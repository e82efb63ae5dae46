package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANOcclusion;
import com.pelnenor.biometrics.standards.ANOcclusionOpacity;
import com.pelnenor.biometrics.standards.ANOcclusionType;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANOcclusion}: opacity at 0, type at 4.
 */
public final class ANOcclusionData extends NStructure<ANOcclusion> {

	public ANOcclusionData() {
		super(8);
	}

	@Override
	protected ANOcclusion doGetObject() {
		ANOcclusion value = new ANOcclusion();
		value.opacity = ANOcclusionOpacity.get(getInt(0));
		value.type = ANOcclusionType.get(getInt(4));
		return value;
	}

	@Override
	protected void doSetObject(ANOcclusion value) {
		setInt(0, value.opacity.getValue());
		setInt(4, value.type.getValue());
	}
}
