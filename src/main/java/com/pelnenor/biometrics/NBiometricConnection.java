/*
 * Wraps a native biometric connection whose owner is read back as a biometric engine, and reads
 * and writes its name as a Java string. The static block binds the native methods and registers
 * the class with NTypeMap. That registration supplies a type-of callback, a wrapper factory and
 * NBiometricEngine.class. The name accessors convert between Java strings and native string
 * handles and release the native side on every path.
 */
package com.pelnenor.biometrics;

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
import com.pelnenor.util.NExpandableObject;
import com.sun.jna.Native;

public class NBiometricConnection extends NExpandableObject {

	static {
		Native.register(NBiometricConnection.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference reference) {
				return NBiometricConnectionTypeOf(reference);
			}
		}, NBiometricConnection.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Wrappers built by this factory from a bare handle are created with owner set to
				// false.
				return new NBiometricConnection(handle, false);
			}
		}, NBiometricEngine.class);
	}

	protected NBiometricConnection(HNObject handle, boolean owner) {
		super(handle, owner);
	}

	@Override
	public final NBiometricEngine getOwner() {
		// Narrows the inherited owner; if it is not an engine, the cast throws ClassCastException.
		return (NBiometricEngine) super.getOwner();
	}

	private static native int NBiometricConnectionSetNameN(HNObject handle, HNString name);

	public final void setName(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			NResult.check(NBiometricConnectionSetNameN(getHandle(), nName.getHandle()));
		} finally {
			// Disposing in finally releases the native copy of the name whether or not the native
			// call failed.
			nName.dispose();
		}
	}

	private static native int NBiometricConnectionGetName(HNObject handle, HNStringByReference name);

	public final String getName() {
		HNStringByReference name = new HNStringByReference();
		// The status is checked before the try, so a failed call frees no string handle.
		NResult.check(NBiometricConnectionGetName(getHandle(), name));
		try {
			return NTypes.toString(name.getValue());
		} finally {
			// Runs even if conversion throws, so the native string returned by the call is
			// released exactly once.
			NTypes.free(name.getValue());
		}
	}

	private static native int NBiometricConnectionTypeOf(HNObjectByReference type);

	public static NType nativeTypeOf() {
		HNObjectByReference typeHandle = new HNObjectByReference();
		NResult.check(NBiometricConnectionTypeOf(typeHandle));
		HNObject hType = typeHandle.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership passed to the wrapper; release the handle only on failure
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

}
