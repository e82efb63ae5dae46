/*
 * Converts ANAgencyNames to and from a native block of two string handles. The destination agency
 * is at offset 0 and the originating agency at Pointer.SIZE. doSetObject wraps both strings and
 * has the native create function fill this block. doGetObject reads the handles back.
 * doDisposeContent hands the block to the native dispose function.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANAgencyNames;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class ANAgencyNamesData extends NStructure<ANAgencyNames> {

	static {
		Native.register(ANAgencyNamesData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANAgencyNamesCreateN(HNString destinationAgency, HNString originatingAgency, ANAgencyNamesData pptr);

	private static native int ANAgencyNamesDispose(Pointer ptr);

	public static void dispose(Pointer ptr) {
		NResult.check(ANAgencyNamesDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected ANAgencyNames doGetObject() {
		String destinationAgency, originatingAgency;
		destinationAgency = NTypes.toString(new HNString(getPointer(0)));
		// The second handle starts one pointer later: at 8 with 8-byte pointers, or 4 with 4-byte
		// pointers.
		originatingAgency = NTypes.toString(new HNString(getPointer(Pointer.SIZE)));
		return new ANAgencyNames(destinationAgency, originatingAgency);
	}

	@Override
	protected void doSetObject(ANAgencyNames value) {
		// In the nested tries, each wrapper is disposed after the create call, or on any throw,
		// with the inner one first.
		NStringWrapper destinationAgency = new NStringWrapper(value.destinationAgency);
		try {
			NStringWrapper originatingAgency = new NStringWrapper(value.originatingAgency);
			try {
				NResult.check(ANAgencyNamesCreateN(destinationAgency.getHandle(), originatingAgency.getHandle(), this));
			} finally {
				originatingAgency.dispose();
			}
		} finally {
			destinationAgency.dispose();
		}
	}

	public ANAgencyNamesData() {
		// Two pointer-sized slots: 16 bytes with 8-byte pointers, 8 with 4-byte pointers.
		super(Pointer.SIZE + Pointer.SIZE);
	}

}
