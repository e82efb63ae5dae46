/*
 * Converts command blocks to and from the little-endian layout exchanged with the device. The
 * layout is a 4-byte magic, a 4-byte length, a 2-byte command, a 2-byte status and 76 data bytes,
 * 88 in total. Both directions work from offset 0 of the DataBuffer's array, which needs at least
 * 88 bytes. ParamBuffer separately packs a short parameter record.
 */
package com.sollano.device;

import com.peltanex.driver.DataBuffer;
import com.peltanex.driver.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandBlockCodec {

	public static class ParamBuffer {
		Integer channel;
		Integer opcode;
		Integer subOpcode;
		Integer param;
		Integer extra;

		/**
		 * Writes channel and opcode as single bytes. Then it writes either subOpcode followed by
		 * param as a 4-byte int, or param alone as one byte, and finally extra when sendExtra is
		 * set. The byte count returned is 3 without subOpcode or 7 with it, plus 1 for extra. Any
		 * field read here must have been set, or unboxing throws NullPointerException.
		 */
		public int serialize(byte[] dataBuff, boolean sendExtra) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(dataBuff);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(channel.byteValue());
			byteBuffer.put(opcode.byteValue());
			if (subOpcode != null) {
				byteBuffer.put(subOpcode.byteValue());
				byteBuffer.putInt(param.intValue());
			} else
				byteBuffer.put(param.byteValue());
			if (sendExtra)
				byteBuffer.put(extra.byteValue());
			return byteBuffer.position();
		}

		public void setChannel(byte channel) {
			this.channel = (int) channel;
		}

		public void setOpcode(byte opcode) {
			this.opcode = (int) opcode;
		}

		public void setSubOpcode(byte subOpcode) {
			this.subOpcode = (int) subOpcode;
		}

		/**
		 * Setters widen the signed byte, so (byte) 0x80 is stored as -128; with a subOpcode it
		 * serializes as 80 FF FF FF.
		 */
		public void setParam(byte param) {
			this.param = (int) param;
		}

		public void setExtra(byte extra) {
			this.extra = (int) extra;
		}

	}

	public static void writeCommandBlock(CommandBlock block, DataBuffer out) {
		Logger.logWithMask("-->fillDataFromCommandBlk", 2);
		ByteBuffer dataBuff = ByteBuffer.wrap(out.data);
		dataBuff.order(ByteOrder.LITTLE_ENDIAN);
		dataBuff.putInt(block.header.magic);
		dataBuff.putInt(block.header.length);
		dataBuff.putShort(block.command);
		dataBuff.putShort(block.status);
		dataBuff.put(block.data, 0, 76);
		Logger.logWithMask("<--fillDataFromCommandBlk", 2);
	}

	public static void readCommandBlock(CommandBlock block, DataBuffer in) {
		Logger.logWithMask("-->fillDataFromUsbDataObject", 2);
		ByteBuffer dataBuff = ByteBuffer.wrap(in.data);
		dataBuff.order(ByteOrder.LITTLE_ENDIAN);
		block.header.magic = dataBuff.getInt();
		block.header.length = dataBuff.getInt();
		block.command = dataBuff.getShort();
		block.status = dataBuff.getShort();
		// Position is 12 after the four header reads, so the 76 bytes following the header are
		// copied.
		System.arraycopy(dataBuff.array(), dataBuff.position(), block.data, 0,
				76);
		Logger.logWithMask("<--fillDataFromUsbDataObject", 2);
	}

	public static class CommandHeader {
		int magic;
		int length;
	}

	public static class CommandBlock {
		CommandHeader header;
		byte[] data;
		short command;
		short status;

		public CommandBlock() {
			data = new byte[76];
			header = new CommandHeader();
			header.length = 0;
			header.magic = 0;
			this.command = 0;
			this.status = 0;
		}
	}

}
