/*
 * Fills and reads the native ANOFRS record, which holds its two strings as native string handles.
 * doSetObject wraps the Java strings and lets the native create function fill this structure, then
 * releases the wrappers. doGetObject turns the stored handles back into Java strings.
 * doDisposeContent passes the memory to the native dispose routine that pairs with that create
 * call.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANFPMinutiaeMethod;
import com.pelnenor.biometrics.standards.ANOFRS;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANOFRS}: name at 0, method at 8, equipment at 16.
 */
public final class ANOFRSData extends NStructure<ANOFRS> {

	static {
		// JNA direct mapping binds the private static native methods below to the biometrics
		// library when the class loads.
		Native.register(ANOFRSData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANOfrsCreateN(HNString name, int method, HNString equipment, ANOFRSData pData);
	private static native int ANOfrsDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(ANOfrsDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	public ANOFRSData() {
		super(24);
	}

	@Override
	protected ANOFRS doGetObject() {
		ANOFRS value = new ANOFRS();
		// The handle is only read here, not freed; it stays in the structure until
		// doDisposeContent.
		value.name = NTypes.toString(new HNString(getPointer(0)));
		value.method = ANFPMinutiaeMethod.get(getInt(8));
		value.equipment = NTypes.toString(new HNString(getPointer(16)));
		return value;
	}

	@Override
	protected void doSetObject(ANOFRS value) {
		// The nested try blocks dispose each wrapper whether a later wrapper, the native call or
		// the result check fails; equipment is released before name.
		NStringWrapper name = new NStringWrapper(value.name);
		try {
			NStringWrapper equipment = new NStringWrapper(value.equipment);
			try {
				NResult.check(ANOfrsCreateN(name.getHandle(), value.method.getValue(), equipment.getHandle(), this));
			} finally {
				equipment.dispose();
			}
		} finally {
			name.dispose();
		}
	}
}
