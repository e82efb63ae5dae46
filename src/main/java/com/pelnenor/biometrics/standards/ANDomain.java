package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANDomainData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Domain name and version.
 */
public final class ANDomain {

	/**
	 * Domain Name.
	 * Identifies the source standard against which an implementation claims conformity.
	 */
	public String name;
	/**
	 * Domain Version.
	 * Version of the standard against which the record is formatted.
	 */
	public String version;

	static {
		// Binds ANDomainTypeOf during class initialization, before the structure callback can run.
		Native.register(ANDomain.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the class together with ANDomainData and a deferred native type lookup.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANDomainTypeOf(phType);
			}
		}, ANDomain.class, ANDomainData.class);
	}

	public ANDomain() {
		// Both name and version start null. Nothing here requires them to be set before use.
		this(null, null);
	}

	/**
	 * Strings are stored as given, with no length or null checks.
	 */
	public ANDomain(String name, String version) {
		this.name = name;
		this.version = version;
	}

	private static native int ANDomainTypeOf(HNObjectByReference phType);

	/**
	 * Gets the native type of this type.
	 * @return the native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		int result = ANDomainTypeOf(phType);
		NResult.check(result);
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hType = null;
			return type;
		} finally {
			// hType is null after a successful hand-off, so only a handle that was not taken over
			// reaches this call.
			NObject.unref(hType);
		}
	}
}
