/*
 * Wraps a native module object. The static block binds the private native functions and registers
 * the class with NTypeMap, so native handles can be turned into NModule instances. Each public
 * method forwards to one native call whose int status goes through NResult.check. Getters pass an
 * out-reference, convert the returned native string or handle to a Java value, and release the
 * native copy in a finally block; setters wrap Java strings in NStringWrapper only for the call.
 * Static entry points load a module from a file or list loaded ones, and DefinedTypeCollection
 * exposes the module's types as a read-only collection bound to the same handle.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.plugins.NPluginModule;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.EnumSet;

public class NModule extends NObject {

	static {
		// Binding must happen before any native method below is invoked, which is why it sits in
		// the static initializer that runs on first use of the class.
		Native.register(NModule.class, NCore.NATIVE_LIBRARY);
		// The factory passed here wraps an existing handle with handleCreated false, unlike the
		// public constructor, which passes true after creating a fresh native module.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference value) {
				return NModuleTypeOf(value);
			}
		}, NModule.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NModule(handle, false);
			}
		}, NPluginModule.class, NModuleOption.class);
	}

	/**
	 * Created once per wrapper and bound to this instance, so every read through it uses this
	 * module's handle.
	 */
	private final DefinedTypeCollection definedTypes;

	public NModule() {
		// create() runs before the super constructor, so a failing NModuleCreate throws from
		// NResult.check and no wrapper is built.
		this(create(), true);
	}

	protected NModule(HNObject handle, boolean handleCreated) {
		super(handle, handleCreated);
		this.definedTypes = new DefinedTypeCollection(this);
	}

	private native static int NModuleCheckInit(HNObject module, boolean force);

	private native static int NModuleCreate(HNObjectByReference value);

	private native static int NModuleCreateInstanceN(HNObject module, HNString typeName, int attributes, HNObjectByReference instance);

	private native static int NModuleGetActivatedN(HNObject module, HNStringByReference value);

	private native static int NModuleGetCompanyN(HNObject module, HNStringByReference value);

	private native static int NModuleGetCopyrightN(HNObject module, HNStringByReference value);

	private native static int NModuleGetDefinedType(HNObject module, int index, HNObjectByReference value);

	private native static int NModuleGetDefinedTypeCount(HNObject module, IntByReference value);

	private native static int NModuleGetDefinedTypes(HNObject module, PointerByReference value, IntByReference count);

	private native static int NModuleGetDependences(HNObject module, NObjectArray<NModule> dependences, int count);

	private native static int NModuleGetFileName(HNObject module, HNStringByReference fileName);

	private native static int NModuleGetId(HNObject module, HNStringByReference value);

	private native static int NModuleGetLoadedModules(PointerByReference modules, IntByReference count);

	private native static int NModuleGetNameN(HNObject module, HNStringByReference value);

	private native static int NModuleGetNativeId(HNObject module, HNStringByReference value);

	private native static int NModuleGetOptions(HNObject module, IntByReference options);

	private native static int NModuleGetProductN(HNObject module, HNStringByReference value);

	private native static int NModuleGetTitleN(HNObject module, HNStringByReference value);

	private native static int NModuleGetTypeWithNameN(HNObject module, HNString name, boolean recursive, HNObjectByReference type);

	private native static int NModuleGetVersionBuild(HNObject module, IntByReference value);

	private native static int NModuleGetVersionMajor(HNObject module, IntByReference value);

	private native static int NModuleGetVersionMinor(HNObject module, IntByReference value);

	private native static int NModuleGetVersionRevision(HNObject module, IntByReference value);

	private native static int NModuleLoadFromFileN(HNString fileName, HNObjectByReference module);

	private native static int NModuleSetCompanyN(HNObject module, HNString value);

	private native static int NModuleSetCopyrightN(HNObject module, HNString value);

	private native static int NModuleSetIdN(HNObject module, HNString value);

	private native static int NModuleSetNameN(HNObject module, HNString value);

	private native static int NModuleSetNativeIdN(HNObject module, HNString value);

	private native static int NModuleSetOptions(HNObject module, int value);

	private native static int NModuleSetProductN(HNObject module, HNString value);

	private native static int NModuleSetTitleN(HNObject module, HNString value);

	private native static int NModuleSetVersionBuild(HNObject module, int value);

	private native static int NModuleSetVersionMajor(HNObject module, int value);

	private native static int NModuleSetVersionMinor(HNObject module, int value);

	private native static int NModuleSetVersionRevision(HNObject module, int value);

	private native static int NModuleTypeOf(HNObjectByReference value);

	/**
	 * Returns the raw handle from the out-reference once the status check passes; the caller
	 * becomes responsible for releasing it.
	 */
	private static HNObject create() {
		HNObjectByReference p = new HNObjectByReference();
		NResult.check(NModuleCreate(p));
		return p.getValue();
	}

	/**
	 * The native side hands back a pointer to an array of handles plus a count. The handles are
	 * moved into an NObjectArray, copied out as Java wrappers, and the array is then disposed.
	 */
	public static NModule[] getLoadedModules() {
		Pointer moduleHandles = null;
		int count = 0;
		NObjectArray<NModule> hModules;
		{
			PointerByReference value = new PointerByReference();
			IntByReference countRef = new IntByReference();
			NResult.check(NModuleGetLoadedModules(value, countRef));
			moduleHandles = value.getValue();
			count = countRef.getValue();
		}
		try {
			// If this constructor throws, moduleHandles and count still hold the raw values, so
			// the outer finally releases them with unrefArray.
			hModules = new NObjectArray<NModule>(NModule.class, moduleHandles, count, true, true, true);
			// The array now owns the handles
			moduleHandles = null;
			// Zeroing both locals turns the outer unrefArray into a call with no handles, so
			// handles already adopted by the array are not released a second time.
			count = 0;
			try {
				return hModules.getObjectArray();
			} finally {
				// getObjectArray runs first, so the returned wrappers are built before the array
				// that owned the handles is disposed.
				hModules.dispose();
			}
		} finally {
			unrefArray(moduleHandles, count);
		}
	}

	/**
	 * The file name lives in a native string only for the duration of the load; the outer finally
	 * disposes it whether or not the load succeeds.
	 */
	public static NModule loadFromFile(String fileName) {
		NStringWrapper fileNamePointer = new NStringWrapper(fileName);
		try {
			HNObjectByReference hModule = new HNObjectByReference();
			NResult.check(NModuleLoadFromFileN(fileNamePointer.getHandle(), hModule));
			HNObject handle = hModule.getValue();
			try {
				NModule module = fromHandle(handle, true, true, NModule.class);
				// Clearing handle records that the new NModule now owns it, so the finally block's
				// unref gets the real handle only when fromHandle threw.
				handle = null;
				return module;
			} finally {
				unref(handle);
			}
		} finally {
			fileNamePointer.dispose();
		}
	}

	/**
	 * Uses the same hand-off as loadFromFile: the returned NType owns the handle, and this method
	 * releases it only if wrapping fails.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NModuleTypeOf(value));
		HNObject handle = value.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	public void checkInit(boolean force) {
		NResult.check(NModuleCheckInit(getHandle(), force));
	}

	public Object createInstance(String typeName) {
		// Passes an empty attribute set, which NTypes.getValue packs into a single flag value like
		// any other set.
		return createInstance(typeName, EnumSet.noneOf(NAttribute.class));
	}

	public Object createInstance(String typeName, EnumSet<NAttribute> attributes) {
		NStringWrapper typeNamePointer = new NStringWrapper(typeName);
		try {
			// The check sits inside the try, so typeNamePointer is still disposed when attributes
			// is null.
			if (attributes == null) {
				throw new NullPointerException("attributes");
			}
			HNObjectByReference value = new HNObjectByReference();
			// The attribute set is packed into one int by NTypes.getValue before crossing to
			// native code.
			NResult.check(NModuleCreateInstanceN(getHandle(), typeNamePointer.getHandle(), NTypes.getValue(attributes), value));
			HNObject handle = value.getValue();
			try {
				// The created instance comes back as a generic NValue handle. It is turned into a
				// plain Java object and the NValue is disposed, so the caller never holds the
				// native value.
				NValue nvalue = fromHandle(handle, NValue.class);
				handle = null;
				try {
					return NValue.toObject(nvalue);
				} finally {
					nvalue.dispose();
				}
			} finally {
				unref(handle);
			}
		} finally {
			typeNamePointer.dispose();
		}
	}

	/**
	 * Follows the same string pattern as the other getters: NTypes.toString copies the native
	 * string into Java, and NTypes.free releases the native copy even when the conversion throws.
	 */
	public String getActivated() {
		HNStringByReference p = new HNStringByReference();
		NResult.check(NModuleGetActivatedN(getHandle(), p));
		try {
			return NTypes.toString(p.getValue());
		} finally {
			NTypes.free(p.getValue());
		}
	}

	public String getCompany() {
		HNStringByReference p = new HNStringByReference();
		NResult.check(NModuleGetCompanyN(getHandle(), p));
		try {
			return NTypes.toString(p.getValue());
		} finally {
			NTypes.free(p.getValue());
		}
	}

	public String getCopyright() {
		HNStringByReference p = new HNStringByReference();
		NResult.check(NModuleGetCopyrightN(getHandle(), p));
		try {
			return NTypes.toString(p.getValue());
		} finally {
			NTypes.free(p.getValue());
		}
	}

	/**
	 * Returns the same collection object on every call rather than building a new one.
	 */
	public DefinedTypeCollection getDefinedTypes() {
		return definedTypes;
	}

	/**
	 * Fetches in two passes: the first call sizes the buffer, and the second fills it and reports
	 * how many entries were written. If the first call reports 3, a three-slot array is passed in
	 * and getObjectArray(count) copies out the first count wrappers, here 3.
	 */
	public NModule[] getDependences() {
		int res;
		int count;
		NObjectArray<NModule> dependences;
		{
			// A call without a buffer returns the required count
			res = NResult.check(NModuleGetDependences(getHandle(), null, 0));
			dependences = new NObjectArray<NModule>(NModule.class, res, true, true);
		}
		try {
			res = NModuleGetDependences(getHandle(), dependences, dependences.length());
			// The value returned by NResult.check is used as the number of filled entries, so a
			// count smaller than the buffer length trims the returned array.
			count = NResult.check(res);
			return dependences.getObjectArray(count);
		} finally {
			// Disposed in finally, so the buffer is released even when the second call fails.
			dependences.dispose();
		}
	}

	public String getFileName() {
		HNStringByReference p = new HNStringByReference();
		NResult.check(NModuleGetFileName(getHandle(), p));
		try {
			return NTypes.toString(p.getValue());
		} finally {
			NTypes.free(p.getValue());
		}
	}

	public String getId() {
		HNStringByReference p = new HNStringByReference();
		NResult.check(NModuleGetId(getHandle(), p));
		try {
			return NTypes.toString(p.getValue());
		} finally {
			NTypes.free(p.getValue());
		}
	}

	public String getName() {
		HNStringByReference p = new HNStringByReference();
		NResult.check(NModuleGetNameN(getHandle(), p));
		try {
			return NTypes.toString(p.getValue());
		} finally {
			NTypes.free(p.getValue());
		}
	}

	public String getNativeId() {
		HNStringByReference p = new HNStringByReference();
		NResult.check(NModuleGetNativeId(getHandle(), p));
		try {
			return NTypes.toString(p.getValue());
		} finally {
			NTypes.free(p.getValue());
		}
	}

	/**
	 * NModuleOption.getSet unpacks the native flag word into an enum set; setOptions packs a set
	 * back into an int with NTypes.getValue.
	 */
	public EnumSet<NModuleOption> getOptions() {
		IntByReference value = new IntByReference();
		NResult.check(NModuleGetOptions(getHandle(), value));
		return NModuleOption.getSet(value.getValue());
	}

	public String getProduct() {
		HNStringByReference p = new HNStringByReference();
		NResult.check(NModuleGetProductN(getHandle(), p));
		try {
			return NTypes.toString(p.getValue());
		} finally {
			NTypes.free(p.getValue());
		}
	}

	public String getTitle() {
		HNStringByReference p = new HNStringByReference();
		NResult.check(NModuleGetTitleN(getHandle(), p));
		try {
			return NTypes.toString(p.getValue());
		} finally {
			NTypes.free(p.getValue());
		}
	}

	/**
	 * Same as getType(name, false); the recursive flag is passed unchanged to the native lookup.
	 */
	public NType getType(String name) {
		return getType(name, false);
	}

	public NType getType(String name, boolean recursive) {
		NStringWrapper typePointer = new NStringWrapper(name);
		try {
			HNObjectByReference type = new HNObjectByReference();
			NResult.check(NModuleGetTypeWithNameN(getHandle(), typePointer.getHandle(), recursive, type));
			HNObject handle = type.getValue();
			try {
				// Ownership of the type handle moves to the returned NType here; the finally unref
				// releases it only if fromHandle threw.
				NType result = fromHandle(handle, true, true, NType.class);
				handle = null;
				return result;
			} finally {
				unref(handle);
			}
		} finally {
			typePointer.dispose();
		}
	}

	public String getVersion() {
		return String.format("%s.%s.%s.%s", getVersionMajor(), getVersionMinor(), getVersionBuild(), getVersionRevision());
	}

	public int getVersionBuild() {
		IntByReference value = new IntByReference();
		NResult.check(NModuleGetVersionBuild(getHandle(), value));
		return value.getValue();
	}

	public int getVersionMajor() {
		IntByReference value = new IntByReference();
		NResult.check(NModuleGetVersionMajor(getHandle(), value));
		return value.getValue();
	}

	public int getVersionMinor() {
		IntByReference value = new IntByReference();
		NResult.check(NModuleGetVersionMinor(getHandle(), value));
		return value.getValue();
	}

	public int getVersionRevision() {
		IntByReference value = new IntByReference();
		NResult.check(NModuleGetVersionRevision(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Each string setter holds the Java value in a native string only until the call returns, then
	 * disposes it in finally even when the native call fails.
	 */
	public void setCompany(String value) {
		NStringWrapper valuePointer = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetCompanyN(getHandle(), valuePointer.getHandle()));
		} finally {
			valuePointer.dispose();
		}
	}

	public void setCopyright(String value) {
		NStringWrapper valuePointer = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetCopyrightN(getHandle(), valuePointer.getHandle()));
		} finally {
			valuePointer.dispose();
		}
	}

	public void setId(String value) {
		NStringWrapper valuePointer = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetIdN(getHandle(), valuePointer.getHandle()));
		} finally {
			valuePointer.dispose();
		}
	}

	public void setName(String value) {
		NStringWrapper valuePointer = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetNameN(getHandle(), valuePointer.getHandle()));
		} finally {
			valuePointer.dispose();
		}
	}

	public void setNativeId(String value) {
		NStringWrapper valuePointer = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetNativeIdN(getHandle(), valuePointer.getHandle()));
		} finally {
			valuePointer.dispose();
		}
	}

	public void setOptions(EnumSet<NModuleOption> options) {
		// The set is packed into one int; getOptions converts that same kind of int back into an
		// enum set.
		NResult.check(NModuleSetOptions(getHandle(), NTypes.getValue(options)));
	}

	public void setProduct(String value) {
		NStringWrapper valuePointer = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetProductN(getHandle(), valuePointer.getHandle()));
		} finally {
			valuePointer.dispose();
		}
	}

	public void setTitle(String value) {
		NStringWrapper valuePointer = new NStringWrapper(value);
		try {
			NResult.check(NModuleSetTitleN(getHandle(), valuePointer.getHandle()));
		} finally {
			valuePointer.dispose();
		}
	}

	/**
	 * The int is passed to native code as is, with no range check on the Java side.
	 */
	public void setVersionBuild(int value) {
		NResult.check(NModuleSetVersionBuild(getHandle(), value));
	}

	public void setVersionMajor(int value) {
		NResult.check(NModuleSetVersionMajor(getHandle(), value));
	}

	public void setVersionMinor(int value) {
		NResult.check(NModuleSetVersionMinor(getHandle(), value));
	}

	public void setVersionRevision(int value) {
		NResult.check(NModuleSetVersionRevision(getHandle(), value));
	}

	/**
	 * Read-only view over the module's defined types. It implements only the size, single-item and
	 * bulk out-array lookups; the other hooks declared by the base class throw
	 * UnsupportedOperationException.
	 */
	public static final class DefinedTypeCollection extends NObjectReadOnlyCollection<NType> {

		DefinedTypeCollection(NModule parent) {
			super(NType.class, parent);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback collectionChangedCallback) {
			// Change notifications are not wired up for defined types, so subscribing throws.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NType> items, int count) {
			throw new UnsupportedOperationException();
		}

		/**
		 * The native call returns a pointer to its own array and the item count through
		 * out-references, rather than filling a caller-sized NObjectArray as getAllNative would.
		 */
		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			return NModuleGetDefinedTypes(handle, items, count);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference value) {
			return NModuleGetDefinedType(handle, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback collectionChangedCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			return NModuleGetDefinedTypeCount(handle, count);
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Returns true to pair with getAllOutNative, the only bulk read implemented here,
			// since getAllNative throws.
			return true;
		}
	}
}
