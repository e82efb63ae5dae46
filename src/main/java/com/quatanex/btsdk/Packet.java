/*
 * Builds the byte frames sent from host to sensor. Each frame starts with a 16-byte header:
 * command, rolling packet number, direction, parameter, total length, payload length and session
 * ID. When a payload array is given, four CRC bytes follow the header, and the payload itself
 * starts at offset 20. Every multi-byte field is written low byte first.
 */
package com.quatanex.btsdk;

class Packet {
	/**
	 * Shared by every CreatePacket call and incremented after each use, so it wraps from 127 to
	 * -128 and repeats after 256 packets.
	 */
	static byte    PacketNumber;

	byte                      command;
	byte                      SeqNo;
	int                       totalLength;
	int                       realDataLen;
	int 					  SessionID;
	byte []                   data;
	long                      dataCRC;

	protected static byte[] CreatePacket(byte command,int sessionID,byte[] data){
		int totalRequestBufferLength;
		int dataLen;
		if(data != null){
			dataLen = data.length;
			// The 16-byte header and four CRC bytes come before the payload; a 10-byte payload
			// gives a total of 30, written as 1E 00 00 00.
			totalRequestBufferLength = 20 + dataLen;
			
		}
		else{
			totalRequestBufferLength = 16 ;
			dataLen = 0;
			
		}
		
		int nIndex = 0;
		byte[] sendingByteArry = new byte[totalRequestBufferLength];
		
		//Create the Header
		
		/** COMMAND *************************************/
		sendingByteArry[nIndex] = command;
		nIndex++;
		sendingByteArry[nIndex] = (byte) (PacketNumber);
		PacketNumber++;
		
		nIndex++;
		sendingByteArry[nIndex] = 0; // Direction, Host->Sensor
		
		/** PARAMETER *************************************/
		nIndex++;
		sendingByteArry[nIndex] = 0x00;
		
		/***TotalLength****************************/
		nIndex++;
		sendingByteArry[nIndex] = (byte) (totalRequestBufferLength & 0xFF);;
		nIndex++;
		sendingByteArry[nIndex] = (byte) ((totalRequestBufferLength >> 8) & 0xFF);
		nIndex++;
		sendingByteArry[nIndex] = (byte) ((totalRequestBufferLength >> 16) & 0xFF);
		nIndex++;
		sendingByteArry[nIndex] = (byte) ((totalRequestBufferLength >> 24) & 0xFF);
		
		
		/***Real Data Length****************************/
		nIndex++;
		sendingByteArry[nIndex] =   (byte) (dataLen  & 0xFF) ;
		nIndex++;
		sendingByteArry[nIndex] =   (byte)((dataLen >> 8) & 0xFF);
		nIndex++;
		sendingByteArry[nIndex] =   (byte)((dataLen >> 16) & 0xFF);
		nIndex++;
		sendingByteArry[nIndex] =   (byte)((dataLen >> 24) & 0xFF);
		
		
		/***SessionID****************************/
		nIndex++;
		sendingByteArry[nIndex] =   (byte) (sessionID  & 0xFF) ;
		nIndex++;
		sendingByteArry[nIndex] =   (byte)((sessionID >> 8) & 0xFF);
		nIndex++;
		sendingByteArry[nIndex] =   (byte)((sessionID >> 16) & 0xFF);
		nIndex++;
		sendingByteArry[nIndex] =   (byte)((sessionID >> 24) & 0xFF);
								
		//Copy the data to request buffer
		if(dataLen > 0){
			long Crc = CRC.ComputeCRC(data);
			
			nIndex++;
			sendingByteArry[nIndex] =   (byte)(Crc  & 0xFF);;
			nIndex++;
			sendingByteArry[nIndex] =   (byte)((Crc >> 8) & 0xFF);
			nIndex++;
			sendingByteArry[nIndex] =   (byte)((Crc >> 16));
			nIndex++;
			sendingByteArry[nIndex] =   (byte)((Crc >> 24) & 0xFF);
			
			// Offset 20 is right after the header, which ends at index 15, and the CRC bytes at 16
			// to 19.
			System.arraycopy(data, 0, sendingByteArry, 20, data.length);
		}	
		
		return sendingByteArry;
	}
}
