/*
 * Opens a Bluetooth serial socket to a scanner and exchanges single-byte commands with it. Each
 * query writes its command, flushes, then reads a fixed-size reply from one shared input stream,
 * so calls on one connection must not overlap. isBlueFin filters bonded devices by name before a
 * connection is made, and close ends the link without reporting errors.
 */
package com.pelnenor.devices.fscanners.bluefin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * Serial (RFCOMM channel 1) link to a bonded BlueFin scanner, found by its Bluetooth name. The
 * scanner answers one-byte requests: 'P' with one byte (non-zero while a finger is on the sensor),
 * 'C' with the 256 x 360 gray image, 'S' with the 32-bit big-endian serial number.
 */
final class BlueFinConnection {
	private final BluetoothSocket socket;
	private final DataInputStream in;
	private final OutputStream out;

	static boolean isBlueFin(BluetoothDevice device) {
		String name = device.getName();
		return name != null && name.startsWith("BlueFin");
	}

	BlueFinConnection(BluetoothDevice device) throws IOException, IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		// createRfcommSocket is looked up by reflection and called with channel 1; lookup or
		// invocation failures surface as the reflection exceptions the constructor declares.
		socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);
		// connect blocks until the link is up or throws IOException; the streams are taken only
		// after it succeeds.
		socket.connect();
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	private DataInputStream request(char command) throws IOException {
		out.write(command);
		// The flush sends the command at once, because the reply is read straight afterwards.
		out.flush();
		return in;
	}

	boolean isFingerprintPresent() throws IOException {
		return request('P').readByte() != 0;
	}

	void capture(byte[] image) throws IOException {
		// readFully blocks until image is full and throws EOFException if the link ends first, so
		// the array must be exactly the size of the reply.
		request('C').readFully(image);
	}

	int getSerialNumber() throws IOException {
		// readInt consumes four bytes, most significant first.
		return request('S').readInt();
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// the link is gone either way
		}
	}
}
