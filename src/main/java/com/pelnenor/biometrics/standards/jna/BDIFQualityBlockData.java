/*
 * Copies a quality block into and out of an 8-byte native block. The score is one byte, byte 1 is
 * unused, and the vendor and algorithm ids follow as shorts. Java bytes are signed, so a native
 * score of 0xFF reads back as -1.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.BDIFQualityBlock;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link BDIFQualityBlock}: qualityScore at 0, qualityAlgorithmVendorId at 2, qualityAlgorithmId at 4.
 */
public final class BDIFQualityBlockData extends NStructure<BDIFQualityBlock> {

	public BDIFQualityBlockData() {
		super(8);
	}

	@Override
	protected BDIFQualityBlock doGetObject() {
		BDIFQualityBlock value = new BDIFQualityBlock();
		value.qualityScore = getByte(0);
		value.qualityAlgorithmVendorId = getShort(2);
		value.qualityAlgorithmId = getShort(4);
		return value;
	}

	@Override
	protected void doSetObject(BDIFQualityBlock value) {
		setByte(0, value.qualityScore);
		setShort(2, value.qualityAlgorithmVendorId);
		setShort(4, value.qualityAlgorithmId);
	}
}
