/*
 * Fills and reads the native resolution-method record: seven int fields followed by a comment
 * string handle. doSetObject passes every field to the native create function, which fills this
 * structure. doGetObject reads the same offsets back, turning the two enum codes through their get
 * methods. doDisposeContent releases the content through the matching native dispose routine.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANMeasurementUnits;
import com.pelnenor.biometrics.standards.ANResolutionDetermination;
import com.pelnenor.biometrics.standards.ANResolutionMethod;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANResolutionMethod}: resolutionDetermination at 0, scaleLength at 4, scaleUnits at 8, pointAX at 12, pointAY at 16, pointBX at 20, pointBY at 24, comment at 32.
 */
public final class ANResolutionMethodData extends NStructure<ANResolutionMethod> {

	static {
		Native.register(ANResolutionMethodData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANResolutionMethodCreateN(int resolutionDetermination, int scaleLength, int scaleUnits, int pointAX, int pointAY, int pointBX, int pointBY, HNString comment, ANResolutionMethodData pData);
	private static native int ANResolutionMethodDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(ANResolutionMethodDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	public ANResolutionMethodData() {
		// 40 bytes cover the seven ints in bytes 0–27, four bytes of padding, and the 8-byte
		// comment handle at 32.
		super(40);
	}

	@Override
	protected ANResolutionMethod doGetObject() {
		ANResolutionMethod value = new ANResolutionMethod();
		value.resolutionDetermination = ANResolutionDetermination.get(getInt(0));
		value.scaleLength = getInt(4);
		value.scaleUnits = ANMeasurementUnits.get(getInt(8));
		value.pointAX = getInt(12);
		value.pointAY = getInt(16);
		value.pointBX = getInt(20);
		value.pointBY = getInt(24);
		// The comment handle is read without being freed; it stays owned by the structure until
		// doDisposeContent.
		value.comment = NTypes.toString(new HNString(getPointer(32)));
		return value;
	}

	@Override
	protected void doSetObject(ANResolutionMethod value) {
		// The wrapper lives only for the native call, and the finally releases it even when the
		// call or its check fails. Both enum fields must be non-null, since getValue() is called
		// on them.
		NStringWrapper comment = new NStringWrapper(value.comment);
		try {
			NResult.check(ANResolutionMethodCreateN(value.resolutionDetermination.getValue(), value.scaleLength, value.scaleUnits.getValue(), value.pointAX, value.pointAY, value.pointBX, value.pointBY, comment.getHandle(), this));
		} finally {
			comment.dispose();
		}
	}
}
