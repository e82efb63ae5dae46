/*
 * Copies ANFileFormat, a file type and its decoding instructions, to and from a 16-byte native
 * structure of two string handles at 0 and 8. Reading converts both handles with NTypes.toString.
 * Writing wraps both strings and lets the native CreateN fill the structure, and doDisposeContent
 * releases those strings through the native Dispose.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANFileFormat;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANFileFormat}: fileType at 0, decodingInstructions at 8.
 */
public final class ANFileFormatData extends NStructure<ANFileFormat> {

	static {
		Native.register(ANFileFormatData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANFileFormatCreateN(HNString fileType, HNString decodingInstructions, ANFileFormatData pData);
	private static native int ANFileFormatDispose(Pointer pData);

	/**
	 * Static so code holding only a Pointer to such a structure can release its strings; the
	 * status goes through NResult.check.
	 */
	public static void dispose(Pointer ptr) {
		NResult.check(ANFileFormatDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	public ANFileFormatData() {
		super(16);
	}

	@Override
	protected ANFileFormat doGetObject() {
		ANFileFormat value = new ANFileFormat();
		value.fileType = NTypes.toString(new HNString(getPointer(0)));
		value.decodingInstructions = NTypes.toString(new HNString(getPointer(8)));
		return value;
	}

	@Override
	protected void doSetObject(ANFileFormat value) {
		// Wrappers are disposed in reverse order of creation, including when CreateN fails.
		NStringWrapper fileType = new NStringWrapper(value.fileType);
		try {
			NStringWrapper decodingInstructions = new NStringWrapper(value.decodingInstructions);
			try {
				NResult.check(ANFileFormatCreateN(fileType.getHandle(), decodingInstructions.getHandle(), this));
			} finally {
				decodingInstructions.dispose();
			}
		} finally {
			fileType.dispose();
		}
	}
}
