/*
 * Wraps a native NIST file content object as an NObject, obtaining its handle from one of several
 * native create routines: empty, from an NBuffer, from an NStream, from a file name or from a
 * ByteBuffer. The constructors pass that handle to the superclass as owned. ItemCollection exposes
 * the object's name/value items: index-based operations go to the native item functions, while
 * name-based get, set and add go through the string-handle variants, with temporary string
 * wrappers released in finally blocks. The static initializer binds the native methods and
 * registers the type so that handles returned from native code are wrapped without taking
 * ownership.
 */
package com.pelnenor.images;

import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.pelnenor.util.NStructureCollection;
import com.pelnenor.util.jna.NNameStringPairData;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

/** NIST file content object. **/
public final class NISTCom extends NObject implements Cloneable {

	/** Collection of items of {@link NISTCom}. **/
	public static final class ItemCollection extends NStructureCollection<Map.Entry<String, String>, NNameStringPairData> {

		/**
		 * Needed because the generic class token below can only be produced through an unchecked
		 * raw cast.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		ItemCollection(NISTCom nistCom) {
			// Map.Entry.class is a raw Class, so it goes through the raw type before becoming
			// Class<Map.Entry<String, String>>. The NISTCom passed here becomes the owner whose
			// handle the name-based methods use.
			super((Class<Map.Entry<String, String>>) (Class) Map.Entry.class, NNameStringPairData.class, nistCom);
		}

		/** Adds an item with the specified name and value. **/
		public void add(String name, String value) {
			// The try blocks are nested so the name wrapper is still disposed if creating the
			// value wrapper throws.
			NStringWrapper nsName = new NStringWrapper(name);
			try {
				NStringWrapper nsValue = new NStringWrapper(value);
				try {
					// Uses the owning object's handle rather than a handle parameter.
					// NResult.check turns a failing result into an exception, and both wrappers
					// are released either way.
					NResult.check(NistComAddValueN(owner.getHandle(), nsName.getHandle(), nsValue.getHandle()));
				} finally {
					nsValue.dispose();
				}
			} finally {
				nsName.dispose();
			}
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			// Change notifications are not offered, so any call that reaches this throws
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, NNameStringPairData item) {
			// Inserts at the given index, whereas the overload below appends.
			return NistComInsertItem(handle, index, item);
		}

		@Override
		protected int addNative(HNObject handle, NNameStringPairData item) {
			return NistComAddItem(handle, item);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, NNameStringPairData item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NistComClearItems(handle);
		}

