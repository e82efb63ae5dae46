/*
 * Wraps a native plugin handle and reads its state and module through natives bound by JNA. The
 * static block binds those natives and registers the class with NTypeMap. It names NPluginState
 * and NPluginModule as related types and supplies the factory that turns handles of this native
 * type into NPlugin objects. Each getter calls a native, passes the status to NResult.check and
 * converts the output value.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * A plugin of a plugin manager: its module and whether it is plugged.
 */
public final class NPlugin extends NObject {

	static {
		Native.register(NPlugin.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NPluginTypeOf(phType);
			}
		}, NPlugin.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NPlugin(handle, false);
			}
		}, NPluginState.class, NPluginModule.class);
	}

	private NPlugin(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NPluginTypeOf(HNObjectByReference phType);

	private static native int NPluginGetState(HNObject hPlugin, IntByReference pValue);

	private static native int NPluginGetModule(HNObject hPlugin, HNObjectByReference phModule);

	public NPluginState getState() {
		IntByReference pValue = new IntByReference();
		NResult.check(NPluginGetState(getHandle(), pValue));
		// The raw int is mapped by NPluginState.get; for example, 1 becomes PLUGGED.
		return NPluginState.get(pValue.getValue());
	}

	public NPluginModule getModule() {
		HNObjectByReference phModule = new HNObjectByReference();
		NResult.check(NPluginGetModule(getHandle(), phModule));
		HNObject hModule = phModule.getValue();
		try {
			NPluginModule module = fromHandle(hModule, true, true, NPluginModule.class);
			// Once fromHandle has taken the reference, clearing the local keeps the finally block
			// from unref'ing it; if fromHandle throws, the handle is still released there.
			hModule = null;
			return module;
		} finally {
			unref(hModule);
		}
	}
}
