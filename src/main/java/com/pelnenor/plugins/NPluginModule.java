/*
 * Wraps a native plugin-module object so Java code can read and set its plugin name, interface
 * type, accepted interface version ranges, incompatible-plugins string and integer priority. Each
 * accessor passes this object's handle to a native function bound in the static initializer and
 * hands the status code to NResult.check. Getters copy native strings into Java and free them, and
 * setters wrap Java strings natively only for the call.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NIntTypeArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NVersionRange;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

public final class NPluginModule extends NModule {

	static {
		Native.register(NPluginModule.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference ppType) {
				return NPluginModuleTypeOf(ppType);
			}
		}, NPluginModule.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				// claimHandle false: NObject.fromHandle, which calls this, then claims the
				// handle.
				return new NPluginModule(handle, false);
			}
		});
	}

	private static native int NPluginModuleCreate(HNObjectByReference ppModule);

	private static native int NPluginModuleTypeOf(HNObjectByReference ppType);

	private static native int NPluginModuleGetIncompatiblePluginsN(HNObject hModule, HNStringByReference value);

	private static native int NPluginModuleGetInterfaceTypeN(HNObject hModule, HNStringByReference value);

	private static native int NPluginModuleGetInterfaceVersions(HNObject hModule, NIntTypeArray<NVersionRange> versions, int count);

	private static native int NPluginModuleGetPluginNameN(HNObject hModule, HNStringByReference value);

	private static native int NPluginModuleGetPriority(HNObject hModule, IntByReference value);

	private static native int NPluginModuleSetIncompatiblePluginsN(HNObject hModule, HNString value);

	private static native int NPluginModuleSetInterfaceTypeN(HNObject hModule, HNString value);

	private static native int NPluginModuleSetPluginNameN(HNObject hModule, HNString value);

	private static native int NPluginModuleSetPriority(HNObject hModule, int value);

	/**
	 * Makes a new native module through the out parameter and returns its handle once the status
	 * has passed NResult.check.
	 */
	private static HNObject create() {
		HNObjectByReference pModule = new HNObjectByReference();
		NResult.check(NPluginModuleCreate(pModule));
		return pModule.getValue();
	}

	/**
	 * Asks the native side for the type descriptor of this class and wraps it as an NType.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(NPluginModuleTypeOf(pType));
		HNObject handle = pType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			// The returned type now owns the handle
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Passes true so this instance claims the freshly created handle, unlike the factory path,
	 * which passes false.
	 */
	public NPluginModule() {
		this(create(), true);
	}

	private NPluginModule(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The native getter fills pValue with a native string. Conversion happens inside try so the
	 * string is freed even if toString throws. The other two string getters follow the same
	 * pattern.
	 */
	public String getIncompatiblePlugins() {
		HNStringByReference pValue = new HNStringByReference();
		NResult.check(NPluginModuleGetIncompatiblePluginsN(getHandle(), pValue));
		try {
			return NTypes.toString(pValue.getValue());
		} finally {
			NTypes.free(pValue.getValue());
		}
	}

	public String getInterfaceType() {
		HNStringByReference pValue = new HNStringByReference();
		NResult.check(NPluginModuleGetInterfaceTypeN(getHandle(), pValue));
		try {
			return NTypes.toString(pValue.getValue());
		} finally {
			NTypes.free(pValue.getValue());
		}
	}

	/**
	 * Uses two native calls: the first, with a null array and count 0, returns the number of
	 * ranges, and an array of that length is allocated. The second fills it and returns the number
	 * written, which getObjectArray uses. For example, a first result of 3 allocates three slots,
	 * and a second result of 3 yields three ranges. The native array is disposed either way.
	 */
	public NVersionRange[] getInterfaceVersions() {
		NIntTypeArray<NVersionRange> versions = new NIntTypeArray<NVersionRange>(
				NVersionRange.class, NResult.check(
						NPluginModuleGetInterfaceVersions(getHandle(), null, 0)));
		try {
			return (NVersionRange[]) versions.getObjectArray(NResult.check(
					NPluginModuleGetInterfaceVersions(getHandle(), versions, versions.length())));
		} finally {
			versions.dispose();
		}
	}

	public String getPluginName() {
		HNStringByReference pValue = new HNStringByReference();
		NResult.check(NPluginModuleGetPluginNameN(getHandle(), pValue));
		try {
			return NTypes.toString(pValue.getValue());
		} finally {
			NTypes.free(pValue.getValue());
		}
	}

	public int getPriority() {
		IntByReference pValue = new IntByReference();
		NResult.check(NPluginModuleGetPriority(getHandle(), pValue));
		return pValue.getValue();
	}

	/**
	 * The wrapper holds a native copy of value only while the call runs and is disposed even when
	 * NResult.check fails. The other two string setters do the same.
	 */
	public void setIncompatiblePlugins(String value) {
		NStringWrapper wrapper = new NStringWrapper(value);
		try {
			NResult.check(NPluginModuleSetIncompatiblePluginsN(getHandle(), wrapper.getHandle()));
		} finally {
			wrapper.dispose();
		}
	}

	public void setInterfaceType(String value) {
		NStringWrapper wrapper = new NStringWrapper(value);
		try {
			NResult.check(NPluginModuleSetInterfaceTypeN(getHandle(), wrapper.getHandle()));
		} finally {
			wrapper.dispose();
		}
	}

	public void setPluginName(String value) {
		NStringWrapper wrapper = new NStringWrapper(value);
		try {
			NResult.check(NPluginModuleSetPluginNameN(getHandle(), wrapper.getHandle()));
		} finally {
			wrapper.dispose();
		}
	}

	public void setPriority(int value) {
		NResult.check(NPluginModuleSetPriority(getHandle(), value));
	}

}
