/*
 * Copies ANDomain, a name and a version string, to and from a 16-byte native structure holding two
 * string handles at 0 and 8. Writing wraps both strings and lets the native CreateN fill the
 * structure. doDisposeContent then hands the structure to the native Dispose to release the
 * strings it holds.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANDomain;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANDomain}: name at 0, version at 8.
 */
public final class ANDomainData extends NStructure<ANDomain> {

	static {
		Native.register(ANDomainData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANDomainCreateN(HNString name, HNString version, ANDomainData pData);
	private static native int ANDomainDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(ANDomainDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	public ANDomainData() {
		super(16);
	}

	@Override
	protected ANDomain doGetObject() {
		ANDomain value = new ANDomain();
		value.name = NTypes.toString(new HNString(getPointer(0)));
		value.version = NTypes.toString(new HNString(getPointer(8)));
		return value;
	}

	@Override
	protected void doSetObject(ANDomain value) {
		// name is wrapped first and disposed last; the nesting releases each wrapper already made
		// if a later step throws.
		NStringWrapper name = new NStringWrapper(value.name);
		try {
			NStringWrapper version = new NStringWrapper(value.version);
			try {
				NResult.check(ANDomainCreateN(name.getHandle(), version.getHandle(), this));
			} finally {
				version.dispose();
			}
		} finally {
			name.dispose();
		}
	}
}
