/*
 * Copies the three pose angles and their three uncertainties into and out of a 24-byte native
 * block as six back-to-back ints. Each offset is four times the field's place in the list; for
 * example, pitchUncertainty, the fifth field, sits at 16.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANPoseAngles;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANPoseAngles}: yaw at 0, pitch at 4, roll at 8, yawUncertainty at 12, pitchUncertainty at 16, rollUncertainty at 20.
 */
public final class ANPoseAnglesData extends NStructure<ANPoseAngles> {

	public ANPoseAnglesData() {
		super(24);
	}

	@Override
	protected ANPoseAngles doGetObject() {
		ANPoseAngles value = new ANPoseAngles();
		value.yaw = getInt(0);
		value.pitch = getInt(4);
		value.roll = getInt(8);
		value.yawUncertainty = getInt(12);
		value.pitchUncertainty = getInt(16);
		value.rollUncertainty = getInt(20);
		return value;
	}

	@Override
	protected void doSetObject(ANPoseAngles value) {
		setInt(0, value.yaw);
		setInt(4, value.pitch);
		setInt(8, value.roll);
		setInt(12, value.yawUncertainty);
		setInt(16, value.pitchUncertainty);
		setInt(20, value.rollUncertainty);
	}
}
