/*
 * Fills and reads the native extended-data record, a short code plus a buffer object handle.
 * doSetObject lets the native create function fill this structure from the code and the buffer
 * handle. doGetObject wraps the stored handle as an NBuffer. doDisposeContent releases the content
 * through the matching native dispose routine.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.BDIFFPExtendedData;
import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link BDIFFPExtendedData}: code at 0, data at 8.
 */
public final class BDIFFPExtendedDataData extends NStructure<BDIFFPExtendedData> {

	static {
		Native.register(BDIFFPExtendedDataData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int BdifFPExtendedDataCreateN(short code, HNObject data, BDIFFPExtendedDataData pData);
	private static native int BdifFPExtendedDataDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(BdifFPExtendedDataDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	private static NBuffer buffer(Pointer pointer) {
		// The structure keeps its own reference, so the wrapper takes a new one.
		HNObject handle = new HNObject(pointer);
		// A null handle at offset 8 gives a null data field, the same case doSetObject writes when
		// value.data is null.
		if (HNObject.NULL.equals(handle)) return null;
		NObject.ref(handle);
		return NObject.fromHandle(handle, true, true, NBuffer.class);
	}

	public BDIFFPExtendedDataData() {
		super(16);
	}

	@Override
	protected BDIFFPExtendedData doGetObject() {
		// Each call wraps the handle anew, so every returned object holds its own NBuffer with its
		// own added reference.
		return new BDIFFPExtendedData(getShort(0), buffer(getPointer(8)));
	}

	@Override
	protected void doSetObject(BDIFFPExtendedData value) {
		NResult.check(BdifFPExtendedDataCreateN(value.code, value.data == null ? null : value.data.getHandle(), this));
	}
}
