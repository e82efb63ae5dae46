/*
 * Connects a Java plugin implementation to a native plugin module. `create()` builds an
 * `NPluginModule`, fills in its name, interface type, priority and interface versions from the
 * subclass hooks, then registers three native callbacks for plugging, unplugging and listing
 * properties. Each callback forwards to a subclass hook and returns 0 on success. Any `Throwable`
 * is caught and passed to `NResult.setLastError`, whose result is returned as the status, so no
 * Java exception crosses the native boundary. The callback objects and their pointers are
 * per-instance fields, and they are created before the constructor body runs.
 */
package com.pelnenor.plugins.impl;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.impl.NModuleImpl;
import com.pelnenor.plugins.NPluginModule;
import com.pelnenor.plugins.beans.NPluginPropertyDescriptor;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public abstract class NPluginModuleImpl extends NModuleImpl {

	/**
	 * Native signature for plugging: file name as a native string handle, a subtype, and two
	 * opaque pointers handed through untouched to `plugNative`.
	 */
	private interface NPluginModulePlugProc extends NCallback {
		int invoke(HNString fileName, short subtype, Pointer nTemplate, Pointer plugParam);
	}

	private interface NPluginModuleUnplugProc extends NCallback {
		int invoke();
	}

	private interface NPluginModuleGetPropertiesProc extends NCallback {
		int invoke(PointerByReference properties, IntByReference count);
	}

	/**
	 * The file name is converted to a Java `String` here, so subclasses never see the native
	 * string handle.
	 */
	private NPluginModulePlugProc plugProc = new NPluginModulePlugProc() {

		@Override
		public int invoke(HNString fileName, short subtype, Pointer nTemplate, Pointer plugParam) {
			try {
				plugNative(NTypes.toString(fileName), subtype, nTemplate, plugParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/**
	 * Field initializers run in textual order, so `plugProc` exists before its pointer is taken;
	 * keeping both in fields keeps the callback object reachable while native code holds the
	 * pointer.
	 */
	private Pointer pPlugProc = NTypes.getPointerForCallback(plugProc);

	private NPluginModuleUnplugProc unplugProc = new NPluginModuleUnplugProc() {

		@Override
		public int invoke() {
			try {
				unplugNative();
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private Pointer pUnplugProc = NTypes.getPointerForCallback(unplugProc);

	/**
	 * Publishes the subclass descriptors by wrapping them in an `NObjectArray` and letting
	 * `detach` write the native array and its length into the out-parameters.
	 */
	private NPluginModuleGetPropertiesProc getPropertiesProc = new NPluginModuleGetPropertiesProc() {

		@SuppressWarnings("unchecked")
		@Override
		public int invoke(PointerByReference properties, IntByReference count) {
			try {
				@SuppressWarnings("rawtypes")
				NObjectArray array = new NObjectArray(NPluginPropertyDescriptor.class, getProperties());
				try {
					array.detach(properties, count);
				} finally {
					array.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private Pointer pGetPropertiesProc = NTypes.getPointerForCallback(getPropertiesProc);

	static {
		// Binds every static native method of this class to the core library when the class loads,
		// before any instance can call them.
		Native.register(NPluginModuleImpl.class, NCore.NATIVE_LIBRARY);
	}

	protected NPluginModuleImpl() {
		super();
	}

	protected abstract void plugNative(String fileName, short subtype, Pointer nTemplate, Pointer plugParam);

	protected abstract void unplugNative();

	protected abstract String getPluginName();

	protected int getPriority() {
		return 0;
	}

	protected abstract String getInterfaceType();

	protected abstract Pointer getInterfaceVersions();

	/**
	 * Default exposes no properties; the null still goes through `getPropertiesProc` into the
	 * `NObjectArray` constructor.
	 */
	protected NPluginPropertyDescriptor[] getProperties() {
		return null;
	}

	private static native int NPluginModuleSetInterfaceVersions(HNObject module, Pointer interfaceVersions,
			int interfaceVersionCount);

	private void setInterfacesVersions(NModule module, Pointer interfaceVersions) {
		// The count argument is fixed at 1 alongside whatever pointer `getInterfaceVersions`
		// returned, and the native status is passed to `NResult.check`.
		NResult.check(NPluginModuleSetInterfaceVersions(module.getHandle(), interfaceVersions, 1));
	}

	private static native int NPluginModuleSetPlug(HNObject module, Pointer fPlug);

	private void setPlug(NModule module, Pointer fPlug) {
		NResult.check(NPluginModuleSetPlug(module.getHandle(), fPlug));
	}

	private static native int NPluginModuleSetUnplug(HNObject module, Pointer fUnplug);

	private void setUnplug(NModule module, Pointer fUnplug) {
		NResult.check(NPluginModuleSetUnplug(module.getHandle(), fUnplug));
	}

	private static native int NPluginModuleSetGetProperties(HNObject module, Pointer fGetProperties);

	private void setGetProperties(NModule module, Pointer fGetProperties) {
		NResult.check(NPluginModuleSetGetProperties(module.getHandle(), fGetProperties));
	}

	@Override
	protected NModule create() {
		NPluginModule module = new NPluginModule();
		module.setPluginName(getPluginName());
		module.setInterfaceType(getInterfaceType());
		module.setPriority(getPriority());
		setInterfacesVersions(module, getInterfaceVersions());
		setPlug(module, pPlugProc);
		setUnplug(module, pUnplugProc);
		setGetProperties(module, pGetPropertiesProc);
		return module;
	}
}
