package com.jalvarel.fingerprint.NXTSensor;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents the device information that can be requested from the device.
 */
public class NXTResponseDeviceInfo {

	/**
	 * The reply is little-endian: 8-byte header, 4-byte errors, 20-byte manufacturer, 20-byte
	 * model, 12-byte M0 serial, 4-byte ASIC serial, three version bytes and 20-byte version text.
	 * That is 91 bytes in all.
	 */
	byte messageType;
	byte command;
	byte sequence;
	int length;
	int errors;

	String manufacturer;
	String model;
	BigInteger serialNoM0;
	int serialNoASIC;
	short fwMajorVer;
	short fwMinorVer;
	short fwBuildVer;
	String firmwareVer;

	/**
	 * Constructor for the Device Info class
	 * @param response Response from the device, as an array of bytes
	 */
	public NXTResponseDeviceInfo(byte[] response) {
		if (response != null) {
			ByteBuffer buffer = ByteBuffer.wrap(response);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			messageType = buffer.get();
			command = buffer.get();
			sequence = buffer.get();
			buffer.get();
			length = buffer.getInt();
			errors = buffer.getInt();

			//Get manufacturer
			byte[] name = new byte[20];
			// The same 20-byte array is reused for each text field. Each String is built before
			// the next read overwrites the array.
			buffer.get(name, 0, 20);
			// All 20 bytes are decoded with the platform default charset, so any trailing padding
			// bytes stay in the string.
			manufacturer = new String(name);

			//Get model
			buffer.get(name, 0, 20);
			model = new String(name);

			//Get serial number M0
			ByteBuffer serial = ByteBuffer.allocate(12);
			// The words are read little-endian but written big-endian, the allocate default, so
			// each 4-byte group is reversed. Wire bytes 01 02 03 04 become 04 03 02 01.
			serial.putInt(buffer.getInt());
			serial.putInt(buffer.getInt());
			serial.putInt(buffer.getInt());
			// BigInteger treats the 12 bytes as signed two's complement, so a set top bit gives a
			// negative serial.
			serialNoM0 = new BigInteger(serial.array());

			//Get serial number ASIC
			serialNoASIC = buffer.getInt();

			//Get firmware version
			fwMajorVer = (short) (buffer.get() & 0xff);
			// Masking gives 0..255 for each version part, so a byte 0xC8 is 200, not -56.
			fwMinorVer = (short) (buffer.get() & 0xff);
			fwBuildVer = (short) (buffer.get() & 0xff);

			//Get firmware version description as reported by the firmware
			buffer.get(name, 0, 20);
			firmwareVer = new String(name);
		}
	}

	/**
	 * Get the errors reported by the device
	 * @return Error code
	 */
	public int getErrors() {
		return errors;
	}

	/**
	 * Get the firmware version of the device
	 * @return The version of the firmware as reported by the device
	 */
	public String getFirmwareVer() {
		return firmwareVer;
	}

	/**
	 * Get the firmware build 
	 * @return Firmware build as a short
	 */
	public short getFwBuildVer() {
		return fwBuildVer;
	}

	/**
	 * Get the major version of the firmware out of 3 in nnn.nnn.nnn
	 * @return Major version of the firmware
	 */
	public short getFwMajorVer() {
		return fwMajorVer;
	}

	/**
	 * Get the minor version of the firmware out of 3 in nnn.nnn.nnn
	 * @return Minor version of the firmware
	 */
	public short getFwMinorVer() {
		return fwMinorVer;
	}

	/**
	 * Get the name of the manufacturer as programmed into the device.
	 * @return Manufacturer of the device
	 */
	public String getManufacturer() {
		return manufacturer;
	}

	/**
	 * Get the model as programmed into the device.
	 * @return Model of the device
	 */
	public String getModel() {
		return model;
	}

	/**
	 * Get the serial number of the ASIC as programmed into the device
	 * @return ASIC Serial number
	 */
	public long getSerialNoASIC() {
		// This widens the signed int, so a serial with the top bit set comes back negative.
		// toString prints the unsigned form.
		return serialNoASIC;
	}

	/**
	 * Get the serial number of the M0 as programmed into the device
	 * @return M0 Serial Number
	 */
	public BigInteger getSerialNoM0() {
		return serialNoM0;
	}

	/*
	 * Return a designated error message
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder((errors!=0)?"Error: ":"Manufacturer: ");

		if (errors != 0)
			sb.append(NXTSensorManager.getErrorDescription(errors));
		else {
			sb.append(manufacturer);
			sb.append("\n");
			sb.append("Model: ").append(model);
			sb.append("\n");
			sb.append("M0 Serial number: ").append(serialNoM0);
			sb.append("\n");
			sb.append("ASIC Serial number: ").append(serialNoASIC & 0xffffffffL);
			sb.append("\n");
			sb.append("FW version: ").append(fwMajorVer).append(".").append(fwMinorVer).append(".").append(fwBuildVer);
			sb.append(" (").append(firmwareVer).append(")");
		}

		return sb.toString();
	}
}
