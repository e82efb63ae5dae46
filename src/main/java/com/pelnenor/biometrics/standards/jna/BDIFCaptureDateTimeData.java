/*
 * Copies a capture date and time into and out of a 16-byte native block of shorts and single
 * bytes.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.standards.BDIFCaptureDateTime;
import com.pelnenor.jna.NStructure;

/**
 * Native form of {@link BDIFCaptureDateTime}: year at 0, month at 2, day at 3, hour at 4, minute at 5, second at 6, millisecond at 8.
 */
public final class BDIFCaptureDateTimeData extends NStructure<BDIFCaptureDateTime> {

	public BDIFCaptureDateTimeData() {
		super(16);
	}

	@Override
	protected BDIFCaptureDateTime doGetObject() {
		// The constructor arguments follow the layout order: the year short, five bytes for month
		// through second, then the millisecond short at 8 after the unused byte 7.
		return new BDIFCaptureDateTime(getShort(0), getByte(2), getByte(3), getByte(4), getByte(5), getByte(6), getShort(8));
	}

	@Override
	protected void doSetObject(BDIFCaptureDateTime value) {
		setShort(0, value.year);
		setByte(2, value.month);
		setByte(3, value.day);
		setByte(4, value.hour);
		setByte(5, value.minute);
		setByte(6, value.second);
		setShort(8, value.millisecond);
	}
}
