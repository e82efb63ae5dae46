/*
 * Converts an ANCharset to and from a native block holding an int index and two string handles,
 * name and version. doSetObject passes the index and the wrapped strings to the native create
 * function, which fills this block. doGetObject reads them back by offset. doDisposeContent
 * releases the block through the native dispose function.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANCharset;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class ANCharsetData extends NStructure<ANCharset> {

	static {
		Native.register(ANCharsetData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANCharsetCreateN(int index, HNString name, HNString version, ANCharsetData pCharset);

	private static native int ANCharsetDispose(Pointer pCharset);

	public static void dispose(Pointer ptr) {
		NResult.check(ANCharsetDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected ANCharset doGetObject() {
		int index;
		String name, version;
		index = getInt(0);
		// the leading int is padded to pointer size
		name = NTypes.toString(new HNString(getPointer(Pointer.SIZE)));
		// With 8-byte pointers, name is at 8 and version at 16; with 4-byte pointers they are at 4
		// and 8.
		version = NTypes.toString(new HNString(getPointer(Pointer.SIZE + Pointer.SIZE)));
		return new ANCharset(index, name, version);
	}

	@Override
	protected void doSetObject(ANCharset value) {
		// The index is passed as a plain int; only the two strings need wrappers, and both are
		// disposed in the finally blocks whether or not the create call throws.
		NStringWrapper name = new NStringWrapper(value.name);
		try {
			NStringWrapper version = new NStringWrapper(value.version);
			try {
				NResult.check(ANCharsetCreateN(value.index, name.getHandle(), version.getHandle(), this));
			} finally {
				version.dispose();
			}
		} finally {
			name.dispose();
		}
	}

	public ANCharsetData() {
		// Three slots: 24 bytes with 8-byte pointers, 12 with 4-byte pointers.
		super(Pointer.SIZE + Pointer.SIZE + Pointer.SIZE);
	}

}
