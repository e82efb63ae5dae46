/*
 * Wraps a native plugin-manager handle and exposes its plugins as a read-only PluginCollection
 * whose reads always go back to the native object. The static block binds the natives and
 * registers the type with NTypeMap, naming NPlugin as a related type. PluginCollection supplies
 * the count, by-index and all-at-once natives its base class expects. It also adds one operation
 * of its own, add, which plugs in a module and returns the new NPlugin. Change notification and
 * the caller-array read are not available here and throw UnsupportedOperationException.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Keeps the plugins of one plugin interface (for example the device plugins).
 */
public final class NPluginManager extends NObject {

	static {
		Native.register(NPluginManager.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NPluginManagerTypeOf(phType);
			}
		}, NPluginManager.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NPluginManager(handle, false);
			}
		}, NPlugin.class);
	}

	/**
	 * The plugins, read from the manager on every access; add plugs in a module.
	 */
	public static final class PluginCollection extends NObjectReadOnlyCollection<NPlugin> {

		PluginCollection(NPluginManager owner) {
			super(NPlugin.class, owner);
		}

		/**
		 * Plugs module in as a new plugin; fileName may be null for a module loaded in-process.
		 */
		public NPlugin add(NPluginModule module, String fileName) {
			// A null module is refused before the file-name wrapper allocates anything.
			if (module == null) {
				throw new NullPointerException("module");
			}
			// fileName goes to the wrapper unchanged, null included; the outer finally disposes
			// the wrapper whether or not the native add succeeds.
			NStringWrapper hFileName = new NStringWrapper(fileName);
			try {
				HNObjectByReference phPlugin = new HNObjectByReference();
				NResult.check(NPluginManagerAddPluginWithModuleN(NObject.toHandle(owner), module.getHandle(), hFileName.getHandle(), phPlugin));
				HNObject hPlugin = phPlugin.getValue();
				try {
					NPlugin plugin = fromHandle(hPlugin, true, true, NPlugin.class);
					// Clearing the local after fromHandle takes the reference stops the finally
					// block from releasing it; if wrapping fails, the handle is released there
					// instead.
					hPlugin = null;
					// Reached only when both the native add and the wrap succeeded, so a failed
					// add records no change.
					touch();
					return plugin;
				} finally {
					unref(hPlugin);
				}
			} finally {
				hFileName.dispose();
			}
		}

		@Override
		protected int sizeNative(HNObject hOwner, IntByReference pCount) {
			return NPluginManagerGetPluginCount(hOwner, pCount);
		}

		@Override
		protected int getNative(HNObject hOwner, int index, HNObjectByReference phPlugin) {
			return NPluginManagerGetPlugin(hOwner, index, phPlugin);
		}

		@Override
		protected int getAllOutNative(HNObject hOwner, PointerByReference ppPlugins, IntByReference pCount) {
			return NPluginManagerGetPlugins(hOwner, ppPlugins, pCount);
		}

		@Override
		protected int getAllNative(HNObject hOwner, NObjectArray<NPlugin> plugins, int count) {
			// supportsGetAllOut returns true, so reading all plugins at once is meant to go
			// through getAllOutNative; this caller-array variant throws.
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int addCollectionChangedNative(HNObject hOwner, HNCallback hCallback) {
			// Listeners can't be registered or removed on this collection; both change hooks
			// throw.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hOwner, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * One collection per manager, created with it and returned by every getPlugins call.
	 */
	private final PluginCollection plugins = new PluginCollection(this);

	private NPluginManager(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NPluginManagerTypeOf(HNObjectByReference phType);

	private static native int NPluginManagerGetPluginCount(HNObject hPluginManager, IntByReference pCount);

	private static native int NPluginManagerGetPlugin(HNObject hPluginManager, int index, HNObjectByReference phPlugin);

	private static native int NPluginManagerGetPlugins(HNObject hPluginManager, PointerByReference ppPlugins, IntByReference pCount);

	private static native int NPluginManagerAddPluginWithModuleN(HNObject hPluginManager, HNObject hModule, HNString hFileName,
			HNObjectByReference phPlugin);

	public PluginCollection getPlugins() {
		return plugins;
	}
}
