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
 * Specifies the type of face image.
 */
public enum FCRFaceImageType implements NEnum {

	/**
	 * Specifies that the image was taken in basic view.
	 */
	BASIC(0),
	/**
	 * Specifies that the image was taken in full frontal view.
	 */
	FULL_FRONTAL(1),
	/**
	 * Specifies that the image was taken in token frontal view.
	 */
	TOKEN_FRONTAL(2),
	/**
	 * Specifies that the image was taken in other pose.
	 */
	OTHER(3),
	/**
	 * Specifies that the image is post-processed frontal view.
	 */
	POST_PROCESSED_FRONTAL(4),
	/**
	 * Specifies that the 3D image was taken in basic view.
	 */
	BASIC_3D(128),
	/**
	 * Specifies that the 3D image was taken in full frontal view.
	 */
	FULL_FRONTAL_3D(129),
	/**
	 * Specifies that the 3D image was taken in token frontal view.
	 */
	TOKEN_FRONTAL_3D(130);

	/**
	 * Values are not contiguous (0–4, then 128–130 for the 3D types), so a value cannot index
	 * values(). get resolves it through this map instead.
	 */
	private static final Map<Integer, FCRFaceImageType> lookup = NTypes.getEnumMap(FCRFaceImageType.class);

	static {
		// Registers FcrFaceImageTypeTypeOf before the type map can call it.
		Native.register(FCRFaceImageType.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference refImageType) {
				return FcrFaceImageTypeTypeOf(refImageType);
			}
		}, FCRFaceImageType.class);
	}

	private static native int FcrFaceImageTypeTypeOf(HNObjectByReference refImageType);

	/**
	 * Maps a native value to its constant through the lookup map.
	 */
	public static FCRFaceImageType get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference refImageType = new HNObjectByReference();
		NResult.check(FcrFaceImageTypeTypeOf(refImageType));

		HNObject handle = refImageType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle passes to the returned object
			handle = null;
			return type;
		} finally {
			// Releases the handle only when fromHandle threw. On success it was cleared to null
			// first.
			NObject.unref(handle);
		}
	}

	private int value;

	private FCRFaceImageType(int value) {
		this.value = value;
	}

	/**
	 * Gets the value as an integer.
	 */
	@Override
	public int getValue() {
		return value;
	}
}
