package com.quatanex.btsdk;

/**
 *  Class Contains methods which  gives the packet information sent by device
 *
 */
class DataPacket {

    /**
     * Method to validate Response
     * * @param ResponseCmd
     *        response command
     * Output:
     *        true or false depending upon the response code
     */
    protected static boolean IsValidResponse(Byte ResponseCmd) {
        boolean IsValidRes = false;

        // ResponseCmd is unboxed for each comparison, so a null throws NullPointerException.
        // Command codes such as SMUFS_OPENSESSION are not responses and are rejected.
        if ((ResponseCmd == Constants.SMUFS_GET_DEVICE_PROPERTIES_RESPONSE) ||
                (ResponseCmd == Constants.SMUFS_ERROR_PACKET) ||
                (ResponseCmd == Constants.SMUFS_GRABIMAGE_RESPONSE_FD) ||
                (ResponseCmd == Constants.SMUFS_GRABIMAGE_RESPONSE_P1) ||
                (ResponseCmd == Constants.SMUFS_GRABIMAGE_RESPONSE_P2) ||
                (ResponseCmd == Constants.SMUFS_GRABIMAGE_RESPONSE_P3) ||
                (ResponseCmd == Constants.SMUFS_GRABIMAGE_RESPONSE_P4) ||
                (ResponseCmd == Constants.SMUFS_GRABIMAGE_RESPONSE) ||
                (ResponseCmd == Constants.SMUFS_OPENSESSION_RESPONSE)) {

            IsValidRes = true;
        }


        return IsValidRes;
    }

    /**
     * Method to extract Command
     * @param cmd
     *          command byte
     * Output:
     *       command
     */
    private static byte PACKET_CMD(byte cmd) {
        byte cmdByte = 0;


        // Masking with 0xff and casting back to byte gives the same byte, so the command is passed
        // through unchanged.
        cmdByte = (byte) (cmd & 0xff);

        return cmdByte;
    }

    /**
     * Method to validate and store the response packet coming from device
     * @param dBuffer
     *        buffer where the bytes are stored
     * @param SeqNo
     *        Sequence Number
     * Output:
     *       Returns packet
     */
    protected  static Packet getPacket(DataBuffer dBuffer, byte SeqNo) {
        byte[] pHeader = null;

        // Nothing is parsed until the full 16-byte header is buffered.
        if (!dBuffer.hasData() || dBuffer.getPosition() < Constants.SMUFS_PACKET_HEADER_SIZE_WITHOUTCRC) {
            return null;
        }

        pHeader = dBuffer.peek(Constants.SMUFS_PACKET_HEADER_SIZE_WITHOUTCRC);

        // Byte 0 holds the command and byte 1 holds the sequence number.
        byte command = PACKET_CMD(pHeader[0]);
        byte SeqNum = pHeader[1];

        // A wrong sequence number or an unknown command discards everything buffered, not only
        // this packet.
        if (SeqNum != SeqNo) {
            dBuffer.reset();
            return null;
        }

        if (!IsValidResponse(command)) {
            dBuffer.reset();
            return null;
        }

        //
        // Verify if full packet is present
        //
        int totalLength = ((pHeader[7] & 0xFF) << 24) + ((pHeader[6] & 0xFF) << 16) + ((pHeader[5] & 0xFF) << 8) + (pHeader[4] & 0xFF);
        // Like totalLength in bytes 4 to 7, these fields are little-endian: bytes 8 to 11 hold the
        // data length and 12 to 15 the session id. For example, 0x14 0x01 0x00 0x00 gives 0x114 =
        // 276.
        int realDataLen = ((pHeader[11] & 0xFF) << 24) + ((pHeader[10] & 0xFF) << 16) + ((pHeader[9] & 0xFF) << 8) + (pHeader[8] & 0xFF);
        int sessionId = ((pHeader[15] & 0xFF) << 24) + ((pHeader[14] & 0xFF) << 16) + ((pHeader[13] & 0xFF) << 8) + (pHeader[12] & 0xFF);

        // An incomplete packet stays buffered, and null is returned so a later call can finish it.
        // A totalLength below 16 also returns null, and so does a high byte of 0x80 or more, which
        // makes the int negative.
        if (totalLength >= Constants.SMUFS_PACKET_HEADER_SIZE_WITHOUTCRC && totalLength <= dBuffer.getPosition()) {

            //
            // now we have full packet , take it out of the buffer
            //
            byte[] pBuffer = dBuffer.get(totalLength);

            //
            // extract crc value
            //
            Packet P = new Packet();
            P.command = command;
            P.SeqNo = SeqNum;
            P.totalLength = totalLength;
            P.realDataLen = realDataLen;
            P.SessionID = sessionId;

            if(P.realDataLen > 0) {
                // Data starts after the 20-byte header with CRC, so it must fit in totalLength -
                // 20; a totalLength of 276 allows 256 data bytes. The packet has already been
                // taken out of the buffer, so this null drops it.
                if (P.realDataLen > totalLength - Constants.SMUFS_PACKET_HEADER_SIZE_WITHCRC) {
                    SmufsLog.d("getPacket", ":: data length exceeds packet length, data length from device= " + P.realDataLen);
                    return null;
                }
                P.dataCRC = ((pBuffer[19] & 0xFF) << 24) +
                        ((pBuffer[18] & 0xFF) << 16) +
                        ((pBuffer[17] & 0xFF) << 8) +
                        (pBuffer[16] & 0xFF);

                P.dataCRC &= 0xFFFFFFFFL;

                if(P.dataCRC < 0) {
                    SmufsLog.d("getPacket", "::stupid java made crc - number = " + P.dataCRC);
                }
                P.data = new byte[P.realDataLen];
                System.arraycopy(pBuffer, 20, P.data, 0, P.realDataLen);

                // The CRC covers only the realDataLen data bytes, not the header. A mismatch also
                // drops a packet that was already removed from the buffer.
                long ComputedCRC = CRC.ComputeCRC(P.data);

                if(P.dataCRC != ComputedCRC) {
                    SmufsLog.d("getPacket", ":: crc does not matched, crc from device= " + P.dataCRC);
                    return null;
                }
            } else {
                // A realDataLen of zero or less gives a packet with no data. Its CRC bytes are not
                // read.
                P.dataCRC = 0;
                P.data = null;
            }

            return P;
        }

        return null;
    }

}
