/*
 * Converts between a Java UUID and a 16-byte native GUID buffer. The UUID's high 64 bits are split
 * into the three leading fields, and the low 64 bits are copied byte by byte, most significant
 * byte first.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.NStructure;
import java.util.UUID;

/**
 * Native GUID layout: uint32 data1, uint16 data2, uint16 data3 (native byte order), then 8 bytes data4.
 */
public final class NGUIDData extends NStructure<UUID> {

	public NGUIDData() {
		super(16);
	}

	@Override
	protected UUID doGetObject() {
		// The masks stop sign extension: a field read as int -1 must become 0xFFFFFFFF, not a
		// negative long that would fill the upper bits.
		long msb = ((getInt(0) & 0xFFFFFFFFL) << 32) | ((getShort(4) & 0xFFFFL) << 16) | (getShort(6) & 0xFFFFL);
		long lsb = 0;
		for (int i = 0; i < 8; i++) {
			lsb = (lsb << 8) | (getByte(8 + i) & 0xFF);
		}
		return new UUID(msb, lsb);
	}

	@Override
	protected void doSetObject(UUID value) {
		long msb = value.getMostSignificantBits();
		long lsb = value.getLeastSignificantBits();
		setInt(0, (int) (msb >>> 32));
		setShort(4, (short) (msb >>> 16));
		setShort(6, (short) msb);
		for (int i = 0; i < 8; i++) {
			setByte(8 + i, (byte) (lsb >>> (56 - 8 * i)));
		}
	}
}
