/*
 * Wraps a native voice biometric: a sound buffer, a phrase id and a set of attached NSAttributes
 * objects, reached through JNA direct-mapped functions. The static block binds every native method
 * of the class to the biometrics library and registers the type with NTypeMap before any instance
 * can call into it. Each accessor passes getHandle() to one native function and hands the status
 * code to NResult.check before it reads the out-parameter. ObjectCollection is a read-only view of
 * the voice's attribute objects that supports change callbacks, and it works through the same
 * handle.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.sound.NSoundBuffer;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Final, so the two constructors are the only ways to wrap a handle: the public one for a new
 * native voice and the private one used by the type-map factory.
 */
public final class NVoice extends NBiometric {

	static {
		// Native.register binds the private static native methods below by name to functions in
		// NBiometrics.NATIVE_LIBRARY, and it has to run before any of them is called. Because it
		// sits in the static initializer, it runs on first use of the class.
		Native.register(NVoice.class, NBiometrics.NATIVE_LIBRARY);
		// Maps the native voice type to this class. Handles built through this factory are wrapped
		// with claimHandle false, unlike the public constructor, which passes true.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference value) {
				return NVoiceTypeOf(value);
			}
		}, NVoice.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NVoice(handle, false);
			}
		}, NSoundBuffer.class, NSAttributes.class, NSRecord.class);
	}

	/**
	 * The overrides forward count, single-item reads and bulk reads straight to native calls on
	 * the owning voice's handle.
	 */
	public static final class ObjectCollection extends NObjectReadOnlyCollection<NSAttributes> {

		/**
		 * Being protected in a final class, this constructor can only be reached from the
		 * com.pelnenor.biometrics package.
		 */
		protected ObjectCollection(NVoice liveKnowledge) {
			super(NSAttributes.class, liveKnowledge);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			return NVoiceAddObjectsCollectionChanged(handle, callback);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NSAttributes> objects, int startIndex) {
			// Bulk reads here have only the out-pointer form: this copy-into-array variant throws,
			// while getAllOutNative forwards to NVoiceGetObjects and supportsGetAllOut reports
			// true.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference objects, IntByReference count) {
			return NVoiceGetObjects(handle, objects, count);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference value) {
			return NVoiceGetObject(handle, index, value);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			return NVoiceRemoveObjectsCollectionChanged(handle, callback);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference size) {
			return NVoiceGetObjectCount(handle, size);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected boolean supportsCollectionChanged() {
			// Returns true because both the add and remove collection-changed hooks above forward
			// to native calls.
			return true;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		private static final class ObjectToCollection implements NTypes.TargetTransform {

			@Override
			public Object transform(NObject value) {
				// Maps an owner back to its collection. The cast throws ClassCastException if it
				// is given any NObject that is not an NVoice.
				return ((NVoice) value).getObjects();
			}
		}

	}

	private static native int NVoiceAddObjectsCollectionChanged(HNObject handle, HNCallback callback);

	private static native int NVoiceCreate(HNObjectByReference value);

	private static native int NVoiceFromSoundBufferAndTemplate(HNObject soundBufferHandle, HNObject recordHandle, HNObjectByReference value);

	private static native int NVoiceGetObject(HNObject handle, int index, HNObjectByReference value);

	private static native int NVoiceGetObjectCount(HNObject handle, IntByReference size);

	private static native int NVoiceGetObjects(HNObject handle, PointerByReference objects, IntByReference count);

	private static native int NVoiceGetPhraseId(HNObject handle, IntByReference id);

	private static native int NVoiceGetSoundBuffer(HNObject handle, HNObjectByReference value);

	private static native int NVoiceRemoveObjectsCollectionChanged(HNObject handle, HNCallback callback);

	private static native int NVoiceSetPhraseId(HNObject handle, int id);

	private static native int NVoiceSetSoundBuffer(HNObject handle, HNObject soundBuffer);

	private static native int NVoiceTypeOf(HNObjectByReference value);

	// ===========================================================
	// Private static methods
	// ===========================================================

	private static HNObject create() {
		HNObjectByReference voice = new HNObjectByReference();
		// The native call writes the new voice handle into the reference, and NResult.check
		// handles a failure status before getValue reads it.
		int result = NVoiceCreate(voice);
		NResult.check(result);
		return voice.getValue();
	}

	// ===========================================================
	// Private fields
	// ===========================================================

	private final ObjectCollection objects = new ObjectCollection(this);

	// ===========================================================
	// Public constructors
	// ===========================================================

	public NVoice() {
		// Creates a fresh native voice and wraps it with claimHandle true.
		this(create(), true);
	}

	/**
	 * The objects field initializer runs after this super call returns, so the collection is built
	 * around a voice whose handle is already set.
	 */
	private NVoice(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public static NVoice fromSoundBufferAndTemplate(NSoundBuffer soundBuffer, NSRecord template) {
		HNObjectByReference voice = new HNObjectByReference();
		// Both inputs are turned into handles by toHandle and passed to the native builder, which
		// writes the new voice into voice.
		int result = NVoiceFromSoundBufferAndTemplate(toHandle(soundBuffer), toHandle(template), voice);
		NResult.check(result);
		HNObject hValue = voice.getValue();
		try {
			// Until fromHandle succeeds, hValue still names the raw native reference, so an
			// exception here leaves it for unref in the finally block. Once it is wrapped, hValue
			// is set to null, so unref gets null and not the reference the returned NVoice now
			// holds.
			NVoice value = fromHandle(hValue, NVoice.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Follows the same clear-on-success pattern as fromSoundBufferAndTemplate, so the type
	 * reference reaches unref only if wrapping fails.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		int result = NVoiceTypeOf(value);
		NResult.check(result);
		HNObject hValue = value.getValue();
		try {
			NType type = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return type;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Returns the single collection created together with this voice, so repeated calls give the
	 * same instance.
	 */
	public ObjectCollection getObjects() {
		return objects;
	}

	public int getPhraseID() {
		IntByReference id = new IntByReference();
		// The phrase id is read from the native voice on every call; nothing is cached on the Java
		// side.
		int result = NVoiceGetPhraseId(getHandle(), id);
		NResult.check(result);
		return id.getValue();
	}

	public NSoundBuffer getSoundBuffer() {
		// Defaults to a writable wrapper.
		return getSoundBuffer(true);
	}

	public NSoundBuffer getSoundBuffer(boolean writable) {
		HNObjectByReference soundBuffer = new HNObjectByReference();
		int result = NVoiceGetSoundBuffer(getHandle(), soundBuffer);
		NResult.check(result);
		HNObject hValue = soundBuffer.getValue();
		try {
			// writable is forwarded as the third fromHandle argument, and ownership of the handle
			// follows the same clear-on-success pattern as the static factories.
			NSoundBuffer value = fromHandle(hValue, true, writable, NSoundBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public void setPhraseID(int id) {
		int result = NVoiceSetPhraseId(getHandle(), id);
		NResult.check(result);
	}

	public void setSoundBuffer(NSoundBuffer value) {
		// A null buffer is sent as HNObject.NULL instead of calling getHandle on null, so passing
		// null hands the native setter an empty handle and does not throw here.
		int result = NVoiceSetSoundBuffer(getHandle(), value == null ? HNObject.NULL : value.getHandle());
		NResult.check(result);
	}

}
