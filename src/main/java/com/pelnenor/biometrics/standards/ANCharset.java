package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANCharsetData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
* This structure defines the CharacterSet used for the encoding of all textual data.
*/
public final class ANCharset {

	/**
	* The index data item. A numeric index that with the name implies a specific character set.
	*/
	public int index;

	/**
	* The Name of the Character set.
	*/
	public String name;

	/**
	* Character sets can be versioned. See 'Index' data item.
	*/
	public String version;

	static {
		// Must run before ANCharsetTypeOf is called, because it binds that native method to the
		// library.
		Native.register(ANCharset.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANCharsetTypeOf(hType);
			}
		}, ANCharset.class, ANCharsetData.class);
	}

	public ANCharset() {
		// The default index is 0, and name and version are null.
		this(0, null, null);
	}

	public ANCharset(int index, String name, String version) {
		super();
		this.index = index;
		this.name = name;
		this.version = version;
	}
	
	private native static int ANCharsetTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		// The status is checked before ppType is read.
		NResult.check(ANCharsetTypeOf(ppType));
		HNObject handle = ppType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned type now owns the handle
			handle = null;
			return type;
		} finally {
			// Releases the handle only on the failure path. On success it was cleared after the
			// type took ownership.
			NObject.unref(handle);
		}
	}

}
