package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANTimeIndexData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

/**
 * Class that represents a time index defined by start time and end time.
 */
public final class ANTimeIndex {

	/**
	 * Starting time for event of interest. Time is expressed in time index format.
	 */
	public long timeIndexStart;
	/**
	 * Ending time for event of interest. Time is expressed in time index format.
	 */
	public long timeIndexEnd;

	/**
	 * Both values are stored as given, already in time index format, with no range check and no
	 * check that start precedes end.
	 */
	public ANTimeIndex(long timeIndexStart, long timeIndexEnd) {
		this.timeIndexStart = timeIndexStart;
		this.timeIndexEnd = timeIndexEnd;
	}

	private static native int ANTimeIndexTypeOf(HNObjectByReference phType);

	/**
	 * Encodes hour, minute, second and thousandths into one time index value, returned through the
	 * reference.
	 */
	private static native int ANTimeIndexCreateTime(int hour, int minute, int second, int thousandths, LongByReference timeIndex);

	private static native int ANTimeIndexDecodeTime(long timeIndex, IntByReference hour, IntByReference minute, IntByReference second, IntByReference thousandths);

	/**
	 * Returns native type information for this class.
	 *
	 * @return Native type information for this class.
	 */
	public static NType nativeTypeOf() {
		final HNObjectByReference phType = new HNObjectByReference();
		NResult.check(ANTimeIndexTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// ownership of the handle passes to the returned object
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	/**
	 * Decodes the end index into hour, minute, second and thousandths.
	 * @param hour Receives the hour.
	 * @param minute Receives the minute.
	 * @param second Receives the second.
	 * @param thousandths Receives the thousandths of a second.
	 */
	public void getTimeIndexEnd(IntByReference hour, IntByReference minute, IntByReference second, IntByReference thousandths) {
		// Decodes the stored field in place; a failing native code throws, so the references hold
		// decoded values only after a normal return.
		NResult.check(ANTimeIndexDecodeTime(timeIndexEnd, hour, minute, second, thousandths));
	}

	/**
	 * Decodes the start index into hour, minute, second and thousandths.
	 * @param hour Receives the hour.
	 * @param minute Receives the minute.
	 * @param second Receives the second.
	 * @param thousandths Receives the thousandths of a second.
	 */
	public void getTimeIndexStart(IntByReference hour, IntByReference minute, IntByReference second, IntByReference thousandths) {
		NResult.check(ANTimeIndexDecodeTime(timeIndexStart, hour, minute, second, thousandths));
	}

	/**
	 * Sets the end index from hour, minute, second and thousandths.
	 * @param hour Hour.
	 * @param minute Minute.
	 * @param second Second.
	 * @param thousandths Thousandths of a second.
	 */
	public void setTimeIndexEnd(int hour, int minute, int second, int thousandths) {
		// This local shadows the field; the field is assigned only after the native encode
		// succeeds, so rejected input leaves the old end value unchanged.
		LongByReference timeIndexEnd = new LongByReference();
		NResult.check(ANTimeIndexCreateTime(hour, minute, second, thousandths, timeIndexEnd));
		this.timeIndexEnd = timeIndexEnd.getValue();
	}

	/**
	 * Sets the start index from hour, minute, second and thousandths.
	 * @param hour Hour.
	 * @param minute Minute.
	 * @param second Second.
	 * @param thousandths Thousandths of a second.
	 */
	public void setTimeIndexStart(int hour, int minute, int second, int thousandths) {
		// As with the end index, a failed encode throws before the field is touched.
		LongByReference timeIndexStart = new LongByReference();
		NResult.check(ANTimeIndexCreateTime(hour, minute, second, thousandths, timeIndexStart));
		this.timeIndexStart = timeIndexStart.getValue();
	}

	static {
		Native.register(ANTimeIndex.class, NBiometrics.NATIVE_LIBRARY);
		// Registers ANTimeIndexData as the native layout that stands for this class, linked to the
		// type from ANTimeIndexTypeOf.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return ANTimeIndexTypeOf(phType);
			}
		}, ANTimeIndex.class, ANTimeIndexData.class);
		Native.register(ANTimeIndex.class, NBiometrics.NATIVE_LIBRARY);
	}
}
