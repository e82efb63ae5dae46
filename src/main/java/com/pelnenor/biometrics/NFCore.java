package com.pelnenor.biometrics;

import com.pelnenor.biometrics.jna.NFCoreData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

/**
 * Finger core information.
 */
public final
class NFCore {

	static {
		// The anonymous type-of callback below calls the native NFCoreTypeOf, so the natives are
		// bound before the structure mapping is registered.
		Native.register(NFCore.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override public int typeOf(HNObjectByReference p) { return NFCoreTypeOf(p); }
		}, NFCore.class, NFCoreData.class);
		Native.register(NFCore.class, NBiometrics.NATIVE_LIBRARY);
	}

	/**
	 * Core x coordinate, measured in pixels.
	 */
	public short x;

	/**
	 * Core y coordinate, measured in pixels.
	 */
	public short y;

	/**
	 * Core orientation, measured in 2p/k radians ((2*PI)/255).
	 */
	public int angle;

	/**
	 * Creates a new instance of {@code NFCore} class.
	 */
	public NFCore() {
		this((short) 0, (short) 0);
	}

	/**
	 * Creates a new instance of {@code NFCore} class.
	 *
	 * @param x x coordinate of core location.
	 * @param y y coordinate of core location.
	 */
	public NFCore(short x, short y) {
		// With no angle given, -1 is stored. This lies outside 0..254, the range that covers [0,
		// 2*PI) in 2*PI/255 steps.
		this(x, y, -1);
	}

	/**
	 * Creates a new instance of {@code NFCore} class.
	 *
	 * @param x x coordinate of core location.
	 * @param y y coordinate of core location.
	 * @param angle core orientation in radians.
	 */
	public NFCore(short x, short y, double angle) {
		this(x, y, NBiometricTypes.angleFromRadians(angle));
	}

	/**
	 * Creates a new instance of {@code NFCore} class.
	 *
	 * @param x x coordinate of core location.
	 * @param y y coordinate of core location.
	 * @param angle core orientation in NBiometricTypes.ANGLE units (2p/255 radians).
	 */
	public NFCore(short x, short y, int angle) {
		this.x = x;
		this.y = y;
		// The angle is kept in raw units and is not range-checked. For example, 64 units is
		// 64*360/255, about 90.4 degrees.
		this.angle = angle;
	}

	private static native int NFCoreTypeOf(HNObjectByReference p);

	/**
	 * Returns the native data type of this object.
	 *
	 * @return The native data type of this object.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NFCoreTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			// If fromHandle throws, handle is still set, so the finally block releases the
			// reference.
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			// The returned object now owns the handle
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Returns core orientation, measured in radians.
	 *
	 * @return core orientation in radians
	 */
	public double getAngle() {
		return NBiometricTypes.angleToRadians(angle);
	}

	/**
	 * Returns core orientation, measured in degrees.
	 *
	 * @return core orientation in degrees.
	 */
	public float getAngleDeg() {
		return NBiometricTypes.angleToDegrees(angle);
	}

	/**
	 * Sets core's orientation in radians.
	 *
	 * @param angle The core orientation in radians.
	 */
	public void setAngle(double angle) {
		this.angle = NBiometricTypes.angleFromRadians(angle);
	}

	/**
	 * Sets core's orientation in degrees.
	 *
	 * @param angleDeg The core orientation in degrees.
	 */
	public void setAngleDeg(float angleDeg) {
		this.angle = NBiometricTypes.angleFromDegrees(angleDeg);
	}

	@Override
	public String toString() {
		// A null format is passed on to the native formatter as is.
		return toString(null);
	}

	private native static int NFCoreToStringN(NFCoreData v, HNString format, HNStringByReference outString);

	/**
	 * Cleanup runs innermost first. The native string is freed after NTypes.toString has read it,
	 * then v is disposed, then the wrapped format.
	 */
	public final String toString(String format) {
		NStringWrapper wformat = new NStringWrapper(format);
		try {
			NFCoreData v = new NFCoreData();
			try {
				v.setObject(this);
				HNStringByReference outString = new HNStringByReference();
				// The result is checked before outString is read, so the returned handle is used
				// only after the call reported its outcome.
				NResult.check(NFCoreToStringN(v, wformat.getHandle(), outString));
				HNString handle = outString.getValue();
				try {
					return NTypes.toString(handle);
				} finally {
					NTypes.free(handle);
				}
			} finally {
				v.dispose();
			}
		} finally {
			wformat.dispose();
		}
	}

}
