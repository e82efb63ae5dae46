/*
 * Wraps reference-counted native objects in Java objects and forwards comparison, hashing,
 * properties, method invocation, events and serialization to native functions bound in the static
 * initializer. Each native call returns an int result code, and NResult.check turns that code into
 * an exception. Handles returned by the native side are adopted through fromHandle. It looks up
 * the Java class registered in NTypeMap for the object's native type and, when registration is
 * requested, reuses a live wrapper from objectMap. Each wrapper keeps a state bitmask that dispose
 * uses to drop its map entry and release its native reference at most once. Native event callbacks
 * reach Java listeners through shared static callback objects that recover the listener from the
 * callback parameter.
 */
package com.pelnenor.lang;

import com.pelnenor.event.ChangeEvent;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.event.NChangeListener;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;

public class NObject extends NAbstractDisposable {

	public static final int FLAG_REF_RET = 0x10;

	/**
	 * Bits combined in the state field. For example, a wrapper built by fromHandle with register
	 * set ends with 2 | 1 | 4 = 7, while new NObject(h, false) starts at 2.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_OWNS_HANDLE = 1;
	private static final int STATE_NATIVE_ALLOCATED = 2;
	private static final int STATE_REGISTERED = 4;

	/**
	 * Maps a native pointer to the wrapper registered for it. Values are weak so this map never
	 * keeps a wrapper reachable. Every read and write of the map in this class happens while
	 * holding the map's own monitor.
	 */
	static final HashMap<Pointer, WeakReference<NObject>> objectMap = new HashMap<Pointer, WeakReference<NObject>>();
	private volatile HNObject handle;
	/**
	 * Combination of the STATE_ bits above. dispose clears each bit as it acts on it, so a
	 * repeated dispose neither removes a map entry nor releases the handle a second time.
	 */
	private int state;
	/**
	 * The single WeakReference that fromHandleInternal stores in objectMap. dispose compares the
	 * map entry against this exact instance to recognise its own registration.
	 */
	private WeakReference<NObject> weakThis;

	public static interface NObjectCallback extends NCallback {
		int invoke(HNObject hObject, Pointer callbackParam);
	}

	/**
	 * Factory that builds the Java wrapper for a raw handle. fromHandleInternal obtains it from
	 * the NObjectReg registered for the handle's native type.
	 */
	static public interface FromHandle {
		NObject fromHandle(HNObject handle);
	}

