/*
 * Converts an ANApplicationProfile to and from a native block of three string handles:
 * organization, profile name and version. doSetObject wraps each string and has the native create
 * function fill this block. doGetObject reads the handles back at pointer-sized offsets.
 * doDisposeContent releases the block through the native dispose function.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANApplicationProfile;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class ANApplicationProfileData extends NStructure<ANApplicationProfile> {

	static {
		Native.register(ANApplicationProfileData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANApplicationProfileCreateN(HNString organization, HNString profileName, HNString version, ANApplicationProfileData pptr);

	private static native int ANApplicationProfileDispose(Pointer ptr);

	public static void dispose(Pointer ptr) {
		NResult.check(ANApplicationProfileDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected ANApplicationProfile doGetObject() {
		String organization, profileName, version;
		organization = NTypes.toString(new HNString(getPointer(0)));
		profileName = NTypes.toString(new HNString(getPointer(Pointer.SIZE)));
		// Offsets are 0, Pointer.SIZE and 2 × Pointer.SIZE, so the version is at 16 with 8-byte
		// pointers or 8 with 4-byte pointers.
		version = NTypes.toString(new HNString(getPointer(Pointer.SIZE + Pointer.SIZE)));
		return new ANApplicationProfile(organization, profileName, version);
	}

	@Override
	protected void doSetObject(ANApplicationProfile value) {
		// Each of the nested tries disposes its wrapper after the create call returns or throws,
		// so no wrapper outlives this method.
		NStringWrapper organization = new NStringWrapper(value.organization);
		try {
			NStringWrapper profileName = new NStringWrapper(value.profileName);
			try {
				NStringWrapper version = new NStringWrapper(value.version);
				try {
					NResult.check(ANApplicationProfileCreateN(organization.getHandle(), profileName.getHandle(), version.getHandle(), this));
				} finally {
					version.dispose();
				}
			} finally {
				profileName.dispose();
			}
		} finally {
			organization.dispose();
		}
	}

	public ANApplicationProfileData() {
		// Three pointer-sized slots: 24 bytes with 8-byte pointers, 12 with 4-byte pointers.
		super(Pointer.SIZE + Pointer.SIZE + Pointer.SIZE);
	}

}
