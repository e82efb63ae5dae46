/*
 * Packs and unpacks 16- and 32-bit values as big-endian byte arrays, and turns any serializable
 * object into bytes and back through Java object streams; the two groups share no state and every
 * method is static.
 */
package ValdaTor.Driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Byte conversions for the firmware data record. toShort/toInt/toByta use big-endian order (the
 * callers swap the device's bytes first); getBytes/getObject are Java serialization.
 */
public class DataConversion {
	public static final int byteLength = 1;
	public static final int shortLength = 2;
	public static final int intLength = 4;
	public static final int floatLength = 4;

	public static short toShort(byte[] data) {
		// Each byte is masked with 0xFF before shifting, so a negative byte such as 0xFF adds 255
		// rather than -1; {0x12, 0x34} gives 0x1234.
		return (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
	}

	public static int toInt(byte[] data) {
		return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
	}

	public static byte[] toByta(short data) {
		return new byte[] { (byte) (data >> 8), (byte) data };
	}

	public static byte[] toByta(int data) {
		return new byte[] { (byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) data };
	}

	public static byte[] getBytes(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		// Closing flushes the object stream into bytes; reading the array before this could miss
		// data still buffered in the stream.
		out.close();
		return bytes.toByteArray();
	}

	public static Object getObject(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
