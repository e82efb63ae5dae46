package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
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
import com.pelnenor.media.NChannelFormat;
import com.pelnenor.media.NExtraChannel;
import com.pelnenor.media.NMedia;
import com.pelnenor.media.NSampleFormat;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * Wraps an int pixel format code. Every query passes this code to the native media library and
 * wraps any code it returns in a new instance.
 */
public final class NPixelFormat extends NSampleFormat {

	public static final NPixelFormat UNDEFINED;

	public static final NPixelFormat GRAYSCALE_1U;
	public static final NPixelFormat GRAYSCALE_2U;
	public static final NPixelFormat GRAYSCALE_4U;
	public static final NPixelFormat GRAYSCALE_8U;
	public static final NPixelFormat GRAYSCALE_8S;
	public static final NPixelFormat GRAYSCALE_A_8U;
	public static final NPixelFormat GRAYSCALE_A_8S;
	public static final NPixelFormat GRAYSCALE_PA_8U;
	public static final NPixelFormat GRAYSCALE_PA_8S;
	public static final NPixelFormat GRAYSCALE_16U;
	public static final NPixelFormat GRAYSCALE_16S;
	public static final NPixelFormat GRAYSCALE_A_16U;
	public static final NPixelFormat GRAYSCALE_A_16S;
	public static final NPixelFormat GRAYSCALE_PA_16U;
	public static final NPixelFormat GRAYSCALE_PA_16S;
	public static final NPixelFormat GRAYSCALE_32U;
	public static final NPixelFormat GRAYSCALE_32S;
	public static final NPixelFormat GRAYSCALE_A_32U;
	public static final NPixelFormat GRAYSCALE_A_32S;
	public static final NPixelFormat GRAYSCALE_PA_32U;
	public static final NPixelFormat GRAYSCALE_PA_32S;
	public static final NPixelFormat GRAYSCALE_64U;
	public static final NPixelFormat GRAYSCALE_64S;
	public static final NPixelFormat GRAYSCALE_A_64U;
	public static final NPixelFormat GRAYSCALE_A_64S;
	public static final NPixelFormat GRAYSCALE_PA_64U;
	public static final NPixelFormat GRAYSCALE_PA_64S;
	public static final NPixelFormat GRAYSCALE_32F;
	public static final NPixelFormat GRAYSCALE_A_32F;
	public static final NPixelFormat GRAYSCALE_PA_32F;
	public static final NPixelFormat GRAYSCALE_64F;
	public static final NPixelFormat GRAYSCALE_A_64F;
	public static final NPixelFormat GRAYSCALE_PA_64F;

	public static final NPixelFormat RGB_8U;
	public static final NPixelFormat RGB_8S;
	public static final NPixelFormat RGB_A_8U;
	public static final NPixelFormat RGB_A_8S;
	public static final NPixelFormat RGB_PA_8U;
	public static final NPixelFormat RGB_PA_8S;
	public static final NPixelFormat RGB_16U;
	public static final NPixelFormat RGB_16S;
	public static final NPixelFormat RGB_A_16U;
	public static final NPixelFormat RGB_A_16S;
	public static final NPixelFormat RGB_PA_16U;
	public static final NPixelFormat RGB_PA_16S;
	public static final NPixelFormat RGB_32U;
	public static final NPixelFormat RGB_32S;
	public static final NPixelFormat RGB_A_32U;
	public static final NPixelFormat RGB_A_32S;
	public static final NPixelFormat RGB_PA_32U;
	public static final NPixelFormat RGB_PA_32S;
	public static final NPixelFormat RGB_64U;
	public static final NPixelFormat RGB_64S;
	public static final NPixelFormat RGB_A_64U;
	public static final NPixelFormat RGB_A_64S;
	public static final NPixelFormat RGB_PA_64U;
	public static final NPixelFormat RGB_PA_64S;
	public static final NPixelFormat RGB_32F;
	public static final NPixelFormat RGB_A_32F;
	public static final NPixelFormat RGB_PA_32F;
	public static final NPixelFormat RGB_64F;
	public static final NPixelFormat RGB_A_64F;
	public static final NPixelFormat RGB_PA_64F;

