/*
 * Converts an ANAcquisitionSource to and from a native block of four pointer-sized slots: an int
 * type code, then three string handles. doSetObject wraps the three strings and calls the native
 * create function, which fills this block. doGetObject reads the slots back by offset and maps the
 * int through ANAcquisitionSourceType.get. doDisposeContent passes the block to the native dispose
 * function.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANAcquisitionSource;
import com.pelnenor.biometrics.standards.ANAcquisitionSourceType;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class ANAcquisitionSourceData extends NStructure<ANAcquisitionSource> {

	static {
		Native.register(ANAcquisitionSourceData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANAcquisitionSourceCreateN(int acquisitionSourceType, HNString analogToDigital, HNString radioTransmissionFormat,
			HNString specialCharacteristics, ANAcquisitionSourceData pptr);

	private static native int ANAcquisitionSourceDispose(Pointer ptr);

	public static void dispose(Pointer ptr) {
		NResult.check(ANAcquisitionSourceDispose(ptr));
	}
	@Override
	protected void doDisposeContent() {
		// The structure is passed as its own Pointer, so the native dispose function works on this
		// block's memory.
		dispose(this);
	}

	@Override
	protected ANAcquisitionSource doGetObject() {
		// Offset 0 holds the type code that ANAcquisitionSourceType.get turns back into the enum
		// value.
		int acquisitionSourceType = getInt(0);
		// the leading int is padded to pointer size
		String analogToDigital = NTypes.toString(new HNString(getPointer(Pointer.SIZE)));
		// The offsets step by Pointer.SIZE: the three strings sit at 8, 16 and 24 with 8-byte
		// pointers, or at 4, 8 and 12 with 4-byte pointers.
		String radioTransmissionFormat = NTypes.toString(new HNString(getPointer(Pointer.SIZE + Pointer.SIZE)));
		String specialCharacteristics = NTypes.toString(new HNString(getPointer(Pointer.SIZE + Pointer.SIZE + Pointer.SIZE)));
		return new ANAcquisitionSource(ANAcquisitionSourceType.get(acquisitionSourceType), analogToDigital, radioTransmissionFormat,
				specialCharacteristics);
	}

	@Override
	protected void doSetObject(ANAcquisitionSource value) {
		// The tries are nested so that every wrapper already built is disposed, innermost first,
		// even if a later wrapper or the create call throws.
		NStringWrapper analogToDigital = new NStringWrapper(value.analogToDigital);
		try {
			NStringWrapper radioTransmissionFormat = new NStringWrapper(value.radioTransmissionFormat);
			try {
				NStringWrapper specialCharacteristics = new NStringWrapper(value.specialCharacteristics);
				try {
					// This structure is passed as the output, so the native function writes the
					// type code and string handles straight into this block.
					NResult.check(ANAcquisitionSourceCreateN(value.acquisitionSourceType.getValue(), analogToDigital.getHandle(),
							radioTransmissionFormat.getHandle(), specialCharacteristics.getHandle(), this));
				} finally {
					specialCharacteristics.dispose();
				}
			} finally {
				radioTransmissionFormat.dispose();
			}
		} finally {
			analogToDigital.dispose();
		}
	}

	public ANAcquisitionSourceData() {
		// Four pointer-sized slots make 32 bytes with 8-byte pointers or 16 with 4-byte pointers,
		// which covers the highest offset read in doGetObject.
		super(Pointer.SIZE + Pointer.SIZE + Pointer.SIZE + Pointer.SIZE);
	}

}
