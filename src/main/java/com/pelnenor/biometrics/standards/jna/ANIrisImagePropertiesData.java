/*
 * Copies ANIrisImageProperties to and from a 16-byte native structure of three integer codes,
 * reading and writing them directly: horizontal and vertical BDIFIrisOrientation at 0 and 4, and a
 * BDIFIrisScanType at 8.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.ANIrisImageProperties;
import com.pelnenor.biometrics.standards.BDIFIrisOrientation;
import com.pelnenor.biometrics.standards.BDIFIrisScanType;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link ANIrisImageProperties}: horzOrientation at 0, vertOrientation at 4, scanType at 8.
 */
public final class ANIrisImagePropertiesData extends NStructure<ANIrisImageProperties> {

	public ANIrisImagePropertiesData() {
		// Only the first 12 of the 16 bytes are used.
		super(16);
	}

	@Override
	protected ANIrisImageProperties doGetObject() {
		ANIrisImageProperties value = new ANIrisImageProperties();
		value.horzOrientation = BDIFIrisOrientation.get(getInt(0));
		value.vertOrientation = BDIFIrisOrientation.get(getInt(4));
		value.scanType = BDIFIrisScanType.get(getInt(8));
		return value;
	}

	@Override
	protected void doSetObject(ANIrisImageProperties value) {
		// All three enum fields must be non-null before writing.
		setInt(0, value.horzOrientation.getValue());
		setInt(4, value.vertOrientation.getValue());
		setInt(8, value.scanType.getValue());
	}
}
