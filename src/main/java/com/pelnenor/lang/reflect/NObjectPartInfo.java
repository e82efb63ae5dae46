/*
 * Wraps a native reflection object that describes one part of an object type, and exposes its
 * declared constants, methods, properties and events through native functions bound with JNA. Each
 * of these member kinds can be reached two ways. One is a final getter that looks a member up by
 * name, converts the name into a native string and wraps the returned handle. The other is a
 * read-only collection whose size, index and bulk reads map onto the count, indexed and array
 * natives. The static initializer binds those natives and registers a factory, so that native
 * handles of this type are wrapped as NObjectPartInfo.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NObjectPart;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The class is not final and its constructor is protected, so subclasses can reuse the
 * declared-member lookups, while the lookups themselves stay final.
 */
public class NObjectPartInfo extends NMemberInfo {

	/**
	 * Read-only view of the declared events. isCache returns false here. Change notifications, the
	 * object-to-collection transform and bulk reads into a caller-supplied array are not supported
	 * and throw UnsupportedOperationException.
	 */
	public static final class DeclaredEventCollection extends NObjectReadOnlyCollection<NEventInfo> {

		DeclaredEventCollection(NObjectPartInfo objectPartInfo) {
			super(NEventInfo.class, objectPartInfo);
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected int addCollectionChangedNative(HNObject collection, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject collection, IntByReference size) {
			return NObjectPartInfoGetDeclaredEventCount(collection, size);
		}

		@Override
		protected int getNative(HNObject collection, int index, HNObjectByReference result) {
			return NObjectPartInfoGetDeclaredEvent(collection, index, result);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject collection, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject collection, NObjectArray<NEventInfo> array, int arrayLength) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Returning true pairs with getAllOutNative, the only bulk-read path implemented here:
		 * native code allocates the array and reports its length, while getAllNative, which would
		 * fill a given array, throws.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllOutNative(HNObject collection, PointerByReference array, IntByReference arrayLength) {
			return NObjectPartInfoGetDeclaredEvents(collection, array, arrayLength);
		}
	}

	/**
	 * Same shape as DeclaredEventCollection, backed by the property count, indexed and array
	 * natives.
	 */
	public static final class DeclaredPropertyCollection extends NObjectReadOnlyCollection<NPropertyInfo> {

		DeclaredPropertyCollection(NObjectPartInfo objectPartInfo) {
			super(NPropertyInfo.class, objectPartInfo);
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected int addCollectionChangedNative(HNObject collection, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject collection, IntByReference size) {
			return NObjectPartInfoGetDeclaredPropertyCount(collection, size);
		}

		@Override
		protected int getNative(HNObject collection, int index, HNObjectByReference result) {
			return NObjectPartInfoGetDeclaredProperty(collection, index, result);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject collection, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject collection, NObjectArray<NPropertyInfo> array, int arrayLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllOutNative(HNObject collection, PointerByReference array, IntByReference arrayLength) {
			return NObjectPartInfoGetDeclaredProperties(collection, array, arrayLength);
		}
	}

	/**
	 * Same shape as DeclaredEventCollection, backed by the method count, indexed and array
	 * natives.
	 */
	public static final class DeclaredMethodCollection extends NObjectReadOnlyCollection<NMethodInfo> {

		DeclaredMethodCollection(NObjectPartInfo objectPartInfo) {
			super(NMethodInfo.class, objectPartInfo);
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected int addCollectionChangedNative(HNObject collection, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject collection, IntByReference size) {
			return NObjectPartInfoGetDeclaredMethodCount(collection, size);
		}

		@Override
		protected int getNative(HNObject collection, int index, HNObjectByReference result) {
			return NObjectPartInfoGetDeclaredMethod(collection, index, result);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject collection, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject collection, NObjectArray<NMethodInfo> array, int arrayLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllOutNative(HNObject collection, PointerByReference array, IntByReference arrayLength) {
			return NObjectPartInfoGetDeclaredMethods(collection, array, arrayLength);
		}
	}

	/**
	 * Same shape as DeclaredEventCollection, backed by the constant count, indexed and array
	 * natives.
	 */
	public static final class DeclaredConstantCollection extends NObjectReadOnlyCollection<NConstantInfo> {

		DeclaredConstantCollection(NObjectPartInfo objectPartInfo) {
			super(NConstantInfo.class, objectPartInfo);
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected int addCollectionChangedNative(HNObject collection, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject collection, IntByReference size) {
			return NObjectPartInfoGetDeclaredConstantCount(collection, size);
		}

		@Override
		protected int getNative(HNObject collection, int index, HNObjectByReference result) {
			return NObjectPartInfoGetDeclaredConstant(collection, index, result);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject collection, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject collection, NObjectArray<NConstantInfo> array, int arrayLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllOutNative(HNObject collection, PointerByReference array, IntByReference arrayLength) {
			return NObjectPartInfoGetDeclaredConstants(collection, array, arrayLength);
		}
	}

	/**
	 * Each instance builds one collection of each kind and its getter hands out that same object
	 * on every call; none of these collections reports itself as a cache.
	 */
	private final DeclaredConstantCollection declaredConstants = new DeclaredConstantCollection(this);

	private final DeclaredMethodCollection declaredMethods = new DeclaredMethodCollection(this);

	private final DeclaredPropertyCollection declaredProperties = new DeclaredPropertyCollection(this);

	private final DeclaredEventCollection declaredEvents = new DeclaredEventCollection(this);

	static {
		// Binds every native method declared in this class to the core library through JNA direct
		// mapping; the native declarations below cannot be called until this has run.
		Native.register(NObjectPartInfo.class, NCore.NATIVE_LIBRARY);
		// Registers this class with NTypeMap under its native type query, with a factory that
		// wraps handles, and also lists NCollectionInfo, NDictionaryInfo and NArrayCollectionInfo.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pType) {
				return NObjectPartInfoTypeOf(pType);
			}
		}, NObjectPartInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// claimHandle is false; NObject.fromHandle, which calls this, then claims the
				// handle for the new wrapper.
				return new NObjectPartInfo(handle, false);
			}
		}, NCollectionInfo.class, NDictionaryInfo.class, NArrayCollectionInfo.class);
	}

