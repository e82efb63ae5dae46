package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.CBEFFTimeIntervalData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Date;

/**
 * Defines the interval during which a data record of consistent biometric data has been or will be collected.
 * @see NTypes#toDate(long, boolean)
 * @see NTypes#toNativeDate(java.util.Date, boolean)
 */
public final class CBEFFTimeInterval {

	static {
		Native.register(CBEFFTimeInterval.class, NBiometrics.NATIVE_LIBRARY);

		// Registers both this class and CBEFFTimeIntervalData under the same native type getter.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference refSbFormatType) {
				return CbeffTimeIntervalTypeOf(refSbFormatType);
			}
		}, CBEFFTimeInterval.class, CBEFFTimeIntervalData.class);
	}

	/**
	 * Both bounds are held in native date form. Date values exist only at the accessors and are
	 * converted through NTypes.
	 */
	private long from;
	private long to;

	/**
	 * Constructs an instance of this class and initializes its values.
	 * @param from Specifies the lower bound of the interval covered by this record.
	 * @param to Specifies the upper bound of the interval covered by this record.
	 */
	public CBEFFTimeInterval(Date from, Date to) {
		super();
		this.from = 0;
		this.to = 0;
		// Each bound is converted on its own. Nothing here or in the setters checks that from
		// precedes to.
		this.from = NTypes.toNativeDate(from, false);
		this.to = NTypes.toNativeDate(to, false);
	}

	private static native int CbeffTimeIntervalTypeOf(HNObjectByReference refCbeffTimeIntervalType);

	/**
	 * Returns the type associated with this class.
	 * @return the type associated with this class.
	 */
	public static NType nativeTypeOf() {
		// The returned NType takes ownership of the handle. Otherwise the handle is released in
		// the finally block.
		HNObjectByReference refSbFormatType = new HNObjectByReference();
		NResult.check(CbeffTimeIntervalTypeOf(refSbFormatType));

		HNObject handle = refSbFormatType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Ownership of the handle passes to the returned object
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Gets the lower bound of the interval covered by this record or null if it's not available.
	 * @return the lower bound of the interval covered by this record or null if it's not available.
	 */
	public Date getFrom() {
		// Converts back from native form on every call. The javadoc states that null is returned
		// when the bound is not available.
		return NTypes.toDate(from, false);
	}

	/**
	 * Gets the upper bound of the interval covered by this record or null if it's not available.
	 * @return the upper bound of the interval covered by this record or null if it's not available.
	 */
	public Date getTo() {
		return NTypes.toDate(to, false);
	}

	/**
	 * Specifies the lower bound of the interval covered by this record.
	 * @param from Specifies the lower bound of the interval covered by this record.
	 */
	public void setFrom(Date from) {
		this.from = NTypes.toNativeDate(from, false);
	}

	/**
	 * Specifies the upper bound of the interval covered by this record.
	 * @param to Specifies the upper bound of the interval covered by this record.
	 */
	public void setTo(Date to) {
		this.to = NTypes.toNativeDate(to, false);
	}
}
