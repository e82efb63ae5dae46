/*
 * Wraps a native device manager reached through JNA: each public method calls a static native
 * bound in the static initializer, passes its result code to NResult.check, and wraps any returned
 * handle as a Java object with fromHandle. The static initializer also registers the type with
 * NTypeMap, so existing native handles of this type become NDeviceManager wrappers that do not
 * claim them. It then tries to add a plugin module from each NDMModuleV1Impl subtype to the plugin
 * manager. DeviceCollection lists the manager's devices as a read-only collection backed by the
 * same natives, and lookups by id go through its owner's handle.
 */
package com.pelnenor.devices;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricEngine;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.plugins.NPlugin;
import com.pelnenor.plugins.NPluginManager;
import com.pelnenor.plugins.NPluginModule;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Method;
import java.util.EnumSet;

public final class NDeviceManager extends NObject {

	/**
	 * Built once in the private constructor with this manager as owner and returned as is by
	 * getDevices, so every caller shares one collection view.
	 */
	private DeviceCollection devices;

	/**
	 * Creates a fresh native manager through create() and passes true, so this wrapper claims that
	 * handle.
	 */
	public NDeviceManager() {
		this(create(), true);
	}

	static {
		// Binds the private static natives to NDevices.NATIVE_LIBRARY; this must happen before any
		// of them runs, including the plugin manager lookups further down this block.
		Native.register(NDeviceManager.class, NDevices.NATIVE_LIBRARY);
		// Registers how to obtain this type's native type and how to wrap a handle; the wrapper
		// passes false, so a manager made from an existing handle does not claim it.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference ppType) {
				return NDeviceManagerTypeOf(ppType);
			}
		}, NDeviceManager.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject hObject) {
				return new NDeviceManager(hObject, false);
			}
		}, NDevice.class, NPluginManager.class, NBiometricEngine.class);
		try {
			// For each NDMModuleV1Impl subtype, the static moduleOf method is invoked by
			// reflection and its result is added to the plugin manager. A subtype without that
			// method, or one whose result is not an NPluginModule, is skipped silently. A failure
			// to enumerate the subtypes is ignored as well.
			for (Class<?> subType : NCore.getSubTypesOf(NDMModuleV1Impl.class)) {
				try {
					Method method = subType.getDeclaredMethod("moduleOf");
					Object module = method.invoke(null);
					getPluginManager().getPlugins().add((NPluginModule)module, null);
				} catch (Exception ignore) {
					// NOOP
				}
			}
		} catch (Exception ignore) {
			// NOOP
		}
	}

	/**
	 * claimHandle is passed to the base class; the collection is created here so that it is bound
	 * to this manager as its owner.
	 */
	private NDeviceManager(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		devices = new DeviceCollection(this);
	}

	private static HNObject create() {
		HNObjectByReference ppDeviceManager = new HNObjectByReference();
		// NResult.check throws on a failing result code before the out-reference is read, so a
		// failed creation never yields a handle.
		NResult.check(NDeviceManagerCreateEx(ppDeviceManager));
		return ppDeviceManager.getValue();
	}

	/**
	 * The native fills a raw pointer and a count. Once NObjectArray has taken both, the two
	 * references are set to null, so the finally block hands unrefArray null and 0 instead of the
	 * array. If building the NObjectArray throws first, the references are still set and the raw
	 * array is passed to unrefArray.
	 */
	public static NParameterDescriptor[] getConnectToDeviceParameters(NPlugin plugin) {
		if (plugin == null) throw new NullPointerException("plugin");
		PointerByReference parameters = new PointerByReference();
		IntByReference parameterCount = new IntByReference();
		NResult.check(NDeviceManagerGetConnectToDeviceParameters(plugin.getHandle(), parameters, parameterCount));
		NParameterDescriptor[] result = null;
		try {
			final NObjectArray<NParameterDescriptor> objects = new NObjectArray<NParameterDescriptor>(NParameterDescriptor.class, parameters.getValue(), parameterCount.getValue());
			parameters = null;
			parameterCount = null;
			result = objects.getObjectArray();
		} finally {
			unrefArray(parameters == null ? null : parameters.getValue(), parameterCount == null ? 0 : parameterCount.getValue());
		}
		return result;
	}

	/**
	 * Takes no instance handle, so every call reaches the same native accessor. If wrapping the
	 * returned handle throws, the handle is unreferenced before rethrowing; the getters and
	 * connect methods below follow the same pattern.
	 */
	public static NPluginManager getPluginManager() {
		HNObjectByReference ppPluginManager = new HNObjectByReference();
		NResult.check(NDeviceManagerGetPluginManager(ppPluginManager));
		HNObject hPluginManager = ppPluginManager.getValue();
		NPluginManager pluginManager = null;
		try {
			pluginManager = fromHandle(hPluginManager, true, true, NPluginManager.class);
		} catch (Throwable e) {
			unref(hPluginManager);
			throw e;
		}
		unref(null);
		return pluginManager;
	}

	/**
	 * Asks the native whether the plugin can connect to a device directly; a null plugin is
	 * rejected before any native call.
	 */
	public static boolean isConnectToDeviceSupported(NPlugin plugin) {
		if (plugin == null) throw new NullPointerException("plugin");
		BooleanByReference result = new BooleanByReference();
		NResult.check(NDeviceManagerIsConnectToDeviceSupported(plugin.getHandle(), result));
		return result.getValue();
	}

	/**
	 * Returns the native type describing device callbacks, wrapped as an NType with the same
	 * unref-on-failure handling.
	 */
	public static NType nDeviceManagerDeviceCallbackNativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		NResult.check(NDeviceManagerDeviceCallbackTypeOf(ppType));
		HNObject hType = ppType.getValue();
		NType type = null;
		try {
			type = fromHandle(hType, true, true, NType.class);
		} catch (Throwable e) {
			unref(hType);
			throw e;
		}
		unref(null);
		return type;
	}

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		NResult.check(NDeviceManagerTypeOf(ppType));
		HNObject hType = ppType.getValue();
		NType type = null;
		try {
			type = fromHandle(hType, true, true, NType.class);
		} catch (Throwable e) {
			unref(hType);
			throw e;
		}
		unref(null);
		return type;
	}

	/**
	 * Both arguments are required. The handle returned by the native is wrapped as an NDevice, and
	 * it is unreferenced if that wrapping fails.
	 */
	public NDevice connectToDevice(NPlugin plugin, NPropertyBag parameters) {
		if (plugin == null) throw new NullPointerException("plugin");
		if (parameters == null) throw new NullPointerException("parameters");
		HNObjectByReference ppDevices = new HNObjectByReference();
		NResult.check(NDeviceManagerConnectToDevice(getHandle(), plugin.getHandle(), parameters.getHandle(), ppDevices));
		HNObject hDevice = ppDevices.getValue();
		NDevice device = null;
		try {
			device = fromHandle(hDevice, true, true, NDevice.class);
		} catch (Throwable e) {
			unref(hDevice);
			throw e;
		}
		unref(null);
		return device;
	}

	/**
	 * Each string is converted to a native string through NStringWrapper. The nested finally
	 * blocks dispose the two wrappers in reverse order of creation, so both are released even when
	 * the connection or the wrapping throws.
	 */
	public NDevice connectToDevice(String id, String parameters) {
		NStringWrapper phId = new NStringWrapper(id);
		try {
			NStringWrapper phParameters = new NStringWrapper(parameters);
			try {
				HNObjectByReference ppDevices = new HNObjectByReference();
				NResult.check(NDeviceManagerConnectToDeviceWithStringN(getHandle(), phId.getHandle(), phParameters.getHandle(), ppDevices));
				HNObject hDevice = ppDevices.getValue();
				NDevice device = null;
				try {
					device = fromHandle(hDevice, true, true, NDevice.class);
				} catch (Throwable e) {
					unref(hDevice);
					throw e;
				}
				unref(null);
				return device;
			} finally {
				phParameters.dispose();
			}
		} finally {
			phId.dispose();
		}
	}

	/**
	 * The device is passed by handle, so a null device is rejected before the native call.
	 */
	public void disconnectFromDevice(NDevice device) {
		if (device == null) throw new NullPointerException("device");
		NResult.check(NDeviceManagerDisconnectFromDevice(getHandle(), device.getHandle()));
	}

	public NBiometricEngine getBiometricEngine() {
		HNObjectByReference ppBiometricEngine = new HNObjectByReference();
		NResult.check(NDeviceManagerGetBiometricEngine(getHandle(), ppBiometricEngine));
		HNObject hBiometricEngine = ppBiometricEngine.getValue();
		NBiometricEngine biometricEngine = null;
		try {
			biometricEngine = fromHandle(hBiometricEngine, true, true, NBiometricEngine.class);
		} catch (Throwable e) {
			unref(hBiometricEngine);
			throw e;
		}
		unref(null);
		return biometricEngine;
	}

	/**
	 * The native reports the types as an int bit mask, and NDeviceType.getSet expands it into an
	 * EnumSet. setDeviceTypes reverses this with NTypes.getValue.
	 */
	public EnumSet<NDeviceType> getDeviceTypes() {
		IntByReference deviceTypes = new IntByReference();
		NResult.check(NDeviceManagerGetDeviceTypes(getHandle(), deviceTypes));
		return NDeviceType.getSet(deviceTypes.getValue());
	}

	public DeviceCollection getDevices() {
		return devices;
	}

	public void initialize() {
		NResult.check(NDeviceManagerInitialize(getHandle()));
	}

	/**
	 * Reads the manager's auto-plug flag through a boolean out-reference; setAutoPlug writes the
	 * same setting.
	 */
	public boolean isAutoPlug() {
		BooleanByReference autoPlug = new BooleanByReference();
		NResult.check(NDeviceManagerGetAutoPlug(getHandle(), autoPlug));
		return autoPlug.getValue();
	}

	public boolean isInitialized() {
		BooleanByReference isInitialized = new BooleanByReference();
		NResult.check(NDeviceManagerIsInitialized(getHandle(), isInitialized));
		return isInitialized.getValue();
	}

	public void setAutoPlug(boolean value) {
		NResult.check(NDeviceManagerSetAutoPlug(getHandle(), value));
	}

	/**
	 * The engine is converted with toHandle before the call, so a Java wrapper is never passed to
	 * the native directly.
	 */
	public void setBiometricEngine(NBiometricEngine nBiometricEngine) {
		NResult.check(NDeviceManagerSetBiometricEngine(getHandle(), toHandle(nBiometricEngine)));
	}

	public void setDeviceTypes(EnumSet<NDeviceType> deviceTypes) {
		if (deviceTypes == null) throw new NullPointerException();
		NResult.check(NDeviceManagerSetDeviceTypes(getHandle(), NTypes.getValue(deviceTypes)));
	}

	/**
	 * Each native returns an int result code, which the callers in this file always pass to
	 * NResult.check.
	 */
	private static native int NDeviceManagerAddDevicesCollectionChanged(HNObject deviceManager, HNCallback onChanged);
	private static native int NDeviceManagerConnectToDevice(HNObject hDeviceManager, HNObject hPlugin, HNObject hParameters, HNObjectByReference phDevice);
	private static native int NDeviceManagerConnectToDeviceWithStringN(HNObject instance, HNString hId, HNString hParameters, HNObjectByReference phDevice);
	private static native int NDeviceManagerCreateEx(HNObjectByReference deviceManager);
	private static native int NDeviceManagerDeviceCallbackTypeOf(HNObjectByReference deviceCallbackTypeOf);
	private static native int NDeviceManagerDisconnectFromDevice(HNObject deviceManager, HNObject device);
	private static native int NDeviceManagerGetAutoPlug(HNObject deviceManager, BooleanByReference autoPlug);
	private static native int NDeviceManagerGetBiometricEngine(HNObject deviceManager, HNObjectByReference biometricEngine);
	private static native int NDeviceManagerGetConnectToDeviceParameters(HNObject hPlugin, PointerByReference parameters, IntByReference parameterCount);
	private static native int NDeviceManagerGetDevice(HNObject deviceManager, int index, HNObjectByReference device);
	private static native int NDeviceManagerGetDeviceByIdN(HNObject instance, HNString hId, HNObjectByReference phDevice);
	private static native int NDeviceManagerGetDeviceCount(HNObject deviceManager, IntByReference deviceCount);
	private static native int NDeviceManagerGetDeviceTypes(HNObject deviceManager, IntByReference deviceTypes);
	private static native int NDeviceManagerGetDevices(HNObject deviceManager, PointerByReference result, IntByReference count);
	private static native int NDeviceManagerGetPluginManager(HNObjectByReference ppPluginManager);
	private static native int NDeviceManagerInitialize(HNObject deviceManager);
	private static native int NDeviceManagerIsConnectToDeviceSupported(HNObject hPlugin, BooleanByReference pbSupported);
	private static native int NDeviceManagerIsInitialized(HNObject deviceManager, BooleanByReference initialized);
	private static native int NDeviceManagerRemoveDevicesCollectionChanged(HNObject deviceManager, HNCallback onChanged);
	private static native int NDeviceManagerSetAutoPlug(HNObject deviceManager, boolean autoPlug);
	private static native int NDeviceManagerSetBiometricEngine(HNObject deviceManager, HNObject biometricEngine);
	private static native int NDeviceManagerSetDeviceTypes(HNObject deviceManager, int deviceTypes);
	private static native int NDeviceManagerTypeOf(HNObjectByReference pType);

	/**
	 * Supplies the native hooks for the generic read-only collection and adds id-based lookups
	 * that call the natives with the owner's handle.
	 */
	public static final class DeviceCollection extends NObjectReadOnlyCollection<NDevice> {

		protected DeviceCollection(NDeviceManager manager) {
			super(NDevice.class, manager);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback onChanged) {
			return NDeviceManagerAddDevicesCollectionChanged(handle, onChanged);
		}

		/**
		 * Delegates to indexOf(String), so each call costs a native id lookup plus a search by
		 * handle, and any value other than -1 counts as present.
		 */
		public boolean contains(String id) {
			return indexOf(id) != -1;
		}

		/**
		 * Resolves the id natively and wraps the resulting handle; the handle is unreferenced if
		 * wrapping fails, and the string wrapper is disposed in every case.
		 */
		public NDevice get(String id) {
			HNObjectByReference ppDevice = new HNObjectByReference();
			NStringWrapper phId = new NStringWrapper(id);
			try {
				NResult.check(NDeviceManagerGetDeviceByIdN(owner.getHandle(), phId.getHandle(), ppDevice));
				HNObject hDevice = ppDevice.getValue();
				NDevice device = null;
				try {
					device = NObject.fromHandle(hDevice, true, true, NDevice.class);
				} catch (Throwable e) {
					NObject.unref(hDevice);
					throw e;
				}
				NObject.unref(null);
				return device;
			} finally {
				phId.dispose();
			}
		}

		/**
		 * Always throws, since no native here fills a caller-supplied array; the listing hook
		 * provided is getAllOutNative, which is backed by NDeviceManagerGetDevices.
		 */
		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NDevice> result, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference result, IntByReference count) {
			return NDeviceManagerGetDevices(handle, result, count);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference ppNObject) {
			return NDeviceManagerGetDevice(handle, index, ppNObject);
		}

		/**
		 * Returns a transform that maps a manager object to its device collection.
		 */
		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		/**
		 * Turns the id into a device handle natively and then finds its position with the
		 * handle-based indexOf. The inner finally unreferences that handle whether the search
		 * succeeds or throws, and the outer finally then disposes the string wrapper.
		 */
		public int indexOf(String id) {
			HNObjectByReference ppDevice = new HNObjectByReference();
			NStringWrapper phId = new NStringWrapper(id);
			try {
				NResult.check(NDeviceManagerGetDeviceByIdN(owner.getHandle(), phId.getHandle(), ppDevice));
				try {
					return indexOf(ppDevice.getValue());
				} finally {
					NObject.unref(ppDevice.getValue());
				}
			} finally {
				phId.dispose();
			}
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback onChangedCallback) {
			return NDeviceManagerRemoveDevicesCollectionChanged(handle, onChangedCallback);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pCount) {
			return NDeviceManagerGetDeviceCount(handle, pCount);
		}

		/**
		 * Returns true because add and remove natives for collection-changed callbacks are
		 * provided above.
		 */
		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		/**
		 * Assumes the object is an NDeviceManager; any other type raises ClassCastException at the
		 * cast.
		 */
		private static final class ObjectToCollection implements NTypes.TargetTransform {
			@Override
			public Object transform(final NObject object) {
				return ((NDeviceManager)object).getDevices();
			}
		}
	}
}
