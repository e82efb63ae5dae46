/*
 * Converts between a Java biographic data element and a 24-byte native structure. Writing builds
 * native strings for name and dbColumn and has native code fill this structure. Reading turns the
 * two string handles at offsets 0 and 8 back into Java strings and maps the int at 16 through
 * NDBType.get. Disposal hands the structure's memory to the native dispose call.
 */
package com.pelnenor.biometrics.jna;

import com.pelnenor.biometrics.NBiographicDataElement;
import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.NDBType;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link NBiographicDataElement}: name at 0, dbColumn at 8, dbType at 16.
 */
public final class NBiographicDataElementData extends NStructure<NBiographicDataElement> {

	static {
		Native.register(NBiographicDataElementData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int NBiographicDataElementCreateN(HNString name, HNString dbColumn, int dbType, NBiographicDataElementData pData);
	private static native int NBiographicDataElementDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(NBiographicDataElementDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		// Passes this structure itself as the Pointer, so its own native content is disposed.
		dispose(this);
	}

	public NBiographicDataElementData() {
		super(24);
	}

	@Override
	protected NBiographicDataElement doGetObject() {
		// Reads name, dbColumn and dbType in the order the constructor takes them; the string
		// handles are wrapped as HNString only to be converted to Java strings.
		return new NBiographicDataElement(NTypes.toString(new HNString(getPointer(0))), NTypes.toString(new HNString(getPointer(8))), NDBType.get(getInt(16)));
	}

	@Override
	protected void doSetObject(NBiographicDataElement value) {
		// The nested finally blocks dispose dbColumn first and then name. Each wrapper is disposed
		// even when a later step throws.
		NStringWrapper name = new NStringWrapper(value.name);
		try {
			NStringWrapper dbColumn = new NStringWrapper(value.dbColumn);
			try {
				// A null dbType throws at getValue before the native call, and the finally blocks
				// still dispose both string wrappers.
				NResult.check(NBiographicDataElementCreateN(name.getHandle(), dbColumn.getHandle(), value.dbType.getValue(), this));
			} finally {
				dbColumn.dispose();
			}
		} finally {
			name.dispose();
		}
	}
}