	/**
	 * Adapts native state-change notifications to ChangeListener. The callback parameter carries
	 * both the listener and the target, and any Throwable is converted into a result code by
	 * NResult.setLastError so it never unwinds into the native caller.
	 */
	protected static final NObjectCallback stateChangedCallback = new NObjectCallback() {

		@Override
		public int invoke(HNObject hObject, Pointer callbackParam) {
			try {
				final NTypes.CallbackParam cp = (NTypes.CallbackParam)NTypes.getObjectFromPointer(callbackParam);
				((ChangeListener)cp.getListener()).stateChanged(new ChangeEvent(cp.getTarget(hObject, NObject.class)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	/**
	 * Same pattern as stateChangedCallback, but fires NChangeListener.changing.
	 */
	protected static final NObjectCallback changingCallback = new NObjectCallback() {

		@Override
		public int invoke(HNObject hObject, Pointer callbackParam) {
			try {
				final NTypes.CallbackParam cp = (NTypes.CallbackParam)NTypes.getObjectFromPointer(callbackParam);
				((NChangeListener)cp.getListener()).changing(new EventObject(cp.getTarget(hObject, NObject.class)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	/**
	 * Same pattern again, firing NChangeListener.changed.
	 */
	protected static final NObjectCallback changedCallback = new NObjectCallback() {

		@Override
		public int invoke(HNObject hObject, Pointer callbackParam) {
			try {
				final NTypes.CallbackParam cp = (NTypes.CallbackParam)NTypes.getObjectFromPointer(callbackParam);
				((NChangeListener)cp.getListener()).changed(new EventObject(cp.getTarget(hObject, NObject.class)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	protected static interface NObjectPropertyChangedCallback extends NCallback {
		int invoke(HNObject hObject, HNString name, Pointer callbackParam);
	}

	/**
	 * Builds a PropertyChangeEvent that carries only the property name; the old and new values are
	 * always null, so a listener has to read the current value itself.
	 */
	protected static final NObjectPropertyChangedCallback propertyChangedCallback = new NObjectPropertyChangedCallback() {

		@Override
		public int invoke(HNObject hObject, HNString name, Pointer callbackParam) {
			try {
				final NTypes.CallbackParam cp = (NTypes.CallbackParam)NTypes.getObjectFromPointer(callbackParam);
				((PropertyChangeListener)cp.getListener()).propertyChange(new PropertyChangeEvent(cp.getTarget(hObject, NObject.class),
						NTypes.toString(name), null, null));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	static {
		// Binds every native method declared in this class to the core library through JNA direct
		// mapping. This runs in the class initializer, so the binding is in place before any of
		// those methods can be called.
		Native.register(NObject.class, NCore.NATIVE_LIBRARY);
		// Maps the base native type to a plain NObject built with claimHandle false;
		// fromHandleInternal then sets the ownership bit itself.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return NObjectTypeOf(phType);
			}
		}, NObject.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NObject(handle, false);
			}
		});
		// Associates the native callback types with their Java listener interfaces and the shared
		// static callback objects.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return NObjectCallbackTypeOf(phType);
			}
		}, ChangeListener.class, stateChangedCallback);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return NObjectPropertyChangedCallbackTypeOf(phType);
			}
		}, PropertyChangeListener.class, propertyChangedCallback);
	}

	/**
	 * Calling this empty static method forces class initialization, which runs the static block
	 * and its registrations.
	 */
	static void ensureRegistered() {
	}

	/**
	 * Both arguments are checked for null before any native call. The native function receives the
	 * destination first and the source second.
	 */
	public static void copyProperties(NObject srcObj, NObject dstObj) {
		if (srcObj == null) {
			throw new IllegalArgumentException("srcObj");
		}
		if (dstObj == null) {
			throw new IllegalArgumentException("dstObj");
		}
		NResult.check(NObjectCopyProperties(dstObj.getHandle(), srcObj.getHandle()));
	}

	/**
	 * Takes over the caller's reference without registering, so each call creates a new wrapper.
	 */
	public static <T extends NObject> T fromHandle(HNObject handle, Class<T> cls) {
		return fromHandle(handle, true, false, cls);
	}

	/**
	 * Returns null for HNObject.NULL. With register set, the lookup and any insertion happen under
	 * one lock on objectMap, so two threads cannot register separate wrappers for the same
	 * pointer. A live wrapper that already exists is cast to cls, which throws ClassCastException
	 * if it has another class.
	 */
	public static <T extends NObject> T fromHandle(final HNObject handle, final boolean ownsHandle, boolean register, Class<T> cls) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		if (HNObject.NULL.equals(handle)) {
			return null;
		}

		T result = null;
		if (register) {
			synchronized (objectMap) {
				final WeakReference<NObject> reference = objectMap.get(handle.getPointer());
				final NObject obj = reference != null ? reference.get() : null;
				result = fromHandleInternal(handle, ownsHandle, register, cls, obj != null ? cls.cast(obj) : null);
			}
		} else {
			result = fromHandleInternal(handle, ownsHandle, register, cls, null);
		}
		return result;
	}

	/**
	 * An existing NObject is returned as is; any other non-null value is boxed by
	 * NValue.fromObject.
	 */
	public static NObject fromObject(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof NObject) {
			return (NObject)value;
		} else {
			return NValue.fromObject(value);
		}
	}

	public static <E extends NObject> void disposeArray(final E[] objs) {
		for (int i = 0, len = objs != null ? objs.length : 0; i < len; i++) {
			if (objs[i] != null) {
				objs[i].dispose();
			}
		}
	}

	public static <E extends NObject> int getSizeMany(final E[] objects) {
		return getSizeMany(objects, 0);
	}

	/**
	 * The elements are pinned into a native array for the call and released in finally, even if
	 * the call fails. The reported size must fit a non-negative int, otherwise ArithmeticException
	 * is thrown.
	 */
	public static <E extends NObject> int getSizeMany(final E[] objects, final int sizeFlags) {
		final NObjectArray<E> pinnedArray = new NObjectArray<E>((Class<E>) NObject.class, objects);
		try {
			final NativeSizeByReference size = new NativeSizeByReference();
			NResult.check(NObjectGetSizeMany(pinnedArray, pinnedArray.length(), sizeFlags, size));
			final long l = size.getValue().intValue();
			if (l < 0L || l > Integer.MAX_VALUE) {
				throw new ArithmeticException();
			}
			return (int)l;
		} finally {
			pinnedArray.dispose();
		}
	}

	/**
	 * Wraps the callback type descriptor with register set, so repeated calls share one live NType
	 * wrapper.
	 */
	public static NType nObjectCallbackNativeTypeOf() {
		final int r;
		final HNObjectByReference phType = new HNObjectByReference();
		r = NObjectCallbackTypeOf(phType);
		NResult.check(r);
		HNObject hType = phType.getValue();
		try {
			final NType type = NObject.fromHandle(hType, true, true, NType.class);
			hType = null;
			return type;
		} finally {
			unref(hType);
		}
	}

	public static NType nObjectPropertyChangedCallbackNativeTypeOf() {
		final int r;
		final HNObjectByReference phType = new HNObjectByReference();
		r = NObjectPropertyChangedCallbackTypeOf(phType);
		NResult.check(r);
		HNObject hType = phType.getValue();
		try {
			final NType type = NObject.fromHandle(hType, true, true, NType.class);
			hType = null;
			return type;
		} finally {
			unref(hType);
		}
	}

	/**
	 * Same steps as nObjectCallbackNativeTypeOf, but for the base NObject type.
	 */
	public static NType nativeTypeOf() {
		final int r;
		final HNObjectByReference phType = new HNObjectByReference();
		r = NObjectTypeOf(phType);
		NResult.check(r);
		HNObject hType = phType.getValue();
		try {
			final NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Clearing the local after wrapping succeeds keeps the finally block away from a
			// reference that now belongs to the wrapper. If fromHandle threw instead, the finally
			// block releases that reference.
			hType = null;
			return type;
		} finally {
			unref(hType);
		}
	}

	/**
	 * Adds one native reference. The handle must not be null, because its pointer is read
	 * directly.
	 */
	public static void ref(HNObject handle) {
		NResult.check(NObjectRef(handle.getPointer()));
	}

	public static <E extends NObject> int saveMany(E[] objects, NBuffer buffer) {
		return saveMany(objects, buffer, 0);
	}

	/**
	 * Writes into an existing NBuffer and returns the number of bytes the native side reports as
	 * written.
	 */
	public static <E extends NObject> int saveMany(E[] objects, NBuffer buffer, int saveFlags) {
		final int r;
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		final NObjectArray<E> pinnedArray = new NObjectArray<E>((Class<E>) NObject.class, objects);
		try {
			final NativeSizeByReference pSize = new NativeSizeByReference();
			r = NObjectSaveManyToMemoryDstN(pinnedArray, pinnedArray.length(), buffer.getHandle(), saveFlags, pSize);
			NResult.check(r);
			return pSize.getValue().intValue();
		} finally {
			pinnedArray.dispose();
		}
	}

	public static <E extends NObject> int saveMany(E[] objects, ByteBuffer buffer) {
		return saveMany(objects, buffer, 0);
	}

	/**
	 * Passes the remaining bytes as the capacity and advances the position by the bytes written.
	 * For example, position 10 with 90 remaining and 40 bytes written leaves position 50.
	 */
	public static <E extends NObject> int saveMany(E[] objects, ByteBuffer buffer, int saveFlags) {
		final int r;
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		final NObjectArray<E> pinnedArray = new NObjectArray<E>((Class<E>) NObject.class, objects);
		try {
			final NativeSizeByReference pSize = new NativeSizeByReference();
			r = NObjectSaveManyToMemoryDst(pinnedArray, pinnedArray.length(), buffer, new NativeSize(buffer.remaining()), saveFlags, pSize);
			NResult.check(r);
			int size = pSize.getValue().intValue();
			((Buffer) buffer).position(buffer.position() + size);
			return size;
		} finally {
			pinnedArray.dispose();
		}
	}

	public static <E extends NObject> NBuffer saveMany(E[] objects) {
		return saveMany(objects, 0);
	}

	/**
	 * The native side allocates the buffer. The returned reference is taken over by an
	 * unregistered NBuffer wrapper and released here only if wrapping throws.
	 */
	public static <E extends NObject> NBuffer saveMany(E[] objects, int saveFlags) {
		final int r;
		final NObjectArray<E> pinnedArray = new NObjectArray<E>((Class<E>) NObject.class, objects);
		try {
			final HNObjectByReference buffer = new HNObjectByReference();
			r = NObjectSaveManyToMemoryN(pinnedArray, pinnedArray.length(), saveFlags, buffer);
			NResult.check(r);
			HNObject hBuffer = buffer.getValue();
			try {
				final NBuffer result = NObject.fromHandle(hBuffer, NBuffer.class);
				hBuffer = null;
				return result;
			} finally {
				unref(hBuffer);
			}
		} finally {
			pinnedArray.dispose();
		}
	}

	public static <E extends NObject> void saveMany(E[] objects, NStream stream) throws IOException {
		saveMany(objects, stream, 0);
	}

	public static <E extends NObject> void saveMany(E[] objects, NStream stream, int saveFlags) throws IOException {
		final int r;
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		final NObjectArray<E> pinnedArray = new NObjectArray<E>((Class<E>) NObject.class, objects);
		try {
			// The result code passes through NResult's unchecked, I/O and general checks in that
			// order.
			r = NObjectSaveManyToStream(pinnedArray, pinnedArray.length(), stream.getHandle(), saveFlags);
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(r)));
		} finally {
			pinnedArray.dispose();
		}
	}

	/**
	 * If no live wrapper is passed in, this queries the raw type pointer, finds the factory
	 * registered for that type and cls, and builds a new wrapper. If a live wrapper is passed in,
	 * that wrapper is reused. For example, a registered fromHandle with ownsHandle true on a
	 * pointer that is already wrapped releases the passed reference once and returns the existing
	 * wrapper.
	 */
	private static <T extends NObject> T fromHandleInternal(final HNObject handle, final boolean ownsHandle, final boolean register,
			Class<T> cls, T obj) {
		NObject result;
		if (obj == null) {
			final PointerByReference pType = new PointerByReference();
			int r;
			r = NObjectGetType(handle, pType);
			NResult.check(r);
			final Pointer ptr = pType.getValue();
			try {
				// Throws IllegalStateException when nothing is registered for the handle's native
				// type.
				final NObjectReg reg = (NObjectReg)NTypeMap.get(ptr, cls);
				if (reg == null) {
					throw new IllegalStateException("No types are registered yet for the specified handle type");
				}
				final NObject.FromHandle fromHandle = reg.getFromHandle();
				result = cls.cast(fromHandle.fromHandle(handle));
				// When the caller keeps its own reference, the wrapper takes a new one, so in
				// either case it ends up holding exactly one reference, which it marks as owned.
				if (!ownsHandle) {
					NObject.ref(handle);
				}
				result.state |= STATE_OWNS_HANDLE;
				if (register) {
					// Reached only from the synchronized branch of fromHandle when register is
					// set, so this put runs under objectMap's lock.
					objectMap.put(handle.getPointer(), result.weakThis);
					result.state |= STATE_REGISTERED;
				}
			} finally {
				// Releases the reference to the type obtained from NObjectGetType, including when
				// the lookup or the factory threw.
				r = NObjectUnref(ptr);
				NResult.check(r);
			}
		} else {
			// The existing wrapper already holds its own reference, so a reference handed over by
			// the caller is surplus and is released.
			if (ownsHandle) {
				NObject.unref(handle);
			}
			result = obj;
		}
		return (T) result;
	}

	public static HNObject toHandle(NObject obj) {
		return obj == null ? null : obj.getHandle();
	}

	public static Object toObject(final NObject obj) {
		return obj == null ? null : obj instanceof NValue ? ((NValue)obj).toObject() : obj;
	}

	/**
	 * HNObject.NULL is skipped, so no native call is made for it.
	 */
	public static void unref(HNObject handle) {
		if (!HNObject.NULL.equals(handle)) {
			NResult.check(NObjectUnref(handle.getPointer()));
		}
	}

	public static void unrefArray(Pointer pointer, int arrayLen) {
		NResult.check(NObjectUnrefArray(pointer, arrayLen));
	}

	public static void unrefElements(Pointer pointer, int count) {
		NResult.check(NObjectUnrefElements(pointer, count));
	}

	/**
	 * Rejects HNObject.NULL. The native-allocated bit is always set so dispose considers a
	 * release; the ownership bit is set only when claimHandle is true.
	 */
	protected NObject(HNObject handle, boolean claimHandle) {
		if (HNObject.NULL.equals(handle)) {
			throw new NullPointerException("handle");
		}
		this.handle = handle;
		this.state = STATE_NATIVE_ALLOCATED | (claimHandle ? STATE_OWNS_HANDLE : STATE_NONE);
		weakThis = new WeakReference<NObject>(this);
	}

	/**
	 * The listener is wrapped as a temporary NValue bound to this object. That value and the name
	 * string are disposed after the native call whether or not it succeeds. removeListener builds
	 * a fresh NValue from the same listener in the same way.
	 */
	public void addListener(String eventName, EventListener listener) {
		final NStringWrapper pEventName = new NStringWrapper(eventName);
		try {
			final NValue pListener = NValue.fromListener(listener, this);
			try {
				NResult.check(NObjectAddHandlerN(getHandle(), pEventName.getHandle(), toHandle(pListener)));
			} finally {
				pListener.dispose();
			}
		} finally {
			pEventName.dispose();
		}
	}

	/**
	 * A callback handle is created for each call and freed in finally once the native registration
	 * call has returned.
	 */
	public void addPropertyChangeListener(final PropertyChangeListener lsnr) {
		final HNCallback cb = NTypes.createCallback(propertyChangedCallback, this, lsnr);
		try {
			NResult.check(NObjectAddPropertyChanged(getHandle(), cb));
		} finally {
			NTypes.free(cb);
		}
	}

	public void captureProperties(NPropertyBag properties) {
		if (properties == null) {
			throw new NullPointerException("properties");
		}
		NResult.check(NObjectCaptureProperties(getHandle(), properties.getHandle()));
	}

	/**
	 * For subclasses that start without ownership. Throws if the wrapper already owns its handle,
	 * so ownership is claimed at most once.
	 */
	protected void claimHandle() {
		if ((state & STATE_OWNS_HANDLE) == STATE_OWNS_HANDLE) {
			throw new IllegalStateException("The NObject already owns its handle");
		}
		state |= STATE_OWNS_HANDLE;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		final HNObjectByReference pClone = new HNObjectByReference();
		NResult.check(NObjectClone(getHandle(), pClone));
		final HNObject hClone = pClone.getValue();
		final NObject clone;
		try {
			clone = NObject.fromHandle(hClone, NObject.class);
		} catch (Throwable th) {
			// If wrapping fails, the clone's reference is released before the Throwable is
			// rethrown.
			NObject.unref(hClone);
			throw th;
		}
		if (clone == null) {
			NObject.unref(hClone);
		}
		return clone;
	}

	/**
	 * The same instance gives 0. null gives 1, so any object sorts after null. A non-NObject
	 * argument throws IllegalArgumentException. Otherwise the native comparison decides.
	 */
	public final int compareTo(Object obj) {
		if (this == obj) {
			return 0;
		} else if (obj == null) {
			return 1;
		} else if (!(obj instanceof NObject)) {
			throw new IllegalArgumentException("obj is not an NObject");
		}
		final NObject nObj = (NObject)obj;
		final IntByReference result = new IntByReference();
		NResult.check(NObjectCompareTo(getHandle(), nObj.getHandle(), result));
		return result.getValue();
	}

	@Override
	protected void dispose(boolean disposing) {
		// If fromHandle was used the handle is registered in the NObject.objectMap
		if ((state & STATE_REGISTERED) == STATE_REGISTERED) {
			synchronized (objectMap) {
				this.state &= ~STATE_REGISTERED;
				// The entry is removed only if it still holds this wrapper's own weak reference,
				// so a later wrapper registered for the same pointer keeps its entry.
				if (objectMap.get(handle.getPointer()) == weakThis) {
					objectMap.remove(handle.getPointer());
				}
			}
		}

		// If created with new for example.
		if ((state & STATE_NATIVE_ALLOCATED) == STATE_NATIVE_ALLOCATED) {
			// The bit is cleared before the release, so even if NResult.check throws, a repeated
			// dispose will not release the reference again.
			this.state &= ~STATE_NATIVE_ALLOCATED;

			// The reference is released only when the wrapper owns it; a wrapper created with
			// claimHandle false and never claimed leaves the reference to its owner.
			if (!HNObject.NULL.equals(handle) && (state & STATE_OWNS_HANDLE) == STATE_OWNS_HANDLE) {
				NResult.check(NObjectUnref(handle.getPointer()));
			}
		}
		weakThis = null;
	}

	@Override
	public boolean equals(Object obj) {
		// Identity short-circuits, and any non-NObject is unequal; otherwise the native equality
		// of the two handles decides.
		if (this == obj) {
			return true;
		} else if (obj == null || !(obj instanceof NObject)) {
			return false;
		}
		final NObject nObj = (NObject)obj;
		final BooleanByReference result = new BooleanByReference();
		NResult.check(NObjectEquals(getHandle(), nObj.getHandle(), result));
		return result.getValue();
	}

	public int getFlags() {
		final IntByReference flags = new IntByReference();
		NResult.check(NObjectGetFlags(getHandle(), flags));
		return flags.getValue();
	}

	public final HNObject getHandle() {
		// Every native call that gets its handle through this method passes through the base
		// class's check() first.
		check();
		return handle;
	}

	/**
	 * Wrapped with register set, so callers asking for the same native type share one live NType
	 * wrapper.
	 */
	public final NType getNativeType() {
		final HNObjectByReference pType = new HNObjectByReference();
		NResult.check(NObjectGetType(getHandle(), pType));
		HNObject hType = pType.getValue();
		try {
			final NType type = fromHandle(hType, true, true, NType.class);
			hType = null;
			return type;
		} finally {
			unref(hType);
		}
	}

	public NObject getOwner() {
		final HNObjectByReference pOwner = new HNObjectByReference();
		NResult.check(NObjectGetOwnerEx(getHandle(), pOwner));
		HNObject hOwner = pOwner.getValue();
		try {
			// Wrapped without registering and holding the returned reference, so each call creates
			// a new wrapper that owns one reference.
			final NObject owner = NObject.fromHandle(hOwner, true, false, NObject.class);
			hOwner = null;
			return owner;
		} finally {
			unref(hOwner);
		}
	}

	/**
	 * The returned value is wrapped as an NValue, converted to a plain Java object, and the NValue
	 * is disposed in finally. If the value is HNObject.NULL, fromHandle yields null and that null
	 * is passed on to NValue.toObject.
	 */
	public Object getProperty(final String name) {
		final NStringWrapper pName = new NStringWrapper(name);
		try {
			final HNObjectByReference pValue = new HNObjectByReference();
			NResult.check(NObjectGetPropertyN(getHandle(), pName.getHandle(), pValue));
			HNObject hValue = pValue.getValue();
			try {
				final NValue value = NObject.fromHandle(hValue, NValue.class);
				hValue = null;
				try {
					return NValue.toObject(value);
				} finally {
					if (value != null) {
						value.dispose();
					}
				}
			} finally {
				NObject.unref(hValue);
			}
		} finally {
			pName.dispose();
		}
	}

	/**
	 * Like getProperty(String), but the value is converted with toClass, and a missing value gives
	 * null directly.
	 */
	public <E> E getProperty(final String name, final Class<E> cls) {
		final NStringWrapper pName = new NStringWrapper(name);
		try {
			final HNObjectByReference pValue = new HNObjectByReference();
			NResult.check(NObjectGetPropertyN(getHandle(), pName.getHandle(), pValue));
			HNObject hValue = pValue.getValue();
			try {
				final NValue value = NObject.fromHandle(hValue, NValue.class);
				hValue = null;
				try {
					return value != null ? value.toClass(cls) : null;
				} finally {
					if (value != null) {
						value.dispose();
					}
				}
			} finally {
				NObject.unref(hValue);
			}
		} finally {
			pName.dispose();
		}
	}

	public final int getSize() {
		return getSize(0);
	}

	/**
	 * The native size is read as a long and must fit a non-negative int. For example,
	 * 3,000,000,000 exceeds Integer.MAX_VALUE and throws ArithmeticException.
	 */
	public final int getSize(final int flags) {
		final NativeSizeByReference pSize = new NativeSizeByReference();
		NResult.check(NObjectGetSize(getHandle(), flags, pSize));
		final long l = pSize.getValue().longValue();
		if (l < 0L || l > Integer.MAX_VALUE) {
			throw new ArithmeticException();
		}
		return (int)l;
	}

	WeakReference<NObject> getWeakThis() {
		return weakThis;
	}

	@Override
	public int hashCode() {
		final IntByReference result = new IntByReference();
		NResult.check(NObjectGetHashCode(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Passes the arguments as a property bag; the result goes through the same wrap, convert and
	 * dispose sequence as getProperty.
	 */
	public Object invoke(final String name, final NPropertyBag parameters) {
		if (parameters == null) {
			throw new NullPointerException("parameters");
		}
		final NStringWrapper pName = new NStringWrapper(name);
		try {
			final HNObjectByReference pResult = new HNObjectByReference();
			NResult.check(NObjectInvokeWithPropertyBagN(getHandle(), pName.getHandle(), parameters.getHandle(), pResult));
			HNObject hResult = pResult.getValue();
			try {
				final NValue result = NObject.fromHandle(hResult, NValue.class);
				hResult = null;
				try {
					return NValue.toObject(result);
				} finally {
					if (result != null) {
						result.dispose();
					}
				}
			} finally {
				NObject.unref(hResult);
			}
		} finally {
			pName.dispose();
		}
	}

	/**
	 * Passes the arguments as a single string, with the same result handling as the other invoke
	 * methods.
	 */
	public Object invoke(String name, String args) {
		final NStringWrapper pName = new NStringWrapper(name);
		try {
			final NStringWrapper pArgs = new NStringWrapper(args);
			try {
				final HNObjectByReference pResult = new HNObjectByReference();
				NResult.check(NObjectInvokeWithStringN(getHandle(), pName.getHandle(), pArgs.getHandle(), pResult));
				HNObject hResult = pResult.getValue();
				try {
					final NValue result = NObject.fromHandle(hResult, NValue.class);
					hResult = null;
					try {
						return NValue.toObject(result);
					} finally {
						if (result != null) {
							result.dispose();
						}
					}
				} finally {
					NObject.unref(hResult);
				}
			} finally {
				pArgs.dispose();
			}
		} finally {
			pName.dispose();
		}
	}

	/**
	 * Passes the arguments as a native object array that is released after the call.
	 */
	public Object invoke(String name, Object[] args) {
		final NStringWrapper pName = new NStringWrapper(name);
		try {
			final ObjectArray pArgs = new ObjectArray(args);
			try {
				final HNObjectByReference pResult = new HNObjectByReference();
				NResult.check(NObjectInvokeN(getHandle(), pName.getHandle(), pArgs, pArgs.length(), pResult));
				HNObject hResult = pResult.getValue();
				try {
					final NValue result = NObject.fromHandle(hResult, NValue.class);
					hResult = null;
					try {
						return NValue.toObject(result);
					} finally {
						if (result != null) {
							result.dispose();
						}
					}
				} finally {
					NObject.unref(hResult);
				}
			} finally {
				pArgs.dispose();
			}
		} finally {
			pName.dispose();
		}
	}

	@Override
	public final boolean isDisposed() {
		// Also reports the object as disposed when the handle field is null, even if the base
		// class has not marked it disposed.
		return super.isDisposed() || handle == null;
	}

	boolean isRegistered() {
		return (state & STATE_REGISTERED) == STATE_REGISTERED;
	}

	public void removeListener(String eventName, EventListener listener) {
		final NStringWrapper pEventName = new NStringWrapper(eventName);
		try {
			final NValue pListener = NValue.fromListener(listener, this);
			try {
				NResult.check(NObjectRemoveHandlerN(getHandle(), pEventName.getHandle(), toHandle(pListener)));
			} finally {
				pListener.dispose();
			}
		} finally {
			pEventName.dispose();
		}
	}

	public void removePropertyChangeListener(final PropertyChangeListener lsnr) {
		final HNCallback cb = NTypes.createCallback(propertyChangedCallback, this, lsnr);
		try {
			NResult.check(NObjectRemovePropertyChanged(getHandle(), cb));
		} finally {
			NTypes.free(cb);
		}
	}

	public final void reset() {
		NResult.check(NObjectReset(getHandle()));
	}

	public void resetProperty(final String name) {
		final NStringWrapper pName = new NStringWrapper(name);
		try {
			NResult.check(NObjectResetPropertyN(getHandle(), pName.getHandle()));
		} finally {
			pName.dispose();
		}
	}

	public final int save(final NBuffer to) {
		return save(to, 0);
	}

	public final int save(final NBuffer to, final int saveFlags) {
		if (to == null) {
			throw new NullPointerException("buffer");
		}
		final NativeSizeByReference pSize = new NativeSizeByReference();
		NResult.check(NObjectSaveToMemoryDstN(getHandle(), to.getHandle(), saveFlags, pSize));
		return pSize.getValue().intValue();
	}

	public final int save(final ByteBuffer to) {
		return save(to, 0);
	}

	/**
	 * The position advances in finally by the size the native side reported. For example, position
	 * 0 with 24 bytes written leaves position 24.
	 */
	public final int save(final ByteBuffer to, final int saveFlags) {
		if (to == null) {
			throw new NullPointerException("buffer");
		}
		final NativeSizeByReference pSize = new NativeSizeByReference();
		try {
			final int r = NObjectSaveToMemoryDst(getHandle(), to, new NativeSize(to.remaining()), saveFlags, pSize);
			NResult.check(r);
			return pSize.getValue().intValue();
		} finally {
			((Buffer) to).position(to.position() + pSize.getValue().intValue());
		}
	}

	public final NBuffer save() {
		return save(0);
	}

	/**
	 * The native side allocates the buffer, and its reference is taken over by an unregistered
	 * NBuffer wrapper.
	 */
	public final NBuffer save(final int saveFlags) {
		final HNObjectByReference buffer = new HNObjectByReference();
		NResult.check(NObjectSaveToMemoryN(getHandle(), saveFlags, buffer));
		HNObject hBuffer = buffer.getValue();
		try {
			final NBuffer result = fromHandle(hBuffer, NBuffer.class);
			hBuffer = null;
			return result;
		} finally {
			unref(hBuffer);
		}
	}

	public final void save(final NStream to) throws IOException {
		save(to, 0);
	}

	public final void save(final NStream to, final int saveFlags) throws IOException {
		if (to == null) {
			throw new NullPointerException("stream");
		}
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NObjectSaveToStream(getHandle(), to.getHandle(), saveFlags))));
	}

	public void setFlags(int flags) {
		NResult.check(NObjectSetFlags(getHandle(), flags));
	}

	/**
	 * NValue.fromClass may return null. toHandle then passes null as the value handle, and the
	 * dispose call is guarded for that case.
	 */
	public <E> void setProperty(final String name, Class<E> type, final E value) {
		final NStringWrapper pName = new NStringWrapper(name);
		try {
			final NValue pValue = NValue.fromClass(type, value);
			try {
				NResult.check(NObjectSetPropertyN(getHandle(), pName.getHandle(), toHandle(pValue)));
			} finally {
				if (pValue != null) {
					pValue.dispose();
				}
			}
		} finally {
			pName.dispose();
		}
	}

	/**
	 * Same as the typed setProperty, but the value is boxed by NValue.fromObject.
	 */
	public void setProperty(final String name, final Object value) {
		final NStringWrapper pName = new NStringWrapper(name);
		try {
			final NValue pValue = NValue.fromObject(value);
			try {
				NResult.check(NObjectSetPropertyN(getHandle(), pName.getHandle(), toHandle(pValue)));
			} finally {
				if (pValue != null) {
					pValue.dispose();
				}
			}
		} finally {
			pName.dispose();
		}
	}

	@Override
	public final String toString() {
		return toString(null);
	}

	/**
	 * When the handle equals HNObject.NULL, this falls back to Object.toString without calling
	 * getHandle. Otherwise the native string is copied into a Java String and then freed.
	 */
	public final String toString(final String format) {
		if (HNObject.NULL.equals(handle)) {
			return super.toString();
		}

		final NStringWrapper pFormat = new NStringWrapper(format);
		try {
			final HNStringByReference str = new HNStringByReference();
			NResult.check(NObjectToStringN(getHandle(), pFormat.getHandle(), str));
			final HNString hStr = str.getValue();
			try {
				return NTypes.toString(hStr);
			} finally {
				NTypes.free(hStr);
			}
		} finally {
			pFormat.dispose();
		}
	}

	/**
	 * Bound by Native.register in the static block; each of these methods returns an int result
	 * code.
	 */
	private static native int NObjectGetSize(HNObject hObject, int sizeFlags, NativeSizeByReference pSize);

	private static native int NObjectGetSizeMany(NObjectArray<? extends NObject> objects, int count, int sizeFlags, NativeSizeByReference pSize);

	private static native int NObjectSaveToStream(HNObject hObject, HNObject hStream, int saveFlags);

	private static native int NObjectSaveToMemoryDstN(HNObject hObject, HNObject phBuffer, int saveFlags, NativeSizeByReference pSize);

	private static native int NObjectSaveToMemoryDst(HNObject hObject, ByteBuffer buffer, NativeSize bufferSize, int saveFlags,
			NativeSizeByReference pSize);

	private static native int NObjectSaveToMemoryN(HNObject hObject, int saveFlags, HNObjectByReference phBuffer);

	private static native int NObjectSaveManyToStream(NObjectArray<? extends NObject> objects, int count, HNObject phStream, int saveFlags);

	private static native int NObjectSaveManyToMemoryDstN(NObjectArray<? extends NObject> objects, int count, HNObject phBuffer, int saveFlags,
			NativeSizeByReference pSize);

	private static native int NObjectSaveManyToMemoryDst(NObjectArray<? extends NObject> objects, int count, ByteBuffer buffer, NativeSize bufferSize,
			int saveFlags, NativeSizeByReference pSize);

	private static native int NObjectSaveManyToMemoryN(NObjectArray<? extends NObject> objects, int count, int saveFlags, HNObjectByReference phBuffer);

	private static native int NObjectToStringN(HNObject hObject, HNString format, HNStringByReference pStr);

	private static native int NObjectTypeOf(HNObjectByReference phType);

	private static native int NObjectClone(HNObject hObject, HNObjectByReference phClone);

	/**
	 * This overload yields the raw type pointer used as the NTypeMap key in fromHandleInternal,
	 * which releases it with NObjectUnref.
	 */
	private static native int NObjectGetType(HNObject hObject, PointerByReference pHandleType);

	private static native int NObjectGetType(HNObject hObject, HNObjectByReference phHandleType);

	private static native int NObjectGetOwnerEx(HNObject hObject, HNObjectByReference phOwner);

	private static native int NObjectGetHashCode(HNObject hObject, IntByReference pHashCode);

	private static native int NObjectCompareTo(HNObject hObject, HNObject hOther, IntByReference pResult);

	private static native int NObjectEquals(HNObject hObject, HNObject hOther, BooleanByReference pResult);

	private static native int NObjectUnref(Pointer pointer);

	private static native int NObjectUnrefArray(Pointer pArray, int size);

	private static native int NObjectUnrefElements(Pointer pArray, int length);

	private static native int NObjectCallbackTypeOf(HNObjectByReference phType);

	private static native int NObjectPropertyChangedCallbackTypeOf(HNObjectByReference phType);

	private static native int NObjectRef(Pointer pointer);

	private static native int NObjectGetFlags(HNObject hObject, IntByReference pFlags);

	private static native int NObjectSetFlags(HNObject hObject, int flags);

	private static native int NObjectCopyProperties(HNObject hObject, HNObject hOther);

	private static native int NObjectCaptureProperties(HNObject hObject, HNObject hProps);

	private static native int NObjectSetPropertyN(HNObject hObject, HNString name, HNObject pValue);

	private static native int NObjectGetPropertyN(HNObject hObject, HNString name, HNObjectByReference pRetVal);

	private static native int NObjectResetPropertyN(HNObject hObject, HNString name);

	private static native int NObjectInvokeWithStringN(HNObject hObject, HNString name, HNString parameters, HNObjectByReference pResult);

	private static native int NObjectInvokeN(HNObject hObject, HNString name, ObjectArray parameters, int count, HNObjectByReference pResult);

	private static native int NObjectInvokeWithPropertyBagN(HNObject hObject, HNString name, HNObject hParameters, HNObjectByReference pResult);

	private static native int NObjectAddHandlerN(HNObject hObject, HNString eventName, HNObject pHandler);

	private static native int NObjectRemoveHandlerN(HNObject hObject, HNString eventName, HNObject pHandler);

	private static native int NObjectReset(HNObject hObject);

	private static native int NObjectAddPropertyChanged(HNObject hObject, HNCallback cb);

	private static native int NObjectRemovePropertyChanged(HNObject hObject, HNCallback cb);
}
