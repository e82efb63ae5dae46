/*
 * Pairs a certification authority id with a certification scheme and registers the class as a
 * structure type whose native layout is BDIFCertificationBlockData. Both fields are public and
 * mutable, and the constructor stores them as given, so schemeId can be null.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.BDIFCertificationBlockData;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Certification block of a biometric data interchange record.
 */
public final class BDIFCertificationBlock {

	public short authorityId;
	public BDIFCertificationSchemeID schemeId;

	static {
		Native.register(BDIFCertificationBlock.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return BdifCertificationBlockTypeOf(hType);
			}
		}, BDIFCertificationBlock.class, BDIFCertificationBlockData.class);
	}

	public BDIFCertificationBlock(short authorityId, BDIFCertificationSchemeID schemeId) {
		this.authorityId = authorityId;
		this.schemeId = schemeId;
	}

	private static native int BdifCertificationBlockTypeOf(HNObjectByReference hType);
}
