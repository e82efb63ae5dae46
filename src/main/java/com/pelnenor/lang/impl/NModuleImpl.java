package com.pelnenor.lang.impl;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NModuleOption;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.EnumSet;

public abstract class NModuleImpl {

	private HNObject pModule;

	/**
	 * Called from native code. The module's handle is ref'd before its pointer is written out, so
	 * the caller receives its own reference. Any Throwable is turned into a result code through
	 * `setLastError` instead of being thrown across the native boundary.
	 */
	private final NModuleCreateProc moduleCreateProc = new NModuleCreateProc() {
		public int invoke(PointerByReference ppModule) {
			try {
				NModule module = createInternal();
				NObject.ref(module.getHandle());
				ppModule.setValue(module.getHandle().getPointer());
				return 0;
			} catch (Throwable throwable) {
				return NResult.setLastError(throwable);
			}
		}
	};
	/**
	 * Both the callback and the pointer to it are held in fields, so they stay reachable for the
	 * life of this instance.
	 */
	private final Pointer pModuleCreateProc = NTypes.getPointerForCallback(moduleCreateProc);

	interface NModuleCreateProc extends NCallback {
		int invoke(PointerByReference ppModule);
	}

	protected NModuleImpl() {
	}

	private NModule createInternal() {
		NModule result = create();
		// Windows gets the `UNICODE` option and every other platform gets `NOUNICODE`.
		result.setOptions(EnumSet.of(Platform.isWindows() ? NModuleOption.UNICODE : NModuleOption.NOUNICODE));
		result.setName(getModuleName());
		result.setTitle(getComponentName());
		result.setProduct(getComponentName());
		result.setCompany(getComponentCompany());
		result.setCopyright("Copyright (C) " + getModuleCopyrightYears() + " " + getComponentCompany());
		result.setVersionMajor(getComponentVersionMajor());
		result.setVersionMinor(getComponentVersionMinor());
		result.setVersionBuild(getModuleVersionBuild());
		result.setVersionRevision(getModuleVersionRevision());
		return result;
	}

	protected NModule getModule() {
		// Registration happens only on the first call, and later calls reuse the stored handle.
		if (pModule == null) {
			pModule = NCore.registerModule(pModuleCreateProc);
		}
		return NObject.fromHandle(pModule, false, false, NModule.class);
	}

	protected abstract NModule create();

	protected abstract String getComponentName();

	protected abstract String getComponentCompany();

	protected abstract int getComponentVersionMajor();

	protected abstract int getComponentVersionMinor();

	protected abstract String getModuleCopyrightYears();

	protected abstract String getModuleName();

	protected abstract int getModuleVersionBuild();

	protected abstract int getModuleVersionRevision();

}
