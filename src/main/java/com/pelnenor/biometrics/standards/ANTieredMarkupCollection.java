package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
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
 * Enumerates values used to specify if {@link ANTieredMarkupRecord} record contains tiered markup
 * information.
 * <p>
 * <b>Remarks: </b>Tiered markup is a hierarchy of computer-generated and human-verified location
 * information used to mark up biometric data inputs.
 * <p>
 * <h3>ANTieredMarkupCollection Enum Members Table</h3>
 * <table width="100%" border="1" cellspacing="0" bordercolor="#AECAF0" summary=
 *        "This table lists each element of this enumeration and gives a short description of each element.">
 *   <colgroup align="left" />
 *   <colgroup align="left" />
 *   <thead>
 *     <tr bgcolor="#D7E5F7">
 *       <th scope="col">Name</th>
 *       <th scope="col">Description</th>
 *     </tr>
 *   </thead>
 *   <tbody>
 *     <tr>
 *       <td>{@link #UNSPECIFIED}</td>
 *       <td>General markup data not specified.</td>
 *     </tr>
 *     <tr>
 *       <td>{@link #EYE_CENTERS}</td>
 *       <td>Eye centers specified.</td>
 *     </tr>
 *     <tr>
 *       <td>{@link #EYES_MOUTH}</td>
 *       <td>Eyes and mouth specified.</td>
 *     </tr>
 *     <tr>
 *       <td>{@link #EYES_NOSE_MOUTH}</td>
 *       <td>Eyes, nose and mouth specified.</td>
 *     </tr>
 *     <tr>
 *       <td>{@link #EYES_NOSE_MOUTH_HEAD}</td>
 *       <td>Eyes, nose, mouth and head specified.</td>
 *     </tr>
 *     <tr>
 *       <td>{@link #FEATURE_POINTS_AND_FACE_COUNTOURS}</td>
 *       <td>Feature points and face contours specified.</td>
 *     </tr>
 *   </tbody>
 * </table>
 */
public enum ANTieredMarkupCollection implements NEnum {

	/**
	 * General markup data not specified.
	 */
	UNSPECIFIED(0),
	/**
	 * Eye centers specified.
	 */
	EYE_CENTERS(1),
	/**
	 * Eyes and mouth specified.
	 */
	EYES_MOUTH(2),
	/**
	 * Eyes, nose and mouth specified.
	 */
	EYES_NOSE_MOUTH(3),
	/**
	 * Eyes, nose, mouth and head specified.
	 */
	EYES_NOSE_MOUTH_HEAD(4),
	/**
	 * Feature points and face contours specified.
	 */
	FEATURE_POINTS_AND_FACE_COUNTOURS(5);

	/**
	 * Filled once at class load and keyed by integer code, so get(int) goes through this map and
	 * not through ordinal(); declaration order does not decide the lookup.
	 */
	private static final Map<Integer, ANTieredMarkupCollection> lookup = NTypes.getEnumMap(ANTieredMarkupCollection.class);

	private int value;

	/**
	 * These codes must match the native enumeration: 0 is UNSPECIFIED and 5 is
	 * FEATURE_POINTS_AND_FACE_COUNTOURS, so renumbering a member changes what is exchanged with
	 * the native library.
	 */
	private ANTieredMarkupCollection(int value) {
		this.value = value;
	}

	/**
	 * Returns particular {@link ANTieredMarkupCollection} enumeration member associated with
	 * specified value.
	 * @param value Value for which to return enumeration member.
	 * @return <code>ANTieredMarkupCollection</code> enumeration member which is associated with
	 *         specified value.
	 */
	public static ANTieredMarkupCollection get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private static native int ANTieredMarkupCollectionTypeOf(HNObjectByReference phType);

	/**
	 * Returns native type information for this class.
	 * @return Native type information for this class.
	 */
	public static NType nativeTypeOf() {
		final HNObjectByReference phType = new HNObjectByReference();
		// A failing native code throws here, before any handle is read, so there is nothing to
		// release on that path.
		NResult.check(ANTieredMarkupCollectionTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// ownership of the handle passes to the returned object
			hType = null;
			return type;
		} finally {
			// On success hType is null by now, so only a handle that fromHandle failed to wrap is
			// released here.
			NObject.unref(hType);
		}
	}

	/**
	 * Gets specified enumeration value of this enumeration member.
	 * @return The value of this enum member.
	 */
	@Override
	public int getValue() {
		return value;
	}

	static {
		// The native methods are bound to the library before NTypeMap can call the typeOf callback
		// below.
		Native.register(ANTieredMarkupCollection.class, NBiometrics.NATIVE_LIBRARY);
		// Links the native type reported by ANTieredMarkupCollectionTypeOf to this enum.
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANTieredMarkupCollectionTypeOf(phType);
			}
		}, ANTieredMarkupCollection.class);
	}
}
