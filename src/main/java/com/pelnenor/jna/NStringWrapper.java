/*
 * Turns a Java String or char array into a native string handle, returned by getHandle and freed
 * in dispose. With NTypes.WCHAR_API set, the String path hands the native call the JVM character
 * buffer and this object's own memory as tag, keeping both until dispose; otherwise text is
 * converted through NTypes.STRING_ENCODING.
 */
package com.pelnenor.jna;

import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NStringJNI;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class NStringWrapper extends NMemory {

	static {
		Native.register(NStringWrapper.class, NCore.NATIVE_LIBRARY);
	}

	/**
	 * Bytes reserved for this object's own memory when the wide-character path is used; the value
	 * depends only on pointer width.
	 */
	private static final int HEADER_SIZE = Native.POINTER_SIZE == 4 ? 24 : 32;

	private HNString hValue;
	private String value;
	private long chars;

	private static native int NEncodingGetStringN(int encoding, Pointer str, NativeSize len, HNStringByReference phValue);
	private static native int NEncodingGetStringN(int encoding, char[] str, NativeSize len, HNStringByReference phValue);
	private static native int NStringCreateFromStrOrCharsW(char[] str, int len, HNStringByReference phValue);
	private static native int NStringCreateWrapperW(Pointer str, int len, Pointer tag, HNStringByReference phValue);

	@Override
	protected void dispose(boolean disposing) {
		// Non-zero only when the String constructor kept the buffer in the wide-character path;
		// the other path resets it to zero right after the native call.
		if (chars != 0) {
			NStringJNI.releaseStringChars(value, chars);
		}
		NTypes.free(hValue);
		super.dispose(disposing);
	}

	public NStringWrapper(String value) {
		super(value != null && NTypes.WCHAR_API ? HEADER_SIZE : 0);
		HNString h;
		if (value == null) {
			h = HNString.NULL;
		} else {
			HNStringByReference phValue = new HNStringByReference();
			this.chars = NStringJNI.getStringChars(value);
			if (NTypes.WCHAR_API) {
				this.value = value;
				NResult.check(NStringCreateWrapperW(new Pointer(this.chars), value.length(), this, phValue));
			} else {
				// The length is given in bytes, two per Java char, so a 5-char string passes 10.
				NResult.check(NEncodingGetStringN(NTypes.STRING_ENCODING.getValue(), new Pointer(this.chars), new NativeSize(value.length() * 2L), phValue));
				NStringJNI.releaseStringChars(value, this.chars);
				this.chars = 0;
			}
			h = phValue.getValue();
		}
		hValue = h;
	}

	public NStringWrapper(char[] value) {
		super(value != null && NTypes.WCHAR_API ? HEADER_SIZE : 0);
		if (value != null) {
			HNStringByReference phValue = new HNStringByReference();
			NResult.check(NTypes.WCHAR_API ?
					NStringCreateFromStrOrCharsW(value, value.length, phValue) :
					NEncodingGetStringN(NTypes.STRING_ENCODING.getValue(), value, new NativeSize(value.length * 2L), phValue));
			hValue = phValue.getValue();
		}
	}

	public HNString getHandle() {
		return hValue;
	}
}
