/*
 * Builds a hex serial string from a 16-byte reply. Trailing 0xFF bytes are trimmed, then the bytes
 * from index 4 up to the trimmed length are encoded; CpuID and MAC stay empty.
 */
package com.quatanex.btsdk;

class DeviceSerialNumber
{
    String SerialNumber= "";
    String CpuID = "";
    String MAC = "";

    protected DeviceSerialNumber(byte[] Data)
    {
        StringBuilder str = new StringBuilder();
        int len = 16;
        // The scan stops at index 1, so len is at least 1; Data must have 16 bytes.
        for(int s = 15;s>0;s--)
        {
            if((Data[s] & 0xFF) == 0xFF) len--;
            else break;
        }
        for(int s = 4;s<len;s++)
            str.append(String.format("%02x", Data[s] & 0xFF));

        SerialNumber = str.toString();
    }

    @Override
    public String toString() {
        return String.format("S/N: %s, CPU-ID: %s, MAC: %s", SerialNumber, CpuID, MAC);
    }
}
