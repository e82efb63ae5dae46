package com.pelnenor.lang;

import com.pelnenor.io.NIOTypes;
import com.pelnenor.jna.ByteOrderArray;
import com.pelnenor.jna.DateArray;
import com.pelnenor.jna.DurationArray;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NByteTypeArray;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.jna.NEnumSetArray;
import com.pelnenor.jna.NIntTypeArray;
import com.pelnenor.jna.NLongTypeArray;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NRationalArray;
import com.pelnenor.jna.NShortTypeArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.NativeArray;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.NativeSizeArray;
import com.pelnenor.jna.PointerArray;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.CharByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.jna.NComplexData;
import com.pelnenor.lang.jna.NRationalData;
import com.pelnenor.util.jna.NGUIDData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.UUID;

public final class NArray extends NValue implements Iterable<Object> {

	/**
	 * Creates new simple array object.
	 *
	 * @param type Element type of the array. This argument must not be {@code null}.
	 * @param objects Objects to fill into array.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>type</i> is {@code null}, or if any of the elements in
	 * <i>objects</i> is {@code null}.
	 */
	public static NArray fromArray(NType type, NObject[] objects) {
		return fromArray(type, objects, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Creates new simple array object.
	 *
	 * @param type Element type of the array. This argument must not be {@code null}.
	 * @param objects Objects to fill into array.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>type</i> is {@code null}, or if any of the elements in
	 * <i>objects</i> is {@code null}.
	 */
	public static NArray fromArray(NType type, NObject[] objects, EnumSet<NAttribute> attributes) {
		return fromArray(type, objects, attributes, false);
	}

	/**
	 * Shared worker for both NObject overloads. When inferAttributes is set and every element
	 * reports isRegistered() as true, CACHE is added to a clone of the set. Examples: three
	 * registered elements add CACHE; one registered and one unregistered leave the set unchanged;
	 * all unregistered also leave it unchanged. A null or empty objects array skips the check. A
	 * null element throws NullPointerException from isRegistered().
	 */
	private static NArray fromArray(NType type, NObject[] objects, EnumSet<NAttribute> attributes, boolean inferAttributes) {
		if (type == null) {
			throw new NullPointerException("type");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		if (inferAttributes && objects != null) {
			final int length = objects.length;
			if (length != 0) {
				// The first element sets the reference value. The loop starts at index 1 and stops
				// at the first element that disagrees.
				final boolean cache = objects[0].isRegistered();
				boolean found = false;
				for (int i = 1; i < length; i++) {
					if (objects[i].isRegistered() != cache) {
						found = true;
						break;
					}
				}
				if (!found && cache && !attributes.contains(NAttribute.CACHE)) {
					// The set is cloned before CACHE is added, so the caller's EnumSet is left
					// unchanged.
					attributes = attributes.clone();
					attributes.add(NAttribute.CACHE);
				}
			}
		}
		// With a null objects array the component class falls back to NObject.class, and null is
		// passed through as the contents.
		NObjectArray array = new NObjectArray(objects == null ? NObject.class : objects.getClass().getComponentType(), objects);
		try {
			HNObjectByReference res = new HNObjectByReference();
			NResult.check(NArrayCreateFromObjectArray(type.getHandle(), array, array.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), res));
			HNObject resVal = res.getValue();
			try {
				// release() runs only after NResult.check has passed. If creation fails, the outer
				// finally block disposes the buffer without releasing it. The other buffer-based
				// creators follow the same order.
				array.release();
				NArray result = fromHandle(resVal, NArray.class);
				// Clearing resVal hands the reference to the wrapper. The finally block then
				// unrefs the handle only when fromHandle threw. Every factory and getter in this
				// class uses this pattern.
				resVal = null;
				return result;
			} finally {
				unref(resVal);
			}
		} finally {
			array.dispose();
		}
	}

	/**
	 * Creates new array object.
	 *
	 * @param cls Class of the array. If {@code null}, the class of <i>values</i> is used.
	 * @param values Objects to fill into array.
	 * @return A new instance of {@code NArray}.
	 */
	public static <E> NArray fromArray(Class<E> cls, E values) {
		return fromArray(cls, values, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Creates new array object.
	 *
	 * @param cls Class of the array. If {@code null}, the class of <i>values</i> is used.
	 * @param values Objects to fill into array.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 */
	public static <E> NArray fromArray(Class<E> cls, E values, EnumSet<NAttribute> attributes) {
		return fromArray(cls, values, attributes, false);
	}

	/**
	 * Dispatch order is as follows. Null values give null, and a value whose class is not an array
	 * throws IllegalArgumentException. EnumSet element arrays may be treated as NEnum flags.
	 * Simple types go to the dedicated overloads or buffers. NObject subclasses take the object
	 * path. Types with no registration, and handle types, are stored as custom pointers.
	 * Registered enum, struct and integer wrapper types are copied into a NativeArray and passed
	 * to NArrayCreate. When cls is null it is taken from values, so cls is the array class here.
	 */
	static NArray fromArray(Class<?> cls, Object values, EnumSet<NAttribute> attributes, boolean inferAttributes) {
		if (values == null) {
			return null;
		}
		if (cls == null) {
			cls = values.getClass();
		}
		if (!cls.isArray()) {
			throw new IllegalArgumentException("values is not an array");
		}
		Class<?> componentType;
		boolean isNEnum = false;
		// The assignment inside the condition turns cls into the component class. From here on cls
		// holds the element class, not the array class.
		if (EnumSet.class.isAssignableFrom(cls = cls.getComponentType())) {
			EnumSet<?>[] valueArray = (EnumSet<?>[]) values;
			Class<?> elementType = null;
			// Null sets are skipped. Every non-null set must use the same enum class to qualify
			// for the NEnum path. A second class resets elementType to null and ends the scan.
			for (EnumSet<?> set : valueArray) {
				if (set != null) {
					// An empty set has no element to inspect, so its complement is used to learn
					// the enum class. For an enum with no constants the complement is also empty,
					// and next() throws NoSuchElementException.
					if (set.isEmpty()) {
						set = EnumSet.complementOf((EnumSet) set);
					}
					Class<?> localElemType = ((Enum<?>) set.iterator().next()).getClass();
					if (elementType == null) {
						elementType = localElemType;
					} else {
						if (localElemType != elementType) {
							elementType = null;
							break;
						}
					}
				}
			}
			// If every set is null, the classes are mixed, or the shared class is not an NEnum,
			// componentType stays the EnumSet class. The array then goes through the registry
			// lookup below.
			if ((elementType != null) && NEnum.class.isAssignableFrom(elementType)) {
				componentType = elementType;
				isNEnum = true;
			} else {
				componentType = cls;
			}
		} else {
			componentType = cls;
		}
		// Simple component types are routed by exact class match. A simple class that is not
		// listed here drops through to the registry lookup below.
		if (NTypeMap.isSimple(componentType)) {
			if (componentType == byte.class) {
				return fromArray((byte[]) values, attributes);
			} else if (componentType == short.class) {
				return fromArray((short[]) values, attributes);
			} else if (componentType == int.class) {
				return fromArray((int[]) values, attributes);
			} else if (componentType == long.class) {
				return fromArray((long[]) values, attributes);
			} else if (componentType == float.class) {
				return fromArray((float[]) values, attributes);
			} else if (componentType == double.class) {
				return fromArray((double[]) values, attributes);
			} else if (componentType == boolean.class) {
				return fromArray((boolean[]) values, attributes);
			} else if (componentType == NativeSize.class) {
				return fromArray((NativeSize[]) values, attributes);
			} else if (componentType == Pointer.class) {
				return fromArray((Pointer[]) values, attributes);
			} else if (componentType == char.class) {
				return fromArray((char[]) values, attributes);
			} else if (componentType == String.class) {
				return fromArray((String[]) values, attributes);
			} else if (componentType == Date.class) {
				Date[] valueArray = (Date[]) values;
				DateArray array;
				// When attributes are inferred, GLOBAL is added to a clone of the set and the
				// buffer flag is true. With explicit attributes the flag is true only when GLOBAL
				// is present and LOCAL is absent. For example, {GLOBAL} gives true, {LOCAL,
				// GLOBAL} gives false, and an empty set gives false.
				if (inferAttributes) {
					if (!attributes.contains(NAttribute.GLOBAL)) {
						attributes = attributes.clone();
						attributes.add(NAttribute.GLOBAL);
					}
					array = new DateArray(valueArray, true);
				} else {
					array = new DateArray(valueArray, !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL));
				}
				try {
					HNObjectByReference res = new HNObjectByReference();
					NResult.check(NArrayCreate(NTypes.nDateTimeNativeTypeOf().getHandle(), array, new NativeSize(array.size()), array.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), res));
					HNObject resVal = res.getValue();
					try {
						array.release();
						NArray result = fromHandle(resVal, NArray.class);
						resVal = null;
						return result;
					} finally {
						unref(resVal);
					}
				} finally {
					array.dispose();
				}
			} else if (componentType == NRational.class) {
				NRational[] valueArray = (NRational[]) values;
				NRationalArray array = new NRationalArray(valueArray, false);
				try {
					HNObjectByReference res = new HNObjectByReference();
					NResult.check(NArrayCreate(NRational.nativeTypeOf().getHandle(), array, new NativeSize(array.size()), array.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), res));
					HNObject resVal = res.getValue();
					try {
						array.release();
						NArray result = fromHandle(resVal, NArray.class);
						resVal = null;
						return result;
					} finally {
						unref(resVal);
					}
				} finally {
					array.dispose();
				}
			} else if (componentType == NComplex.class) {
				NComplex[] valueArray = (NComplex[]) values;
				NStructureArray<NComplex, NComplexData> array = new NStructureArray<NComplex, NComplexData>(NComplex.class, NComplexData.class, valueArray);
				try {
					HNObjectByReference res = new HNObjectByReference();
					NResult.check(NArrayCreate(NComplex.nativeTypeOf().getHandle(), array, new NativeSize(array.size()), array.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), res));
					HNObject resVal = res.getValue();
					try {
						array.release();
						NArray result = fromHandle(resVal, NArray.class);
						resVal = null;
						return result;
					} finally {
						unref(resVal);
					}
				} finally {
					array.dispose();
				}
			} else if (componentType == UUID.class) {
				UUID[] valueArray = (UUID[]) values;
				NStructureArray<UUID, NGUIDData> array = new NStructureArray<UUID, NGUIDData>(UUID.class, NGUIDData.class, valueArray);
				try {
					HNObjectByReference res = new HNObjectByReference();
					NResult.check(NArrayCreate(NTypes.nGuidNativeTypeOf().getHandle(), array, new NativeSize(array.size()), array.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), res));
					HNObject resVal = res.getValue();
					try {
						array.release();
						NArray result = fromHandle(resVal, NArray.class);
						resVal = null;
						return result;
					} finally {
						unref(resVal);
					}
				} finally {
					array.dispose();
				}
			}
		}
		// Registry lookup for every component class not handled above. A class with no
		// registration leaves type null.
		NTypeReg typeReg = (NTypeReg) NTypeMap.get(componentType);
		NType type;
		if (typeReg == null) {
			type = null;
		} else {
			type = NObject.fromHandle(typeReg.getTypeHandle(), false, true, NType.class);
		}
		NativeArray array;
		// NObject subclasses are tested before the null-type check. An NObject class with no
		// registration therefore reaches fromArray with a null type and throws
		// NullPointerException("type").
		if (NObject.class.isAssignableFrom(componentType)) {
			return fromArray(type, (NObject[]) values, attributes, inferAttributes);
		} else if ((typeReg == null) || type.isHandle()) {
			int length = Array.getLength(values);
			// The block holds one pointer slot per element. For example, 3 elements with 8-byte
			// pointers take 24 bytes, written at offsets 0, 8 and 16.
			Pointer ptrs = NCore.calloc(length * Pointer.SIZE);
			try {
				int ix, off;
				for (ix = 0, off = 0; ix < length; ix++, off += Pointer.SIZE) {
					ptrs.setPointer(off, NTypes.getPointerForObject(Array.get(values, ix)));
				}
				// The three callbacks are created for this call only. The finally block below
				// frees them whether creation succeeded or not.
				HNCallback freeProc = null;
				HNCallback getHashCodeProc = null;
				HNCallback equalsProc = null;
				try {
					freeProc = NTypes.createCallback(NTypes.getPointerFreeProc(), (Object) null);
					getHashCodeProc = NTypes.createCallback(NTypes.getPointerGetHashCodeProc(), (Object) null);
					equalsProc = NTypes.createCallback(NTypes.getPointerEqualsProc(), (Object) null);
					HNObjectByReference res = new HNObjectByReference();
					NResult.check(NArrayCreateCustomN(ptrs, length, freeProc, getHashCodeProc, equalsProc, NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), res));
					// The native array now owns the object pointers.
					ptrs = null;
					HNObject resVal = res.getValue();
					try {
						NArray result = fromHandle(resVal, NArray.class);
						resVal = null;
						return result;
					} finally {
						unref(resVal);
					}
				} finally {
					NTypes.free(freeProc);
					NTypes.free(getHashCodeProc);
					NTypes.free(equalsProc);
				}
			} finally {
				// ptrs is still non-null only if creation failed or threw before the native array
				// took the pointers. In that case each element pointer is freed, using the same
				// offsets as the fill loop, and then the block itself.
				if (ptrs != null) {
					for (int ix = 0, off = 0; ix < length; ix++, off += Pointer.SIZE) {
						NTypes.freeObjectPointer(ptrs.getPointer(off));
					}
					NCore.free(ptrs);
				}
			}
		} else if (type.isEnum()) {
			// ByteOrder uses its own buffer. Other enums use the set buffer when the EnumSet scan
			// above found an NEnum class, and the single-value buffer otherwise.
			if (componentType == ByteOrder.class) {
				array = new ByteOrderArray((ByteOrder[]) values);
			} else {
				if (isNEnum) {
					array = new NEnumSetArray((Class) componentType, (EnumSet[]) values, ((NEnumReg<?>) typeReg).getGetSetMethod());
				} else {
					array = new NEnumArray(componentType, (Enum[]) values, ((NEnumReg<?>) typeReg).getGetMethod());
				}
			}
			// SINGLE_VALUE marks elements stored as single constants rather than as sets. It is
			// removed for arrays of NEnum sets and added for flags enums given as single
			// constants. The change is made on a clone, so the caller's set is not modified, and
			// it happens whether or not attributes are being inferred. getValueInternal reads the
			// flag the same way when it chooses between the set getter and the single getter.
			if (isNEnum) {
				if (attributes.contains(NAttribute.SINGLE_VALUE)) {
					attributes = attributes.clone();
					attributes.remove(NAttribute.SINGLE_VALUE);
				}
			} else {
				if (type.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
					attributes = attributes.clone();
					attributes.add(NAttribute.SINGLE_VALUE);
				}
			}
		} else if (type.isStruct()) {
			NStructureReg<?, ?> nStructureReg = (NStructureReg<?, ?>) typeReg;
			array = new NStructureArray(nStructureReg.getCls(), nStructureReg.getDataClass(), (Object[]) values, nStructureReg.getDisposeMethod());
		} else {
			// Integer wrapper types are chosen by root type code. An unsigned code is accepted
			// only when the type is sign-neutral. For example, a UINT_16 root without sign
			// neutrality reaches the else branch and throws UnsupportedOperationException.
			NTypeCode typeCode = type.getRootTypeCode();
			boolean isSignNeutral = type.isSignNeutral();
			if ((typeCode == NTypeCode.SBYTE)
					|| (isSignNeutral && (typeCode == NTypeCode.BYTE))) {
				array = new NByteTypeArray(typeReg.getCls(), (NByteType[]) values);
			} else if ((typeCode == NTypeCode.INT_16)
					|| (isSignNeutral && (typeCode == NTypeCode.UINT_16))) {
				array = new NShortTypeArray(typeReg.getCls(), (NShortType[]) values);
			} else if ((typeCode == NTypeCode.INT_32)
					|| (isSignNeutral && (typeCode == NTypeCode.UINT_32))) {
				array = new NIntTypeArray(typeReg.getCls(), (NIntType[]) values);
			} else if ((typeCode == NTypeCode.INT_64)
					|| (isSignNeutral && (typeCode == NTypeCode.UINT_64))) {
				array = new NLongTypeArray(typeReg.getCls(), (NLongType[]) values);
			} else {
				throw new UnsupportedOperationException("Unexpected native type class");
			}
		}
		try {
			HNObjectByReference res = new HNObjectByReference();
			// type is non-null here, because a null typeReg took the pointer branch above, which
			// either returns or throws.
			NResult.check(NArrayCreate(type.getHandle(), array, new NativeSize(array.size()), array.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), res));
			HNObject resVal = res.getValue();
			try {
				array.release();
				NArray result = fromHandle(resVal, NArray.class);
				resVal = null;
				return result;
			} finally {
				unref(resVal);
			}
		} finally {
			array.dispose();
		}
	}

	/**
	 * Creates new array object.
	 *
	 * @param values Objects to fill into array.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(Object values) {
		// Inferring variant: it starts from an empty set, takes the element class from values, and
		// may add CACHE or GLOBAL depending on the elements.
		return fromArray(null, values, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Creates new array object.
	 *
	 * @param values Objects to fill into array.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(Object values, EnumSet<NAttribute> attributes) {
		// Explicit variant: CACHE and GLOBAL are never added, but SINGLE_VALUE is still adjusted
		// for enum arrays.
		return fromArray(null, values, attributes, false);
	}

	/**
	 * Converts {@code byte} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(byte[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code byte} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromArray(byte[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference res = new HNObjectByReference();
		// The primitive creators always clear PROMOTE_VALUE, whatever the caller passed. The
		// buffer-based creators, such as those for objects, dates, strings and registered types,
		// always set it instead.
		NResult.check(NArrayCreateFromSByteArray(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), res));
		HNObject resVal = res.getValue();
		try {
			NArray result = fromHandle(resVal, NArray.class);
			resVal = null;
			return result;
		} finally {
			unref(resVal);
		}
	}

	/**
	 * Converts {@code char} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(char[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code char} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromArray(char[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		int res;
		HNObjectByReference resArr = new HNObjectByReference();
		// With the wide-char API the chars are passed unchanged. Otherwise they are encoded first,
		// and the byte count, not values.length, is passed as the length.
		if (NTypes.WCHAR_API) {
			res = NArrayCreateFromCharArrayW(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), resArr);
		} else {
			byte[] bytes = NTypes.toDefaultEncoding(values);
			res = NArrayCreateFromCharArrayA(bytes, bytes.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), resArr);
		}
		NResult.check(res);
		HNObject resVal = resArr.getValue();
		try {
			NArray result = fromHandle(resVal, NArray.class);
			resVal = null;
			return result;
		} finally {
			unref(resVal);
		}
	}

	/**
	 * Converts {@code double} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(double[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code double} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromArray(double[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference res = new HNObjectByReference();
		NResult.check(NArrayCreateFromDoubleArray(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), res));
		HNObject resVal = res.getValue();
		try {
			NArray result = fromHandle(resVal, NArray.class);
			resVal = null;
			return result;
		} finally {
			unref(resVal);
		}
	}

	/**
	 * Converts {@code float} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(float[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code float} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromArray(float[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference res = new HNObjectByReference();
		NResult.check(NArrayCreateFromSingleArray(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), res));
		HNObject resVal = res.getValue();
		try {
			NArray result = fromHandle(resVal, NArray.class);
			resVal = null;
			return result;
		} finally {
			unref(resVal);
		}
	}

	/**
	 * Converts {@code int} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(int[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code int} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromArray(int[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference res = new HNObjectByReference();
		NResult.check(NArrayCreateFromInt32Array(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), res));
		HNObject resVal = res.getValue();
		try {
			NArray result = fromHandle(resVal, NArray.class);
			resVal = null;
			return result;
		} finally {
			unref(resVal);
		}
	}

	/**
	 * Converts {@code long} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(long[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code long} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromArray(long[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference res = new HNObjectByReference();
		NResult.check(NArrayCreateFromInt64Array(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), res));
		HNObject resVal = res.getValue();
		try {
			NArray result = fromHandle(resVal, NArray.class);
			resVal = null;
			return result;
		} finally {
			unref(resVal);
		}
	}

	/**
	 * Converts {@code NativeSize} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(NativeSize[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code NativeSize} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromArray(NativeSize[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		NativeSizeArray array = new NativeSizeArray(values, false);
		try {
			HNObjectByReference res = new HNObjectByReference();
			// Unlike the other buffer-based creators, the NativeSize and Pointer buffers are
			// disposed without calling release(), and PROMOTE_VALUE is cleared rather than set.
			NResult.check(NArrayCreateFromSSizeTypeArray(array, array.length(), NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), res));
			HNObject resVal = res.getValue();
			try {
				NArray result = fromHandle(resVal, NArray.class);
				resVal = null;
				return result;
			} finally {
				unref(resVal);
			}
		} finally {
			array.dispose();
		}
	}

	/**
	 * Converts {@code Pointer} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(Pointer[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code Pointer} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromArray(Pointer[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		PointerArray array = new PointerArray(values);
		try {
			HNObjectByReference res = new HNObjectByReference();
			NResult.check(NArrayCreateFromPointerArray(array, array.length(), NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), res));
			HNObject resVal = res.getValue();
			try {
				NArray result = fromHandle(resVal, NArray.class);
				resVal = null;
				return result;
			} finally {
				unref(resVal);
			}
		} finally {
			array.dispose();
		}
	}

	/**
	 * Converts {@code String} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(String[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code String} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromArray(String[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		StringArray strArray = new StringArray(values);
		try {
			HNObjectByReference resArr = new HNObjectByReference();
			NResult.check(NArrayCreateFromStringArrayN(strArray, strArray.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), resArr));
			HNObject resVal = resArr.getValue();
			try {
				strArray.release();
				NArray result = fromHandle(resVal, NArray.class);
				resVal = null;
				return result;
			} finally {
				unref(resVal);
			}
		} finally {
			strArray.dispose();
		}
	}

	/**
	 * Converts {@code short} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(short[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code short} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromArray(short[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference res = new HNObjectByReference();
		NResult.check(NArrayCreateFromInt16Array(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), res));
		HNObject resVal = res.getValue();
		try {
			NArray result = fromHandle(resVal, NArray.class);
			resVal = null;
			return result;
		} finally {
			unref(resVal);
		}
	}

	/**
	 * Converts {@code boolean} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromArray(boolean[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code boolean} array to {@code NArray}.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromArray(boolean[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference res = new HNObjectByReference();
		NResult.check(NArrayCreateFromBooleanArray(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), res));
		HNObject resVal = res.getValue();
		try {
			NArray result = fromHandle(resVal, NArray.class);
			resVal = null;
			return result;
		} finally {
			unref(resVal);
		}
	}

	/**
	 * Converts {@code long} array to {@code NArray} containing {@code NTimeSpan} elements.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromDurationArray(long[] values) {
		return fromDurationArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code long} array to {@code NArray} containing {@code NTimeSpan} elements.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromDurationArray(long[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		DurationArray array = new DurationArray(values);
		try {
			HNObjectByReference res = new HNObjectByReference();
			NResult.check(NArrayCreate(NTypes.nTimeSpanNativeTypeOf().getHandle(), array, new NativeSize(array.size()), array.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), res));
			HNObject resVal = res.getValue();
			try {
				array.release();
				NArray result = fromHandle(resVal, NArray.class);
				resVal = null;
				return result;
			} finally {
				unref(resVal);
			}
		} finally {
			array.dispose();
		}
	}

	/**
	 * Converts {@code int} array to {@code NArray} containing result elements.
	 *
	 * @param values Array to convert.
	 * @return New instance of {@code NArray}.
	 */
	public static NArray fromResultArray(int[] values) {
		return fromResultArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Converts {@code int} array to {@code NArray} containing result elements.
	 *
	 * @param values Array to convert.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return New instance of {@code NArray}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public static NArray fromResultArray(int[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference res = new HNObjectByReference();
		NResult.check(NArrayCreateFromResultArray(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), res));
		HNObject resVal = res.getValue();
		try {
			NArray result = fromHandle(resVal, NArray.class);
			resVal = null;
			return result;
		} finally {
			unref(resVal);
		}
	}

	@SuppressWarnings("unchecked")
	private Object getValueInternal(int index, Class<?> cls, EnumSet<NAttribute> attributes, String stringParams) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		Object value = null;
		// A wrapper element that maps to null falls through to the typed lookup below. A non-null
		// element that is not an instance of cls throws ClassCastException.
		if (isWrapper()) {
			value = NTypes.getObjectFromPointer(getValueAsPointer(index));
			if (cls != null) {
				value = cls.cast(value);
			}
		}
		if (value == null) {
			NType valueType;
			// With cls, the native type is derived from cls, and a class with no native
			// counterpart throws ClassCastException. Without cls, the array's own element type is
			// used.
			if (cls != null) {
				valueType = NType.toNativeType(cls, attributes, false);
				if (valueType == null) {
					throw new ClassCastException("No native type corresponding to the specified cls exists");
				}
			} else {
				valueType = getValueType();
			}
			if (NTypeMap.isSimple(valueType)) {
				NTypeCode code = valueType.getTypeCode();
				// useSignedCode is true only for untyped reads of arrays that lack SIGN_NEUTRAL.
				// In that case each unsigned code falls through to the case below it, the next
				// wider signed getter: BYTE is read as short, UINT_16 as int and UINT_32 as long.
				// When cls is given, or the array is sign-neutral, the unsigned code is read at
				// its own width instead.
				boolean useSignedCode = (cls == null) && !getAttributes().contains(NAttribute.SIGN_NEUTRAL);
				switch (code) {
					case SBYTE:
						value = getValueAsByte(index, attributes, stringParams);
						break;
					case BYTE:
						// A missing break is intended. When useSignedCode is true this case
						// continues into the INT_16 case, and the two cases after it work the same
						// way.
						if (!useSignedCode) {
							value = (short) getValueAsByte(index, attributes, stringParams);
							break;
						}
					case INT_16:
						value = getValueAsShort(index, attributes, stringParams);
						break;
					case UINT_16:
						if (!useSignedCode) {
							value = (int) getValueAsShort(index, attributes, stringParams);
							break;
						}
					case INT_32:
						value = getValueAsInteger(index, attributes, stringParams);
						break;
					case UINT_32:
						if (!useSignedCode) {
							value = (long) getValueAsInteger(index, attributes, stringParams);
							break;
						}
					// UINT_64 has no wider Java type, so it is always read as long, whether it is
					// reached directly or by falling through from UINT_32.
					case UINT_64:
					case INT_64:
					case TIME_SPAN:
						value = getValueAsLong(index, attributes, stringParams);
						break;
					case SSIZE_TYPE:
					case SIZE_TYPE:
						value = getValueAsNativeSize(index, attributes, stringParams);
						break;
					case SINGLE:
						value = getValueAsFloat(index, attributes, stringParams);
						break;
					case DOUBLE:
						value = getValueAsDouble(index, attributes, stringParams);
						break;
					case BOOLEAN:
						value = getValueAsBoolean(index, attributes, stringParams);
						break;
					case DATE_TIME:
						LongByReference dateValue = new LongByReference();
						NStringWrapper wrapder = new NStringWrapper(stringParams);
						try {
							// The date is read as an 8-byte value. It is converted with the same
							// rule as at creation: global only when GLOBAL is present and LOCAL is
							// absent.
							NResult.check(NArrayGetValueAs(getHandle(), index, valueType.getHandle(), NTypes.getValue(attributes), wrapder.getHandle(), dateValue, new NativeSize(8L)));
							value = NTypes.toDate(dateValue.getValue(), !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL));
						} finally {
							wrapder.dispose();
						}
						break;
					case POINTER:
						value = getValueAsPointer(index, attributes, stringParams);
						break;
					case RESULT:
						value = getValueAsResult(index, attributes, stringParams);
						break;
					case WCHAR:
					case ACHAR:
						value = getValueAsCharacter(index, attributes, stringParams);
						break;
					case STRING:
						value = getValueAsString(index, attributes, stringParams);
						break;
					case RATIONAL:
						NStructure<?> rationalData = new NRationalData();
						NStringWrapper wrapper = new NStringWrapper(stringParams);
						try {
							// Buffer sizes passed to NArrayGetValueAs must match the receiving
							// object: 8 bytes for dates and rationals, and 16 for complex and GUID
							// values.
							NResult.check(NArrayGetValueAs(getHandle(), index, valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), rationalData, new NativeSize(8L)));
							value = rationalData.getObject();
						} finally {
							wrapper.dispose();
						}
						break;
					case URATIONAL:
						rationalData = new NRationalData();
						wrapper = new NStringWrapper(stringParams);
						try {
							// URATIONAL is requested as the signed NRational type, so both
							// rational codes return NRational.
							NResult.check(NArrayGetValueAs(getHandle(), index, NRational.nativeTypeOf().getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), rationalData, new NativeSize(8L)));
							value = rationalData.getObject();
						} finally {
							wrapper.dispose();
						}
						break;
					case COMPLEX:
						NStructure<?> complexData = new NComplexData();
						wrapper = new NStringWrapper(stringParams);
						try {
							NResult.check(NArrayGetValueAs(getHandle(), index, valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), complexData, new NativeSize(16L)));
							value = complexData.getObject();
						} finally {
							wrapper.dispose();
						}
						break;
					case GUID:
						complexData = new NGUIDData();
						wrapper = new NStringWrapper(stringParams);
						try {
							NResult.check(NArrayGetValueAs(getHandle(), index, valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), complexData, new NativeSize(16L)));
							value = complexData.getObject();
						} finally {
							wrapper.dispose();
						}
						break;
				}
			}
			if (value == null) {
				if (valueType.isObject()) {
					value = getValueAsObject(index, valueType, attributes, stringParams);
				} else if (!valueType.isHandle()) {
					// Registry lookup keyed by the native type pointer and cls. If the
					// registration names a different type handle, valueType is replaced so the
					// enum and struct tests apply to the registered type.
					NTypeReg typeReg = (NTypeReg) NTypeMap.get(valueType.getHandle().getPointer(), cls);
					if (typeReg != null) {
						if (!valueType.getHandle().equals(typeReg.getTypeHandle())) {
							valueType = NObject.fromHandle(typeReg.getTypeHandle(), false, true, NType.class);
						}
						if (valueType.isEnum()) {
							IntByReference intValue = new IntByReference();
							NStringWrapper wrapper = new NStringWrapper(stringParams);
							try {
								// Enum elements are read as a 4-byte int and mapped to a constant
								// afterwards.
								NResult.check(NArrayGetValueAs(getHandle(), index, valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), intValue, new NativeSize(4L)));
								Class<?> enumCls = typeReg.getCls();
								if (enumCls == ByteOrder.class) {
									value = NIOTypes.getByteOrder(intValue.getValue());
								} else {
									try {
										// A flags enum comes back as an EnumSet through the set
										// getter unless SINGLE_VALUE is present. Any other enum
										// always uses the single-constant getter. This mirrors how
										// SINGLE_VALUE is adjusted when an array is created.
										if (valueType.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
											Method method = ((NEnumReg<?>) typeReg).getGetSetMethod();
											value = method.invoke(null, intValue.getValue());
										} else {
											Method method = ((NEnumReg<?>) typeReg).getGetMethod();
											value = method.invoke(null, intValue.getValue());
										}
									} catch (IllegalAccessException e) {
										throw new RuntimeException(e);
									} catch (IllegalArgumentException e) {
										throw new RuntimeException(e);
									} catch (InvocationTargetException e) {
										throw new RuntimeException(e);
									}
								}
							} finally {
								wrapper.dispose();
							}
						} else if (valueType.isStruct()) {
							NStructureReg<?, ?> nStructureReg = (NStructureReg<?, ?>) typeReg;
							NStructure dataObject = null;
							try {
								// The data class is created reflectively, so it needs an
								// accessible no-argument constructor. Reflection failures are
								// rethrown as RuntimeException.
								dataObject = (NStructure) nStructureReg.getDataClass().newInstance();
							} catch (InstantiationException e) {
								throw new RuntimeException(e);
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							}
							try {
								NStringWrapper wrapper = new NStringWrapper(stringParams);
								try {
									NResult.check(NArrayGetValueAs(getHandle(), index, valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), dataObject, new NativeSize(dataObject.size())));
									try {
										value = dataObject.getObject();
									} finally {
										// disposeContent runs right after getObject, even if
										// getObject throws. Disposing the structure itself follows
										// in the outer finally block.
										dataObject.disposeContent();
									}
								} finally {
									wrapper.dispose();
								}
							} finally {
								dataObject.dispose();
							}
						} else {
							// Same root-code rule as at creation: an unsigned code needs sign
							// neutrality, and other codes throw UnsupportedOperationException,
							// which the catch clauses below do not wrap.
							NTypeCode typeCode = valueType.getRootTypeCode();
							boolean isSignNeutral = valueType.isSignNeutral();
							NStringWrapper wrapper = new NStringWrapper(stringParams);
							try {
								if ((typeCode == NTypeCode.SBYTE)
										|| (isSignNeutral && (typeCode == NTypeCode.BYTE))) {
									ByteByReference byteValue = new ByteByReference();
									NResult.check(NArrayGetValueAs(getHandle(), index, valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), byteValue, new NativeSize(1L)));
									value = ((NByteTypeReg) typeReg).getConstructor().newInstance(byteValue.getValue());
								} else if ((typeCode == NTypeCode.INT_16)
										|| (isSignNeutral && (typeCode == NTypeCode.UINT_16))) {
									ShortByReference shortValue = new ShortByReference();
									NResult.check(NArrayGetValueAs(getHandle(), index, valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), shortValue, new NativeSize(2L)));
									value = ((NShortTypeReg) typeReg).getConstructor().newInstance(shortValue.getValue());
								} else if ((typeCode == NTypeCode.INT_32)
										|| (isSignNeutral && (typeCode == NTypeCode.UINT_32))) {
									IntByReference intValue = new IntByReference();
									NResult.check(NArrayGetValueAs(getHandle(), index, valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), intValue, new NativeSize(4L)));
									value = ((NIntTypeReg) typeReg).getConstructor().newInstance(intValue.getValue());
								} else if ((typeCode == NTypeCode.INT_64)
										|| (isSignNeutral && (typeCode == NTypeCode.UINT_64))) {
									LongByReference longValue = new LongByReference();
									NResult.check(NArrayGetValueAs(getHandle(), index, valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), longValue, new NativeSize(8L)));
									value = ((NLongTypeReg) typeReg).getConstructor().newInstance(longValue.getValue());
								} else {
									throw new UnsupportedOperationException("Unexpected native type class");
								}
							} catch (InstantiationException e) {
								throw new RuntimeException(e);
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							} catch (IllegalArgumentException e) {
								throw new RuntimeException(e);
							} catch (InvocationTargetException e) {
								throw new RuntimeException(e);
							} finally {
								wrapper.dispose();
							}
						}
					}
				}
			}
			// Last resort: the element is fetched as a generic NValue, holding its own reference.
			if (value == null) {
				HNObjectByReference res = new HNObjectByReference();
				NResult.check(NArrayGetValue(getHandle(), index, res));
				HNObject resVal = res.getValue();
				try {
					value = fromHandle(resVal, true, false, NValue.class);
					resVal = null;
				} finally {
					unref(resVal);
				}
			}
		}
		return value;
	}

	/**
	 * Returns the native type object for arrays. If wrapping fails, the returned handle is
	 * unref'd.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference res = new HNObjectByReference();
		NResult.check(NArrayTypeOf(res));
		HNObject resVal = res.getValue();
		try {
			NType type = fromHandle(resVal, true, true, NType.class);
			resVal = null;
			return type;
		} finally {
			unref(resVal);
		}
	}

	/**
	 * Converts {@code NArray} to object array.
	 *
	 * @param value Array to convert.
	 * @return New instance of object array.
	 */
	public static Object toArray(NArray value) {
		return (value == null) ? null : value.toArray();
	}

	/**
	 * Whole-array counterpart of getValueInternal, with the same resolution order and the same cls
	 * rules. The length is read once here and sizes every buffer below.
	 */
	private Object toArrayInternal(Class<?> cls, EnumSet<NAttribute> attributes, String str) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		int length = getLength();
		Object result = null;
		if (isWrapper()) {
			// Each stored pointer of a wrapper array is mapped back to its Java object. With a cls
			// other than Object, the objects are copied into a new cls[] and each is cast, so a
			// mismatching element throws ClassCastException. An empty wrapper array still yields a
			// non-null, zero-length result.
			Pointer[] values = toPointerArray();
			Object[] objValues = new Object[length];
			for (int i = 0; i < length; i++) {
				objValues[i] = NTypes.getObjectFromPointer(values[i]);
			}
			if ((cls != null) && (cls != Object.class)) {
				result = Array.newInstance(cls, length);
				for (int i = 0; i < length; i++) {
					Array.set(result, i, cls.cast(Array.get(objValues, i)));
				}
			} else {
				result = objValues;
			}
		}
		if (result == null) {
			NType valueType;
			if (cls != null) {
				valueType = NType.toNativeType(cls, attributes, false);
				if (valueType == null) {
					throw new ClassCastException("No native type corresponding to the specified cls exists");
				}
			} else {
				valueType = getValueType();
			}
			if (NTypeMap.isSimple(valueType)) {
				NTypeCode code = valueType.getTypeCode();
				// Same fall-through rule as in getValueInternal. Unsigned codes widen to the next
				// signed array type only for untyped reads of arrays without SIGN_NEUTRAL.
				// Otherwise they are copied at their own width.
				boolean useSignedCode = (cls == null) && !getAttributes().contains(NAttribute.SIGN_NEUTRAL);
				switch (code) {
					case SBYTE:
						result = toByteArray(attributes, str);
						break;
					case BYTE:
						if (!useSignedCode) {
							result = toByteArray(attributes, str);
							break;
						}
					case INT_16:
						result = toShortArray(attributes, str);
						break;
					case UINT_16:
						if (!useSignedCode) {
							result = toShortArray(attributes, str);
							break;
						}
					case INT_32:
						result = toIntegerArray(attributes, str);
						break;
					case UINT_32:
						if (!useSignedCode) {
							result = toIntegerArray(attributes, str);
							break;
						}
					case UINT_64:
					case INT_64:
					case TIME_SPAN:
						result = toLongArray(attributes, str);
						break;
					case SSIZE_TYPE:
					case SIZE_TYPE:
						result = toNativeSizeArray(attributes, str);
						break;
					case SINGLE:
						result = toFloatArray(attributes, str);
						break;
					case DOUBLE:
						result = toDoubleArray(attributes, str);
						break;
					case BOOLEAN:
						result = toBooleanArray(attributes, str);
						break;
					case WCHAR:
					case ACHAR:
						result = toCharacterArray(attributes, str);
						break;
					case STRING:
						result = toStringArray(attributes, str);
						break;
					case DATE_TIME:
						// Uses the same rule as the single-element read: the buffer flag is true
						// only with GLOBAL present and LOCAL absent.
						DateArray array = new DateArray(length, !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL));
						try {
							NStringWrapper wrapper = new NStringWrapper(str);
							try {
								NResult.check(NArrayCopyTo(getHandle(), valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, new NativeSize(array.size()), array.length()));
								result = array.getObjectArray();
							} finally {
								wrapper.dispose();
							}
						} finally {
							array.dispose();
						}
						break;
					case POINTER:
						result = toPointerArray(attributes, str);
						break;
					case RESULT:
						result = toResultArray(attributes, str);
						break;
					case RATIONAL:
						NRationalArray rationalArray = new NRationalArray(length, false);
						try {
							NStringWrapper wrapper = new NStringWrapper(str);
							try {
								NResult.check(NArrayCopyTo(getHandle(), valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), rationalArray, new NativeSize(rationalArray.size()), rationalArray.length()));
								result = rationalArray.getObjectArray();
							} finally {
								wrapper.dispose();
							}
						} finally {
							rationalArray.dispose();
						}
						break;
					case URATIONAL:
						rationalArray = new NRationalArray(length, false);
						try {
							NStringWrapper wrapper = new NStringWrapper(str);
							try {
								// As in getValueInternal, URATIONAL elements are copied as the
								// signed NRational type.
								NResult.check(NArrayCopyTo(getHandle(), NRational.nativeTypeOf().getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), rationalArray, new NativeSize(rationalArray.size()), rationalArray.length()));
								result = rationalArray.getObjectArray();
							} finally {
								wrapper.dispose();
							}
						} finally {
							rationalArray.dispose();
						}
						break;
					case COMPLEX:
						NStructureArray<?, ?> complexDataArray = new NStructureArray<NComplex, NComplexData>(NComplex.class, NComplexData.class, length);
						try {
							NStringWrapper wrapper = new NStringWrapper(str);
							try {
								NResult.check(NArrayCopyTo(getHandle(), valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), complexDataArray, new NativeSize(complexDataArray.size()), complexDataArray.length()));
								result = complexDataArray.getObjectArray();
							} finally {
								wrapper.dispose();
							}
						} finally {
							complexDataArray.dispose();
						}
						break;
					case GUID:
						complexDataArray = new NStructureArray<UUID, NGUIDData>(UUID.class, NGUIDData.class, length);
						try {
							NStringWrapper wrapper = new NStringWrapper(str);
							try {
								NResult.check(NArrayCopyTo(getHandle(), valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), complexDataArray, new NativeSize(complexDataArray.size()), complexDataArray.length()));
								result = complexDataArray.getObjectArray();
							} finally {
								wrapper.dispose();
							}
						} finally {
							complexDataArray.dispose();
						}
						break;
				}
			}
			if (result == null) {
				if (valueType.isObject()) {
					result = toObjectArrayInternal(cls, valueType, attributes, str);
				} else if (!valueType.isHandle()) {
					// A registered type gets a NativeArray of the matching kind. The native code
					// fills it in one NArrayCopyTo call, and it is disposed once the Java objects
					// have been taken out.
					NTypeReg typeReg = (NTypeReg) NTypeMap.get(valueType.getHandle().getPointer(), cls);
					if (typeReg != null) {
						NativeArray nativeArray;
						if (valueType.isEnum()) {
							if (typeReg.getCls() == ByteOrder.class) {
								nativeArray = new ByteOrderArray(length);
							} else {
								if (valueType.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
									// The enum buffers are built with cls as the enum class. This
									// is why the javadoc of toArray(Class) requires a class for
									// enum elements.
									nativeArray = new NEnumSetArray((Class) cls, length, ((NEnumReg<?>) typeReg).getGetSetMethod());
								} else {
									nativeArray = new NEnumArray((Class) cls, length, ((NEnumReg<?>) typeReg).getGetMethod());
								}
							}
						} else if (valueType.isStruct()) {
							NStructureReg<?, ?> nStructureReg = (NStructureReg<?, ?>) typeReg;
							nativeArray = new NStructureArray(nStructureReg.getCls(), nStructureReg.getDataClass(), length, true, nStructureReg.getDisposeMethod());
						} else {
							NTypeCode typeCode = valueType.getRootTypeCode();
							boolean isSignNeutral = valueType.isSignNeutral();
							if ((typeCode == NTypeCode.SBYTE)
									|| (isSignNeutral && (typeCode == NTypeCode.BYTE))) {
								nativeArray = new NByteTypeArray(typeReg.getCls(), length, ((NByteTypeReg) typeReg).getConstructor());
							} else if ((typeCode == NTypeCode.INT_16)
									|| (isSignNeutral && (typeCode == NTypeCode.UINT_16))) {
								nativeArray = new NShortTypeArray(typeReg.getCls(), length, ((NShortTypeReg) typeReg).getConstructor());
							} else if ((typeCode == NTypeCode.INT_32)
									|| (isSignNeutral && (typeCode == NTypeCode.UINT_32))) {
								nativeArray = new NIntTypeArray(typeReg.getCls(), length, ((NIntTypeReg) typeReg).getConstructor());
							} else if ((typeCode == NTypeCode.INT_64)
									|| (isSignNeutral && (typeCode == NTypeCode.UINT_64))) {
								nativeArray = new NLongTypeArray(typeReg.getCls(), length, ((NLongTypeReg) typeReg).getConstructor());
							} else {
								throw new UnsupportedOperationException("Unexpected native type class");
							}
						}
						try {
							NStringWrapper wrapper = new NStringWrapper(str);
							try {
								NResult.check(NArrayCopyTo(getHandle(), valueType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), nativeArray, new NativeSize(nativeArray.size()), nativeArray.length()));
								result = nativeArray.getObjectArray();
							} finally {
								wrapper.dispose();
							}
						} finally {
							nativeArray.dispose();
						}
					}
				}
			}
			if (result == null) {
				NValue[] values = new NValue[length];
				int index;
				// result points at values before the loop starts, so the NValue array is filled in
				// place.
				for (index = 0, result = values; index < length; index++) {
					HNObjectByReference res = new HNObjectByReference();
					NResult.check(NArrayGetValue(getHandle(), index, res));
					HNObject resVal = res.getValue();
					try {
						values[index] = fromHandle(resVal, true, false, NValue.class);
						resVal = null;
					} finally {
						unref(resVal);
					}
				}
			}
		}
		return result;
	}

	/**
	 * With cls null, the element class comes from the registry entry for elementType. If there is
	 * no entry, getCls() is called on null and throws NullPointerException. CACHE in attributes is
	 * passed on to the object buffer.
	 */
	private NObject[] toObjectArrayInternal(Class<?> cls, NType elementType, EnumSet<NAttribute> attributes, String stringParams) {
		if (elementType == null) {
			throw new NullPointerException("type");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		if (cls == null) {
			NTypeReg typeReg = (NTypeReg) NTypeMap.get(elementType.getHandle().getPointer(), null);
			cls = typeReg.getCls();
		}
		NObjectArray<?> array = new NObjectArray<NObject>((Class<NObject>) cls, getLength(), true, attributes.contains(NAttribute.CACHE));
		try {
			NStringWrapper wrapper = new NStringWrapper(stringParams);
			try {
				NResult.check(NArrayCopyToObjectArray(getHandle(), elementType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length()));
				return (NObject[]) array.getObjectArray();
			} finally {
				wrapper.dispose();
			}
		} finally {
			array.dispose();
		}
	}

	/**
	 * Gets length of the array.
	 *
	 * @return Length of the array.
	 */
	public int getLength() {
		IntByReference res = new IntByReference();
		NResult.check(NArrayGetLength(getHandle(), res));
		return res.getValue();
	}

	/**
	 * Gets object representation of value at specified index of the array. This method will attempt to determine Java
	 * type corresponding to a native type of this array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Element at specified index of the array.
	 */
	public Object getValue(int index) {
		// Untyped reads use this array's own attributes. The overloads that take cls default to an
		// empty set.
		return getValueInternal(index, null, getAttributes(), null);
	}

	/**
	 * Gets value at specified index of the array as an instance of the specified class.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param cls Class specifying the type of object to return. To get values as elements of custom enumerations,
	 * {@code cls} should be the wrapper of the {@code EnumSet} class used in those enumerations. Specified
	 * class cannot be omitted if elements in the array are of this type.
	 * @return Value at specified index of the array as an instance of the specified class.
	 */
	public <E> E getValueAs(int index, Class<E> cls) {
		return getValueAs(index, cls, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets value at specified index of the array as an instance of the specified class.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param cls Class specifying the type of object to return. To get values as elements of custom enumerations,
	 * {@code cls} should be the wrapper of the {@code EnumSet} class used in those enumerations. Specified
	 * class cannot be omitted if elements in the array are of this type.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as an instance of the specified class.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public <E> E getValueAs(int index, Class<E> cls, EnumSet<NAttribute> attributes) {
		return getValueAs(index, cls, attributes, null);
	}

	/**
	 * Gets value at specified index of the array as an instance of the specified class.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param cls Class specifying the type of object to return. To get values as elements of custom enumerations,
	 * {@code cls} should be the wrapper of the {@code EnumSet} class used in those enumerations. Specified
	 * class cannot be omitted if elements in the array are of this type.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as an instance of the specified class.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public <E> E getValueAs(int index, Class<E> cls, EnumSet<NAttribute> attributes, String name) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		// cls.cast throws ClassCastException when the resolved value is of another type.
		return cls.cast(getValueInternal(index, cls, attributes, name));
	}

	/**
	 * Gets {@code boolean} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Value at specified index of the array as {@code boolean} instance.
	 */
	public boolean getValueAsBoolean(int index) {
		return getValueAsBoolean(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code boolean} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code boolean} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public boolean getValueAsBoolean(int index, EnumSet<NAttribute> attributes) {
		return getValueAsBoolean(index, attributes, null);
	}

	/**
	 * Gets {@code boolean} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code boolean} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public boolean getValueAsBoolean(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		BooleanByReference value = new BooleanByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayGetValueAsBoolean(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), value));
			return value.getValue();
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Gets {@code byte} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Value at specified index of the array as {@code byte} instance.
	 */
	public byte getValueAsByte(int index) {
		return getValueAsByte(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code byte} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code byte} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public byte getValueAsByte(int index, EnumSet<NAttribute> attributes) {
		return getValueAsByte(index, attributes, null);
	}

	/**
	 * Gets {@code byte} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code byte} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public byte getValueAsByte(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		ByteByReference value = new ByteByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayGetValueAsSByte(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), value));
			return value.getValue();
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Gets {@code char} representation of value at specified index of the array. Value will be encoded into
	 * {@code char}.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Value at specified index of the array as {@code char} instance.
	 */
	public char getValueAsCharacter(int index) {
		return getValueAsCharacter(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code char} representation of value at specified index of the array. Value will be encoded into
	 * {@code char}.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code char} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public char getValueAsCharacter(int index, EnumSet<NAttribute> attributes) {
		return getValueAsCharacter(index, attributes, null);
	}

	/**
	 * Gets {@code char} representation of value at specified index of the array. Value will be encoded into
	 * {@code char}.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code char} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public char getValueAsCharacter(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		if (NTypes.WCHAR_API) {
			CharByReference elem = new CharByReference();
			NStringWrapper wrapper = new NStringWrapper(name);
			try {
				NResult.check(NArrayGetValueAsCharW(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), elem));
				return elem.getValue();
			} finally {
				wrapper.dispose();
			}
		} else {
			ByteByReference elem = new ByteByReference();
			NStringWrapper wrapper = new NStringWrapper(name);
			try {
				NResult.check(NArrayGetValueAsCharA(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), elem));
				// Without the wide-char API one byte is read, decoded with the default encoding,
				// and the first char of the result is returned.
				return NTypes.fromDefaultEncoding(new byte[]{elem.getValue()})[0];
			} finally {
				wrapper.dispose();
			}
		}
	}

	/**
	 * Gets {@code double} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Value at specified index of the array as {@code double} instance.
	 */
	public double getValueAsDouble(int index) {
		return getValueAsDouble(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code double} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code double} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public double getValueAsDouble(int index, EnumSet<NAttribute> attributes) {
		return getValueAsDouble(index, attributes, null);
	}

	/**
	 * Gets {@code double} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code double} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public double getValueAsDouble(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		DoubleByReference value = new DoubleByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayGetValueAsDouble(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), value));
			return value.getValue();
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Gets {@code NTimeSpan} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Value at specified index of the array as {@code NTimeSpan} instance.
	 */
	public long getValueAsDuration(int index) {
		return getValueAsDuration(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code NTimeSpan} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code NTimeSpan} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public long getValueAsDuration(int index, EnumSet<NAttribute> attributes) {
		return getValueAsDuration(index, attributes, null);
	}

	/**
	 * Gets {@code NTimeSpan} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code NTimeSpan} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public long getValueAsDuration(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		LongByReference value = new LongByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			// The element is converted to the time span type as an 8-byte value, then passed
			// through NTypes.toDuration.
			NResult.check(NArrayGetValueAs(getHandle(), index, NTypes.nTimeSpanNativeTypeOf().getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), value, new NativeSize(8L)));
			return NTypes.toDuration(value.getValue());
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Gets {@code float} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Value at specified index of the array as {@code float} instance.
	 */
	public float getValueAsFloat(int index) {
		return getValueAsFloat(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code float} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code float} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public float getValueAsFloat(int index, EnumSet<NAttribute> attributes) {
		return getValueAsFloat(index, attributes, null);
	}

	/**
	 * Gets {@code float} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code float} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public float getValueAsFloat(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		FloatByReference value = new FloatByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayGetValueAsSingle(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), value));
			return value.getValue();
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Gets {@code int} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Value at specified index of the array as {@code int} instance.
	 */
	public int getValueAsInteger(int index) {
		return getValueAsInteger(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code int} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code int} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public int getValueAsInteger(int index, EnumSet<NAttribute> attributes) {
		return getValueAsInteger(index, attributes, null);
	}

	/**
	 * Gets {@code int} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code int} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public int getValueAsInteger(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		IntByReference value = new IntByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayGetValueAsInt32(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), value));
			return value.getValue();
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Gets {@code long} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Value at specified index of the array as {@code long} instance.
	 */
	public long getValueAsLong(int index) {
		return getValueAsLong(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code long} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code long} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public long getValueAsLong(int index, EnumSet<NAttribute> attributes) {
		return getValueAsLong(index, attributes, null);
	}

	/**
	 * Gets {@code long} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code long} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public long getValueAsLong(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		LongByReference value = new LongByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayGetValueAsInt64(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), value));
			return value.getValue();
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Gets {@code NativeSize} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Value at specified index of the array as {@code NativeSize} instance.
	 */
	public NativeSize getValueAsNativeSize(int index) {
		return getValueAsNativeSize(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code NativeSize} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code NativeSize} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public NativeSize getValueAsNativeSize(int index, EnumSet<NAttribute> attributes) {
		return getValueAsNativeSize(index, attributes, null);
	}

	/**
	 * Gets {@code NativeSize} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code NativeSize} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public NativeSize getValueAsNativeSize(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		NativeSizeByReference value = new NativeSizeByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayGetValueAsSSizeType(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), value));
			return value.getValue();
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Gets {@code NObject} representation of a value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param elementType Native type.
	 * @return Value at specified index of the array as {@code NObject} instance.
	 */
	public NObject getValueAsObject(int index, NType elementType) {
		return getValueAsObject(index, elementType, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code NObject} representation of a value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param elementType Native type.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code NObject} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public NObject getValueAsObject(int index, NType elementType, EnumSet<NAttribute> attributes) {
		return getValueAsObject(index, elementType, attributes, null);
	}

	/**
	 * Gets {@code NObject} representation of a value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param elementType Native type.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code NObject} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public NObject getValueAsObject(int index, NType elementType, EnumSet<NAttribute> attributes, String name) {
		if (elementType == null) {
			throw new NullPointerException("type");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference value = new HNObjectByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayGetValueAsObject(getHandle(), index, elementType.getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), value));
			HNObject elemVal = value.getValue();
			try {
				NObject object = NObject.fromHandle(elemVal, true, attributes.contains(NAttribute.CACHE), NObject.class);
				elemVal = null;
				return object;
			} finally {
				unref(elemVal);
			}
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Gets {@code Pointer} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Value at specified index of the array as {@code Pointer} instance.
	 */
	public Pointer getValueAsPointer(int index) {
		return getValueAsPointer(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code Pointer} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code Pointer} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public Pointer getValueAsPointer(int index, EnumSet<NAttribute> attributes) {
		return getValueAsPointer(index, attributes, null);
	}

	/**
	 * Gets {@code Pointer} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code Pointer} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public Pointer getValueAsPointer(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		PointerByReference value = new PointerByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayGetValueAsPointer(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), value));
			return value.getValue();
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Gets {@code int} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Value at specified index of the array as {@code int} instance.
	 */
	public int getValueAsResult(int index) {
		return getValueAsResult(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code int} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code int} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public int getValueAsResult(int index, EnumSet<NAttribute> attributes) {
		return getValueAsResult(index, attributes, null);
	}

	/**
	 * Gets {@code int} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code int} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public int getValueAsResult(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		IntByReference value = new IntByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayGetValueAsResult(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), value));
			return value.getValue();
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Gets {@code short} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @return Value at specified index of the array as {@code short} instance.
	 */
	public short getValueAsShort(int index) {
		return getValueAsShort(index, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Gets {@code short} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code short} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public short getValueAsShort(int index, EnumSet<NAttribute> attributes) {
		return getValueAsShort(index, attributes, null);
	}

	/**
	 * Gets {@code short} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code short} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public short getValueAsShort(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		ShortByReference value = new ShortByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayGetValueAsInt16(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), value));
			return value.getValue();
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Gets {@code String} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Value at specified index of the array as {@code String} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public String getValueAsString(int index, EnumSet<NAttribute> attributes) {
		return getValueAsString(index, attributes, null);
	}

	/**
	 * Gets {@code String} representation of value at specified index of the array.
	 *
	 * @param index Zero-based index of the object in a array to be returned.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object name.
	 * @return Value at specified index of the array as {@code String} instance.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public String getValueAsString(int index, EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNStringByReference value = new HNStringByReference();
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayGetValueAsString(getHandle(), index, NTypes.getValue(attributes), wrapper.getHandle(), value));
			HNString elemVal = value.getValue();
			try {
				// The native string is freed even when the conversion throws.
				return NTypes.toString(elemVal);
			} finally {
				NTypes.free(elemVal);
			}
		} finally {
			wrapper.dispose();
		}
	}

	@Override
	public Iterator<Object> iterator() {
		return new ArrayIterator();
	}

	/**
	 * Converts this array to object array instance. This method will attempt to automatically determine type of
	 * resulting array.
	 *
	 * @return Object representation of array.
	 */
	public Object toArray() {
		// The element type is inferred, and this array's own attributes are used. toArray(Class)
		// requires a class and defaults to an empty attribute set.
		return toArrayInternal(null, getAttributes(), null);
	}

	/**
	 * Converts this array to object array instance.
	 *
	 * @param cls Element type of the array. Must be specified if array should be converted to enum wrapped by
	 * 	{@link EnumSet} or array of unsigned integers. Cannot be omitted if elements in the array are to be
	 * 	results or enums.
	 * @return Object representation of array.
	 */
	public Object toArray(Class<?> cls) {
		return toArray(cls, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to object array instance.
	 *
	 * @param cls Element type of the array. Must be specified if array should be converted to enum wrapped by
	 * 	{@link EnumSet} or array of unsigned integers. Cannot be omitted if elements in the array are to be
	 * 	results or enums.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Object representation of array.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public Object toArray(Class<?> cls, EnumSet<NAttribute> attributes) {
		return toArray(cls, attributes, null);
	}

	/**
	 * Converts this array to object array instance.
	 *
	 * @param cls Element type of the array. Must be specified if array should be converted to enum wrapped by
	 * 	{@link EnumSet} or array of unsigned integers. Cannot be omitted if elements in the array are to be
	 * 	results or enums.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Object representation of array.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public Object toArray(Class<?> cls, EnumSet<NAttribute> attributes, String name) {
		// null is refused here. Inferring the element type is left to the no-argument toArray().
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		return toArrayInternal(cls, attributes, name);
	}

	/**
	 * Converts this array to {@code boolean} array.
	 *
	 * @return Array of {@code boolean} elements.
	 */
	public boolean[] toBooleanArray() {
		return toBooleanArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code boolean} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code boolean} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public boolean[] toBooleanArray(EnumSet<NAttribute> attributes) {
		return toBooleanArray(attributes, null);
	}

	/**
	 * Converts this array to {@code boolean} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code boolean} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public boolean[] toBooleanArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// The Java array is sized from getLength() and filled in place by the native copy.
		boolean[] array = new boolean[getLength()];
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayCopyToBooleanArray(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length));
		} finally {
			wrapper.dispose();
		}
		return array;
	}

	/**
	 * Converts this array to {@code byte} array.
	 *
	 * @return Array of {@code byte} elements.
	 */
	public byte[] toByteArray() {
		return toByteArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code byte} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code byte} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public byte[] toByteArray(EnumSet<NAttribute> attributes) {
		return toByteArray(attributes, null);
	}

	/**
	 * Converts this array to {@code byte} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code byte} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public byte[] toByteArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		byte[] array = new byte[getLength()];
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayCopyToSByteArray(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length));
		} finally {
			wrapper.dispose();
		}
		return array;
	}

	/**
	 * Converts this array to {@code char} array.
	 *
	 * @return Array of {@code char} elements.
	 */
	public char[] toCharacterArray() {
		return toCharacterArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code char} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code char} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public char[] toCharacterArray(EnumSet<NAttribute> attributes) {
		return toCharacterArray(attributes, null);
	}

	/**
	 * Converts this array to {@code char} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code char} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public char[] toCharacterArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			if (NTypes.WCHAR_API) {
				// Without the wide-char API the elements are copied as bytes and then decoded with
				// the default encoding.
				char[] array = new char[getLength()];
				NResult.check(NArrayCopyToCharArrayW(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length));
				return array;
			} else {
				byte[] array = new byte[getLength()];
				NResult.check(NArrayCopyToCharArrayA(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length));
				return NTypes.fromDefaultEncoding(array);
			}
		} finally {
			wrapper.dispose();
		}
	}

	@Override
	protected Object toClassInternal(Class<?> cls, EnumSet<NAttribute> attributes, String stringParams) {
		if ((cls == null) || cls.isArray()) {
			// Array classes, and null, are read element by element with the component class. A
			// null cls stays null, so the element type is inferred.
			return toArrayInternal((cls != null) ? cls.getComponentType() : cls, attributes, stringParams);
		} else {
			return super.toClassInternal(cls, attributes, stringParams);
		}
	}

	/**
	 * Converts this array to {@code double} array.
	 *
	 * @return Array of {@code double} elements.
	 */
	public double[] toDoubleArray() {
		return toDoubleArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code double} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code double} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public double[] toDoubleArray(EnumSet<NAttribute> attributes) {
		return toDoubleArray(attributes, null);
	}

	/**
	 * Converts this array to {@code double} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code double} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public double[] toDoubleArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		double[] array = new double[getLength()];
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayCopyToDoubleArray(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length));
		} finally {
			wrapper.dispose();
		}
		return array;
	}

	/**
	 * Converts this array to {@code NTimeSpan} array.
	 *
	 * @return Array of {@code NTimeSpan} elements.
	 */
	public long[] toDurationArray() {
		return toDurationArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code NTimeSpan} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code NTimeSpan} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public long[] toDurationArray(EnumSet<NAttribute> attributes) {
		return toDurationArray(attributes, null);
	}

	/**
	 * Converts this array to {@code NTimeSpan} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code NTimeSpan} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public long[] toDurationArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// The elements are copied as the time span type into a DurationArray, and its long values
		// are returned.
		DurationArray array = new DurationArray(getLength());
		try {
			NStringWrapper wrapper = new NStringWrapper(name);
			try {
				NResult.check(NArrayCopyTo(getHandle(), NTypes.nTimeSpanNativeTypeOf().getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, new NativeSize(array.size()), array.length()));
				return array.getLongArray();
			} finally {
				wrapper.dispose();
			}
		} finally {
			array.dispose();
		}
	}

	/**
	 * Converts this array to {@code float} array.
	 *
	 * @return Array of {@code float} elements.
	 */
	public float[] toFloatArray() {
		return toFloatArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code float} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code float} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public float[] toFloatArray(EnumSet<NAttribute> attributes) {
		return toFloatArray(attributes, null);
	}

	/**
	 * Converts this array to {@code float} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code float} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public float[] toFloatArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		float[] array = new float[getLength()];
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayCopyToSingleArray(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length));
		} finally {
			wrapper.dispose();
		}
		return array;
	}

	/**
	 * Converts this array to {@code int} array.
	 *
	 * @return Array of {@code int} elements.
	 */
	public int[] toIntegerArray() {
		return toIntegerArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code int} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code int} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public int[] toIntegerArray(EnumSet<NAttribute> attributes) {
		return toIntegerArray(attributes, null);
	}

	/**
	 * Converts this array to {@code int} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code int} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public int[] toIntegerArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		int[] array = new int[getLength()];
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayCopyToInt32Array(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length));
		} finally {
			wrapper.dispose();
		}
		return array;
	}

	/**
	 * Converts this array to {@code long} array.
	 *
	 * @return Array of {@code long} elements.
	 */
	public long[] toLongArray() {
		return toLongArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code long} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code long} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public long[] toLongArray(EnumSet<NAttribute> attributes) {
		return toLongArray(attributes, null);
	}

	/**
	 * Converts this array to {@code long} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code long} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public long[] toLongArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		long[] array = new long[getLength()];
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayCopyToInt64Array(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length));
		} finally {
			wrapper.dispose();
		}
		return array;
	}

	/**
	 * Converts this array to {@code NativeSize} array.
	 *
	 * @return Array of {@code NativeSize} elements.
	 */
	public NativeSize[] toNativeSizeArray() {
		return toNativeSizeArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code NativeSize} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code NativeSize} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public NativeSize[] toNativeSizeArray(EnumSet<NAttribute> attributes) {
		return toNativeSizeArray(attributes, null);
	}

	/**
	 * Converts this array to {@code NativeSize} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code NativeSize} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public NativeSize[] toNativeSizeArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		NativeSizeArray array = new NativeSizeArray(getLength(), false);
		try {
			NStringWrapper wrapper = new NStringWrapper(name);
			try {
				NResult.check(NArrayCopyToSSizeTypeArray(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length()));
				return array.getObjectArray();
			} finally {
				wrapper.dispose();
			}
		} finally {
			array.dispose();
		}
	}

	/**
	 * Converts this array to {@code NObject} array.
	 *
	 * @param type Native type.
	 * @return Array of {@code NObject} elements.
	 */
	public NObject[] toObjectArray(NType type) {
		return toObjectArray(type, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code NObject} array.
	 *
	 * @param type Native type.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code NObject} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public NObject[] toObjectArray(NType type, EnumSet<NAttribute> attributes) {
		return toObjectArray(type, attributes, null);
	}

	/**
	 * Converts this array to {@code NObject} array.
	 *
	 * @param type Native type.
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code NObject} elements.
	 * @throws NullPointerException If the argument <i>type</i> is {@code null}.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public NObject[] toObjectArray(NType type, EnumSet<NAttribute> attributes, String name) {
		return toObjectArrayInternal(null, type, attributes, name);
	}

	/**
	 * Converts this array to {@code Pointer} array.
	 *
	 * @return Array of {@code Pointer} elements.
	 */
	public Pointer[] toPointerArray() {
		return toPointerArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code Pointer} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code Pointer} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public Pointer[] toPointerArray(EnumSet<NAttribute> attributes) {
		return toPointerArray(attributes, null);
	}

	/**
	 * Converts this array to {@code Pointer} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code Pointer} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public Pointer[] toPointerArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		PointerArray array = new PointerArray(getLength());
		try {
			NStringWrapper wrapper = new NStringWrapper(name);
			try {
				NResult.check(NArrayCopyToPointerArray(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length()));
				return array.getObjectArray();
			} finally {
				wrapper.dispose();
			}
		} finally {
			array.dispose();
		}
	}

	/**
	 * Converts this array to {@code int} array.
	 *
	 * @return Array of {@code int} elements.
	 */
	public int[] toResultArray() {
		return toResultArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code int} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code int} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public int[] toResultArray(EnumSet<NAttribute> attributes) {
		return toResultArray(attributes, null);
	}

	/**
	 * Converts this array to {@code int} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code int} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public int[] toResultArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		int[] array = new int[getLength()];
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayCopyToResultArray(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length));
		} finally {
			wrapper.dispose();
		}
		return array;
	}

	/**
	 * Converts this array to {@code short} array.
	 *
	 * @return Array of {@code short} elements.
	 */
	public short[] toShortArray() {
		return toShortArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code short} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code short} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public short[] toShortArray(EnumSet<NAttribute> attributes) {
		return toShortArray(attributes, null);
	}

	/**
	 * Converts this array to {@code short} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code short} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public short[] toShortArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		short[] array = new short[getLength()];
		NStringWrapper wrapper = new NStringWrapper(name);
		try {
			NResult.check(NArrayCopyToInt16Array(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length));
		} finally {
			wrapper.dispose();
		}
		return array;
	}

	/**
	 * Converts this array to {@code String} array.
	 *
	 * @return Array of {@code String} elements.
	 */
	public String[] toStringArray() {
		return toStringArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Converts this array to {@code String} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @return Array of {@code String} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public String[] toStringArray(EnumSet<NAttribute> attributes) {
		return toStringArray(attributes, null);
	}

	/**
	 * Converts this array to {@code String} array.
	 *
	 * @param attributes Array attributes. This argument must not be {@code null}.
	 * @param name Object field name.
	 * @return Array of {@code String} elements.
	 * @throws NullPointerException If the argument <i>attributes</i> is {@code null}.
	 */
	public String[] toStringArray(EnumSet<NAttribute> attributes, String name) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		StringArray array = new StringArray(getLength());
		try {
			NStringWrapper wrapper = new NStringWrapper(name);
			try {
				NResult.check(NArrayCopyToStringArray(getHandle(), NTypes.getValue(attributes), wrapper.getHandle(), array, array.length()));
				return array.getObjectArray();
			} finally {
				wrapper.dispose();
			}
		} finally {
			array.dispose();
		}
	}

	/*
	* Bindings
	*/
	private static native int NArrayTypeOf(HNObjectByReference typeHandle);
	private static native int NArrayGetLength(HNObject obj, IntByReference length);
	private static native int NArrayGetValue(HNObject obj, int index, HNObjectByReference resultObject);
	private static native <E> int NArrayGetValueAs(HNObject obj, int index, HNObject type, int attributes, HNString stringParams, NStructure<E> value, NativeSize valueSize);
	private static native int NArrayGetValueAs(HNObject obj, int index, HNObject type, int attributes, HNString stringParams, ByteByReference value, NativeSize valueSize);
	private static native int NArrayGetValueAs(HNObject obj, int index, HNObject type, int attributes, HNString stringParams, IntByReference value, NativeSize valueSize);
	private static native int NArrayGetValueAs(HNObject obj, int index, HNObject type, int attributes, HNString stringParams, LongByReference value, NativeSize valueSize);
	private static native int NArrayGetValueAs(HNObject obj, int index, HNObject type, int attributes, HNString stringParams, ShortByReference value, NativeSize valueSize);
	private static native int NArrayGetValueAsBoolean(HNObject obj, int index, int attributes, HNString stringParams, BooleanByReference value);
	private static native int NArrayGetValueAsSByte(HNObject obj, int index, int attributes, HNString stringParams, ByteByReference value);
	private static native int NArrayGetValueAsCharA(HNObject obj, int index, int attributes, HNString stringParams, ByteByReference value);
	private static native int NArrayGetValueAsCharW(HNObject obj, int index, int attributes, HNString stringParams, CharByReference value);
	private static native int NArrayGetValueAsDouble(HNObject obj, int index, int attributes, HNString stringParams, DoubleByReference value);
	private static native int NArrayGetValueAsSingle(HNObject obj, int index, int attributes, HNString stringParams, FloatByReference value);
	private static native int NArrayGetValueAsInt32(HNObject obj, int index, int attributes, HNString stringParams, IntByReference value);
	private static native int NArrayGetValueAsInt64(HNObject obj, int index, int attributes, HNString stringParams, LongByReference value);
	private static native int NArrayGetValueAsInt16(HNObject obj, int index, int attributes, HNString stringParams, ShortByReference value);
	private static native int NArrayGetValueAsString(HNObject obj, int index, int attributes, HNString stringParams, HNStringByReference value);
	private static native int NArrayGetValueAsSSizeType(HNObject obj, int index, int attributes, HNString stringParams, NativeSizeByReference value);
	private static native int NArrayGetValueAsPointer(HNObject obj, int index, int attributes, HNString stringParams, PointerByReference value);
	private static native int NArrayGetValueAsObject(HNObject obj, int index, HNObject type, int attributes, HNString stringParams, HNObjectByReference value);
	private static native int NArrayGetValueAsResult(HNObject obj, int index, int attributes, HNString stringParams, IntByReference value);
	private static native int NArrayCreateFromDoubleArray(double[] values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromInt16Array(short[] values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromInt32Array(int[] values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromInt64Array(long[] values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromSByteArray(byte[] values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromSingleArray(float[] values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromCharArrayA(byte[] values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromCharArrayW(char[] values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromBooleanArray(boolean[] values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreate(HNObject valueType, DateArray values, NativeSize valueSize, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreate(HNObject valueType, DurationArray values, NativeSize valueSize, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreate(HNObject valueType, NRationalArray values, NativeSize valueSize, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreate(HNObject valueType, NativeArray values, NativeSize valueSize, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromObjectArray(HNObject valueType, NObjectArray values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromSSizeTypeArray(NativeSizeArray values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromPointerArray(PointerArray values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromStringArrayN(StringArray values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateFromResultArray(int[] values, int length, int attributes, HNObjectByReference res);
	private static native int NArrayCreateCustomN(Pointer values, int length, HNCallback freeProc, HNCallback getHashCodeProc, HNCallback equalsProc, int attributes, HNObjectByReference res);
	private static native int NArrayCopyTo(HNObject obj, HNObject elementType, int attributes, HNString stringParams, NRationalArray value, NativeSize valueSize, int length);
	private static native int NArrayCopyTo(HNObject obj, HNObject elementType, int attributes, HNString stringParams, NativeArray value, NativeSize valueSize, int length);
	private static native int NArrayCopyTo(HNObject obj, HNObject elementType, int attributes, HNString stringParams, DateArray value, NativeSize valueSize, int length);
	private static native int NArrayCopyTo(HNObject obj, HNObject elementType, int attributes, HNString stringParams, DurationArray value, NativeSize valueSize, int length);
	private static native int NArrayCopyToDoubleArray(HNObject obj, int attributes, HNString stringParams, double[] values, int length);
	private static native int NArrayCopyToInt16Array(HNObject obj, int attributes, HNString stringParams, short[] values, int length);
	private static native int NArrayCopyToInt32Array(HNObject obj, int attributes, HNString stringParams, int[] values, int length);
	private static native int NArrayCopyToInt64Array(HNObject obj, int attributes, HNString stringParams, long[] values, int length);
	private static native int NArrayCopyToSByteArray(HNObject obj, int attributes, HNString stringParams, byte[] values, int length);
	private static native int NArrayCopyToSingleArray(HNObject obj, int attributes, HNString stringParams, float[] values, int length);
	private static native int NArrayCopyToCharArrayA(HNObject obj, int attributes, HNString stringParams, byte[] values, int length);
	private static native int NArrayCopyToCharArrayW(HNObject obj, int attributes, HNString stringParams, char[] values, int length);
	private static native int NArrayCopyToBooleanArray(HNObject obj, int attributes, HNString stringParams, boolean[] values, int length);
	private static native int NArrayCopyToSSizeTypeArray(HNObject obj, int attributes, HNString stringParams, NativeSizeArray values, int length);
	private static native int NArrayCopyToStringArray(HNObject obj, int attributes, HNString stringParams, StringArray values, int length);
	private static native int NArrayCopyToObjectArray(HNObject obj, HNObject elementType, int attributes, HNString stringParams, NObjectArray values, int length);
	private static native int NArrayCopyToPointerArray(HNObject obj, int attributes, HNString stringParams, PointerArray values, int length);
	private static native int NArrayCopyToResultArray(HNObject obj, int attributes, HNString stringParams, int[] values, int length);

	static {
		// Binds the native methods declared above. Registers NArray with the type map so native
		// array handles are wrapped as NArray.
		Native.register(NArray.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeHandle) {
				return NArrayTypeOf(typeHandle);
			}
		}, NArray.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject objHandle) {
				// claimHandle is false; NObject.fromHandle, which calls this, claims the handle.
				return new NArray(objHandle, false);
			}
		});
	}

	/**
	 * The constructor is private. Instances come only from the factory registered in the static
	 * block.
	 */
	private NArray(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Reads each element with getValue(int). The length is fixed when the iterator is created, so
	 * later changes to the array length are not seen. remove() is not supported.
	 */
	private class ArrayIterator implements Iterator<Object> {

		private int length;
		private int position;

		public ArrayIterator() {
			this.length = getLength();
			this.position = 0;
		}

		@Override
		public boolean hasNext() {
			return position != length;
		}

		@Override
		public Object next() {
			int currentPosition = position;
			// Calling next() past the end throws NoSuchElementException.
			if (currentPosition == length) {
				throw new NoSuchElementException();
			}

			Object element = getValue(currentPosition);
			position++;
			return element;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

}
