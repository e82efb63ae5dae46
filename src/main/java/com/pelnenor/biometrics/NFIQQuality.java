package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Implements NIST's NFIQ (NIST Fingerprint Image Quality) quality scores.
 * <p>
 * The quality of input fingerprint images is often a major factor in the performance of fingerprint-based biometric systems.
 * The NFIQ algorithms developed by NIST Image Group generate a five-level score from fingerprint image.
 * 
 * <table border="1" cellspacing="0" cellpadding="2">
 * <tr align="left" bgcolor="#FFFACD">
 * <td><strong>Field Name</strong></td>
 * <td><strong>Type</strong></td>
 * <td><strong>Description</strong></td>
 * </tr>
 * <tr>
 * <td>{@code POOR}</td>
 * <td>Integer(5)</td>
 * <td><small>The lowest level of fingerprint image quality</small></td>
 * </tr>
 * <tr>
 * <td>{@code FAIR}</td>
 * <td>Integer(4)</td>
 * <td><small>Fair fingerprint image quality</small></td>
 * </tr>
 * <tr>
 * <td>{@code GOOD}</td>
 * <td>Integer(3)</td>
 * <td><small>Good fingerprint image quality</small></td>
 * </tr>
 * <tr>
 * <td>{@code VERY_GOOD}</td>
 * <td>Integer(2)</td>
 * <td><small>Very good fingerprint image quality</small></td>
 * </tr>
 * <tr>
 * <td>{@code EXCELLENT}</td>
 * <td>Integer(1)</td>
 * <td><small>The highest level of fingerprint image quality</small></td>
 * </tr>
 * <tr>
 * <td>{@code UNKNOWN}</td>
 * <td>Integer(0)</td>
 * <td><small>The quality of fingerprint is unknown</small></td>
 * </tr>
 * </table>
 */
public enum NFIQQuality implements NEnum {

	/**
	 * Lower numbers mean better quality, from POOR at 5 to EXCELLENT at 1. UNKNOWN is 0 and does
	 * not rank on that scale.
	 */
	POOR(5), FAIR(4), GOOD(3), VERY_GOOD(2),
	EXCELLENT(1), UNKNOWN
	(0);

	/**
	 * This is built during class initialization, after the constants and before the static block,
	 * so get works as soon as the class has loaded.
	 */
	private static final Map<Integer, NFIQQuality> lookup = NTypes.getEnumMap(NFIQQuality.class);

	static {
		Native.register(NFIQQuality.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference p) {
				return NfiqQualityTypeOf(p);
			}
		}, NFIQQuality.class);
	}

	private int v;

	private NFIQQuality(int v) {
		this.v = v;
	}

	@Override
	public int getValue() {
		return v;
	}

	public boolean isValid() {
		// Validity is decided by the native library, not by membership in the Java lookup map.
		return NfiqQualityIsValid(v);
	}

	private static native boolean NfiqQualityIsValid(int v);

	public static NFIQQuality get(int v) {
		// Maps a native integer back to its constant through the lookup built from the declared
		// values.
		return NTypes.getEnum(v, lookup);
	}

	private static native int NfiqQualityTypeOf(HNObjectByReference p);

	/**
	 * Returns the native data type of this object.
	 *
	 * @return The native data type of this object.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NfiqQualityTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			// If fromHandle throws, handle is still set, so the finally block releases the
			// reference.
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			// The returned object now owns the handle
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

}
