package com.pelnenor.images;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

import java.io.IOException;

/**
 * The class that writes images in a given image format.
 */
public final class NImageWriter extends NObject {

	// ===========================================================
	// Static initialization
	// ===========================================================

	static {
		// Binds the native methods and registers a factory, so handles of this native type come
		// back wrapped as NImageWriter.
		Native.register(NImageWriter.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NImageWriterTypeOf(hType);
			}
		}, NImageWriter.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Wrappers created by the type map pass false for own.
				return new NImageWriter(handle, false);

			}
		}, NImageInfo.class, NImage.class);
	}

	// ===========================================================
	// Private static native methods
	// ===========================================================

	private static native int NImageWriterGetBuffer(HNObject handle, HNObjectByReference phBuffer);

	private static native int NImageWriterGetFormatEx(HNObject handle, HNObjectByReference phFormat);

	private static native int NImageWriterTypeOf(HNObjectByReference phType);

	private static native int NImageWriterWrite(HNObject handle, HNObject hImage, HNObject hInfo, int fileType);

	/**
	 * Constructor for creating new instance containing the handle.
	 *
	 * @param handle Handle to object.
	 * @param own    Indicates if returned object is new reference so disposing it behaviour must
	 *               be
	 *               adjusted.
	 */
	private NImageWriter(HNObject handle, boolean own) {
		super(handle, own);
	}

	/**
	 * This static method returns the NativeType object that holds unmanaged type information.
	 *
	 * @return NType object that holds unmanaged type information.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		int result = NImageWriterTypeOf(phType);
		NResult.check(result);
		// Until wrapping succeeds, this method holds the handle and must release it. Once wrapped,
		// the returned object keeps it, so success skips the unref in finally.
		HNObject hType = phType.getValue();
		boolean success = false;
		try {
			NType type = fromHandle(hType, true, true, NType.class);
			success = true;
			return type;
		} finally {
			unref(success ? null : hType);
		}
	}

	/**
	 * This method returns buffer which have last saved image.
	 *
	 * @return A reference to the {@link NBuffer} which have last saved image.
	 */
	public NBuffer getBuffer() {
		// The buffer holds the last saved image, so read it after write.
		HNObjectByReference phBuffer = new HNObjectByReference();
		int result = NImageWriterGetBuffer(getHandle(), phBuffer);
		NResult.check(result);
		HNObject hBuffer = phBuffer.getValue();
		boolean success = false;
		try {
			// The handle is released only if fromHandle throws. Unlike getFormat, this uses the
			// overload without the two boolean flags.
			NBuffer buffer = fromHandle(hBuffer, NBuffer.class);
			success = true;
			return buffer;
		} finally {
			unref(success ? null : hBuffer);
		}
	}

	/**
	 * This method returns format.
	 *
	 * @return A reference to {@link NImageFormat} object.
	 */
	public NImageFormat getFormat() {
		HNObjectByReference phFormat = new HNObjectByReference();
		int result = NImageWriterGetFormatEx(getHandle(), phFormat);
		NResult.check(result);
		HNObject hFormat = phFormat.getValue();
		boolean success = false;
		try {
			NImageFormat format = fromHandle(hFormat, true, true, NImageFormat.class);
			success = true;
			return format;
		} finally {
			unref(success ? null : hFormat);
		}
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	/**
	 * This method writes an image.
	 *
	 * @param image       An image which will be written or encoded.
	 * @param info        An amount of information describing additional features of an image
	 *                    container.
	 * @param storingFlag An integer determining additional options to encode an image.
	 */
	public void write(NImage image, NImageInfo info, int storingFlag) throws IOException {
		// Only image is checked here; info goes to toHandle without a null check.
		if (image == null) {
			throw new NullPointerException("image");
		}
		int result = NImageWriterWrite(getHandle(), image.getHandle(), toHandle(info), storingFlag);
		// The result passes through checkUnchecked, then checkIO, then checkAll. Keep this
		// nesting, because each check receives the value returned by the one inside it.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
	}
}
