/*
 * Wraps the native data file manager, which holds a list of data files. The list can be cleared,
 * added to file by file or from a directory, trimmed by file name, and read back as NDataFile
 * objects. getInstance obtains the native instance and wraps it, and the other methods act on that
 * handle. String arguments are turned into native strings by NStringWrapper, passed in, and
 * disposed in a finally block, and each native result code goes through NResult.check.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Data files manager.
 */
public final class NDataFileManager extends NObject {

	static {
		Native.register(NDataFileManager.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NDataFileManagerTypeOf(hType);
			}
		}, NDataFileManager.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// The registered factory wraps handles without claiming them.
				return new NDataFileManager(handle, false);
			}
		}, NDataFile.class);
	}

	private static native int NDataFileManagerGetInstance(HNObjectByReference value);

	private static native int NDataFileManagerClear(HNObject handle);

	private static native int NDataFileManagerAddFileN(HNObject handle, HNString hFileName);

	private static native int NDataFileManagerAddFromDirectoryN(HNObject handle, HNString hFileName, boolean includeSubdirs);

	private static native int NDataFileManagerRemoveFileN(HNObject handle, HNString hFileName);

	private static native int NDataFileManagerGetAllFiles(HNObject handle, PointerByReference value, IntByReference count);

	private static native int NDataFileManagerTypeOf(HNObjectByReference pType);

	/**
	 * Internal type info.
	 * 
	 * @return The internal type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NDataFileManagerTypeOf(hType));
		HNObject value = hType.getValue();
		try {
			NType type = fromHandle(value, true, true, NType.class);
			value = null;
			return type;
		} finally {
			unref(value);
		}
	}

	private NDataFileManager(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Gets instance.
	 * 
	 * @return Instance.
	 */
	public static NDataFileManager getInstance() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NDataFileManagerGetInstance(value));
		HNObject hValue = value.getValue();
		try {
			// Uses the fromHandle overload without the flags that nativeTypeOf passes. hValue is
			// nulled afterwards, so the finally block releases the handle only when wrapping
			// threw.
			NDataFileManager manager = fromHandle(hValue, NDataFileManager.class);
			hValue = null;
			return manager;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Removes all files from list.
	 */
	public void clear() {
		NResult.check(NDataFileManagerClear(getHandle()));
	}

	/**
	 * Adds file.
	 * 
	 * @param fileName
	 *            File name.
	 */
	public void addFile(String fileName) {
		// The wrapper is disposed in the finally block, so the native string is released whether
		// or not the native call succeeds.
		NStringWrapper universalFileName = new NStringWrapper(fileName);
		try {
			NResult.check(NDataFileManagerAddFileN(getHandle(), universalFileName.getHandle()));
		} finally {
			universalFileName.dispose();
		}
	}

	/**
	 * Adds files from directory.
	 * 
	 * @param path
	 *            Path.
	 * @param includeSubdirs
	 *            Conduct recursive search.
	 */
	public void addFromDirectory(String path, boolean includeSubdirs) {
		// The path wrapper is released the same way, even when the directory call fails.
		NStringWrapper universalPath = new NStringWrapper(path);
		try {
			NResult.check(NDataFileManagerAddFromDirectoryN(getHandle(), universalPath.getHandle(), includeSubdirs));
		} finally {
			universalPath.dispose();
		}
	}

	/**
	 * Removes file.
	 * 
	 * @param fileName
	 *            File name.
	 */
	public void removeFile(String fileName) {
		// Same wrap, call and dispose order as addFile.
		NStringWrapper universalFileName = new NStringWrapper(fileName);
		try {
			NResult.check(NDataFileManagerRemoveFileN(getHandle(), universalFileName.getHandle()));
		} finally {
			universalFileName.dispose();
		}
	}

	/**
	 * Get all data files.
	 * 
	 * @return All data files.
	 */
	public NDataFile[] getAllFiles() {
		PointerByReference value = new PointerByReference();
		IntByReference count = new IntByReference();
		// The native side fills in a pointer to an array of file handles and its element count.
		NResult.check(NDataFileManagerGetAllFiles(getHandle(), value, count));
		Pointer pValue = value.getValue();
		int iCount = count.getValue();
		try {
			// The raw array moves into the NObjectArray, and pValue and iCount are zeroed next, so
			// the outer unrefArray releases the handles only when building the wrapper failed.
			NObjectArray<NDataFile> values = new NObjectArray<NDataFile>(NDataFile.class, pValue, iCount);
			pValue = null;
			iCount = 0;
			try {
				// The Java array is obtained before the inner finally block disposes the wrapper.
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			unrefArray(pValue, iCount);
		}
	}
}