		/** Gets the value of the item with the specified name. **/
		public String get(String name) {
			NStringWrapper nsName = new NStringWrapper(name);
			try {
				// The native call writes a string handle into this reference, and the caller must
				// free it.
				HNStringByReference value = new HNStringByReference();
				NResult.check(NistComGetValueN(owner.getHandle(), nsName.getHandle(), value));
				HNString h = value.getValue();
				try {
					// The handle is converted to a Java string first and freed in the finally
					// block, so it is released even if the conversion throws.
					return NTypes.toString(h);
				} finally {
					NTypes.free(h);
				}
			} finally {
				nsName.dispose();
			}
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Map.Entry<String, String>, NNameStringPairData> arrBuffer, int index) {
			// Bulk reads, capacity queries and range removal are not supported by this collection,
			// so these overrides throw.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference value, IntByReference count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameStringPairData value) {
			// Fills the caller-supplied structure with the name and value at the index.
			return NistComGetItem(handle, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NistComRemoveItemAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		/** Sets the value of the item with the specified name. **/
		public void set(String name, String value) {
			NStringWrapper nsName = new NStringWrapper(name);
			try {
				NStringWrapper nsValue = new NStringWrapper(value);
				try {
					// Same wrapper handling as add: the value wrapper is disposed first, then the
					// name wrapper, whether or not the check throws.
					NResult.check(NistComSetValueN(owner.getHandle(), nsName.getHandle(), nsValue.getHandle()));
				} finally {
					nsValue.dispose();
				}
			} finally {
				nsName.dispose();
			}
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject h, int index, NNameStringPairData value) {
			return NistComSetItem(h, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference size) {
			// The item count comes back through the reference, not the return value, which carries
			// only the result code.
			return NistComGetItemCount(handle, size);
		}
	}

	static {
		// Binds every private static native method of this class to the media library. Running it
		// in the static initializer guarantees the binding happens before any of them is called.
		Native.register(NISTCom.class, NMedia.NATIVE_LIBRARY);

		// Registers the native type query and a factory, so NObject can wrap handles of this type
		// as NISTCom.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference type) {
				return NistComTypeOf(type);
			}
		}, NISTCom.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// false means the wrapper does not dispose a handle it was given from native code.
				return new NISTCom(handle, false);
			}
		});
	}

	// ===========================================================
	// Private native functions
	// ===========================================================

	private static native int NistComAddItem(HNObject handle, NNameStringPairData item);

	private static native int NistComAddValueN(HNObject handle, HNString name, HNString value);

	private static native int NistComClearItems(HNObject handle);

	private static native int NistComCreate(int options, HNObjectByReference handle);

	private static native int NistComCreateFromFileN(HNString fileName, int options, HNObjectByReference handle);

	/**
	 * readSize receives the number of bytes consumed, which create(ByteBuffer) uses to advance the
	 * buffer.
	 */
	private static native int NistComCreateFromMemory(ByteBuffer buffer, NativeSize bufferSize, int options, NativeSizeByReference readSize, HNObjectByReference handle);

	/**
	 * Takes an NBuffer handle instead of a raw ByteBuffer and size.
	 */
	private static native int NistComCreateFromMemoryN(HNObject hBuffer, int options, NativeSizeByReference readSize, HNObjectByReference handle);

	private static native int NistComCreateFromStream(HNObject hStream, int options, HNObjectByReference handle);

	private static native int NistComGetItem(HNObject handle, int itemIndex, NNameStringPairData item);

	private static native int NistComGetItemCount(HNObject handle, IntByReference count);

	private static native int NistComGetValueN(HNObject handle, HNString name, HNStringByReference value);

	private static native int NistComInsertItem(HNObject handle, int pos, NNameStringPairData item);

	private static native int NistComRemoveItemAt(HNObject handle, int pos);

	private static native int NistComSaveToFileN(HNObject handle, HNString fileName, int options);

	private static native int NistComSetItem(HNObject handle, int pos, NNameStringPairData item);

	private static native int NistComSetValueN(HNObject handle, HNString name, HNString value);

	private static native int NistComTypeOf(HNObjectByReference type);

	// ===========================================================
	// Private static methods
	// ===========================================================

	private static HNObject create(int options) {
		// The native side writes the new handle into the reference, and it is returned only after
		// the check succeeds.
		HNObjectByReference hHandle = new HNObjectByReference();
		NResult.check(NistComCreate(options, hHandle));
		return hHandle.getValue();
	}

	private static HNObject create(NBuffer buffer, int options) {
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference hNISTCom = new HNObjectByReference();
		NativeSizeByReference hReadSize = new NativeSizeByReference();
		// The read size is requested but not used by this method.
		NResult.check(NistComCreateFromMemoryN(buffer.getHandle(), options, hReadSize, hNISTCom));
		return hNISTCom.getValue();
	}

	private static HNObject create(NStream stream, int options) throws IOException {
		if (stream == null) throw new NullPointerException("stream");
		HNObjectByReference hNISTCom = new HNObjectByReference();
		// The result passes through the unchecked, I/O and general checks in turn; the I/O check
		// is what lets this method declare IOException.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NistComCreateFromStream(stream.getHandle(), options, hNISTCom))));
		return hNISTCom.getValue();
	}

	private static HNObject create(String fileName, int options) {
		HNObjectByReference hNISTCom = new HNObjectByReference();
		// The file name is wrapped as a native string handle and disposed after the call, whether
		// or not it succeeds.
		NStringWrapper nsFileName = new NStringWrapper(fileName);
		try {
			NResult.check(NistComCreateFromFileN(nsFileName.getHandle(), options, hNISTCom));
			return hNISTCom.getValue();
		} finally {
			nsFileName.dispose();
		}
	}

	/**
	 * No options parameter is taken; 0 is always passed to the native call.
	 */
	private static HNObject create(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference hNISTCom = new HNObjectByReference();
		NativeSizeByReference hReadSize = new NativeSizeByReference();
		// The finally block advances the buffer position by the bytes read, even if the check
		// throws. The cast to Buffer keeps the position(int) call binding to the Buffer method.
		// For example, a position of 10 with 40 bytes read ends at 50.
		try {
			// The size passed is only the remaining bytes. For example, position 10 and limit 110
			// give 100.
			NResult.check(NistComCreateFromMemory(buffer, new NativeSize(buffer.remaining()), 0, hReadSize, hNISTCom));
			return hNISTCom.getValue();
		} finally {
			((Buffer) buffer).position(buffer.position() + hReadSize.getValue().intValue());
		}
	}

	/** Gets type of this class. **/
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NistComTypeOf(hType));
		HNObject h = hType.getValue();
		// success tracks whether wrapping succeeded, so the reference is released only when
		// fromHandle throws; on success it stays with the returned NType.
		boolean success = false;
		try {
			NType type = NObject.fromHandle(h, true, true, NType.class);
			success = true;
			return type;
		} finally {
			if (!success) {
				NObject.unref(h);
			}
		}
	}

	/**
	 * Created once per object during field initialization, and getItems always returns this same
	 * instance.
	 */
	private ItemCollection items = new ItemCollection(this);

	/**
	 * Constructs new instance of {@link NISTCom}.
	 */
	public NISTCom() {
		// Options default to 0, as in the other single-argument constructors.
		super(create(0), true);
	}

	/**
	 * Constructs new instance of {@link NISTCom}.
	 */
	public NISTCom(int options) {
		super(create(options), true);
	}

	/**
	 * Constructs new instance of {@link NISTCom} from data buffer.
	 */
	public NISTCom(NBuffer buffer) {
		// Parses the NBuffer contents with default options.
		super(create(buffer, 0), true);
	}

	/**
	 * Constructs new instance of {@link NISTCom}.
	 */
	public NISTCom(NBuffer buffer, int options) {
		super(create(buffer, options), true);
	}

	/**
	 * Constructs new instance of {@link NISTCom} from stream.
	 */
	public NISTCom(NStream stream) throws IOException {
		// Can throw IOException because stream reads go through the I/O result check.
		super(create(stream, 0), true);
	}

	/** Constructs new instance of {@link NISTCom}. **/
	public NISTCom(NStream stream, int options) throws IOException {
		super(create(stream, options), true);
	}

	/**
	 * Used by the registered factory; shouldDispose tells the superclass whether it owns the
	 * handle.
	 */
	private NISTCom(HNObject handle, boolean shouldDispose) {
		super(handle, shouldDispose);
	}

	/**
	 * Constructs new instance of {@link NISTCom} from file.
	 */
	public NISTCom(String file) {
		// Loads from the named file with default options.
		super(create(file, 0), true);
	}

	/**
	 * Constructs new instance of {@link NISTCom}.
	 */
	public NISTCom(String file, int options) {
		super(create(file, options), true);
	}

	/**
	 * Constructs new instance of {@link NISTCom} from byte buffer.
	 */
	public NISTCom(ByteBuffer buffer) {
		// Consumes bytes from the buffer, so its position moves past the data that was read.
		super(create(buffer), true);
	}

	/** Collection of items. **/
	public ItemCollection getItems() {
		return items;
	}

	/** Saves file content object to file. **/
	public void save(String fileName) throws IOException {
		// Delegates with options 0.
		save(fileName, 0);
	}

	/** Saves file content object to file with options. **/
	public void save(String fileName, int options) throws IOException {
		NStringWrapper nsFileName = new NStringWrapper(fileName);
		try {
			// The same check chain as stream creation, so native I/O failures surface as the
			// declared IOException.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NistComSaveToFileN(getHandle(), nsFileName.getHandle(), options))));
		} finally {
			nsFileName.dispose();
		}
	}

}
