package com.pelnenor.lang;

import com.pelnenor.io.NIOTypes;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.CharByReference;
import com.pelnenor.jna.ptr.HNCallbackByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.jna.NComplexData;
import com.pelnenor.lang.jna.NRationalData;
import com.pelnenor.util.NPropertyBag;
import com.pelnenor.util.jna.NGUIDData;
import com.pelnenor.util.jna.NKeyValuePairData;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.Map;
import java.util.UUID;

/**
 * Represents single value or object reference.
 */
public class NValue extends NObject {

	static {
		// Binds the native methods of this class to the core library. It runs in the static
		// initializer, before any of them can be called.
		Native.register(NValue.class, NCore.NATIVE_LIBRARY);

		// Registers NValue with its native type query and a factory that wraps an existing handle,
		// passing false for owner. NArray, NAttribute and NPropertyBag are passed along in the
		// same call.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference value) {
				return NValueTypeOf(value);
			}
		}, NValue.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NValue(handle, false);
			}
		}, NArray.class, NAttribute.class, NPropertyBag.class);

		// Both the key-value and the name-value pair structures map to Map.Entry, each with its
		// own data class.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeHandle) {
				return NKeyValuePairTypeOf(typeHandle);
			}
		}, Map.Entry.class, NKeyValuePairData.class);

		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeHandle) {
				return NNameValuePairTypeOf(typeHandle);
			}
		}, Map.Entry.class, NNameValuePairData.class);
	}

	public NValue(byte value) {
		// No attributes by default; the same holds for every single-argument constructor.
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(byte value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(char value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(char value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(double value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(double value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(float value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(float value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(int value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(int value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(long value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(long value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	/**
	 * Wraps an existing handle, passing owner to NObject unchanged. The public constructors pass
	 * true for the fresh handle returned by create.
	 */
	protected NValue(HNObject handle, boolean owner) {
		super(handle, owner);
	}

	public NValue(NativeSize value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(NativeSize value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	/**
	 * Creates a value holding the specified pointer.
	 * 
	 * @param value
	 *            Initial value.
	 */
	public NValue(Pointer value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Creates a value holding the specified pointer.
	 * 
	 * @param value
	 *            Initial value.
	 */
	public NValue(Pointer value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(short value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(short value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(boolean value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(boolean value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	private static native int NKeyValuePairTypeOf(HNObjectByReference typeHandle);

	private static native int NNameValuePairTypeOf(HNObjectByReference typeHandle);

	private static native int NValueChangeType(HNObject hObject, HNObject hType, int attributes, HNString format, HNObjectByReference hNewValue);

	private static native <E> int NValueCreate(HNObject hType, NStructure<E> ptr, NativeSize size, Pointer free, int attributes, HNObjectByReference hValue);

	private static native int NValueCreate(HNObject hType, ByteByReference ptr, NativeSize size, Pointer free, int attributes, HNObjectByReference hValue);

	private static native int NValueCreate(HNObject hType, IntByReference ptr, NativeSize size, Pointer free, int attributes, HNObjectByReference hValue);

	private static native int NValueCreate(HNObject hType, LongByReference ptr, NativeSize size, Pointer free, int attributes, HNObjectByReference hValue);

	private static native int NValueCreate(HNObject hType, ShortByReference ptr, NativeSize size, Pointer free, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateCustomN(Pointer valuePtr, HNCallback hFree, HNCallback hGetHashCode, HNCallback hEquals, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromBoolean(boolean value, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromCallback(HNObject hType, HNCallback callback, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromChar(char value, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromDouble(double value, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromInt16(short value, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromInt32(int value, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromInt64(long value, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromObject(HNObject hType, HNObject hObject, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromPointer(Pointer value, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromResult(int value, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromSByte(byte value, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromSSizeType(NativeSize value, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromSingle(float value, int attributes, HNObjectByReference hValue);

	private static native int NValueCreateFromStringN(HNString hValue, int attributes, HNObjectByReference hValue2);

	private static native int NValueGetAttributes(HNObject hObject, IntByReference value);

	private static native int NValueGetFree(HNObject hObject, HNCallbackByReference phValue);

	private static native int NValueGetPtr(HNObject hObject, PointerByReference phValue);

	private static native int NValueGetSize(HNObject hObject, NativeSizeByReference sizeValue);

	private static native int NValueGetTypeCode(HNObject hObject, IntByReference value);

	private static native int NValueGetValueType(HNObject hObject, HNObjectByReference phValue);

	private static native int NValueToBoolean(HNObject hObject, int attributes, HNString pattern, BooleanByReference value);

	private static native int NValueToCharA(HNObject hObject, int attributes, HNString pattern, ByteByReference value);

	private static native int NValueToCharW(HNObject hObject, int attributes, HNString pattern, CharByReference value);

	private static native int NValueToDouble(HNObject hObject, int attributes, HNString pattern, DoubleByReference value);

	private static native int NValueToInt16(HNObject hObject, int attributes, HNString pattern, ShortByReference value);

	private static native int NValueToInt32(HNObject hObject, int attributes, HNString pattern, IntByReference value);

	private static native int NValueToInt64(HNObject hObject, int attributes, HNString pattern, LongByReference value);

	private static native int NValueToObject(HNObject hObject, HNObject hType, int attributes, HNString pattern, HNObjectByReference phValue);

	private static native int NValueToPointer(HNObject hObject, int attributes, HNString pattern, PointerByReference value);

	private static native int NValueToResult(HNObject hObject, int attributes, HNString pattern, IntByReference value);

	private static native int NValueToSByte(HNObject hObject, int attributes, HNString pattern, ByteByReference value);

	private static native int NValueToSSizeType(HNObject hObject, int attributes, HNString pattern, NativeSizeByReference sizeValue);

	private static native int NValueToSingle(HNObject hObject, int attributes, HNString pattern, FloatByReference value);

	private static native int NValueToString(HNObject hObject, int attributes, HNString pattern, HNStringByReference hValue);

	private static native <E> int NValueToValue(HNObject hObject, HNObject hType, int attributes, HNString pattern, NStructure<E> ptr, NativeSize size);

	private static native int NValueToValue(HNObject hObject, HNObject hType, int attributes, HNString pattern, ByteByReference ptr, NativeSize size);

	private static native int NValueToValue(HNObject hObject, HNObject hType, int attributes, HNString pattern, IntByReference ptr, NativeSize size);

	private static native int NValueToValue(HNObject hObject, HNObject hType, int attributes, HNString pattern, LongByReference ptr, NativeSize size);

	private static native int NValueToValue(HNObject hObject, HNObject hType, int attributes, HNString pattern, ShortByReference ptr, NativeSize size);

	private static native int NValueTypeOf(HNObjectByReference typeHandle);

	public static NValue changeType(NValue value, NType type) {
		return changeType(value, type, EnumSet.noneOf(NAttribute.class), null);
	}

	public static NValue changeType(NValue value, NType type, EnumSet<NAttribute> attributes) {
		return changeType(value, type, attributes, null);
	}

	/**
	 * A null type or null attributes throw NullPointerException before any native call.
	 */
	public static NValue changeType(NValue value, NType type, EnumSet<NAttribute> attributes, String pattern) {
		if (type == null) throw new NullPointerException("type");
		if (attributes == null) throw new NullPointerException("attributes");

		// The pattern wrapper holds a native string. It is released in the outer finally after the
		// call, whatever the outcome.
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			HNObjectByReference hNewValue = new HNObjectByReference();
			NResult.check(NValueChangeType(toHandle(value), type.getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), hNewValue));
			HNObject hNewValue_ = hNewValue.getValue();
			try {
				NValue result = fromHandle(hNewValue_, true, false, NValue.class);
				// Clearing the local handle marks that the wrapper now holds the reference, so the
				// finally unrefs it only when fromHandle failed. Every factory below uses the same
				// hand-over.
				hNewValue_ = null;
				return result;
			} finally {
				unref(hNewValue_);
			}
		} finally {
			hPattern.dispose();
		}
	}

	/**
	 * Each create overload rejects null attributes before any native call. It returns the new
	 * handle, which the calling constructor takes over.
	 */
	private static HNObject create(byte value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NValueCreateFromSByte(value, NTypes.getValue(attributes), hValue));
		return hValue.getValue();
	}

	private static HNObject create(char value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NValueCreateFromChar(value, NTypes.getValue(attributes), hValue));
		return hValue.getValue();
	}

	private static HNObject create(double value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NValueCreateFromDouble(value, NTypes.getValue(attributes), hValue));
		return hValue.getValue();
	}

	private static HNObject create(float value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NValueCreateFromSingle(value, NTypes.getValue(attributes), hValue));
		return hValue.getValue();
	}

	private static HNObject create(int value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NValueCreateFromInt32(value, NTypes.getValue(attributes), hValue));
		return hValue.getValue();
	}

	private static HNObject create(long value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NValueCreateFromInt64(value, NTypes.getValue(attributes), hValue));
		return hValue.getValue();
	}

	private static HNObject create(NativeSize value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NValueCreateFromSSizeType(value, NTypes.getValue(attributes), hValue));
		return hValue.getValue();
	}

	private static HNObject create(Pointer value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NValueCreateFromPointer(value, NTypes.getValue(attributes), hValue));
		return hValue.getValue();
	}

	private static HNObject create(short value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NValueCreateFromInt16(value, NTypes.getValue(attributes), hValue));
		return hValue.getValue();
	}

	private static HNObject create(boolean value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NValueCreateFromBoolean(value, NTypes.getValue(attributes), hValue));
		return hValue.getValue();
	}

	public static <E> NValue fromClass(Class<E> cls, E value) {
		// Leaving out the attributes is not the same as passing an empty set. Only the overloads
		// without attributes let fromObject add CACHE for a registered object and force GLOBAL for
		// a Date.
		return fromObject(cls, value, EnumSet.noneOf(NAttribute.class), true);
	}

	public static <E> NValue fromClass(Class<E> cls, E value, EnumSet<NAttribute> attributes) {
		return fromObject(cls, value, attributes, false);
	}

	public static NValue fromDuration(long valueTicks) {
		return fromDuration(valueTicks, EnumSet.noneOf(NAttribute.class));
	}

	public static NValue fromDuration(long valueTicks, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();
		LongByReference ptr = new LongByReference(NTypes.toNativeDuration(valueTicks));

		// The native time span is 8 bytes. Ticks go through NTypes.toNativeDuration here, and
		// toDuration applies NTypes.toDuration on the way back.
		NResult.check(NValueCreate(NTypes.nTimeSpanNativeTypeOf().getHandle(), ptr, new NativeSize(8), null, NTypes.getValue(attributes), hValue));
		HNObject hValue_ = hValue.getValue();
		try {
			NValue result = fromHandle(hValue_, true, false, NValue.class);
			hValue_ = null;
			return result;
		} finally {
			unref(hValue_);
		}
	}

	private static NValue fromListener(NCallbackTypeReg reg, EventListener listener, EnumSet<NAttribute> attributes, NObject owner) {
		// The callback reference made here is freed in the finally below in every case, after
		// NValueCreateFromCallback has been given it.
		HNCallback free = NTypes.createCallback(reg.getCallback(), owner, listener);
		try {
			HNObjectByReference hValue = new HNObjectByReference();
			// PROMOTE_VALUE is always cleared for callback values.
			NResult.check(NValueCreateFromCallback(reg.getTypeHandle(), free, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), hValue));
			HNObject hValue_ = hValue.getValue();
			try {
				NValue result = fromHandle(hValue_, NValue.class);
				hValue_ = null;
				return result;
			} finally {
				unref(hValue_);
			}
		} finally {
			NTypes.free(free);
		}
	}

	public static NValue fromListener(EventListener listener) {
		return fromListener(listener, EnumSet.noneOf(NAttribute.class));
	}

	public static NValue fromListener(EventListener listener, NObject owner) {
		return fromListener(listener, EnumSet.noneOf(NAttribute.class), owner);
	}

	public static NValue fromListener(EventListener listener, EnumSet<NAttribute> attributes) {
		return fromListener(listener, attributes, null);
	}

	public static NValue fromListener(EventListener listener, EnumSet<NAttribute> attributes, NObject owner) {
		// A null listener gives null rather than an exception.
		if (listener == null) return null;

		NTypeReg reg = NTypeMap.get(listener.getClass());
		if (reg == null) {
			throw new IllegalArgumentException("No native callback type found for the specified listener class");
		}
		// The registration for a listener class is taken to be a callback registration; any other
		// kind fails the cast.
		return fromListener((NCallbackTypeReg) reg, listener, attributes, owner);
	}

	public static NValue fromObject(NType type, NObject value) {
		return fromObject(type, value, EnumSet.noneOf(NAttribute.class), true);
	}

	public static NValue fromObject(NType type, NObject value, EnumSet<NAttribute> attributes) {
		return fromObject(type, value, attributes, false);
	}

	private static NValue fromObject(NType type, NObject value, EnumSet<NAttribute> attributes, boolean defaultCache) {
		if (type == null) throw new NullPointerException("type");
		if (attributes == null) throw new NullPointerException("attributes");

		// CACHE is added only by the overloads without attributes, and only for a registered
		// object. The set is cloned so the caller's set stays unchanged.
		if (defaultCache && value != null && value.isRegistered() && !attributes.contains(NAttribute.CACHE)) {
			attributes = attributes.clone();
			attributes.add(NAttribute.CACHE);
		}

		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NValueCreateFromObject(type.getHandle(), toHandle(value), NTypes.getValue(attributes), hValue));
		HNObject hValue_ = hValue.getValue();
		try {
			NValue result = fromHandle(hValue_, true, false, NValue.class);
			hValue_ = null;
			return result;
		} finally {
			unref(hValue_);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static NValue fromObject(Class<?> cls, Object value, EnumSet<NAttribute> attributes, boolean defaultCache) {
		if (attributes == null) throw new NullPointerException("attributes");
		// A null value gives null, not a value holding null.
		if (value == null) return null;

		if (cls == null) {
			cls = value.getClass();
		}

		if (cls.isArray()) {
			return NArray.fromArray(cls, value, attributes, defaultCache);
		}

		// An EnumSet of NEnum constants is handled as the type of its elements
		boolean isEnumSet = false;
		if (EnumSet.class.isAssignableFrom(cls)) {
			EnumSet enumSet = (EnumSet) value;
			// An empty set has no element to inspect, so its complement, holding every constant of
			// the same enum, supplies the element class.
			EnumSet elements = enumSet.isEmpty() ? EnumSet.complementOf(enumSet) : enumSet;
			Class<?> elementClass = ((Enum<?>) elements.iterator().next()).getClass();
			if (NEnum.class.isAssignableFrom(elementClass)) {
				cls = elementClass;
				isEnumSet = true;
			}
		}

		// Dispatch is on the exact class. A cls passed to fromClass that does not match the
		// value's real class fails with ClassCastException on the cast.
		if (NTypeMap.isSimple(cls)) {
			if (cls == Byte.class) {
				return new NValue((Byte) value, attributes);
			} else if (cls == Short.class) {
				return new NValue((Short) value, attributes);
			} else if (cls == Integer.class) {
				return new NValue((Integer) value, attributes);
			} else if (cls == Long.class) {
				return new NValue((Long) value, attributes);
			} else if (cls == Float.class) {
				return new NValue((Float) value, attributes);
			} else if (cls == Double.class) {
				return new NValue((Double) value, attributes);
			} else if (cls == Boolean.class) {
				return new NValue((Boolean) value, attributes);
			} else if (cls == NativeSize.class) {
				return new NValue((NativeSize) value, attributes);
			} else if (cls == Pointer.class) {
				return new NValue((Pointer) value, attributes);
			} else if (cls == Character.class) {
				return new NValue((Character) value, attributes);
			} else if (cls == String.class) {
				return fromString((String) value, attributes);
			} else if (cls == Date.class) {
				Date date = (Date) value;
				boolean global = true;
				// With default attributes a Date is always global, and GLOBAL is added to the
				// stored value. With explicit attributes it is global only when GLOBAL is present
				// and LOCAL is not. For example, both {GLOBAL, LOCAL} and the empty set give a
				// local date.
				if (defaultCache) {
					if (!attributes.contains(NAttribute.GLOBAL)) {
						attributes = attributes.clone();
						attributes.add(NAttribute.GLOBAL);
					}
				} else {
					global = !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL);
				}
				long nativeDate = NTypes.toNativeDate(date, global);
				HNObjectByReference hValue = new HNObjectByReference();
				LongByReference ptr = new LongByReference(nativeDate);

				// 8 bytes for the native date. PROMOTE_VALUE is cleared, as for the other
				// fixed-size values in this method except structures.
				NResult.check(NValueCreate(NTypes.nDateTimeNativeTypeOf().getHandle(), ptr, new NativeSize(8), null, NTypes.getValue(attributes)
						& ~NAttribute.PROMOTE_VALUE.getValue(), hValue));
				HNObject hValue_ = hValue.getValue();
				try {
					NValue result = fromHandle(hValue_, NValue.class);
					hValue_ = null;
					return result;
				} finally {
					unref(hValue_);
				}
			} else if (cls == NRational.class) {
				NRational rational = (NRational) value;
				HNObjectByReference hValue = new HNObjectByReference();
				NRationalData ratData = new NRationalData();
				try {
					ratData.setObject(rational);

					// Size 8 matches the NRationalData size used when reading RATIONAL and
					// URATIONAL in toClassInternal.
					NResult.check(NValueCreate(NRational.nativeTypeOf().getHandle(), ratData, new NativeSize(8), null, NTypes.getValue(attributes) &
							~NAttribute.PROMOTE_VALUE.getValue(), hValue));
					HNObject hValue_ = hValue.getValue();
					try {
						NValue result = fromHandle(hValue_, NValue.class);
						hValue_ = null;
						return result;
					} finally {
						unref(hValue_);
					}
				} finally {
					// The data structure is disposed after creation, whether or not it succeeded.
					ratData.dispose();
				}
			} else if (cls == NComplex.class) {
				NComplex complex = (NComplex) value;
				HNObjectByReference hValue = new HNObjectByReference();
				NComplexData complexData = new NComplexData();
				try {
					complexData.setObject(complex);

					// 16 bytes, matching the size used when reading COMPLEX in toClassInternal.
					NResult.check(NValueCreate(NComplex.nativeTypeOf().getHandle(), complexData, new NativeSize(16), null, NTypes.getValue(attributes)
							& ~NAttribute.PROMOTE_VALUE.getValue(), hValue));
					HNObject hValue_ = hValue.getValue();
					try {
						NValue result = fromHandle(hValue_, NValue.class);
						hValue_ = null;
						return result;
					} finally {
						unref(hValue_);
					}
				} finally {
					complexData.dispose();
				}
			} else if (cls == UUID.class) {
				UUID uuid = (UUID) value;
				HNObjectByReference hValue = new HNObjectByReference();
				NGUIDData guidData = new NGUIDData();
				try {
					guidData.setObject(uuid);

					// 16 bytes, matching the size used when reading GUID in toClassInternal.
					NResult.check(NValueCreate(NTypes.nGuidNativeTypeOf().getHandle(), guidData, new NativeSize(16), null, NTypes.getValue(attributes)
							& ~NAttribute.PROMOTE_VALUE.getValue(), hValue));
					HNObject hValue_ = hValue.getValue();
					try {
						NValue result = fromHandle(hValue_, NValue.class);
						hValue_ = null;
						return result;
					} finally {
						unref(hValue_);
					}
				} finally {
					guidData.dispose();
				}
			}
		}

		// An object that already is a native value or array is not boxed again. It comes back as
		// an NValue over its own handle.
		if (NObject.class.isAssignableFrom(cls)) {
			NObject object = (NObject) value;
			NType type = object.getNativeType();
			if (type.getTypeCode() == NTypeCode.VALUE || type.getTypeCode() == NTypeCode.ARRAY) {
				return fromHandle(object.getHandle(), false, false, NValue.class);
			}
			return fromObject(type, object, attributes, defaultCache);
		}

		NTypeReg typeReg = NTypeMap.get(cls);
		NType type = typeReg == null ? null : fromHandle(typeReg.getTypeHandle(), false, true, NType.class);
		// Registered types that are handles or primitives, and unregistered classes, skip this
		// block. They reach the callback check and then the custom-pointer path.
		if (typeReg != null && !type.isHandle() && !type.isPrimitive()) {
			HNObjectByReference hValue = new HNObjectByReference();

			if (type.isEnum()) {
				int data = 0;
				// ByteOrder is not an NEnum, so its native number comes from NIOTypes. The reverse
				// mapping is NIOTypes.getByteOrder in toClassInternal.
				if (cls == ByteOrder.class) {
					data = NIOTypes.getValue((ByteOrder) value);
				} else {
					if (isEnumSet) {
						data = NTypes.getValue((EnumSet) value);
					} else {
						data = ((NEnum) value).getValue();
					}
				}

				// An EnumSet is stored as a combination, so SINGLE_VALUE is taken off. A lone
				// constant of a flags enum gets SINGLE_VALUE so it is stored as one value. The set
				// is cloned before either change so the caller's set is untouched.
				if (isEnumSet) {
					if (attributes.contains(NAttribute.SINGLE_VALUE)) {
						attributes = attributes.clone();
						attributes.remove(NAttribute.SINGLE_VALUE);
					}
				} else if (type.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
					attributes = attributes.clone();
					attributes.add(NAttribute.SINGLE_VALUE);
				}

				// Enum values, single or combined, are written as 4 bytes.
				IntByReference ptr = new IntByReference(data);

				NResult.check(NValueCreate(type.getHandle(), ptr, new NativeSize(4), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(),
						hValue));
			} else if (type.isStruct()) {
				NStructure structure = null;
				try {
					structure = (NStructure) ((NStructureReg) typeReg).getDataClass().newInstance();
				} catch (InstantiationException e) {
					new RuntimeException(e);
				} catch (IllegalAccessException e) {
					new RuntimeException(e);
				}
				try {
					structure.setObject(value);
					try {
						// The byte size comes from the structure instance itself, and attributes
						// are passed on unchanged. Its content is disposed before the structure.
						NResult.check(NValueCreate(type.getHandle(), structure, new NativeSize(structure.size()), null, NTypes.getValue(attributes), hValue));
					} finally {
						structure.disposeContent();
					}
				} finally {
					structure.dispose();
				}
			} else {
				// Unsigned root types are accepted only when the type is sign-neutral. They are
				// then stored through the Java wrapper of equal width; for example, a sign-neutral
				// UINT_16 goes through NShortType with size 2. Any other root type code ends in
				// UnsupportedOperationException.
				NTypeCode typeCode = type.getRootTypeCode();
				boolean signNeutral = type.isSignNeutral();
				if (typeCode == NTypeCode.SBYTE || (signNeutral && typeCode == NTypeCode.BYTE)) {
					ByteByReference ptr = new ByteByReference(((NByteType) value).getValue());
					NResult.check(NValueCreate(type.getHandle(), ptr, new NativeSize(1), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(),
							hValue));
				} else if (typeCode == NTypeCode.INT_16 || (signNeutral && typeCode == NTypeCode.UINT_16)) {
					ShortByReference ptr = new ShortByReference(((NShortType) value).getValue());
					NResult.check(NValueCreate(type.getHandle(), ptr, new NativeSize(2), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(),
							hValue));
				} else if (typeCode == NTypeCode.INT_32 || (signNeutral && typeCode == NTypeCode.UINT_32)) {
					IntByReference ptr = new IntByReference(((NIntType) value).getValue());
					NResult.check(NValueCreate(type.getHandle(), ptr, new NativeSize(4), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(),
							hValue));
				} else if (typeCode == NTypeCode.INT_64 || (signNeutral && typeCode == NTypeCode.UINT_64)) {
					LongByReference ptr = new LongByReference(((NLongType) value).getValue());
					NResult.check(NValueCreate(type.getHandle(), ptr, new NativeSize(8), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(),
							hValue));
				} else {
					throw new UnsupportedOperationException("Unexpected native type class");
				}
			}

			HNObject hValue_ = hValue.getValue();
			try {
				NValue result = fromHandle(hValue_, NValue.class);
				hValue_ = null;
				return result;
			} finally {
				unref(hValue_);
			}
		}

		// Callback types become listener values with no owner. The value must then be an
		// EventListener, or the cast fails.
		if (typeReg != null && type.isCallback()) {
			return fromListener((NCallbackTypeReg) typeReg, (EventListener) value, attributes, null);
		}

		// Fallback for any other Java object. The native value keeps an opaque pointer to it, with
		// free, hash-code and equality callbacks taken from NTypes. isWrapper recognises values
		// made here by their free callback.
		Pointer valuePtr = NTypes.getPointerForObject(value);
		try {
			HNCallback pointerFree = NTypes.createCallback(NTypes.getPointerFreeProc(), (Object) null);
			try {
				HNCallback pointerGetHashCode = NTypes.createCallback(NTypes.getPointerGetHashCodeProc(), (Object) null);
				try {
					HNCallback pointerEquals = NTypes.createCallback(NTypes.getPointerEqualsProc(), (Object) null);
					try {
						HNObjectByReference hValue = new HNObjectByReference();

						NResult.check(NValueCreateCustomN(valuePtr, pointerFree, pointerGetHashCode, pointerEquals, NTypes.getValue(attributes), hValue));
						// The native value now owns the object pointer
						valuePtr = null;

						HNObject hValue_ = hValue.getValue();
						try {
							NValue result = fromHandle(hValue_, NValue.class);
							hValue_ = null;
							return result;
						} finally {
							unref(hValue_);
						}
					} finally {
						// The local callback references are freed in reverse order of creation,
						// whether or not creation succeeded.
						NTypes.free(pointerEquals);
					}
				} finally {
					NTypes.free(pointerGetHashCode);
				}
			} finally {
				NTypes.free(pointerFree);
			}
		} finally {
			// valuePtr is still non-null here only when creation failed before the native value
			// took the pointer.
			NTypes.freeObjectPointer(valuePtr);
		}
	}

	public static NValue fromObject(Object value) {
		return fromObject((Class<?>) null, value, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Explicit attributes, even an empty set, switch off the CACHE and GLOBAL defaults that the
	 * overload above applies.
	 */
	public static NValue fromObject(Object value, EnumSet<NAttribute> attributes) {
		return fromObject((Class<?>) null, value, attributes, false);
	}

	public static NValue fromResult(int value) {
		return fromResult(value, EnumSet.noneOf(NAttribute.class));
	}

	public static NValue fromResult(int value, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();
		NResult.check(NValueCreateFromResult(value, NTypes.getValue(attributes), hValue));
		HNObject hValue_ = hValue.getValue();
		try {
			NValue result = fromHandle(hValue_, true, false, NValue.class);
			hValue_ = null;
			return result;
		} finally {
			unref(hValue_);
		}
	}

	public static NValue fromString(String s) {
		return fromString(s, EnumSet.noneOf(NAttribute.class));
	}

	public static NValue fromString(String s, EnumSet<NAttribute> attributes) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference hValue = new HNObjectByReference();

		NStringWrapper hS = new NStringWrapper(s);
		try {
			NResult.check(NValueCreateFromStringN(hS.getHandle(), NTypes.getValue(attributes), hValue));
			HNObject hValue_ = hValue.getValue();
			try {
				NValue result = fromHandle(hValue_, true, false, NValue.class);
				hValue_ = null;
				return result;
			} finally {
				unref(hValue_);
			}
		} finally {
			hS.dispose();
		}
	}

	public static NType nameValuePairNativeTypeOf() {
		HNObjectByReference typeHandle = new HNObjectByReference();
		NResult.check(NNameValuePairTypeOf(typeHandle));
		HNObject typeHandle_ = typeHandle.getValue();
		try {
			NType result = fromHandle(typeHandle_, true, true, NType.class);
			typeHandle_ = null;
			return result;
		} finally {
			unref(typeHandle_);
		}
	}

	public static NType nativeTypeOf() {
		HNObjectByReference typeHandle = new HNObjectByReference();
		NResult.check(NValueTypeOf(typeHandle));
		HNObject typeHandle_ = typeHandle.getValue();
		try {
			NType result = fromHandle(typeHandle_, true, true, NType.class);
			typeHandle_ = null;
			return result;
		} finally {
			unref(typeHandle_);
		}
	}

	public static Object toObject(NValue value) {
		// Null in, null out.
		return value == null ? null : value.toObject();
	}

	/**
	 * Gets value attributes.
	 * 
	 * @return The <see cref="EnumSet<NAttribute>"/> value.
	 */
	public final EnumSet<NAttribute> getAttributes() {
		IntByReference value = new IntByReference();
		NResult.check(NValueGetAttributes(getHandle(), value));
		// The native bit mask is turned into a set.
		return NAttribute.getSet(value.getValue());
	}

	/**
	 * Gets value's type code.
	 * 
	 * @return The <see cref="NTypeCode"/> value.
	 */
	public final NTypeCode getTypeCode() {
		IntByReference value = new IntByReference();
		NResult.check(NValueGetTypeCode(getHandle(), value));
		return NTypeCode.get(value.getValue());
	}

	/**
	 * Gets value's type.
	 * 
	 * @return The <see cref="NType"/> value.
	 */
	public final NType getValueType() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NValueGetValueType(getHandle(), value));
		HNObject value_ = value.getValue();
		try {
			NType result = fromHandle(value_, true, true, NType.class);
			value_ = null;
			return result;
		} finally {
			unref(value_);
		}
	}

	/**
	 * Gets a value indicating whether value is a wrapper.
	 * 
	 * @return <b>true</b> if this instance is wrapper; otherwise, <b>false</b>.
	 */
	public final boolean isWrapper() {
		// A value counts as a wrapper exactly when its free callback is the pointer free procedure
		// that fromObject installs for arbitrary Java objects. The fetched callback reference is
		// freed after the test.
		HNCallbackByReference free = new HNCallbackByReference();
		NResult.check(NValueGetFree(getHandle(), free));
		HNCallback value = free.getValue();
		try {
			return NTypes.isPointerFreeProc(value);
		} finally {
			NTypes.free(value);
		}
	}

	/**
	 * Gets pointer to value.
	 * 
	 * @return The <see cref="Pointer"/> value.
	 */
	public final Pointer ptr() {
		PointerByReference value = new PointerByReference();
		NResult.check(NValueGetPtr(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Gets the total size of the memory used by value in bytes.
	 * 
	 * @return A <see cref="long"/> value that represents the total size in bytes of the memory consumed by value.
	 */
	public final long size() {
		NativeSizeByReference value = new NativeSizeByReference();
		NResult.check(NValueGetSize(getHandle(), value));
		// The native size is widened to long.
		return value.getValue().longValue();
	}

	/**
	 * Converts value to {@link Boolean} data type.
	 * 
	 * @return Value converted to {@link Boolean} data type.
	 */
	public final boolean toBoolean() {
		return toBoolean(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts value to {@link Boolean} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @return Value converted to {@link Boolean} data type.
	 */
	public final boolean toBoolean(EnumSet<NAttribute> attributes) {
		return toBoolean(attributes, null);
	}

	/**
	 * Converts value to {@link Boolean} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @param pattern
	 *            Specifies pattern for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to {@link Boolean} data type.
	 */
	public final boolean toBoolean(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		BooleanByReference value = new BooleanByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			NResult.check(NValueToBoolean(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
			return value.getValue();
		} finally {
			hPattern.dispose();
		}
	}

	/**
	 * Converts value to {@link Byte} data type.
	 * 
	 * @return Value converted to {@link Byte} data type.
	 */
	public final byte toByte() {
		return toByte(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts value to {@link Byte} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @return Value converted to {@link Byte} data type.
	 */
	public final byte toByte(EnumSet<NAttribute> attributes) {
		return toByte(attributes, null);
	}

	/**
	 * Converts value to {@link Byte} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @param pattern
	 *            Specifies pattern for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to {@link Byte} data type.
	 */
	public final byte toByte(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		ByteByReference value = new ByteByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			NResult.check(NValueToSByte(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
			return value.getValue();
		} finally {
			hPattern.dispose();
		}
	}

	/**
	 * Converts value to {@link Character} data type.
	 * 
	 * @return Value converted to {@link Character} data type.
	 */
	public final char toCharacter() {
		return toCharacter(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts value to {@link Character} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @return Value converted to {@link Character} data type.
	 */
	public final char toCharacter(EnumSet<NAttribute> attributes) {
		return toCharacter(attributes, null);
	}

	/**
	 * Converts value to {@link Character} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @param pattern
	 *            Specifies pattern for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to {@link Character} data type.
	 */
	public final char toCharacter(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		NStringWrapper hPattern = new NStringWrapper(pattern);
		// WCHAR_API picks the wide or the narrow native call. The narrow one yields one byte,
		// which is decoded with the default encoding and its first character returned.
		if (NTypes.WCHAR_API) {
			CharByReference value = new CharByReference();
			try {
				NResult.check(NValueToCharW(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
				return value.getValue();
			} finally {
				hPattern.dispose();
			}
		} else {
			ByteByReference value = new ByteByReference();
			try {
				NResult.check(NValueToCharA(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
				return NTypes.fromDefaultEncoding(new byte[] { value.getValue() })[0];
			} finally {
				hPattern.dispose();
			}
		}

	}

	public final <E> E toClass(Class<E> cls) {
		return toClass(cls, EnumSet.noneOf(NAttribute.class), null);
	}

	public final <E> E toClass(Class<E> cls, EnumSet<NAttribute> attributes) {
		return toClass(cls, attributes, null);
	}
	/**
	 * Converts to a specified class.
	 * 
	 * @param cls
	 *            Type of an object that corresponds to value's value.
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @param pattern
	 *            Specifies pattern for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to a specified class.
	 */
	public final <E> E toClass(Class<E> cls, EnumSet<NAttribute> attributes, String pattern) {
		if (cls == null) throw new NullPointerException("cls");

		return cls.cast(toClassInternal(cls, attributes, pattern));
	}

	/**
	 * Resolution order: a custom-pointer wrapper gives back its Java object; then the simple type
	 * codes; then native objects and registered enums, structures and integer types; last, an
	 * NValue over this same handle. A null cls means the value's own type decides.
	 */
	protected Object toClassInternal(Class<?> cls, EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		Object data = null;
		// A value built by the custom-pointer path of fromObject is turned back into its Java
		// object through the pointer. A requested class that does not match it raises
		// ClassCastException.
		if (isWrapper()) {
			data = NTypes.getObjectFromPointer(toPointer());
			if (cls != null) {
				data = cls.cast(data);
			}
		}

		if (data == null) {
			NType type = null;
			if (cls != null) {
				// Without a native type for cls no conversion is possible, hence
				// ClassCastException.
				type = NType.toNativeType(cls, attributes, false);
				if (type == null) throw new ClassCastException("No native type corresponding to the specified cls exists");
			} else {
				type = getValueType();
			}

			if (NTypeMap.isSimple(type)) {
				// When a class is requested, an unsigned type is read into the Java type of the
				// same width. Otherwise that happens only if the value carries SIGN_NEUTRAL;
				// without it the next wider signed type is used. Example: with no class and no
				// SIGN_NEUTRAL, a UINT_16 comes back as an Integer and a UINT_32 as a Long, while
				// UINT_64 has no wider type and is always a Long.
				boolean signNeutral = cls != null || getAttributes().contains(NAttribute.SIGN_NEUTRAL);
				// Type codes not listed here leave data null and fall through to the object and
				// registered-type paths below.
				switch (type.getTypeCode()) {
				case RESULT:
					data = toResult(attributes, pattern);
					break;
				case SBYTE:
					data = toByte(attributes, pattern);
					break;
				case BYTE:
					data = signNeutral ? toByte(attributes, pattern) : toShort(attributes, pattern);
					break;
				case INT_16:
					data = toShort(attributes, pattern);
					break;
				case UINT_16:
					data = signNeutral ? toShort(attributes, pattern) : toInteger(attributes, pattern);
					break;
				case INT_32:
					data = toInteger(attributes, pattern);
					break;
				case UINT_32:
					data = signNeutral ? toInteger(attributes, pattern) : toLong(attributes, pattern);
					break;
				case INT_64:
				// TIME_SPAN comes back as the raw native long and is not passed through
				// NTypes.toDuration as in toDuration().
				case TIME_SPAN:
				case UINT_64:
					data = toLong(attributes, pattern);
					break;
				case SINGLE:
					data = toFloat(attributes, pattern);
					break;
				case DOUBLE:
					data = toDouble(attributes, pattern);
					break;
				case BOOLEAN:
					data = toBoolean(attributes, pattern);
					break;
				case SIZE_TYPE:
				case SSIZE_TYPE:
					data = toNativeSize(attributes, pattern);
					break;
				case POINTER:
					data = toPointer(attributes, pattern);
					break;
				case ACHAR:
				case WCHAR:
					data = toCharacter(attributes, pattern);
					break;
				case STRING:
					data = toString(attributes, pattern);
					break;
				case DATE_TIME: {
					LongByReference ptr = new LongByReference();

					NStringWrapper hPattern = new NStringWrapper(pattern);
					try {
						NResult.check(NValueToValue(getHandle(), type.getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), ptr, new NativeSize(8)));
						// Same rule as for explicit attributes in fromObject: the date is global
						// only with GLOBAL and without LOCAL.
						data = NTypes.toDate(ptr.getValue(), !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL));
					} finally {
						hPattern.dispose();
					}
				}
					break;
				case URATIONAL: {
					NRationalData ratData = new NRationalData();
					NStringWrapper hPattern = new NStringWrapper(pattern);
					try {
						// URATIONAL is read through the NRational native type, into the same
						// 8-byte NRationalData as RATIONAL.
						NResult.check(NValueToValue(getHandle(), NRational.nativeTypeOf().getHandle(), NTypes.getValue(attributes), hPattern.getHandle(),
								ratData, new NativeSize(8)));
						data = ratData.getObject();
					} finally {
						hPattern.dispose();
					}
				}
					break;
				case RATIONAL: {
					NRationalData ratData = new NRationalData();
					NStringWrapper hPattern = new NStringWrapper(pattern);
					try {
						NResult.check(NValueToValue(getHandle(), type.getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), ratData, new NativeSize(8)));
						data = ratData.getObject();
					} finally {
						hPattern.dispose();
					}
				}
					break;
				case COMPLEX: {
					NComplexData complexData = new NComplexData();
					NStringWrapper hPattern = new NStringWrapper(pattern);
					try {
						NResult.check(NValueToValue(getHandle(), type.getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), complexData,
								new NativeSize(16)));
						data = complexData.getObject();
					} finally {
						hPattern.dispose();
					}
				}
					break;
				case GUID: {
					NGUIDData guidData = new NGUIDData();
					NStringWrapper hPattern = new NStringWrapper(pattern);
					try {
						NResult.check(NValueToValue(getHandle(), type.getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), guidData,
								new NativeSize(16)));
						data = guidData.getObject();
					} finally {
						hPattern.dispose();
					}
				}
					break;
				}
			}

			if (data == null) {
				if (type.isObject()) {
					data = toObject(type, attributes, pattern);
				} else if (!type.isHandle()) {
					// The registration is looked up by native type handle and requested class.
					// When it names a different type handle, that registered type is used for the
					// read.
					NTypeReg typeReg = NTypeMap.get(type.getHandle().getPointer(), cls);
					if (typeReg != null) {
						if (!type.getHandle().equals(typeReg.getTypeHandle())) {
							type = fromHandle(typeReg.getTypeHandle(), false, true, NType.class);
						}
						NStringWrapper hPattern = new NStringWrapper(pattern);
						try {
							if (type.isEnum()) {
								IntByReference ptr = new IntByReference();
								NResult.check(NValueToValue(getHandle(), type.getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), ptr, new NativeSize(4)));
								int enumValue = ptr.getValue();
								// ByteOrder is mapped back through NIOTypes, the reverse of the
								// write in fromObject.
								if (typeReg.getCls() == ByteOrder.class) {
									data = NIOTypes.getByteOrder(enumValue);
								} else {
									try {
										// Reading mirrors how fromObject writes. A flags enum goes
										// through the registered set getter unless SINGLE_VALUE is
										// asked for; in that case, as for plain enums, the
										// single-constant getter is used.
										if (type.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
											data = ((NEnumReg) typeReg).getGetSetMethod().invoke(null, enumValue);
										} else {
											data = ((NEnumReg) typeReg).getGetMethod().invoke(null, enumValue);
										}
									} catch (IllegalAccessException e) {
										throw new RuntimeException(e);
									} catch (IllegalArgumentException e) {
										throw new RuntimeException(e);
									} catch (InvocationTargetException e) {
										throw new RuntimeException(e);
									}
								}
							} else if (type.isStruct()) {
								NStructure structure = null;
								try {
									structure = (NStructure) ((NStructureReg) typeReg).getDataClass().newInstance();
								} catch (InstantiationException e) {
									new RuntimeException(e);
								} catch (IllegalAccessException e) {
									new RuntimeException(e);
								}
								try {
									NResult.check(NValueToValue(getHandle(), type.getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), structure, new NativeSize(
											structure.size())));
									// The result is taken from the structure before its content is
									// disposed; the structure itself is disposed last.
									try {
										data = structure.getObject();
									} finally {
										structure.disposeContent();
									}
								} finally {
									structure.dispose();
								}
							} else {
								// Same width rules as in fromObject. Sign-neutral unsigned types
								// are read into the equal-width Java type, and any other root code
								// throws.
								NTypeCode typeCode = type.getRootTypeCode();
								boolean signNeutral = type.isSignNeutral();
								if (typeCode == NTypeCode.SBYTE || (signNeutral && typeCode == NTypeCode.BYTE)) {
									ByteByReference ptr = new ByteByReference();
									NResult.check(NValueToValue(getHandle(), type.getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), ptr, new NativeSize(
											1)));
									data = ptr.getValue();
								} else if (typeCode == NTypeCode.INT_16 || (signNeutral && typeCode == NTypeCode.UINT_16)) {
									ShortByReference ptr = new ShortByReference();
									NResult.check(NValueToValue(getHandle(), type.getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), ptr, new NativeSize(
											2)));
									data = ptr.getValue();
								} else if (typeCode == NTypeCode.INT_32 || (signNeutral && typeCode == NTypeCode.UINT_32)) {
									IntByReference ptr = new IntByReference();
									NResult.check(NValueToValue(getHandle(), type.getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), ptr, new NativeSize(
											4)));
									data = ptr.getValue();
								} else if (typeCode == NTypeCode.INT_64 || (signNeutral && typeCode == NTypeCode.UINT_64)) {
									LongByReference ptr = new LongByReference();
									NResult.check(NValueToValue(getHandle(), type.getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), ptr, new NativeSize(
											8)));
									data = ptr.getValue();
								} else {
									throw new UnsupportedOperationException("Unexpected native type class");
								}
							}
						} finally {
							hPattern.dispose();
						}
					}
				}
			}

			// Nothing else matched, so the result is an NValue over this same handle, not a
			// converted object.
			if (data == null) {
				data = fromHandle(getHandle(), false, false, NValue.class);
			}
		}
		return data;
	}

	/**
	 * Converts value to {@link Double} data type.
	 * 
	 * @return Value converted to {@link Double} data type.
	 */
	public final double toDouble() {
		return toDouble(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts value to {@link Double} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @return Value converted to {@link Double} data type.
	 */
	public final double toDouble(EnumSet<NAttribute> attributes) {
		return toDouble(attributes, null);
	}

	/**
	 * Converts value to {@link Double} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @param pattern
	 *            Specifies pattern for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to {@link Double} data type.
	 */
	public final double toDouble(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		DoubleByReference value = new DoubleByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			NResult.check(NValueToDouble(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
			return value.getValue();
		} finally {
			hPattern.dispose();
		}
	}

	public final long toDuration() {
		return toDuration(EnumSet.noneOf(NAttribute.class), null);
	}

	public final long toDuration(EnumSet<NAttribute> attributes) {
		return toDuration(attributes, null);
	}

	public final long toDuration(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		LongByReference value = new LongByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			// Reads through the native time span type as 8 bytes, the reverse of fromDuration.
			NResult.check(NValueToValue(getHandle(), NTypes.nTimeSpanNativeTypeOf().getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value,
					new NativeSize(8)));
			return NTypes.toDuration(value.getValue());
		} finally {
			hPattern.dispose();
		}
	}

	/**
	 * Converts value to {@link Float} data type.
	 * 
	 * @return Value converted to {@link Float} data type.
	 */
	public final float toFloat() {
		return toFloat(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts value to {@link Float} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @return Value converted to {@link Float} data type.
	 */
	public final float toFloat(EnumSet<NAttribute> attributes) {
		return toFloat(attributes, null);
	}

	/**
	 * Converts value to {@link Float} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @param pattern
	 *            Specifies pattern for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to {@link Float} data type.
	 */
	public final float toFloat(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		FloatByReference value = new FloatByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			NResult.check(NValueToSingle(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
			return value.getValue();
		} finally {
			hPattern.dispose();
		}
	}

	/**
	 * Converts value to {@link Integer} data type.
	 * 
	 * @return Value converted to {@link Integer} data type.
	 */
	public final int toInteger() {
		return toInteger(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts value to {@link Integer} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @return Value converted to {@link Integer} data type.
	 */
	public final int toInteger(EnumSet<NAttribute> attributes) {
		return toInteger(attributes, null);
	}

	/**
	 * Converts value to {@link Integer} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @param pattern
	 *            Specifies pattern for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to {@link Integer} data type.
	 */
	public final int toInteger(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		IntByReference value = new IntByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			NResult.check(NValueToInt32(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
			return value.getValue();
		} finally {
			hPattern.dispose();
		}
	}

	/**
	 * Converts value to {@link Long} data type.
	 * 
	 * @return Value converted to {@link Long} data type.
	 */
	public final long toLong() {
		return toLong(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts value to {@link Long} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @return Value converted to {@link Long} data type.
	 */
	public final long toLong(EnumSet<NAttribute> attributes) {
		return toLong(attributes, null);
	}

	/**
	 * Converts value to {@link Long} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @param pattern
	 *            Specifies pattern for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to {@link Long} data type.
	 */
	public final long toLong(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		LongByReference value = new LongByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			NResult.check(NValueToInt64(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
			return value.getValue();
		} finally {
			hPattern.dispose();
		}
	}

	/**
	 * Converts value to {@link NativeSize} data type.
	 * 
	 * @return Value converted to {@link NativeSize} data type.
	 */
	public final NativeSize toNativeSize() {
		return toNativeSize(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts value to {@link NativeSize} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @return Value converted to {@link NativeSize} data type.
	 */
	public final NativeSize toNativeSize(EnumSet<NAttribute> attributes) {
		return toNativeSize(attributes, null);
	}

	/**
	 * Converts value to {@link NativeSize} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @param pattern
	 *            Specifies pattern for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to {@link NativeSize} data type.
	 */
	public final NativeSize toNativeSize(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		NativeSizeByReference value = new NativeSizeByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			NResult.check(NValueToSSizeType(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
			return value.getValue();
		} finally {
			hPattern.dispose();
		}
	}

	/**
	 * Converts value to a {@link NObject} data type.
	 * 
	 * @param type
	 *            {@link NType} instance that defines type of an object to which value can be converted.
	 * @return Value converted to a {@link NObject} data type.
	 */
	public final NObject toObject(NType type) {
		return toObject(type, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts value to a {@link NObject} data type.
	 * 
	 * @param type
	 *            {@link NType} instance that defines type of an object to which value can be converted.
	 * @param attributes
	 *            {@link EnumSet} instance that determines how underlying data is fetched.
	 * @return Value converted to a {@link NObject} data type.
	 */
	public final NObject toObject(NType type, EnumSet<NAttribute> attributes) {
		return toObject(type, attributes, null);
	}

	/**
	 * Converts value to a {@link NObject} data type.
	 * 
	 * @param type
	 *            {@link NType} instance that defines type of an object to which value can be converted.
	 * @param attributes
	 *            {@link EnumSet} instance that determines how underlying data is fetched.
	 * @param pattern
	 *            {@link String} instance that specifies pattern used for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to a {@link NObject} data type.
	 */
	public final NObject toObject(NType type, EnumSet<NAttribute> attributes, String pattern) {
		if (type == null) throw new NullPointerException("type");
		if (attributes == null) throw new NullPointerException("attributes");

		HNObjectByReference value = new HNObjectByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			NResult.check(NValueToObject(getHandle(), type.getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
			HNObject value_ = value.getValue();
			try {
				// The CACHE attribute is also forwarded to fromHandle.
				NObject result = fromHandle(value_, true, attributes.contains(NAttribute.CACHE), NObject.class);
				value_ = null;
				return result;
			} finally {
				unref(value_);
			}
		} finally {
			hPattern.dispose();
		}
	}

	public final Object toObject() {
		// Uses this value's own attributes, so flags stored on the value, such as SIGN_NEUTRAL,
		// steer the conversion. The other overloads default to an empty set.
		return toClassInternal(null, getAttributes(), null);
	}

	/**
	 * Converts value to {@link Pointer} data type.
	 * 
	 * @return Value converted to {@link Pointer} data type.
	 */
	public final Pointer toPointer() {
		return toPointer(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts value to {@link Pointer} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @return Value converted to {@link Pointer} data type.
	 */
	public final Pointer toPointer(EnumSet<NAttribute> attributes) {
		return toPointer(attributes, null);
	}

	/**
	 * Converts value to {@link Pointer} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @param pattern
	 *            Specifies pattern for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to {@link Pointer} data type.
	 */
	public final Pointer toPointer(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		PointerByReference value = new PointerByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			NResult.check(NValueToPointer(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
			return value.getValue();
		} finally {
			hPattern.dispose();
		}
	}

	/**
	 * Converts value to {@link Integer} data type.
	 * 
	 * @return Value converted to {@link Integer} data type.
	 */
	public final int toResult() {
		return toResult(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts value to {@link Integer} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @return Value converted to {@link Integer} data type.
	 */
	public final int toResult(EnumSet<NAttribute> attributes) {
		return toResult(attributes, null);
	}

	/**
	 * Converts value to {@link Integer} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @return Value converted to {@link Integer} data type.
	 */
	public final int toResult(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		IntByReference value = new IntByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			NResult.check(NValueToResult(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
			return value.getValue();
		} finally {
			hPattern.dispose();
		}
	}

	/**
	 * Converts value to {@link Short} data type.
	 * 
	 * @return Value converted to {@link Short} data type.
	 */
	public final short toShort() {
		return toShort(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts value to {@link Short} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @return Value converted to {@link Short} data type.
	 */
	public final short toShort(EnumSet<NAttribute> attributes) {
		return toShort(attributes, null);
	}

	/**
	 * Converts value to {@link Short} data type.
	 * 
	 * @param attributes
	 *            If this parameter value is {@link NAttribute#PROMOTE_VALUE}, value can be promoted to minimum required size.
	 * @param pattern
	 *            Specifies pattern for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to {@link Short} data type.
	 */
	public final short toShort(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		ShortByReference value = new ShortByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			NResult.check(NValueToInt16(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
			return value.getValue();
		} finally {
			hPattern.dispose();
		}
	}

	/**
	 * Converts value to a {@link String}.
	 * 
	 * @param attributes
	 *            If this member value is {@link NAttribute#PROMOTE_VALUE}, member can be promoted to minimum required size.
	 * @return Value converted to {@link String}.
	 */
	public final String toString(EnumSet<NAttribute> attributes) {
		return toString(attributes, null);
	}

	/**
	 * Converts value to a {@link String}.
	 * 
	 * @param attributes
	 *            If this member value is {@link NAttribute#PROMOTE_VALUE}, member can be promoted to minimum required size.
	 * @param pattern
	 *            Specifies pattern for conversions to {@link String} and from {@link String}s.
	 * @return Value converted to {@link String}.
	 */
	public final String toString(EnumSet<NAttribute> attributes, String pattern) {
		if (attributes == null) throw new NullPointerException("attributes");

		HNStringByReference value = new HNStringByReference();
		NStringWrapper hPattern = new NStringWrapper(pattern);
		try {
			NResult.check(NValueToString(getHandle(), NTypes.getValue(attributes), hPattern.getHandle(), value));
			HNString value_ = value.getValue();
			try {
				// The native string is freed in every case once it has been turned into a Java
				// String.
				return NTypes.toString(value_);
			} finally {
				NTypes.free(value_);
			}
		} finally {
			hPattern.dispose();
		}
	}
}