	private static native int NObjectPartInfoTypeOf(HNObjectByReference pType);

	/**
	 * Asks native code for the type object of this class and wraps the returned handle as an
	 * NType; if the wrap throws, the handle is released before the exception propagates.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(NObjectPartInfoTypeOf(pType));
		final HNObject handle = pType.getValue();
		NType result;
		try {
			result = fromHandle(handle, true, true, NType.class);
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
		// On success unref is given null instead of the handle, which leaves the handle with the
		// returned wrapper.
		unref(null);
		return result;
	}

	private static native int NObjectPartInfoGetDeclaredConstant(HNObject handle, int index, HNObjectByReference pValue);

	private static native int NObjectPartInfoGetDeclaredConstantCount(HNObject handle, IntByReference pCount);

	private static native int NObjectPartInfoGetDeclaredConstantWithNameN(HNObject handle, HNString name, HNObjectByReference pValue);

	private static native int NObjectPartInfoGetDeclaredConstants(HNObject handle, PointerByReference ppArray, IntByReference pCount);

	private static native int NObjectPartInfoGetDeclaredEvent(HNObject handle, int index, HNObjectByReference pValue);

	private static native int NObjectPartInfoGetDeclaredEventCount(HNObject handle, IntByReference pCount);

	private static native int NObjectPartInfoGetDeclaredEventWithNameN(HNObject handle, HNString name, HNObjectByReference pValue);

	private static native int NObjectPartInfoGetDeclaredEvents(HNObject handle, PointerByReference ppArray, IntByReference pCount);

	private static native int NObjectPartInfoGetDeclaredMethod(HNObject handle, int index, HNObjectByReference pValue);

	private static native int NObjectPartInfoGetDeclaredMethodCount(HNObject handle, IntByReference pCount);

	private static native int NObjectPartInfoGetDeclaredMethodWithNameN(HNObject handle, HNString name, HNObjectByReference pValue);

	private static native int NObjectPartInfoGetDeclaredMethods(HNObject handle, PointerByReference ppArray, IntByReference pCount);

	private static native int NObjectPartInfoGetDeclaredMethodsWithNameN(HNObject handle, HNString name, PointerByReference ppArray, IntByReference pCount);

	private static native int NObjectPartInfoGetDeclaredProperties(HNObject handle, PointerByReference ppArray, IntByReference pCount);

	private static native int NObjectPartInfoGetDeclaredProperty(HNObject handle, int index, HNObjectByReference pValue);

	private static native int NObjectPartInfoGetDeclaredPropertyCount(HNObject handle, IntByReference pCount);

	private static native int NObjectPartInfoGetDeclaredPropertyWithNameN(HNObject handle, HNString name, HNObjectByReference pValue);

	private static native int NObjectPartInfoGetObjectPart(HNObject handle, HNObject obj, HNObjectByReference pValue);

	private static native int NObjectPartInfoGetPropertyName(HNObject handle, HNStringByReference pValue);

	protected NObjectPartInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Looks up one declared constant by name. The Java string is copied into a native string
	 * wrapper, the native lookup fills pValue, NResult.check tests the status before pValue is
	 * read, and the handle is then wrapped as NConstantInfo.
	 */
	public final NConstantInfo getDeclaredConstant(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			HNObjectByReference pValue = new HNObjectByReference();
			NResult.check(NObjectPartInfoGetDeclaredConstantWithNameN(getHandle(), nName.getHandle(), pValue));
			final HNObject handle = pValue.getValue();
			NConstantInfo result;
			try {
				result = fromHandle(handle, NConstantInfo.class);
			} catch (Throwable th) {
				unref(handle);
				throw th;
			}
			unref(null);
			return result;
		} finally {
			nName.dispose();
		}
	}

