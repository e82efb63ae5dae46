/*
 * Copies a certification block into and out of an 8-byte native block. The authority id is a
 * short, two bytes are left unused, and the scheme enum follows as its int code. doSetObject
 * requires a non-null schemeId.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.BDIFCertificationBlock;
import com.pelnenor.biometrics.standards.BDIFCertificationSchemeID;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link BDIFCertificationBlock}: authorityId at 0, schemeId at 4.
 */
public final class BDIFCertificationBlockData extends NStructure<BDIFCertificationBlock> {

	public BDIFCertificationBlockData() {
		super(8);
	}

	@Override
	protected BDIFCertificationBlock doGetObject() {
		return new BDIFCertificationBlock(getShort(0), BDIFCertificationSchemeID.get(getInt(4)));
	}

	@Override
	protected void doSetObject(BDIFCertificationBlock value) {
		setShort(0, value.authorityId);
		setInt(4, value.schemeId.getValue());
	}
}
