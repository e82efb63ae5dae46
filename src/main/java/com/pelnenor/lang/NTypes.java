/*
 * Bridges Java values and a native library's basic types through JNA direct mapping. The static
 * initializer registers the natives and maps Java classes to native type-descriptor getters in
 * NTypeMap. It also builds three native-callable procs that let native code release, hash and
 * compare Java objects held through JNI global references. createCallback wraps an NCallback and a
 * parameter object into a native callback handle that relies on those procs. Other helpers convert
 * strings in wide or ANSI form depending on WCHAR_API, convert Date milliseconds and durations to
 * and from native 100-nanosecond counts, and map ints and bit masks to NEnum constants.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNCallbackByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore.NativeTypeOf;
import com.pelnenor.text.NEncoding;
import com.pelnenor.util.NIndexPair;
import com.pelnenor.util.NRange;
import com.pelnenor.util.NVersion;
import com.pelnenor.util.NVersionRange;
import com.pelnenor.util.jna.NGUIDData;
import com.pelnenor.util.jna.NNameStringPairData;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class NTypes {

	/**
	 * Native date value for the Unix epoch, in toNativeDate's units: toNativeDate(new Date(0),
	 * true) returns exactly this value, and toDate maps it back to 0 ms because 621355968000000000
	 * / 10000 = 62135596800000, which toDate subtracts.
	 */
	private static final long N_DATE_TIME_UNIX_EPOCH = 621355968000000000L;

	public static final boolean WCHAR_API;

	public static final Map<String, ?> API_OPTIONS;
	/**
	 * Used by toNativeString when WCHAR_API is false; the byte length passed there is the char
	 * count times 2, two bytes per UTF-16 unit.
	 */
	public static final NEncoding STRING_ENCODING;

	/**
	 * Shared by every proc passed through getPointerForCallback, so native threads calling into
	 * Java are attached as daemon threads in the loading thread's group and are not detached after
	 * each call.
	 */
	private static final CallbackThreadInitializer callbackThreadInitializer;
	
	/**
	 * The three procs live in static final fields so they stay reachable while native code may
	 * call them, since JNA holds callback objects only weakly; the matching Pointer fields are
	 * what native callback creation receives.
	 */
	private static final NPointerFreeProc pointerFreeProc;
	private static final Pointer pPointerFreeProc;
	
	private static final NPointerGetHashCodeProc pointerGetHashCodeProc;
	private static final Pointer pPointerGetHashCodeProc;

	private static final NPointerEqualsProc pointerEqualsProc;
	private static final Pointer pPointerEqualsProc;

	static {
		WCHAR_API = NCore.WCHAR_API;
		API_OPTIONS = NCore.API_OPTIONS;

		// Must run before any native method here is called, including those invoked later in this
		// block through getPointerForCallback.
		Native.register(NTypes.class, NCore.NATIVE_LIBRARY);

		STRING_ENCODING = NEncoding.UTF_16_LE;

		// Each registration pairs a Java class with a native type-descriptor getter. Several
		// native types share one Java class because Java has no unsigned primitives: byte for
		// signed and unsigned 8-bit, int for Int32, UInt32 and NResult, and long for Int64, UInt64
		// and TimeSpan.
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NInt8TypeOf(nType);
			}
		}, byte.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NUInt8TypeOf(nType);
			}
		}, byte.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NInt16TypeOf(nType);
			}
		}, short.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NUInt16TypeOf(nType);
			}
		}, short.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NInt32TypeOf(nType);
			}
		}, int.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NUInt32TypeOf(nType);
			}
		}, int.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NInt64TypeOf(nType);
			}
		}, long.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NUInt64TypeOf(nType);
			}
		}, long.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NSingleTypeOf(nType);
			}
		}, float.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NDoubleTypeOf(nType);
			}
		}, double.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NBooleanTypeOf(nType);
			}
		}, boolean.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NSSizeTypeTypeOf(nType);
			}
		}, NativeSize.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NSizeTypeTypeOf(nType);
			}
		}, NativeSize.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NPointerTypeOf(nType);
			}
		}, Pointer.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NResultTypeOf(nType);
			}
		}, int.class);

		// Both native char types are mapped to char.class; the one matching WCHAR_API is added
		// inside the branch and the other afterwards through nativeType.
		NativeTypeOf nativeType;
		if (WCHAR_API) {
			NTypeMap.add(new NativeTypeOf() {
				@Override
				public int typeOf(HNObjectByReference nType) {
					return NWCharTypeOf(nType);
				}
			}, char.class);

			nativeType = new NativeTypeOf() {
				@Override
				public int typeOf(HNObjectByReference nType) {
					return NACharTypeOf(nType);
				}
			};
		} else {
			NTypeMap.add(new NativeTypeOf() {
				@Override
				public int typeOf(HNObjectByReference nType) {
					return NACharTypeOf(nType);
				}
			}, char.class);

			nativeType = new NativeTypeOf() {
				@Override
				public int typeOf(HNObjectByReference nType) {
					return NWCharTypeOf(nType);
				}
			};
		}
		NTypeMap.add(nativeType, char.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NStringTypeOf(nType);
			}
		}, String.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NTimeSpanTypeOf(nType);
			}
		}, long.class);
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NDateTimeTypeOf(nType);
			}
		}, Date.class);

		// GUID and name-string pair types go through addStructure, which also receives the JNA
		// structure class describing their native layout.
		NTypeMap.addStructure(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NGuidTypeOf(nType);
			}
		}, UUID.class, NGUIDData.class);
		NTypeMap.addStructure(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NNameStringPairTypeOf(nType);
			}
		}, Map.Entry.class, NNameStringPairData.class);

		// One descriptor getter is registered for this whole group of classes.
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference nType) {
				return NTypesTypeOf(nType);
			}
		}, NTypes.class, NRational.class, NComplex.class, NIndexPair.class, NRange.class, NVersion.class, NVersionRange.class,
		NMemoryType.class, NAttribute.class, NEncoding.class);

		// Arguments are daemon true, detach false, no thread name, and the group of the thread
		// running this initializer.
		callbackThreadInitializer = new CallbackThreadInitializer(true, false, null, Thread.currentThread().getThreadGroup());
		
		// Called by native code when a callback made with a parameter is released. It deletes the
		// JNI global reference from getPointerForObject only when hValue is null or zero, and
		// turns any Throwable into an NResult code so no exception crosses into native code.
		pointerFreeProc = new NPointerFreeProc() {
			@Override
			public int invoke(Pointer hObject, Pointer hValue) {
				try {
					if (hValue == null || Pointer.nativeValue(hValue) == 0) {
						NTypesJNI.deleteGlobalRef(Pointer.nativeValue(hObject));
					}
					return 0;
				} catch (Throwable ex) {
					return NResult.setLastError(ex);
				}
			}
		};
		pPointerFreeProc = getPointerForCallback(pointerFreeProc);
		
		// Writes the hashCode of the Java object behind the global reference hObject into the int
		// at pValue; for a CallbackParam this is the listener's hash code.
		pointerGetHashCodeProc = new NPointerGetHashCodeProc() {
			@Override
			public int invoke(Pointer hObject, Pointer pValue, Pointer hThisParam) {
				try {
					if (pValue == null || Pointer.nativeValue(pValue) == 0) {
						throw new NullPointerException("pValue");
					}
					int hashCode = NTypesJNI.newLocalRef(Pointer.nativeValue(hObject)).hashCode();
					pValue.setInt(0, hashCode);
					return 0;
				} catch (Throwable ex) {
					return NResult.setLastError(ex);
				}
			}
		};
		pPointerGetHashCodeProc = getPointerForCallback(pointerGetHashCodeProc);
		
		// Writes 1 or 0 to pResult by calling equals on the two referenced Java objects, so two
		// callbacks whose CallbackParams hold the same listener compare equal.
		pointerEqualsProc = new NPointerEqualsProc() {
			@Override
			public int invoke(Pointer hObject, Pointer hOther, Pointer pResult, Pointer hThisParam) {
				try {
					if (pResult == null || Pointer.nativeValue(pResult) == 0) {
						throw new NullPointerException("pResult");
					}
					int result = (int) (NTypesJNI.newLocalRef(Pointer.nativeValue(hObject)).equals(NTypesJNI.newLocalRef(Pointer.nativeValue(hOther))) ? 1 : 0);
					pResult.setInt(0, result);
					return 0;
				} catch (Throwable ex) {
					return NResult.setLastError(ex);
				}
			}
		};
		pPointerEqualsProc = getPointerForCallback(pointerEqualsProc);
	}

	/**
	 * Native signatures of the three procs; each returns 0 on success or the code from
	 * NResult.setLastError.
	 */
	private interface NPointerFreeProc extends NCallback {

		int invoke(Pointer hObject, Pointer hValue);

	}

	private interface NPointerGetHashCodeProc extends NCallback {

		int invoke(Pointer hObject, Pointer pValue, Pointer hThisParam);

	}

	private interface NPointerEqualsProc extends NCallback {

		int invoke(Pointer hObject, Pointer hOther, Pointer pValue, Pointer hThisParam);

	}

	private NTypes() {
	}

	/**
	 * NResult.check throws on a failure code before the out value is read, so a failed clone never
	 * returns a stale handle.
	 */
	public static HNCallback clone(HNCallback hCallback) {
		HNCallbackByReference phCloned = new HNCallbackByReference();
		NResult.check(NCallbackClone(hCallback, phCloned));
		return phCloned.getValue();
	}

	public static HNString clone(HNString hString) {
		HNStringByReference phCloned = new HNStringByReference();
		NResult.check(NStringClone(hString, phCloned));
		return phCloned.getValue();
	}

	/**
	 * Returns null without any native allocation when listener is null; otherwise the target is
	 * held only weakly inside CallbackParam.
	 */
	public static HNCallback createCallback(NCallback proc, NObject target, TargetTransform transform, Object cookie, EventListener listener) {
		if (listener == null) {
			return null;
		} else {
			return createCallback(proc, new CallbackParam(target, transform, cookie, listener));
		}
	}

	public static HNCallback createCallback(NCallback proc, NObject target, EventListener listener) {
		return createCallback(proc, target, null, null, listener);
	}

	/**
	 * Turns proc into a native function pointer and param into a new JNI global reference, which
	 * is null when param is null.
	 */
	public static HNCallback createCallback(NCallback proc, Object param) {
		Pointer pProc = getPointerForCallback(proc);
		Pointer pParam = getPointerForObject(param);
		try {
			HNCallbackByReference phCallback = new HNCallbackByReference();
			// With no param the plain create is used; with one, the custom create also receives
			// the free, hash and equals procs so native code can release and compare the global
			// reference.
			NResult.check(pParam == null ? NCallbackCreateRaw(pProc, pParam, phCallback) : 
					NCallbackCreateCustomRaw(pProc, pParam, pPointerFreeProc, pPointerGetHashCodeProc, pPointerEqualsProc, phCallback));
			// Ownership of the global reference passes to the native callback here; clearing
			// pParam keeps the finally block from deleting it. If check throws, pParam is still
			// set and the reference is deleted.
			pParam = null;
			return phCallback.getValue();
		} finally {
			freeObjectPointer(pParam);
		}
	}

	public static HNCallback createCallback(NCallback proc, EventListener listener) {
		return listener == null ? null : createCallback(proc, (Object) listener);
	}

	/**
	 * Elements are disposed before the block is freed, because the element procs read from the
	 * array memory.
	 */
	public static <E, S extends NStructure<E>> void disposeArray(Class<S> cls, Pointer pArray, int count, Method proc) {
		disposeElements(cls, pArray, count, proc);
		NCore.free(pArray);
	}

	/**
	 * Walks count consecutive structures of cls starting at pArray and calls proc on each; does
	 * nothing when proc is null or count is zero or less.
	 */
	public static <E, S extends NStructure<E>> void disposeElements(Class<S> cls, Pointer pArray, int count, Method proc) {
		if (proc != null) {
			S structure;
			try {
				// A throwaway instance exists only to learn the element size and is disposed right
				// away, even if size() throws.
				structure = cls.newInstance();
			} catch (InstantiationException ex) {
				throw new RuntimeException(ex);
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
			int size;
			try {
				size = (int) structure.size();
			} finally {
				structure.dispose();
			}
			// A separate Pointer is advanced so pArray stays unchanged; with a size of 16 and
			// count 3, proc sees offsets 0, 16 and 32.
			Pointer pNative = new Pointer(Pointer.nativeValue(pArray));
			for (int i = 0; i < count; i++) {
				try {
					// The receiver is null, so proc must be a static method taking one Pointer.
					proc.invoke(null, pNative);
				} catch (IllegalAccessException ex) {
					throw new RuntimeException(ex);
				} catch (IllegalArgumentException ex) {
					throw new RuntimeException(ex);
				} catch (InvocationTargetException ex) {
					throw new RuntimeException(ex);
				}
				Pointer.nativeValue(pNative, Pointer.nativeValue(pNative) + size);
			}
		}
	}

	public static void free(HNCallback hCallback) {
		NResult.check(NCallbackFree(hCallback));
	}

	public static void free(HNString hString) {
		NStringFree(hString);
	}

	/**
	 * Null and zero pointers are ignored, so a pointer already cleared after an ownership transfer
	 * is harmless here.
	 */
	public static void freeObjectPointer(Pointer pObject) {
		long pValue = pObject == null ? 0 : Pointer.nativeValue(pObject);
		if (pValue != 0) {
			NTypesJNI.deleteGlobalRef(pValue);
		}
	}

	public static void freeStringArray(Pointer pArray, int count) {
		NStringFreeArray(pArray, count);
	}

	public static void freeStringElements(Pointer pArray, int count) {
		NStringFreeElements(pArray, count);
	}

	/**
	 * Decodes bytes with the platform default charset into a char array as long as the input;
	 * slots the decoder does not fill stay zero chars. Null input gives null.
	 */
	public static char[] fromDefaultEncoding(byte[] value) {
		if (value == null) {
			return null;
		}

		CharsetDecoder decoder = Charset.defaultCharset().newDecoder();
		ByteBuffer inBuffer = ByteBuffer.wrap(value);
		char[] result = new char[value.length];
		CharBuffer outBuffer = CharBuffer.wrap(result);
		int i = 0;
		// Each pass raises both limits by one, so after pass i at most i bytes were read and i
		// chars written; a malformed byte or needing more chars than bytes so far throws.
		while (i < value.length) {
			i++;
			outBuffer.limit(i);
			inBuffer.limit(i);
			CoderResult cr = decoder.decode(inBuffer, outBuffer, true);
			if (cr.isError() || cr.isOverflow()) {
				throw new IllegalArgumentException("each element of the value can not be converted from the default encoding");
			}
		}

		return result;
	}

	/**
	 * Exact lookup by value; a null map or a value with no constant throws rather than returning
	 * null.
	 */
	public static <E extends Enum<E> & NEnum> E getEnum(int value, Map<Integer, E> map) {
		if (map == null) {
			throw new NullPointerException("map");
		}

		E result = map.get(value);
		if (result == null) {
			throw new IllegalArgumentException("value is an unknown NEnum value");
		}
		return result;
	}

	/**
	 * Keys are each constant's getValue(); when two constants share a value, the one later in
	 * declaration order overwrites the earlier.
	 */
	public static <E extends Enum<E> & NEnum> Map<Integer, E> getEnumMap(Class<E> cls) {
		Map<Integer, E> map = new HashMap<Integer, E>();
		for (E e : EnumSet.allOf(cls)) {
			map.put(e.getValue(), e);
		}
		return map;
	}

	/**
	 * Treats value as a bit mask and collects every constant whose value shares a bit with it;
	 * constants with value 0 are never added.
	 */
	public static <E extends Enum<E> & NEnum> EnumSet<E> getEnumSet(int value, Map<Integer, E> map, Class<E> cls) {
		if (map == null) {
			throw new NullPointerException("map");
		}

		EnumSet<E> result = EnumSet.noneOf(cls);
		for (Map.Entry<Integer, E> entry : map.entrySet()) {
			int flag = entry.getKey();
			if ((value & flag) != 0) {
				result.add(entry.getValue());
			}
		}
		// Rejects leftover bits: with constants 1 and 2, value 3 gives both and passes, while
		// value 5 gives only 1, whose mask 1 differs from 5, so it throws.
		if (value != getValue(result)) {
			throw new IllegalArgumentException("value contains an unknown NEnum bit");
		}
		return result;
	}

	/**
	 * Returns a new local reference to the object behind a global reference, or null for a null or
	 * zero pointer; the cast is unchecked, so a wrong T fails only when the caller uses the
	 * result.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getObjectFromPointer(Pointer pObject) {
		long pValue = pObject == null ? 0 : Pointer.nativeValue(pObject);
		if (pValue == 0) {
			return null;
		}
		return (T) NTypesJNI.newLocalRef(pValue);
	}

	public static NCallback getPointerEqualsProc() {
		return pointerEqualsProc;
	}

	/**
	 * The thread initializer is set before the pointer is obtained so it applies from the first
	 * native call.
	 */
	public static Pointer getPointerForCallback(NCallback proc) {
		setCallbackThreadInitializer(proc);
		return NTypesGetPointer(proc);
	}

	/**
	 * Each call creates a new global reference that stays until freeObjectPointer or
	 * pointerFreeProc deletes it.
	 */
	public static Pointer getPointerForObject(Object value) {
		return value == null ? null : new Pointer(NTypesJNI.newGlobalRef(value));
	}

	public static NCallback getPointerFreeProc() {
		return pointerFreeProc;
	}

	public static NCallback getPointerGetHashCodeProc() {
		return pointerGetHashCodeProc;
	}

	/**
	 * ORs the values of all constants in the set; an empty set gives 0.
	 */
	public static <E extends Enum<E> & NEnum> int getValue(EnumSet<E> value) {
		int mask = 0;
		for (E item : value) {
			mask |= item.getValue();
		}
		return mask;
	}

	/**
	 * True when the callback's raw function pointer is this class's free proc; the local variable
	 * shadows the field, hence the class-qualified access.
	 */
	public static boolean isPointerFreeProc(HNCallback callback) {
		Pointer pPointerFreeProc = NCallbackGetProcRaw(callback);
		return NTypes.pPointerFreeProc.equals(pPointerFreeProc);
	}

	/**
	 * The handle is cleared after wrapping, so the finally block unrefs it only when fromHandle
	 * throws; on success the returned NType owns the reference. Every getter below follows this
	 * pattern.
	 */
	public static NType nACharNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NACharTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nBooleanNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NBooleanTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nCallbackNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NCallbackTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	/**
	 * Picks the same native char type that WCHAR_API selects for strings.
	 */
	public static NType nCharNativeTypeOf() {
		return WCHAR_API ? nWCharNativeTypeOf() : nACharNativeTypeOf();
	}

	public static NType nDateTimeNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NDateTimeTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nDoubleNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NDoubleTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nGuidNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NGuidTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nInt16NativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NInt16TypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nInt32NativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NInt32TypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nInt64NativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NInt64TypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nInt8NativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NInt8TypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nPointerNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NPointerTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nResultNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NResultTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nSSizeTypeNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NSSizeTypeTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nSingleNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NSingleTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}
	
	public static NType nSizeTypeNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NSizeTypeTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nStringNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NStringTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nTimeSpanNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NTimeSpanTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nUInt16NativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NUInt16TypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nUInt32NativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NUInt32TypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nUInt64LongNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NUInt64TypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nUInt8NativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NUInt8TypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nWCharNativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NWCharTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	public static NType nativeTypeOf() {
		HNObjectByReference phNType = new HNObjectByReference();
		NResult.check(NTypesTypeOf(phNType));
		HNObject hNType = phNType.getValue();
		try {
			NType nType = NObject.fromHandle(hNType, true, true, NType.class);
			hNType = null;
			return nType;
		} finally {
			NObject.unref(hNType);
		}
	}

	/**
	 * Applied to every proc exposed to native code, so callback threads get the shared daemon
	 * settings.
	 */
	public static void setCallbackThreadInitializer(NCallback proc) {
		Native.setCallbackThreadInitializer(proc, callbackThreadInitializer);
	}

	/**
	 * Null handle gives null and empty gives a zero-length array; wide strings are copied directly
	 * when WCHAR_API is set, and any other string takes the ANSI path.
	 */
	@SuppressWarnings("deprecation")
	public static char[] toCharArray(HNString hString) {
		if (HNString.NULL.equals(hString)) {
			return null;
		} else if (NStringIsEmpty(hString)) {
			return new char[0];
		} else if (WCHAR_API && NStringIsW(hString)) {
			IntByReference pLength = new IntByReference();
			PointerByReference ppBuffer = new PointerByReference();
			NResult.check(NStringGetBufferW(hString, pLength, ppBuffer));
			return NStringJNI.newCharArray(Pointer.nativeValue(ppBuffer.getValue()), pLength.getValue());
		} else {
			IntByReference pLength = new IntByReference();
			PointerByReference ppBuffer = new PointerByReference();
			NResult.check(NStringGetBufferA(hString, pLength, ppBuffer));
			// The ANSI buffer is decoded with the default charset over its full pLength bytes, so
			// embedded nulls are kept.
			CharBuffer buffer = Charset.defaultCharset().decode(
					Native.getDirectByteBuffer(Pointer.nativeValue(ppBuffer.getValue()), pLength.getValue()).order(ByteOrder.nativeOrder()));
			char[] value = new char[buffer.length()];
			buffer.get(value);
			return value;
		}
	}

	/**
	 * value counts 100-nanosecond units and is rounded half up to milliseconds: 15000 gives 2 ms
	 * and 14999 gives 1 ms. Negative values throw.
	 */
	public static Date toDate(long value, boolean utc) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		long millis = value / 10000L;
		if (((int) (value - ((long) millis * 10000L))) >= 5000) {
			millis++;
		}
		// Subtracting the millisecond offset makes native value N_DATE_TIME_UNIX_EPOCH map to Date
		// 0.
		Date date = new Date(millis - 62135596800000L);
		// When utc is false the zone and DST offsets in effect at that instant are subtracted;
		// toNativeDate adds them back.
		if (!utc) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			date = new Date(date.getTime() - calendar.get(Calendar.ZONE_OFFSET) - calendar.get(Calendar.DST_OFFSET));
		}
		return date;
	}

	/**
	 * Encodes chars with the platform default charset into a byte array as long as the input; each
	 * pass raises both limits by one, so a char needing more than one byte overflows and throws.
	 * Null input gives null.
	 */
	public static byte[] toDefaultEncoding(char[] value) {
		if (value == null) {
			return null;
		}

		CharsetEncoder encoder = Charset.defaultCharset().newEncoder();
		CharBuffer buffer2 = CharBuffer.wrap(value);
		byte[] bufferArray = new byte[value.length];
		ByteBuffer buffer = ByteBuffer.wrap(bufferArray);
		int i = 0;
		while (i < value.length) {
			i++;
			buffer2.limit(i);
			buffer.limit(i);
			CoderResult cr = encoder.encode(buffer2, buffer, true);
			if (cr.isError() || cr.isOverflow()) {
				throw new IllegalArgumentException("each element of the value can not be represented in the default encoding");
			}
		}
		return bufferArray;
	}

	/**
	 * Native 100-nanosecond units to milliseconds, truncating toward zero: 15999 gives 1 and
	 * -15999 gives -1.
	 */
	public static long toDuration(long value) {
		return value / 10000L;
	}

	/**
	 * Inverse of toDate; date must not be null.
	 */
	public static long toNativeDate(Date date, boolean utc) {
		if (!utc) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			date = new Date(date.getTime() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
		}
		long dateLong = date.getTime();
		// The lower bound is the Date that maps to native 0; the upper is (Long.MAX_VALUE -
		// N_DATE_TIME_UNIX_EPOCH) / 10000, the largest millisecond count whose result still fits
		// in a long.
		if (-62135596800000L > dateLong || 860201606885477L < dateLong) {
			throw new ArithmeticException();
		}
		return N_DATE_TIME_UNIX_EPOCH + (dateLong * 10000L);
	}

	public static long toNativeDuration(long value) {
		// 922337203685477 is Long.MAX_VALUE / 10000 truncated, so the product cannot overflow in
		// either sign; 1500 ms becomes 15000000.
		if (value < 0 ? -922337203685477L > value : 922337203685477L < value) {
			throw new ArithmeticException();
		}
		return value * 10000L;
	}
	
	/**
	 * Null becomes HNString.NULL. The string's chars are pinned through NStringJNI and released in
	 * finally, even when check throws.
	 */
	public static HNString toNativeString(String value) {
		if (value == null) {
			return HNString.NULL;
		}
		
		HNStringByReference phString = new HNStringByReference();
		long p = NStringJNI.getStringChars(value);
		try {
			// The wide create takes a length in chars; the encoding variant takes a byte count,
			// two per UTF-16 char.
			NResult.check(WCHAR_API ? NStringCreateFromStrOrCharsW(new Pointer(p), value.length(), phString) :
										NEncodingGetStringN(NTypes.STRING_ENCODING.getValue(), new Pointer(p), new NativeSize(value.length() * 2L), phString));
		} finally {
			NStringJNI.releaseStringChars(value, p);
		}
		return phString.getValue();		
	}

	public static HNString toNativeString(char[] value) { 
		if (value == null) {
			return HNString.NULL;
		}

		HNStringByReference phString = new HNStringByReference();
		NResult.check(WCHAR_API ? NStringCreateFromStrOrCharsW(value, value.length, phString) :
									NEncodingGetStringN(NTypes.STRING_ENCODING.getValue(), value, new NativeSize(value.length * 2L), phString));
		return phString.getValue();		
	}

	/**
	 * Null handle gives null and empty gives ""; otherwise the wide or ANSI buffer is read as in
	 * toCharArray.
	 */
	public static String toString(HNString hString) {
		if (HNString.NULL.equals(hString)) {
			return null;
		} else if (NStringIsEmpty(hString)) {
			return "";
		} else if (WCHAR_API && NStringIsW(hString)) {
			IntByReference pLength = new IntByReference();
			PointerByReference ppBuffer = new PointerByReference();
			NResult.check(NStringGetBufferW(hString, pLength, ppBuffer));
			return NStringJNI.newString(Pointer.nativeValue(ppBuffer.getValue()), pLength.getValue());
		} else {
			IntByReference pLength = new IntByReference();
			PointerByReference ppBuffer = new PointerByReference();
			BooleanByReference phEmbeddedNull = new BooleanByReference();
			NResult.check(NStringGetBufferA(hString, pLength, ppBuffer));
			NResult.check(NStringHasEmbeddedNull(hString, phEmbeddedNull));
			// With an embedded null the full pLength bytes are decoded so text after the null is
			// kept; otherwise the buffer is read up to its terminating null.
			return (phEmbeddedNull.getValue()) ? Charset.defaultCharset().decode(
					Native.getDirectByteBuffer(Pointer.nativeValue(ppBuffer.getValue()), pLength.getValue()).order(ByteOrder.nativeOrder()))
					.toString() : ppBuffer.getValue().getString(0, false);
		}
	}

	private static native int NACharTypeOf(HNObjectByReference phNType);

	private static native int NBooleanTypeOf(HNObjectByReference phNType);

	private static native int NCallbackClone(HNCallback hCallback, HNCallbackByReference phCloned);

	private static native int NCallbackCreateCustomRaw(Pointer pProc, Pointer pParam, Pointer pParamFreeProc, Pointer pParamGetHashCodeProc, Pointer pParamEqualsProc, HNCallbackByReference phCallback);

	private static native int NCallbackCreateRaw(Pointer pProc, Pointer pParam, HNCallbackByReference phCallback);

	private static native int NCallbackFree(HNCallback hCallback);

	private static native Pointer NCallbackGetProcRaw(HNCallback hCallback);

	private static native int NCallbackTypeOf(HNObjectByReference phNType);

	private static native int NDateTimeTypeOf(HNObjectByReference phNType);

	private static native int NDoubleTypeOf(HNObjectByReference phNType);

	private static native int NEncodingGetStringN(int encoding, Pointer pStringChars, NativeSize dataLength, HNStringByReference phString);
	
	private static native int NEncodingGetStringN(int encoding, char[] stringChars, NativeSize dataLength, HNStringByReference phString);
	
	private static native int NGuidTypeOf(HNObjectByReference phNType);

	private static native int NInt16TypeOf(HNObjectByReference phNType);

	private static native int NInt32TypeOf(HNObjectByReference phNType);

	private static native int NInt64TypeOf(HNObjectByReference phNType);

	private static native int NInt8TypeOf(HNObjectByReference phNType);

	private static native int NNameStringPairTypeOf(HNObjectByReference phNType);

	private static native int NPointerTypeOf(HNObjectByReference phNType);

	private static native int NResultTypeOf(HNObjectByReference phNType);

	private static native int NSSizeTypeTypeOf(HNObjectByReference phNType);

	private static native int NSingleTypeOf(HNObjectByReference phNType);

	private static native int NSizeTypeTypeOf(HNObjectByReference phNType);

	private static native int NStringClone(HNString hString, HNStringByReference phCloned);

	private static native int NStringCreateFromStrOrCharsW(Pointer value, int valueLen, HNStringByReference phString);

	private static native int NStringCreateFromStrOrCharsW(char[] value, int valueLen, HNStringByReference phString);

	private static native void NStringFree(HNString hString);

	private static native void NStringFreeArray(Pointer pArray, int count);

	private static native void NStringFreeElements(Pointer pArray, int count);

	private static native int NStringGetBufferA(HNString hString, IntByReference pLength, PointerByReference ppBuffer);

	private static native int NStringGetBufferW(HNString hString, IntByReference pLength, PointerByReference ppBuffer);

	private static native int NStringHasEmbeddedNull(HNString hString, BooleanByReference phHasEmbeddedNull);

	private static native boolean NStringIsA(HNString hString);

	private static native boolean NStringIsEmpty(HNString hString);

	private static native boolean NStringIsW(HNString hString);

	private static native int NStringTypeOf(HNObjectByReference phNType);

	private static native int NTimeSpanTypeOf(HNObjectByReference phNType);

	private static native Pointer NTypesGetPointer(NCallback proc);

	private static native int NTypesTypeOf(HNObjectByReference phNType);

	private static native int NUInt16TypeOf(HNObjectByReference phNType);

	private static native int NUInt32TypeOf(HNObjectByReference phNType);

	private static native int NUInt64TypeOf(HNObjectByReference phNType);

	private static native int NUInt8TypeOf(HNObjectByReference phNType);

	private static native int NWCharTypeOf(HNObjectByReference phNType);

	/**
	 * Parameter object that createCallback hands to native code through a global reference; the
	 * hash and equals procs reach its equals and hashCode.
	 */
	public static final class CallbackParam {

		private final WeakReference<NObject> target;
		private final TargetTransform targetTransform;
		private final Object param;
		private final EventListener listener;

		CallbackParam(NObject target, TargetTransform targetTransform, Object param, EventListener listener) {
			if (listener == null) {
				throw new NullPointerException("listener");
			}
			
			// Held weakly so a registered callback does not keep the target NObject alive.
			this.target = target == null ? null : target.getWeakThis();
			this.targetTransform = targetTransform;
			this.param = param;
			this.listener = listener;
		}

		/**
		 * Equality and hashCode use only the listener, so params differing in target, transform or
		 * cookie still match.
		 */
		@Override
		public boolean equals(Object obj) {
			CallbackParam other =  obj instanceof CallbackParam ? (CallbackParam) obj : null;
			return other != null && listener.equals(other.listener);
		}

		public EventListener getListener() {
			return listener;
		}

		public Object getParam() {
			return param;
		}

		/**
		 * Uses the live target if still reachable, else wraps hTarget as cls; the transform, when
		 * set, is applied to either result.
		 */
		public <T extends NObject> Object getTarget(HNObject hTarget, Class<T> cls) {
			NObject obj = target == null ? null : target.get();
			Object temp = obj;
			if (temp == null) {
				temp = NObject.fromHandle(hTarget, false, true, cls);
			}
			return targetTransform != null ? targetTransform.transform((NObject) temp) : temp;
		}

		@Override
		public int hashCode() {
			return listener.hashCode();
		}

	}

	/**
	 * Lets a caller replace the NObject that getTarget returns with another object.
	 */
	public interface TargetTransform {

		Object transform(NObject target);

	}

}