	public DeclaredConstantCollection getDeclaredConstants() {
		return declaredConstants;
	}

	/**
	 * Same sequence as getDeclaredConstant, but for events, wrapping the result as NEventInfo.
	 */
	public final NEventInfo getDeclaredEvent(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			HNObjectByReference pValue = new HNObjectByReference();
			NResult.check(NObjectPartInfoGetDeclaredEventWithNameN(getHandle(), nName.getHandle(), pValue));
			final HNObject handle = pValue.getValue();
			NEventInfo result;
			try {
				result = fromHandle(handle, NEventInfo.class);
			} catch (Throwable th) {
				unref(handle);
				throw th;
			}
			unref(null);
			return result;
		} finally {
			nName.dispose();
		}
	}

	public DeclaredEventCollection getDeclaredEvents() {
		return declaredEvents;
	}

	/**
	 * Returns a single NMethodInfo; the array-returning overload getDeclaredMethods(String) takes
	 * the same kind of name.
	 */
	public final NMethodInfo getDeclaredMethod(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			HNObjectByReference pValue = new HNObjectByReference();
			NResult.check(NObjectPartInfoGetDeclaredMethodWithNameN(getHandle(), nName.getHandle(), pValue));
			final HNObject handle = pValue.getValue();
			NMethodInfo result;
			try {
				result = fromHandle(handle, NMethodInfo.class);
			} catch (Throwable th) {
				unref(handle);
				throw th;
			}
			unref(null);
			return result;
		} finally {
			nName.dispose();
		}
	}

	public DeclaredMethodCollection getDeclaredMethods() {
		return declaredMethods;
	}

	/**
	 * Native code allocates an array of method handles that match the name and reports its count.
	 * The array is wrapped in an NObjectArray, and its elements are taken out as a Java array.
	 */
	public final NMethodInfo[] getDeclaredMethods(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			PointerByReference ppArray = new PointerByReference();
			IntByReference pCount = new IntByReference();
			NResult.check(NObjectPartInfoGetDeclaredMethodsWithNameN(getHandle(), nName.getHandle(), ppArray, pCount));
			final Pointer ptr = ppArray.getValue();
			final int arrayLength = pCount.getValue();
			NObjectArray<NMethodInfo> arrayWrapper;
			// If the wrapper cannot be built, unrefArray gets the native array at ptr together
			// with its arrayLength, so that the handles are not left referenced.
			try {
				arrayWrapper = new NObjectArray<NMethodInfo>(NMethodInfo.class, ptr, arrayLength);
			} catch (Throwable th) {
				unrefArray(ptr, arrayLength);
				throw th;
			}
			// the array wrapper now owns the native handles
			NMethodInfo[] result;
			// The wrapper is disposed in finally whether or not getObjectArray succeeds; the
			// caller receives the Java objects that were already extracted.
			try {
				result = arrayWrapper.getObjectArray();
			} finally {
				arrayWrapper.dispose();
			}
			unrefArray(null, 0);
			return result;
		} finally {
			nName.dispose();
		}
	}

	public DeclaredPropertyCollection getDeclaredProperties() {
		return declaredProperties;
	}

	/**
	 * Same named lookup as getDeclaredConstant, wrapping the result as NPropertyInfo.
	 */
	public final NPropertyInfo getDeclaredProperty(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			HNObjectByReference pValue = new HNObjectByReference();
			NResult.check(NObjectPartInfoGetDeclaredPropertyWithNameN(getHandle(), nName.getHandle(), pValue));
			final HNObject handle = pValue.getValue();
			NPropertyInfo result;
			try {
				result = fromHandle(handle, NPropertyInfo.class);
			} catch (Throwable th) {
				unref(handle);
				throw th;
			}
			unref(null);
			return result;
		} finally {
			nName.dispose();
		}
	}

	/**
	 * Passes this description's handle and the handle of obj to the native lookup and wraps the
	 * returned handle as NObjectPart. A null obj is rejected with the name "object" before
	 * getHandle would be called on it.
	 */
	public final NObjectPart getObjectPart(NObject obj) {
		if (obj == null) throw new NullPointerException("object");
		HNObjectByReference pValue = new HNObjectByReference();
		NResult.check(NObjectPartInfoGetObjectPart(getHandle(), obj.getHandle(), pValue));
		final HNObject handle = pValue.getValue();
		NObjectPart result;
		try {
			result = fromHandle(handle, NObjectPart.class);
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
		unref(null);
		return result;
	}

	/**
	 * Reads a native string handle, converts it with NTypes.toString and frees it in finally, so
	 * the native string is released even if the conversion throws.
	 */
	public final String getPropertyName() {
		HNStringByReference pValue = new HNStringByReference();
		NResult.check(NObjectPartInfoGetPropertyName(getHandle(), pValue));
		final HNString value = pValue.getValue();
		try {
			return NTypes.toString(value);
		} finally {
			NTypes.free(value);
		}
	}
}
