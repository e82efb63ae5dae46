package com.pelnenor.biometrics;

import com.pelnenor.biometrics.jna.NFDeltaData;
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
 * Finger delta information.
 */
public final
class NFDelta {

	static {
		// The anonymous type-of callback below calls the native NFDeltaTypeOf, so the natives are
		// bound before the structure mapping is registered.
		Native.register(NFDelta.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override public int typeOf(HNObjectByReference p) { return NFDeltaTypeOf(p); }
		}, NFDelta.class, NFDeltaData.class);
		Native.register(NFDelta.class, NBiometrics.NATIVE_LIBRARY);
	}

	/**
	 * Delta x coordinate, measured in pixels.
	 */
	public short x;

	/**
	 * Delta y coordinate, measured in pixels.
	 */
	public short y;

	/**
	 * Delta's right arm orientation, measured in 2p/255 radians. -1 (0xFF in unsigned coding) denotes the invalid orientation.
	 * In radians angles ranges from [0, 2p>. <br>
	 * (ccw is counterclockwise; 2p is 360 degrees in radians - 6.2831853)
	 */
	public int angle1;

	/**
	 * Delta's left arm orientation, measured in 2p/255 radians. -1 (0xFF in unsigned coding) denotes the invalid orientation.
	 * In radians angles ranges from [0, 2p>. <br>
	 * (ccw is counterclockwise; 2p is 360 degrees in radians - 6.2831853)
	 */
	public int angle2;

	/**
	 * Delta's middle arm orientation, measured in 2p/255 radians. -1 (0xFF in unsigned coding) denotes the invalid orientation.
	 * In radians angles ranges from [0, 2p>. <br>
	 * (ccw is counterclockwise; 2p is 360 degrees in radians - 6.2831853)
	 */
	public int angle3;

	/**
	 * Creates a new instance of {@code NFDelta} class.
	 */
	public NFDelta() {
		this((short) 0, (short) 0);
	}

	/**
	 * Creates a new instance of {@code NFDelta} class.
	 *
	 * @param x x coordinate of delta location.
	 * @param y y coordinate of delta location.
	 */
	public NFDelta(short x, short y) {
		// All three arms default to -1, which the field docs define as the invalid orientation
		// (0xFF when read unsigned).
		this(x, y, -1, -1, -1);
	}

	/**
	 * Creates a new instance of {@code NFDelta} class.
	 *
	 * @param x x coordinate of delta location.
	 * @param y y coordinate of delta location.
	 * @param angle1 delta's right arm orientation in radians.
	 * @param angle2 delta's left arm orientation in radians.
	 * @param angle3 delta's middle arm orientation in radians.
	 */
	public NFDelta(short x, short y, double angle1, double angle2, double angle3) {
		// Each arm is converted from radians on its own. PI radians is 127.5 units, so the stored
		// value depends on how angleFromRadians settles fractions.
		this(x, y, NBiometricTypes.angleFromRadians(angle1), NBiometricTypes.angleFromRadians(angle2), NBiometricTypes.angleFromRadians(angle3));
	}

	/**
	 * Create new instance of {@code NFDelta} class.
	 *
	 * @param x x coordinate of delta location.
	 * @param y y coordinate of delta location.
	 * @param angle1 delta's right arm orientation in NBiometricTypes.ANGLE units (2p/255 radians).
	 * @param angle2 delta's left arm orientation in NBiometricTypes.ANGLE units (2p/255 radians).
	 * @param angle3 delta's middle arm orientation in NBiometricTypes.ANGLE units (2p/255 radians).
	 */
	public NFDelta(short x, short y, int angle1, int angle2, int angle3) {
		this.x = x;
		this.y = y;
		// The values are stored unchecked. For example, 85 units is 85*360/255 = 120 degrees, and
		// -1 keeps its meaning as the invalid orientation.
		this.angle1 = angle1;
		this.angle2 = angle2;
		this.angle3 = angle3;
	}

	private static native int NFDeltaTypeOf(HNObjectByReference p);

	/**
	 * Returns the native data type of this object.
	 *
	 * @return The native data type of this object.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NFDeltaTypeOf(ref));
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
	 * Returns delta's right arm orientation in radians.
	 *
	 * @return delta's right arm orientation in radians.
	 * @see #setAngle1(double)
	 */
	public double getAngle1() {
		// A stored -1 goes through the same conversion as any other value. No check for the
		// invalid orientation is made here or in the other arm getters.
		return NBiometricTypes.angleToRadians(angle1);
	}

	/**
	 * Returns delta's right arm orientation in degrees.
	 *
	 * @return delta's right arm orientation in degrees.
	 * @see #setAngle1Deg(float)
	 */
	public float getAngle1Deg() {
		return NBiometricTypes.angleToDegrees(angle1);
	}

	/**
	 * Returns delta's left arm orientation in radians.
	 *
	 * @return delta's left arm orientation in radians.
	 * @see #setAngle2(double)
	 */
	public double getAngle2() {
		return NBiometricTypes.angleToRadians(angle2);
	}

	/**
	 * Returns delta's left arm orientation in degrees.
	 *
	 * @return delta's left arm orientation in degrees.
	 * @see #setAngle2Deg(float)
	 */
	public float getAngle2Deg() {
		return NBiometricTypes.angleToDegrees(angle2);
	}

	/**
	 * Returns delta's middle arm orientation in radians.
	 *
	 * @return delta's middle arm orientation in radians.
	 * @see #setAngle3(double)
	 */
	public double getAngle3() {
		return NBiometricTypes.angleToRadians(angle3);
	}

	/**
	 * Returns delta's middle arm orientation in degrees.
	 *
	 * @return delta's middle arm orientation in degrees.
	 * @see #setAngle3Deg(float)
	 */
	public float getAngle3Deg() {
		return NBiometricTypes.angleToDegrees(angle3);
	}

	/**
	 * Sets delta's right arm orientation in radians.
	 *
	 * @param angle Delta's right arm orientation in radians.
	 * @see #getAngle1()
	 */
	public void setAngle1(double angle) {
		this.angle1 = NBiometricTypes.angleFromRadians(angle);
	}

	/**
	 * Sets delta's right arm orientation in degrees.
	 *
	 * @param angleDeg Delta's right arm orientation in degrees.
	 * @see #getAngle1Deg()
	 */
	public void setAngle1Deg(float angleDeg) {
		this.angle1 = NBiometricTypes.angleFromDegrees(angleDeg);
	}

	/**
	 * Sets delta's left arm orientation in radians.
	 *
	 * @param angle Delta's left arm orientation in radians.
	 * @see #getAngle2()
	 */
	public void setAngle2(double angle) {
		this.angle2 = NBiometricTypes.angleFromRadians(angle);
	}

	/**
	 * Sets delta's left arm orientation in degrees.
	 *
	 * @param angleDeg Delta's left arm orientation in degrees.
	 * @see #getAngle2Deg()
	 */
	public void setAngle2Deg(float angleDeg) {
		this.angle2 = NBiometricTypes.angleFromDegrees(angleDeg);
	}

	/**
	 * Sets delta's middle arm orientation in radians.
	 *
	 * @param angle Delta's middle arm orientation in radians.
	 * @see #getAngle3()
	 */
	public void setAngle3(double angle) {
		this.angle3 = NBiometricTypes.angleFromRadians(angle);
	}

	/**
	 * Sets delta's middle arm orientation in degrees.
	 *
	 * @param angleDeg Delta's middle arm orientation in degrees.
	 * @see #getAngle3Deg()
	 */
	public void setAngle3Deg(float angleDeg) {
		this.angle3 = NBiometricTypes.angleFromDegrees(angleDeg);
	}

	@Override
	public String toString() {
		// A null format is passed on to the native formatter as is.
		return toString(null);
	}

	private native static int NFDeltaToStringN(NFDeltaData v, HNString format, HNStringByReference outString);

	/**
	 * Cleanup runs innermost first. The native string is freed after NTypes.toString has read it,
	 * then v is disposed, then the wrapped format.
	 */
	public final String toString(String format) {
		NStringWrapper wformat = new NStringWrapper(format);
		try {
			NFDeltaData v = new NFDeltaData();
			try {
				v.setObject(this);
				HNStringByReference outString = new HNStringByReference();
				// The result is checked before outString is read, so the returned handle is used
				// only after the call reported its outcome.
				NResult.check(NFDeltaToStringN(v, wformat.getHandle(), outString));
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