	public static final NPixelFormat RGB_8U_INDEXED_1;
	public static final NPixelFormat RGB_8U_INDEXED_2;
	public static final NPixelFormat RGB_8U_INDEXED_4;
	public static final NPixelFormat RGB_8U_INDEXED_8;
	public static final NPixelFormat RGB_A_8U_INDEXED_1;
	public static final NPixelFormat RGB_A_8U_INDEXED_2;
	public static final NPixelFormat RGB_A_8U_INDEXED_4;
	public static final NPixelFormat RGB_A_8U_INDEXED_8;

	private static native int NPixelFormatCalcRowSize(int value, int width, NativeSize alignment, NativeSizeByReference pRowSize);

	private static native int NPixelFormatCreate(int pixelType, int extraChannel, int bitsPerChannel, int channelFormat, int sampleCount, int paletteSize, boolean isImpliedIntensity, IntByReference pResult);

	private static native int NPixelFormatGetBitsPerPixel(int value);

	private static native NativeSize NPixelFormatGetBytesPerPixel(int value);

	private static native int NPixelFormatGetIndexed(int value, int paletteSize, IntByReference pResult);

	private static native int NPixelFormatGetNonIndexed(int value, IntByReference pResult);

	private static native int NPixelFormatGetNonSeparated(int value, IntByReference pResult);

	private static native int NPixelFormatGetPaletteSize(int value, int index, NativeSizeByReference pSize);

	private static native int NPixelFormatGetPixelType(int value);

	private static native int NPixelFormatGetRowSize(int value, int width, NativeSize alignment, NativeSizeByReference pRowSize);

	private static native int NPixelFormatGetSeparated(int value, IntByReference pResult);

	private static native int NPixelFormatGetWithExtraChannel(int value, int extraChannel, IntByReference pResult);

	private static native boolean NPixelFormatIsValid(int value);

	private static native int NPixelFormatToStringN(int value, HNString hString, HNStringByReference pHString);

	private static native int NPixelFormatTypeOf(HNObjectByReference pHType);

