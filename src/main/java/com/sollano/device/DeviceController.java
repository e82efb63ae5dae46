/*
 * Runs request/response exchanges with a USB device through a UsbDeviceController. Each exchange
 * sends an 88-byte command block built in txBlock, reads a status block into rxBlock, and may move
 * a payload in either direction. The three execute methods are synchronized on the instance, since
 * they share the tx and rx buffers. This class sets result 8 when a send or receive returns
 * negative, and 10 for a count or command mismatch. Other values come from the device status.
 */
package com.sollano.device;

import com.sollano.capture.CameraController;
import com.sollano.capture.CommandResult;
import com.peltanex.driver.DataBuffer;
import com.peltanex.driver.Logger;
import com.peltanex.driver.UsbDeviceController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceController {

	private int blockSize = 0;
	private byte tag = 0;
	/**
	 * Static, so all DeviceController instances share one driver, and each constructor call
	 * replaces it for all of them.
	 */
	private static UsbDeviceController driver = null;

	public DataBuffer txBuffer = null;
	public CommandBlockCodec.CommandBlock txBlock = null;

	public DataBuffer rxBuffer = null;
	public CommandBlockCodec.CommandBlock rxBlock = null;

	public int pollingLevel = 0;

	public DeviceController(UsbDeviceController usbObject) {
		driver = usbObject;
		// 0x58 is 88, the encoded block size, used as the buffer length. The backing arrays are
		// 0x68, or 104, bytes.
		blockSize = 0x58;
		// The tag starts as the driver's timeout seconds and precedes every command in
		// sendCommand; setTag replaces it.
		tag = driver.getTimeoutSeconds();
		txBuffer = new DataBuffer();
		txBuffer.data = new byte[0x68];
		txBuffer.length = blockSize;
		txBlock = new CommandBlockCodec.CommandBlock();
		rxBuffer = new DataBuffer();
		rxBuffer.data = new byte[0x68];
		rxBuffer.length = blockSize;
		rxBlock = new CommandBlockCodec.CommandBlock();
	}

	/**
	 * Sends one byte through driver ioctl code 16. Returns false only when the driver's code is
	 * negative.
	 */
	private boolean sendByte(byte data, int timeout) {
		int errorCode = 0;
		DataBuffer data2 = new DataBuffer();
		data2.data = new byte[1];
		data2.length = 1;
		data2.data[0] = data;
		errorCode = this.driver.ioctl2(16, data2, timeout);
		if (errorCode < 0)
			return false;
		return true;
	}

	/**
	 * Returns 0 without polling when pollingLevel is below CameraController.bufferSize.
	 * Otherwise polls up to 5 times, 5 ms apart; the result holds the last driver code, which can
	 * be 0 even if the device stayed busy.
	 */
	public CommandResult waitReady(int timeout) {
		CommandResult result = new CommandResult(0);
		int retries = 5;
		if (pollingLevel < CameraController.bufferSize)
			return result;
		DataBuffer byteHolder = new DataBuffer();
		byteHolder.data = new byte[1];
		byteHolder.length = 1;
		// Starting at 1 makes the loop run at least once.
		byteHolder.data[0] = 1;
		// poll until the device reports it is no longer busy
		while ((byteHolder.data[0] == 1) && (retries > 0)) {
			int errCode = driver.ioctl2(0xe0, byteHolder, timeout);
			result.setValue(errCode);
			// Both a 0 driver code and a 0 byte are needed to stop early; otherwise it sleeps 5 ms
			// and retries.
			if ((result.getValue() == 0) && (byteHolder.data[0] == 0))
				break;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			--retries;
		}

		return result;
	}

	/**
	 * The results of waitReady and sendByte are ignored. The command is encoded into txBuffer and
	 * sent. Result 8 means sendData returned negative; 10 means the count it returned differs from
	 * txBuffer.length.
	 */
	public CommandResult sendCommand(short command, int dataLength, int timeout) {
		int usbCounter = 0;
		CommandResult result = null;
		Logger.logWithMask("-->sendCommand", 2);
		result = new CommandResult();
		waitReady(timeout);
		sendByte(tag, timeout);
		// command block magic
		txBlock.header.magic = -1377947135;
		// The length counts 12 header bytes plus the payload, so dataLength 20 gives 32 and a full
		// 76-byte payload gives 88.
		txBlock.header.length = dataLength + 12;
		txBlock.command = command;
		txBlock.status = 0;
		CommandBlockCodec.writeCommandBlock(txBlock, txBuffer);
		if ((usbCounter = this.driver.sendData(txBuffer, timeout)) < 0) {
			result.setValue(8);
			return result;
		}

		// A short send still reaches the end and returns 10 rather than exiting early.
		if (txBuffer.length != usbCounter)
			result.setValue(10);

		Logger.logWithMask("<--sendCommand", 2);
		return result;
	}

	// sync command
	public synchronized CommandResult executeSimple(short command,
			int sendLength, int recLength, int timeout) {
		CommandResult result = null;
		Logger.logWithMask("-->executeSimple", 2);
		result = new CommandResult();
		// A sendCommand failure is returned as is; otherwise readStatus, checked against
		// recLength, supplies the result.
		result = sendCommand(command, sendLength, timeout);
		if (result.getValue() != 0)
			return result;
		result = readStatus(command, recLength, timeout);
		if (result.getValue() != 0)
			return result;
		Logger.logWithMask("<--executeSimple", 2);

		return result;
	}

	// sync command
	public synchronized CommandResult executeWithOutput(short command,
			int sendLength, int recLength, DataBuffer dout, int timeout) {
		CommandResult result = null;
		Logger.logWithMask("-->executeWithOutput", 2);
		result = new CommandResult();
		result = sendCommand(command, sendLength, timeout);
		if (result.getValue() != 0)
			return result;
		result = readStatus(command, recLength, timeout);
		// 12296 and 12295 are not fatal here: the payload is still received, and that status is
		// what the caller gets back.
		if ((result.getValue() != 0) && (result.getValue() != 12296)
				&& (result.getValue() != 12295)) {
			return result;
		}
		ByteBuffer byteHolder = ByteBuffer.wrap(rxBlock.data);
		byteHolder.order(ByteOrder.LITTLE_ENDIAN);
		// The first four reply data bytes, read little-endian, give the payload length. A zero or
		// negative length skips the receive.
		dout.length = byteHolder.getInt();
		if (dout.length > 0) {
			int usbCounter = this.driver.receiveData(dout, timeout);
			if (usbCounter < 0) {
				result.setValue(8);
				return result;
			}
		}
		Logger.logWithMask("<--executeWithOutput", 2);
		return result;
	}

	// sync command
	public synchronized CommandResult executeWithInputOutput(short command,
			int sendLength, int recLength, DataBuffer din, DataBuffer dout,
			int timeout) {
		CommandResult result = null;
		int usbCounter = 0;
		result = new CommandResult();
		result = sendCommand(command, sendLength, timeout);
		if (result.getValue() != 0)
			return result;
		// When there is input, an intermediate status checked with maxLength 0 must arrive before
		// din is sent. The final status is read afterwards either way.
		if (din.length > 0) {
			result = readStatus(command, 0, timeout);
			if (result.getValue() != 0)
				return result;
			if ((usbCounter = this.driver.sendData(din, timeout)) < 0) {
				result.setValue(8);
				return result;
			}
		}
		result = readStatus(command, recLength, timeout);
		if ((result.getValue() != 0) && (result.getValue() != 12296)
				&& (result.getValue() != 12295)) {
			return result;
		}
		ByteBuffer byteHolder = ByteBuffer.wrap(rxBlock.data);
		byteHolder.order(ByteOrder.LITTLE_ENDIAN);
		dout.length = byteHolder.getInt();
		if (dout.length > 0) {
			if ((usbCounter = this.driver.receiveData(dout, timeout)) < 0) {
				result.setValue(8);
				return result;
			}
		}
		return result;
	}

	public void setTag(byte tag) {
		this.tag = tag;
	}

	public void setCommandData(byte[] data, int size) {
		// Arrays longer than 76 bytes are ignored. size must fit within both data and the 76-byte
		// block, or System.arraycopy throws IndexOutOfBoundsException.
		if (data.length > 76)
			return;
		System.arraycopy(data, 0, txBlock.data, 0, size);
	}

	/**
	 * Returns the live txBlock array, so writes to it change the next command block sent.
	 */
	public byte[] getTxData() {
		return txBlock.data;
	}

	/**
	 * Receives into rxBuffer and decodes into rxBlock, overwriting the previous reply. Result is 8
	 * on receive failure, 10 if the reply carries a different command, and the reply status
	 * otherwise.
	 */
	public CommandResult readStatus(short command, int maxLength, int timeout) {
		int origPrevState = 0;
		CommandResult result = null;
		Logger.logWithMask("-->readStatus", 2);
		result = new CommandResult();
		if (this.driver.receiveData(rxBuffer, timeout) < 0) {
			result.setValue(8);
			return result;
		}

		origPrevState = rxBuffer.length;
		CommandBlockCodec.readCommandBlock(rxBlock, rxBuffer);
		if (rxBlock.command != command) {
			result.setValue(10);
			return result;
		}
		result.setValue(rxBlock.status);

		// Statuses other than 0, 12296 and 12295 are returned unchecked. Otherwise the reply must
		// announce room for maxLength, since header.length - 88 + 76 equals header.length minus
		// 12. A header length of 40 admits maxLength up to 28, and maxLength 32 yields 10.
		if (((result.getValue() != 0) && (result.getValue() != 12296) && (result.getValue() != 12295))
				|| (maxLength <= rxBlock.header.length - 88 + 76)) {
			Logger.logWithMask("<--readStatus", 2);
			return result;
		}
		result.setValue(10);
		return result;
	}

	/**
	 * waitReady skips polling entirely while this value is below CameraController.bufferSize.
	 */
	public void setPollingLevel(int pollingLevel) {
		this.pollingLevel = pollingLevel;
	}

	/**
	 * Copies size bytes from the last reply's data. A size over 76, a null buffer, or one shorter
	 * than size makes it return without copying.
	 */
	public void getRxData(byte[] ibuffer, int size) {
		if ((size > 76) || (ibuffer == null) || (ibuffer.length < size))
			return;
		System.arraycopy(rxBlock.data, 0, ibuffer, 0, size);
	}

}
