/*
 * Plain Java value holding a quality score with its algorithm vendor and algorithm identifiers; it
 * owns no native handle. Text conversion copies the fields into a BDIFQualityBlockData structure,
 * passes it with an optional separator to the native library, and turns the native string it
 * returns into a Java String. The static block binds the native methods and registers this class
 * with NTypeMap together with BDIFQualityBlockData, so the native type maps to both the value
 * class and its structure form.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.BDIFQualityBlockData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

public final class BDIFQualityBlock {

	/**
	 * Fields are public and mutable; toString copies their current values into native form on each
	 * call, so later changes show up in the next result.
	 */
	public byte qualityScore;
	public short qualityAlgorithmVendorId;
	public short qualityAlgorithmId;

	private static native int BdifQualityBlockToStringN(BDIFQualityBlockData obj, HNString outString,
			HNStringByReference str);

	private static native int BdifQualityBlockTypeOf(HNObjectByReference typeRef);

	public BDIFQualityBlock() {
		this((byte) 0, (short) 0, (short) 0);
	}

	public BDIFQualityBlock(byte qualityScore, short qualityAlgorithmVendorId, short qualityAlgorithmId) {
		super();
		this.qualityScore = qualityScore;
		this.qualityAlgorithmVendorId = qualityAlgorithmVendorId;
		this.qualityAlgorithmId = qualityAlgorithmId;
	}

	public static NType nativeTypeOf() {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(BdifQualityBlockTypeOf(handleRef));
		HNObject ptr = handleRef.getValue();
		try {
			NType type = NObject.fromHandle(ptr, true, true, NType.class);
			// the handle is now owned by the returned type
			ptr = null;
			return type;
		} finally {
			NObject.unref(ptr);
		}
	}

	@Override
	public String toString() {
		// Passes a null separator straight to the native call; how null is formatted is decided
		// there.
		return toString(null);
	}

	/**
	 * Resources are released in reverse order of creation by nested finally blocks: the native
	 * string is freed after it is copied into a Java String, then the structure and the separator
	 * wrapper are disposed, even when NResult.check throws.
	 */
	public final String toString(String separator) {
		NStringWrapper wseparator = new NStringWrapper(separator);
		try {
			BDIFQualityBlockData staticObj = new BDIFQualityBlockData();
			try {
				staticObj.setObject(this);
				HNStringByReference strRef = new HNStringByReference();
				NResult.check(BdifQualityBlockToStringN(staticObj, wseparator.getHandle(), strRef));
				HNString str = strRef.getValue();
				try {
					return NTypes.toString(str);
				} finally {
					NTypes.free(str);
				}
			} finally {
				staticObj.dispose();
			}
		} finally {
			wseparator.dispose();
		}
	}

	static {
		Native.register(BDIFQualityBlock.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				return BdifQualityBlockTypeOf(typeRef);
			}
		}, BDIFQualityBlock.class, BDIFQualityBlockData.class);
		Native.register(BDIFQualityBlock.class, NBiometrics.NATIVE_LIBRARY);
	}

}
