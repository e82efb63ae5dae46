/*
 * Tests FingerImage's conversion between raw grayscale pixels and WSQ data, and drives
 * SmufsBTDevice against scanners simulated in the test. The scan test installs a SmufsBTDevice as
 * the static _instance through reflection and answers its requests by feeding m_reader_Buffer. The
 * connection tests bond a Robolectric Bluetooth device and run a far-end thread, bondedScanner,
 * which finds the device's current socket through the same static fields. Every simulated reply is
 * framed by packet. Tests that set _instance clear it again, so later tests start without a
 * device.
 */
package com.quatanex.btsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FingerImageTest {

	@Test
	public void wsqOfACapturedImageDecodesBackToTheImage() {
		// ridges on a white background, like a scanned finger
		byte[] pixels = new byte[256 * 360];
		for (int y = 0; y < 360; y++)
			for (int x = 0; x < 256; x++) {
				double r = Math.hypot(x - 128, y - 180);
				pixels[y * 256 + x] = (byte) (r > 110 ? 255 : 128 + 90 * Math.sin(r / 1.5));
			}
		FingerImage captured = new FingerImage();
		captured.putImage(pixels, 0, pixels.length);
		byte[] wsq = captured.getWSQImage();
		assertNotNull(wsq);
		// The WSQ data must be smaller than the 256 x 360 = 92160 raw bytes.
		assertTrue(wsq.length < pixels.length);

		FingerImage received = new FingerImage();
		received.putWSQImage(wsq, 0, wsq.length);
		assertTrue(received.isValidImage());
		// The decoded pixels must match the captured ones byte for byte, not just approximately.
		assertArrayEquals(pixels, received.getGrayScaleImageData());
	}

	@Test
	public void eachImageKeepsItsOwnPixels() {
		byte[] first = new byte[256 * 360];
		byte[] second = new byte[256 * 360];
		Arrays.fill(first, (byte) 40);
		Arrays.fill(second, (byte) 200);
		FingerImage firstImage = new FingerImage();
		firstImage.putImage(first, 0, first.length);
		FingerImage secondImage = new FingerImage();
		secondImage.putImage(second, 0, second.length);
		// The second image, filled with 200, must not change the first; this fails if the two
		// instances share one pixel buffer.
		assertArrayEquals(first, firstImage.getGrayScaleImageData());
	}

	@Test
	public void wsqDataBehindAnOffsetIsDecoded() {
		byte[] pixels = stripedPixels();
		FingerImage captured = new FingerImage();
		captured.putImage(pixels, 0, pixels.length);
		byte[] wsq = captured.getWSQImage();
		// The WSQ bytes start at index 4 of packet, after four leading zero bytes, and decoding is
		// given that offset.
		byte[] packet = new byte[4 + wsq.length];
		System.arraycopy(wsq, 0, packet, 4, wsq.length);

		FingerImage received = new FingerImage();
		received.putWSQImage(packet, 4, packet.length);
		assertTrue(received.isValidImage());
	}

	@Test
	public void dataThatIsNoWsqImageLeavesNoImage() {
		FingerImage received = new FingerImage();
		// Ten bytes with no WSQ structure must leave the image invalid instead of raising an
		// error.
		received.putWSQImage(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, 0, 10);
		assertFalse(received.isValidImage());
	}

	@Test
	public void aSynchronousScanWaitsForTheFingerThatTheFirstAttemptsMissed() throws Exception {
		byte[] pixels = stripedPixels();
		FingerImage placed = new FingerImage();
		placed.putImage(pixels, 0, pixels.length);
		byte[] wsq = placed.getWSQImage();

		// The constructor is private, so it is made accessible through reflection, and the device
		// is marked as connected without any Bluetooth link.
		Constructor<SmufsBTDevice> constructor = SmufsBTDevice.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		SmufsBTDevice device = constructor.newInstance();
		Field instance = deviceField("_instance");
		Field connected = deviceField("_isConnected");
		instance.set(null, device);
		connected.set(device, true);
		// the scanner over its Bluetooth link, answering each grab 50 ms later: the first three find
		// no finger on the sensor, the next one sends the image, as a status packet and four parts
		AtomicInteger grabs = new AtomicInteger();
		device.outStream = new DataOutputStream(new OutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public void write(byte[] request, int offset, int length) {
				// Only requests whose first byte is 21 get an answer; byte 1 carries the sequence
				// number that the reply echoes.
				if (request[offset] != 21)
					return;
				byte seq = request[offset + 1];
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				// Grabs 0, 1 and 2 get status 0x5A. The fourth gets status 49, then four parts
				// with commands 0x32 to 0x35 and sequence numbers seq+1 to seq+4. For a WSQ length
				// of 1000 the parts are bytes 0-250, 250-500, 500-750 and 750-1000.
				if (grabs.getAndIncrement() < 3) {
					answer.writeBytes(packet(0xFD, seq, new byte[] { 0x5A }));
				} else {
					answer.writeBytes(packet(0xFD, seq, new byte[] { 49 }));
					for (int part = 0; part < 4; part++)
						answer.writeBytes(packet(0x32 + part, seq + 1 + part,
								Arrays.copyOfRange(wsq, wsq.length * part / 4, wsq.length * (part + 1) / 4)));
				}
				byte[] bytes = answer.toByteArray();
				new Thread(() -> {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
					// Putting the bytes into m_reader_Buffer stands in for data that the device's
					// reading thread receives from the socket.
					device.m_reader_Buffer.put(bytes, bytes.length);
				}).start();
			}
		});
		try {
			FingerImage scanned = device.getFingerScan(false, 3000, null);
			assertEquals(FingerImage.ImageCaptureStatus.IMAGE_CAPTURED, scanned.capture_Status);
			assertArrayEquals(pixels, scanned.getGrayScaleImageData());
		} finally {
			// Clears the static singleton so the next test does not find this device.
			instance.set(null, null);
		}
	}

	@Test
	public void disconnectEndsTheHeartbeatThatWaitsForTheDevice() throws Exception {
		byte[] properties = new byte[256];
		properties[5] = 20;
		Thread scanner = bondedScanner(properties, new AtomicBoolean(), new AtomicInteger());
		try {
			SmufsBTDevice device = SmufsBTDevice.initialize("SCANNER", null, null);
			assertNotNull(device);
			// The device's heartBeatmonitor thread is read through reflection so the test can
			// watch its state.
			Thread beating = (Thread) deviceField("heartBeatmonitor").get(device);
			Thread disconnecting = new Thread(() -> device.disconnect(false));
			// a scan holds the device while the heartbeat wakes and waits for it, and disconnect is called
			synchronized (device) {
				// While this thread holds the device's monitor, the heartbeat reaches BLOCKED only
				// when it tries to lock the device.
				while (beating.getState() != Thread.State.BLOCKED)
					Thread.sleep(50);
				disconnecting.start();
				// Sleeping with the lock held makes disconnect run while the heartbeat is still
				// blocked behind it.
				Thread.sleep(500);
			}
			disconnecting.join(5000);
			assertFalse(disconnecting.isAlive());
			assertFalse(beating.isAlive());
		} finally {
			scanner.interrupt();
		}
	}

	@Test
	public void aConnectionWhosePropertiesNeverComeIsClosedAndReportedAsACommunicationError() throws Exception {
		Thread scanner = bondedScanner(null, new AtomicBoolean(), new AtomicInteger());
		try {
			// With properties null, request 17 is never answered. Initialize must return null and
			// report COMMUNICATION_ERROR, while the static instance remains with its reading
			// thread, input stream and socket cleared.
			assertNull(SmufsBTDevice.initialize("SCANNER", null, null));
			assertEquals(SmufsBTDevice.Connection_Errors.COMMUNICATION_ERROR, SmufsBTDevice.getConnectionError());
			SmufsBTDevice device = (SmufsBTDevice) deviceField("_instance").get(null);
			assertNull(device.readingThread);
			assertNull(device.inStream);
			assertNull(deviceField("_btSocket").get(device));
		} finally {
			scanner.interrupt();
		}
	}

	@Test
	public void aDroppedConnectionIsMadeAgainWithOneAttemptConfigured() throws Exception {
		byte[] properties = new byte[256];
		properties[5] = 20;
		properties[31] = 1; // connect back
		properties[161] = 1; // in one attempt
		AtomicBoolean silent = new AtomicBoolean();
		AtomicInteger connections = new AtomicInteger();
		Thread scanner = bondedScanner(properties, silent, connections);
		try {
			SmufsBTDevice device = SmufsBTDevice.initialize("SCANNER", null, null);
			assertNotNull(device);
			// A 200 packet timeout lets the unanswered alive requests fail fast once silent is
			// set. The loop then waits up to 100 x 100 ms for the second socket.
			device.defaultPacketTimeout = 200;
			silent.set(true);
			for (int i = 0; i < 100 && connections.get() < 2; i++)
				Thread.sleep(100);
			// Exactly two connections: the first and one reconnection.
			assertEquals(2, connections.get());
			assertTrue(device.isConnected());
			device.disconnect(false);
		} finally {
			scanner.interrupt();
		}
	}

	/**
	 * Bonds a scanner named SCANNER and runs its far end: on the socket that SmufsBTDevice connected last it
	 * answers the session, alive and (when properties is not null) property requests, none while silent is set,
	 * which a new connection clears; connections counts the sockets.
	 */
	private static Thread bondedScanner(byte[] properties, AtomicBoolean silent, AtomicInteger connections)
			throws Exception {
		// A bonded device named SCANNER at a fixed address is the one that initialize("SCANNER",
		// ...) is given by name.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(bonded).setName("SCANNER");
		shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
		Field instance = deviceField("_instance");
		Field socket = deviceField("_btSocket");
		// Clears any earlier singleton so the far end serves only the device created in this test.
		instance.set(null, null);
		Thread far = new Thread(() -> {
			BluetoothSocket served = null;
			byte[] request = new byte[16];
			try {
				while (true) {
					// The device's _btSocket is checked on every pass; a new socket counts as a
					// connection and clears silent.
					Object device = instance.get(null);
					Object current = device == null ? null : socket.get(device);
					if (current != null && current != served) {
						served = (BluetoothSocket) current;
						connections.incrementAndGet();
						silent.set(false);
					}
					// Requests are handled as fixed 16-byte blocks, so the loop waits every 10 ms
					// until a whole block is buffered.
					if (served == null || shadowOf(served).getOutputStreamSink().available() < 16) {
						Thread.sleep(10);
						continue;
					}
					shadowOf(served).getOutputStreamSink().read(request);
					// Request codes 8, 16 and 17 get replies with commands 0x50, 0xFD and 0x54;
					// silence, or code 17 without properties, gives no reply.
					byte[] answer = silent.get() ? null
							: request[0] == 8 ? packet(0x50, request[1], new byte[] { 1, 0, 0, 0 })
							: request[0] == 16 ? packet(0xFD, request[1], new byte[] { (byte) 0x90 })
							: request[0] == 17 && properties != null ? packet(0x54, request[1], properties) : null;
					if (answer != null) {
						// Bytes written to the input stream feeder become readable from the
						// socket's input stream on the device side.
						shadowOf(served).getInputStreamFeeder().write(answer);
						shadowOf(served).getInputStreamFeeder().flush();
					}
				}
			} catch (Exception e) {
				// interrupted at the end of the test
			}
		});
		far.start();
		return far;
	}

	/** SmufsBTDevice's field name, made accessible. */
	private static Field deviceField(String name) throws Exception {
		Field field = SmufsBTDevice.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A 256 x 360 finger image of dark and light stripes. */
	private static byte[] stripedPixels() {
		byte[] pixels = new byte[256 * 360];
		// Since the width is 256, i % 256 is the column: columns 0-127 are 60 and columns 128-255
		// are 220 in every row.
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (byte) (i % 256 < 128 ? 60 : 220);
		return pixels;
	}

	private static byte[] packet(int command, int seq, byte[] data) {
		// The header is 20 bytes. Byte 0 holds the command, byte 1 the sequence and byte 2 a 1.
		// Bytes 4-7 hold the total length, bytes 8-11 the data length and bytes 16-19 the CRC, all
		// little-endian. Bytes 3 and 12-15 stay zero; one data byte gives a total of 21, stored as
		// 21, 0, 0, 0.
		int total = 20 + data.length;
		byte[] packet = new byte[total];
		packet[0] = (byte) command;
		packet[1] = (byte) seq;
		packet[2] = 1;
		// The CRC covers only the data, and only its low 32 bits are written into the header.
		long crc = CRC.ComputeCRC(data);
		for (int i = 0; i < 4; i++) {
			packet[4 + i] = (byte) (total >> (8 * i));
			packet[8 + i] = (byte) (data.length >> (8 * i));
			packet[16 + i] = (byte) (crc >> (8 * i));
		}
		System.arraycopy(data, 0, packet, 20, data.length);
		return packet;
	}
}
