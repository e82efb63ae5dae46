/*
 * Reads the 22-byte FDU07 firmware record from the sensor into buffer, decodes exposure, gain and
 * window into m_fwData, and checks the stored CRC; GetFwData and GetFwDataInternalBuffer show what
 * the last Read left.
 */
package ValdaTor.Driver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Firmware data record of the FDU07 sensors, read through m_device. Layout (little-endian):
 * checksum 0, size 2, version 4, reserved 6, exposure time 10, gain 12, window 14..21. The
 * checksum is the CRC-16 (0x1021, initial 0) over the bytes after it, as in Fdu06FwData.
 */
public class Fdu07FwData {

	public static class SENSOR_WINDOW {
		short x, y, width, height;
	}

	public class FW_DATA {
		short exposure_time;
		short gain_value;
		SENSOR_WINDOW window = new SENSOR_WINDOW();
	}

	private static final int LENGTH = 22;
	private static final int SGDEV_SN_LEN = 15;

	private ISensor m_device;
	private FW_DATA m_fwData = new FW_DATA();
	byte[] m_deviceSN = new byte[SGDEV_SN_LEN + 1];
	byte[] buffer;

	public Fdu07FwData(ISensor device, byte[] deviceSN) {
		m_device = device;
		// deviceSN must hold at least 16 bytes, the serial number and its terminating zero, or
		// arraycopy throws.
		System.arraycopy(deviceSN, 0, m_deviceSN, 0, SGDEV_SN_LEN + 1);
	}

	/**
	 * Returns false when the device read fails. p_checksumOk[0] reports whether the checksum held.
	 */
	public boolean Read(boolean[] p_checksumOk) {
		// A fresh buffer is made on each Read; before any Read, GetFwDataInternalBuffer returns
		// null.
		buffer = new byte[LENGTH];
		if (m_device.WriteFWData(buffer, LENGTH, false) != 0L)
			return false;
		ByteBuffer data = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
		short checksum = data.getShort(0);
		m_fwData.exposure_time = data.getShort(10);
		m_fwData.gain_value = data.getShort(12);
		m_fwData.window.x = data.getShort(14);
		m_fwData.window.y = data.getShort(16);
		m_fwData.window.width = data.getShort(18);
		m_fwData.window.height = data.getShort(20);
		int crc = 0;
		for (int j = 2; j < LENGTH; j++) {
			crc ^= (buffer[j] & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		if (p_checksumOk != null)
			p_checksumOk[0] = (short) crc == checksum;
		return true;
	}

	public FW_DATA GetFwData() {
		return m_fwData;
	}

	public byte[] GetFwDataInternalBuffer() {
		return buffer;
	}
}
