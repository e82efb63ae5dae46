/*
 * Static wrappers over the licensing library's licence calls. Each method wraps its string
 * arguments in NStringWrapper handles and calls the native. It converts any returned string handle
 * to a Java String and frees the handle. The argument handles are disposed in finally blocks, so
 * they are released even when the call fails. Results pass through check, which lets IOExceptions
 * out as declared and turns other checked errors into RuntimeExceptions.
 */
package com.pelnenor.licensing;

import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.io.IOException;

/**
 * Licence activation and release. A licensing service that cannot be reached fails with an
 * IOException.
 */
public final class NLicense {

	static {
		Native.register(NLicense.class, NLicensing.NATIVE_LIBRARY);
	}

	private NLicense() {
	}

	private static native int NLicenseGenerateIDN(HNString hSerialNumber, HNStringByReference phId);

	private static native int NLicenseActivateOnlineN(HNString hId, HNStringByReference phLicense);

	private static native int NLicenseGenerateDeactivationIDForLicenseN(HNString hLicense, HNStringByReference phId);

	private static native int NLicenseDeactivateOnlineWithIDN(HNString hLicense, HNString hId);

	private static native int NLicenseReleaseComponentsN(HNString hComponents);

	private static void check(int result) throws IOException {
		// Order matters. checkUnchecked throws runtime errors and Errors first, checkIO then
		// rethrows an IOException as declared, and checkAll wraps any other checked throwable. A
		// non-negative result reaches each step as null and passes through.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
	}

	private static String toString(HNStringByReference phValue) {
		// The handle is freed in finally, so the native string is released even if the conversion
		// throws.
		HNString hValue = phValue.getValue();
		try {
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	public static String generateID(String serialNumber) throws IOException {
		NStringWrapper hSerialNumber = new NStringWrapper(serialNumber);
		try {
			HNStringByReference phId = new HNStringByReference();
			check(NLicenseGenerateIDN(hSerialNumber.getHandle(), phId));
			return toString(phId);
		} finally {
			hSerialNumber.dispose();
		}
	}

	/**
	 * Returns the licence content for the id.
	 */
	public static String activateOnline(String id) throws IOException {
		NStringWrapper hId = new NStringWrapper(id);
		try {
			HNStringByReference phLicense = new HNStringByReference();
			check(NLicenseActivateOnlineN(hId.getHandle(), phLicense));
			return toString(phLicense);
		} finally {
			hId.dispose();
		}
	}

	public static String generateDeactivationIDForLicense(String license) throws IOException {
		NStringWrapper hLicense = new NStringWrapper(license);
		try {
			HNStringByReference phId = new HNStringByReference();
			check(NLicenseGenerateDeactivationIDForLicenseN(hLicense.getHandle(), phId));
			return toString(phId);
		} finally {
			hLicense.dispose();
		}
	}

	public static void deactivateOnlineWithID(String license, String id) throws IOException {
		NStringWrapper hLicense = new NStringWrapper(license);
		try {
			// Nested try blocks: hId is created only after hLicense exists, and each has its own
			// finally. A failure while creating hId therefore still disposes hLicense.
			NStringWrapper hId = new NStringWrapper(id);
			try {
				check(NLicenseDeactivateOnlineWithIDN(hLicense.getHandle(), hId.getHandle()));
			} finally {
				hId.dispose();
			}
		} finally {
			hLicense.dispose();
		}
	}

	/**
	 * Gives back the licences obtained for the named components (comma separated).
	 */
	public static void releaseComponents(String components) throws IOException {
		NStringWrapper hComponents = new NStringWrapper(components);
		try {
			check(NLicenseReleaseComponentsN(hComponents.getHandle()));
		} finally {
			hComponents.dispose();
		}
	}
}
