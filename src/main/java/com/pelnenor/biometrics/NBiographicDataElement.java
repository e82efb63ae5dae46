package com.pelnenor.biometrics;

import com.pelnenor.biometrics.jna.NBiographicDataElementData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/** Biographic data element describes a biographic data surrogate of subject. */
public final class NBiographicDataElement {

	/** Name of biographic data element. */
	public String name;

	/** Name of column in biographic database which holds this biographic data surrogate. */
	public String dbColumn;

	/** Defines a data type of biographic element. */
	public NDBType dbType;

	/**
	 * Values are stored as given, with no null checks.
	 */
	public NBiographicDataElement(String name, String dbColumn, NDBType dbType) {
		this.name = name;
		this.dbColumn = dbColumn;
		this.dbType = dbType;
	}

	static {
		Native.register(NBiographicDataElement.class, NBiometrics.NATIVE_LIBRARY);
		// Registered as a structure paired with NBiographicDataElementData, which is the form
		// passed to and from the native schema functions.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NBiographicDataElementTypeOf(pType);
			}
		}, NBiographicDataElement.class, NBiographicDataElementData.class);
	}

	private static native int NBiographicDataElementTypeOf(HNObjectByReference pType);

	public static NType nativeTypeOf() {
		HNObjectByReference rtype = new HNObjectByReference();
		NResult.check(NBiographicDataElementTypeOf(rtype));
		HNObject handle = rtype.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// The NType now owns the handle; finally releases it only if fromHandle threw.
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}
}