	static {
		// Binds the native methods declared in this class. It runs during class initialization, so
		// it completes before any of those methods can be called.
		Native.register(NPixelFormat.class, NMedia.NATIVE_LIBRARY);
		// Registers this class in the type map under the native type reported by
		// NPixelFormatTypeOf, with NPixelType given alongside. The callback defers the lookup
		// until the map needs it.
		NTypeMap.addIntType(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pHType) {
				return NPixelFormatTypeOf(pHType);
			}
		}, NPixelFormat.class, NPixelType.class);
		// The predefined formats are built with the int constructor, so no native call runs while
		// they are created. Their codes are used exactly as written.
		UNDEFINED = new NPixelFormat(0);

		GRAYSCALE_1U = new NPixelFormat(0x1001);
		GRAYSCALE_2U = new NPixelFormat(0x101001);
		GRAYSCALE_4U = new NPixelFormat(0x201001);
		GRAYSCALE_8U = new NPixelFormat(0x301001);
		GRAYSCALE_8S = new NPixelFormat(0x311001);
		GRAYSCALE_A_8U = new NPixelFormat(0x302101);
		GRAYSCALE_A_8S = new NPixelFormat(0x312101);
		GRAYSCALE_PA_8U = new NPixelFormat(0x302201);
		GRAYSCALE_PA_8S = new NPixelFormat(0x312201);
		GRAYSCALE_16U = new NPixelFormat(0x401001);
		GRAYSCALE_16S = new NPixelFormat(0x411001);
		GRAYSCALE_A_16U = new NPixelFormat(0x402101);
		GRAYSCALE_A_16S = new NPixelFormat(0x412101);
		GRAYSCALE_PA_16U = new NPixelFormat(0x402201);
		GRAYSCALE_PA_16S = new NPixelFormat(0x412201);
		GRAYSCALE_32U = new NPixelFormat(0x501001);
		GRAYSCALE_32S = new NPixelFormat(0x511001);
		GRAYSCALE_A_32U = new NPixelFormat(0x502101);
		GRAYSCALE_A_32S = new NPixelFormat(0x512101);
		GRAYSCALE_PA_32U = new NPixelFormat(0x502201);
		GRAYSCALE_PA_32S = new NPixelFormat(0x512201);
		GRAYSCALE_64U = new NPixelFormat(0x601001);
		GRAYSCALE_64S = new NPixelFormat(0x611001);
		GRAYSCALE_A_64U = new NPixelFormat(0x602101);
		GRAYSCALE_A_64S = new NPixelFormat(0x612101);
		GRAYSCALE_PA_64U = new NPixelFormat(0x602201);
		GRAYSCALE_PA_64S = new NPixelFormat(0x612201);
		GRAYSCALE_32F = new NPixelFormat(0x521001);
		GRAYSCALE_A_32F = new NPixelFormat(0x522101);
		GRAYSCALE_PA_32F = new NPixelFormat(0x522201);
		GRAYSCALE_64F = new NPixelFormat(0x621001);
		GRAYSCALE_A_64F = new NPixelFormat(0x622101);
		GRAYSCALE_PA_64F = new NPixelFormat(0x622201);

		RGB_8U = new NPixelFormat(0x303003);
		RGB_8S = new NPixelFormat(0x313003);
		RGB_A_8U = new NPixelFormat(0x304103);
		RGB_A_8S = new NPixelFormat(0x314103);
		RGB_PA_8U = new NPixelFormat(0x304203);
		RGB_PA_8S = new NPixelFormat(0x314203);
		RGB_16U = new NPixelFormat(0x403003);
		RGB_16S = new NPixelFormat(0x413003);
		RGB_A_16U = new NPixelFormat(0x404103);
		RGB_A_16S = new NPixelFormat(0x414103);
		RGB_PA_16U = new NPixelFormat(0x404203);
		RGB_PA_16S = new NPixelFormat(0x414203);
		RGB_32U = new NPixelFormat(0x503003);
		RGB_32S = new NPixelFormat(0x513003);
		RGB_A_32U = new NPixelFormat(0x504103);
		RGB_A_32S = new NPixelFormat(0x514103);
		RGB_PA_32U = new NPixelFormat(0x504203);
		RGB_PA_32S = new NPixelFormat(0x514203);
		RGB_64U = new NPixelFormat(0x603003);
		RGB_64S = new NPixelFormat(0x613003);
		RGB_A_64U = new NPixelFormat(0x604103);
		RGB_A_64S = new NPixelFormat(0x614103);
		RGB_PA_64U = new NPixelFormat(0x604203);
		RGB_PA_64S = new NPixelFormat(0x614203);
		RGB_32F = new NPixelFormat(0x523003);
		RGB_A_32F = new NPixelFormat(0x524103);
		RGB_PA_32F = new NPixelFormat(0x524203);
		RGB_64F = new NPixelFormat(0x623003);
		RGB_A_64F = new NPixelFormat(0x624103);
		RGB_PA_64F = new NPixelFormat(0x624203);

		RGB_8U_INDEXED_1 = new NPixelFormat(0x1303003);
		RGB_8U_INDEXED_2 = new NPixelFormat(0x2303003);
		RGB_8U_INDEXED_4 = new NPixelFormat(0x3303003);
		RGB_8U_INDEXED_8 = new NPixelFormat(0x4303003);
		RGB_A_8U_INDEXED_1 = new NPixelFormat(0x1304103);
		RGB_A_8U_INDEXED_2 = new NPixelFormat(0x2304103);
		RGB_A_8U_INDEXED_4 = new NPixelFormat(0x3304103);
		RGB_A_8U_INDEXED_8 = new NPixelFormat(0x4304103);
	}

	/**
	 * Accepts any code without checking it. Call isValid() when the code comes from outside this
	 * class.
	 */
	public NPixelFormat(int value) {
		super(value);
	}

	/**
	 * Asks the library to build a code from its parts. pixelType, extraChannel and channelFormat
	 * must not be null, because their getValue() is read before the call. If the library rejects
	 * the combination, NResult.check throws and no value is stored.
	 */
	public NPixelFormat(NPixelType pixelType, NExtraChannel extraChannel, int bitsPerChannel, NChannelFormat channelFormat, int sampleCount, int paletteSize,
			boolean isImpliedIntensity) {
		IntByReference result = new IntByReference();
		NResult.check(NPixelFormatCreate(pixelType.getValue(), extraChannel.getValue(), bitsPerChannel, channelFormat.getValue(), sampleCount, paletteSize, isImpliedIntensity, result));
		this.value = result.getValue();
	}

	/**
	 * This function calculates a row size for specified width and pixel format.
	 *
	 * @param value      Pixel format value.
	 * @param width      Width of the row.
	 * @param alignment  Aligning parameter of the row size.
	 *
	 * @return Row long size.
	 */
	public static long calcRowLongSize(int value, int width, int alignment) {
		// A negative alignment is rejected before it is wrapped in a NativeSize for the native
		// call.
		if (alignment < 0) {
			throw new IllegalArgumentException("alignment is less than zero");
		}
		NativeSizeByReference pRowSize = new NativeSizeByReference();
		NResult.check(NPixelFormatCalcRowSize(value, width, new NativeSize(alignment), pRowSize));
		// The full native size is kept. Use this variant when a row may exceed Integer.MAX_VALUE
		// bytes.
		return pRowSize.getValue().longValue();
	}

	/**
	 * This function calculates a row size for specified width and pixel format.
	 *
	 * @param value Pixel format value.
	 * @param width Width of the row.
	 *
	 * @return Row long size.
	 */
	public static long calcRowLongSize(int value, int width) {
		// An alignment of 1 rounds nothing up, so the result is the bare row size.
		return calcRowLongSize(value, width, 1);
	}

	/**
	 * This function calculates a row size for specified width and pixel format.
	 *
	 * @param value      Pixel format value.
	 * @param width      Width of the row.
	 * @param alignment  Aligning parameter of the row size.
	 *
	 * @return Row size.
	 */
	public static int calcRowSize(int value, int width, int alignment) {
		if (alignment < 0) {
			throw new IllegalArgumentException("alignment is less than zero");
		}
		NativeSizeByReference pRowSize = new NativeSizeByReference();
		NResult.check(NPixelFormatCalcRowSize(value, width, new NativeSize(alignment), pRowSize));
		// intValue() keeps only the low 32 bits of the native size. A row over Integer.MAX_VALUE
		// bytes does not fit here, so use calcRowLongSize for such rows.
		return pRowSize.getValue().intValue();
	}

	/**
	 * This function calculates a row size for specified width and pixel format.
	 *
	 * @param value Pixel format value.
	 * @param width Width of the row.
	 * @return Row size.
	 */
	public static int calcRowSize(int value, int width) {
		return calcRowSize(value, width, 1);
	}

	/**
	 * References type information for NPixelFormat.
	 *
	 * @return NType instance containing type information.
	 */
	public static NType nativeTypeOf() {
		// The library hands back a referenced handle. fromHandle takes over that reference.
		// Clearing handle afterwards means the finally block releases it only when wrapping
		// throws.
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NPixelFormatTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * This property shows number of bits used to store data of a single pixel.
	 *
	 * @return Number of bits.
	 */
	public int getBitsPerPixel() {
		return NPixelFormatGetBitsPerPixel(value);
	}

	/**
	 * This property shows number of bytes used to store data of a single pixel.
	 *
	 * @return Number of bytes.
	 */
	public int getBytesPerPixel() {
		// The native result is a size type and is narrowed to int here.
		return NPixelFormatGetBytesPerPixel(value).intValue();
	}

	/**
	 * This property returns a matching indexed pixel format.
	 *
	 * @param paletteSize Palette size.
	 *
	 * @return NPixelFormat instance containing indexed pixel format.
	 */
	public NPixelFormat getIndexed(int paletteSize) {
		IntByReference pResult = new IntByReference();
		NResult.check(NPixelFormatGetIndexed(value, paletteSize, pResult));
		// NResult.check has already thrown if the native call failed, so only a code the library
		// returned is wrapped.
		return new NPixelFormat(pResult.getValue());
	}

	/**
	 * This property returns a matching non-indexed pixel format.
	 *
	 * @return NPixelFormat instance containing non-indexed pixel format.
	 */
	public NPixelFormat getNonIndexed() {
		IntByReference pResult = new IntByReference();
		NResult.check(NPixelFormatGetNonIndexed(value, pResult));
		return new NPixelFormat(pResult.getValue());
	}

	/**
	 * This property returns a matching non-separated pixel format.
	 *
	 * @return NPixelFormat instance containing non-separated pixel format.
	 */
	public NPixelFormat getNonSeparated() {
		IntByReference pResult = new IntByReference();
		NResult.check(NPixelFormatGetNonSeparated(value, pResult));
		return new NPixelFormat(pResult.getValue());
	}

	/**
	 * This property returns the palette size.
	 *
	 * @param index Index passed to the native call.
	 *
	 * @return Palette size.
	 */
	public int getPaletteSize(int index) {
		NativeSizeByReference pSize = new NativeSizeByReference();
		NResult.check(NPixelFormatGetPaletteSize(value, index, pSize));
		return pSize.getValue().intValue();
	}

	/**
	 * Returns the pixel type of the specified pixel format value.
	 *
	 * @param value Pixel format value.
	 * @return Pixel type.
	 */
	public NPixelType getPixelType(int value) {
		return NPixelType.get(NPixelFormatGetPixelType(value));
	}

	/**
	 * This property returns the size of a row of pixels, using an alignment of 1.
	 *
	 * @param width Width of a row.
	 *
	 * @return Row long size.
	 */
	public long getRowLongSize(int width) {
		return getRowLongSize(width, 1);
	}

	/**
	 * This property returns the size of a row of pixels, where each row starts on the specified boundary.
	 *
	 * @param width     Width of a row.
	 * @param alignment Boundary for starting each row, in bytes.
	 * @return Row long size.
	 */
	public long getRowLongSize(int width, int alignment) {
		// Example: if a row needs 9 bytes and alignment is 4, the row is rounded up to 12 bytes so
		// the next row starts on a 4-byte boundary.
		NativeSizeByReference pRowSize = new NativeSizeByReference();
		NResult.check(NPixelFormatGetRowSize(value, width, new NativeSize(alignment), pRowSize));
		return pRowSize.getValue().longValue();
	}

	/**
	 * This property returns the size of a row of pixels, using an alignment of 1.
	 *
	 * @param width Width of a row.
	 * @return Row size.
	 */
	public int getRowSize(int width) {
		return getRowSize(width, 1);
	}

	/**
	 * This property returns the size of a row of pixels, where each row starts on the specified boundary.
	 *
	 * @param width     Width of a row.
	 * @param alignment Boundary for starting each row, in bytes.
	 *
	 * @return Row size.
	 */
	public int getRowSize(int width, int alignment) {
		NativeSizeByReference pRowSize = new NativeSizeByReference();
		NResult.check(NPixelFormatGetRowSize(value, width, new NativeSize(alignment), pRowSize));
		// Narrowed to int like calcRowSize; use getRowLongSize for rows over Integer.MAX_VALUE
		// bytes.
		return pRowSize.getValue().intValue();
	}

	/**
	 * This property returns a matching separated pixel format.
	 *
	 * @return NPixelFormat instance containing separated pixel format.
	 */
	public NPixelFormat getSeparated() {
		IntByReference pResult = new IntByReference();
		NResult.check(NPixelFormatGetSeparated(value, pResult));
		return new NPixelFormat(pResult.getValue());
	}

	/**
	 * This property returns pixel format with the specified extra channel.
	 *
	 * @param extraChannel Extra channel type.
	 *
	 * @return NPixelFormat instance containing pixel format with the extra channel.
	 */
	public NPixelFormat getWithExtraChannel(NExtraChannel extraChannel) {
		// extraChannel must not be null, because its getValue() is read before the native call.
		IntByReference pResult = new IntByReference();
		NResult.check(NPixelFormatGetWithExtraChannel(value, extraChannel.getValue(), pResult));
		return new NPixelFormat(pResult.getValue());
	}

	/**
	 * This property specifies whether the pixel format is valid.
	 *
	 * @return {@code true} if pixel format is valid, otherwise {@code false}.
	 */
	public boolean isValid() {
		return NPixelFormatIsValid(value);
	}

	@Override
	public final String toString() {
		// Passes a null format through to the native call.
		return toString(null);
	}

	public final String toString(String format) {
		// The wrapper holds a native string for the format. It is disposed in the outer finally,
		// only after the native call and the copy of its result are done.
		NStringWrapper sFormat = new NStringWrapper(format);
		try {
			HNStringByReference pResult = new HNStringByReference();
			NResult.check(NPixelFormatToStringN(value, sFormat.getHandle(), pResult));
			HNString handle = pResult.getValue();
			try {
				// The result is copied into a Java String before the native handle is freed. The
				// inner finally frees the handle even when the copy throws.
				return NTypes.toString(handle);
			} finally {
				NTypes.free(handle);
			}
		} finally {
			sFormat.dispose();
		}
	}
}
