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
* This enumerated type defines the compression algorithm used to produce the binary image.
*/
public enum ANBinaryImageCompressionAlgorithm implements NEnum {

	/**
	* Uncompressed
	*/
	NONE(0),

	/**
	* CCITT Group 3 or Group 4 for T.4 and T.6 respectively.
	*/
	FACSIMILE(1),

	/**
	* Vendor specific Binary Image compression algorithms, which are implemented with Vendor Extensions.
	*/
	VENDOR(255);

	/**
	 * Built from the declared constants, which exist before this initializer runs. It also runs
	 * before the static block below.
	 */
	private static final Map<Integer, ANBinaryImageCompressionAlgorithm> lookup = NTypes.getEnumMap(ANBinaryImageCompressionAlgorithm.class);

	static {
		Native.register(ANBinaryImageCompressionAlgorithm.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANBinaryImageCompressionAlgorithmTypeOf(hType);
			}
		}, ANBinaryImageCompressionAlgorithm.class);
	}

	private int value;

	ANBinaryImageCompressionAlgorithm(int value) {
		this.value = value;
	}
	
	/**
	* Returns enum with specified value or <b>null</b> if enum with requested value is not defined.
	* @param value Requested value.
	* @return Enum with specified value or <b>null</b> if enum with requested value is not defined.
	*/
	public static ANBinaryImageCompressionAlgorithm get(int value) {
		// The defined values are not contiguous: only 0, 1 and 255 exist. So get(2) through
		// get(254), like any negative value, return null.
		return NTypes.getEnum(value, lookup);
	}

	private native static int ANBinaryImageCompressionAlgorithmTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		// The status goes through NResult.check before the out-handle in ppType is read.
		NResult.check(ANBinaryImageCompressionAlgorithmTypeOf(ppType));
		HNObject handle = ppType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned type now owns the handle
			handle = null;
			return type;
		} finally {
			// This is reached with the live handle only when fromHandle threw. On success handle
			// was cleared above, so the reference the type holds is not passed here.
			NObject.unref(handle);
		}
	}

	@Override
	public int getValue() {
		return value;
	}

}
