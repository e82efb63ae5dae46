/*
 * Defines a device property descriptor whose value is read, written and reset by a Java listener
 * that native code calls back. The public constructor validates its arguments, converts the name,
 * description, bounds, default and named values to native form, wraps three static callbacks
 * around the listener and asks the native library to create the descriptor. When native code later
 * acts on a device's value, it invokes one of those callbacks. The callback recovers the listener
 * from the user parameter, wraps the device and values into an NDevicePropertyDescriptorEvent and
 * forwards it. Static registration also lets existing native handles of this type be wrapped.
 */
package com.pelnenor.devices.beans;

import com.pelnenor.beans.NCustomPropertyDescriptor;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.beans.event.NDevicePropertyDescriptorEvent;
import com.pelnenor.devices.beans.event.NDevicePropertyDescriptorListener;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.EnumSet;
import java.util.Map;

public final class NDevicePropertyDescriptor extends NCustomPropertyDescriptor {

	private interface NDevicePropertyDescriptorGetValueCallback extends NCallback {
		int invoke(HNObject instance, HNObject device, Pointer pValues, NativeSize valuesCount, int valuesType, BooleanByReference pHasValue, Pointer userParam);
	}

	/**
	 * One instance is shared by every descriptor: the listener is not stored on the object but
	 * recovered on each call from userParam, which create sets to the listener passed in.
	 */
	private static final NDevicePropertyDescriptorGetValueCallback getValueCallback = new NDevicePropertyDescriptorGetValueCallback() {
		@Override
		public int invoke(HNObject instance, HNObject device, Pointer pValues, NativeSize valuesCount, int valuesType, BooleanByReference pHasValue, Pointer param) {
			try {
				// userParam points at the CallbackParam built by NTypes.createCallback, so
				// getListener returns the listener given to create and getTarget resolves the
				// descriptor wrapper for instance.
				NTypes.CallbackParam callbackParam = (NTypes.CallbackParam) NTypes.getObjectFromPointer(param);
				NDevice nDevice = NObject.fromHandle(device, false, true, NDevice.class);
				// The ObjectArray view over pValues, typed by valuesType, is disposed in the
				// finally block even when the listener throws.
				ObjectArray values = new ObjectArray(pValues, valuesType, false, false);
				try {
					NDevicePropertyDescriptorEvent event = new NDevicePropertyDescriptorEvent(callbackParam.getTarget(instance, NDevicePropertyDescriptor.class), nDevice, values.getObjectArray());
					((NDevicePropertyDescriptorListener) callbackParam.getListener()).getValue(event);
				} finally {
					values.dispose();
				}
				// Zero reports success. Any Throwable, including a failed cast or a listener
				// exception, is stored through NResult.setLastError and its code is returned, so
				// no Java exception crosses into native code.
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDevicePropertyDescriptorSetValueCallback extends NCallback {
		int invoke(HNObject instance, HNObject device, Pointer pValues, NativeSize valuesCount, int valuesType, boolean force, Pointer pValue, Pointer userParam);
	}

	/**
	 * Follows the same flow as the get callback, but dispatches to the listener's setValue.
	 */
	private static final NDevicePropertyDescriptorSetValueCallback setValueCallback = new NDevicePropertyDescriptorSetValueCallback() {
		@Override
		public int invoke(HNObject instance, HNObject device, Pointer pValues, NativeSize valuesCount, int valuesType, boolean force, Pointer pValue, Pointer param) {
			try {
				NTypes.CallbackParam callbackParam = (NTypes.CallbackParam) NTypes.getObjectFromPointer(param);
				NDevice nDevice = NObject.fromHandle(device, false, true, NDevice.class);
				ObjectArray values = new ObjectArray(pValues, valuesType, false, false);
				try {
					NDevicePropertyDescriptorEvent event = new NDevicePropertyDescriptorEvent(callbackParam.getTarget(instance, NDevicePropertyDescriptor.class), nDevice, values.getObjectArray());
					((NDevicePropertyDescriptorListener) callbackParam.getListener()).setValue(event);
				} finally {
					values.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDevicePropertyDescriptorResetValueCallback extends NCallback {
		int invoke(HNObject instance, HNObject device, Pointer pValue, Pointer userParam);
	}

	private static final NDevicePropertyDescriptorResetValueCallback resetValueCallback = new NDevicePropertyDescriptorResetValueCallback() {
		@Override
		public int invoke(HNObject instance, HNObject device, Pointer pValue, Pointer param) {
			try {
				NTypes.CallbackParam callbackParam = (NTypes.CallbackParam) NTypes.getObjectFromPointer(param);
				NDevice nDevice = NObject.fromHandle(device, false, true, NDevice.class);
				// Reset carries no value array, so the event is built from only the target and the
				// device.
				NDevicePropertyDescriptorEvent event = new NDevicePropertyDescriptorEvent(callbackParam.getTarget(instance, NDevicePropertyDescriptor.class), nDevice);
				((NDevicePropertyDescriptorListener) callbackParam.getListener()).resetValue(event);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	static {
		// Binds the two native methods declared below, which create and nativeTypeOf need.
		Native.register(NDevicePropertyDescriptor.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pValue) {
				return NDevicePropertyDescriptorTypeOf(pValue);
			}
		}, NDevicePropertyDescriptor.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDevicePropertyDescriptor(handle, false);
			}
		});
	}

	private static native int NDevicePropertyDescriptorCreate(HNString name, HNObject type, int flags, HNString description, HNObject value, HNObject minimum, HNObject maximum, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> values, int valuesCount, HNObject defaultValue, HNCallback getValueCallback, HNCallback setValueCallback, HNCallback resetValueCallback, HNObjectByReference pDevicePropertyDescriptor);

	private static native int NDevicePropertyDescriptorTypeOf(HNObjectByReference pType);

	private NDevicePropertyDescriptor(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Wraps the newly created handle with claimHandle set to true.
	 */
	public NDevicePropertyDescriptor(String name, NType parameterType, EnumSet<NAttribute> attributes, String description, Object comparableObject, Object minimumObject, Object maximumObject, Map.Entry<String, Object> values[], Object defaultValueObject, NDevicePropertyDescriptorListener listener) {
		// create runs before the wrapper exists, so a null parameterType or attributes throws
		// before any native object is made.
		this(create(name, parameterType, attributes, description, comparableObject, minimumObject, maximumObject, values, defaultValueObject, listener), true);
	}

	private static HNObject create(String name, NType parameterType, EnumSet<NAttribute> attributes, String description, Object comparableObject, Object minimumObject, Object maximumObject, Map.Entry<String, Object> values[], Object defaultValueObject, NDevicePropertyDescriptorListener listener) {
		// Only parameterType and attributes are rejected when null; the other arguments go
		// straight to their converters.
		if (parameterType == null) {
			throw new NullPointerException("parameterType");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// Each resource below is acquired in its own try and released in the matching finally, in
		// reverse order. A failure at any step therefore frees only what already exists, and a
		// success frees all of it, so only the descriptor handle outlives this method.
		NStringWrapper nName = new NStringWrapper(name);
		try {
			NStringWrapper nDescription = new NStringWrapper(description);
			try {
				// The null checks in the finally blocks allow the fromObject results to be null.
				NValue comparableValue = NValue.fromObject(comparableObject);
				try {
					NValue minimumValue = NValue.fromObject(minimumObject);
					try {
						NValue maximumValue = NValue.fromObject(maximumObject);
						try {
							// Generic class literals do not exist, so Map.Entry.class is cast
							// through raw Class to the parameterized type.
							NStructureArray<Map.Entry<String, Object>, NNameValuePairData> nValues = new NStructureArray<Map.Entry<String, Object>, NNameValuePairData>((Class<Map.Entry<String, Object>>) (Class) Map.Entry.class, NNameValuePairData.class, values);
							try {
								NValue defaultValue = NValue.fromObject(defaultValueObject);
								try {
									// All three callbacks carry the same listener as user data,
									// and each static callback casts getListener back to that
									// listener.
									HNCallback getValue = NTypes.createCallback(getValueCallback, null, listener);
									try {
										HNCallback setValue = NTypes.createCallback(setValueCallback, null, listener);
										try {
											HNCallback resetValue = NTypes.createCallback(resetValueCallback, null, listener);
											try {
												HNObjectByReference pDevicePropertyDescriptor = new HNObjectByReference();
												// attributes is packed into an int flag set by
												// NTypes.getValue, and the named-values count comes
												// from nValues.length() so that it matches the array
												// passed.
												NResult.check(NDevicePropertyDescriptorCreate(nName.getHandle(), parameterType.getHandle(), NTypes.getValue(attributes), nDescription.getHandle(), toHandle(comparableValue), toHandle(minimumValue), toHandle(maximumValue), nValues, nValues.length(), toHandle(defaultValue), getValue, setValue, resetValue, pDevicePropertyDescriptor));
												return pDevicePropertyDescriptor.getValue();
											} finally {
												NTypes.free(resetValue);
											}
										} finally {
											NTypes.free(setValue);
										}
									} finally {
										NTypes.free(getValue);
									}
								} finally {
									if (defaultValue != null) {
										defaultValue.dispose();
									}
								}
							} finally {
								nValues.dispose();
							}
						} finally {
							if (maximumValue != null) {
								maximumValue.dispose();
							}
						}
					} finally {
						if (minimumValue != null) {
							minimumValue.dispose();
						}
					}
				} finally {
					if (comparableValue != null) {
						comparableValue.dispose();
					}
				}
			} finally {
				nDescription.dispose();
			}
		} finally {
			nName.dispose();
		}
	}

	public static NType nativeTypeOf() {
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(NDevicePropertyDescriptorTypeOf(pType));
		HNObject handle = pType.getValue();
		// As in the other descriptors, a failed wrap unrefs the fresh type handle in finally,
		// while a successful one is returned without unref.
		boolean success = false;
		try {
			NType value = NType.fromHandle(handle, true, true, NType.class);
			success = true;
			return value;
		} finally {
			if (!success) {
				unref(handle);
			}
		}
	}
}
