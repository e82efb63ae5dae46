/*
 * Turns the first six bytes of a device reply into a lower-case, colon-separated hex MAC string,
 * or "unknown" when the data is null. toString adds a label in front of it.
 */
package com.quatanex.btsdk;

class DeviceMACAddress
{
    String MAC_Address;

    protected DeviceMACAddress(byte[] Data)
    {
        StringBuilder str = new StringBuilder();
        if (Data == null)
        {
            MAC_Address = "unknown";
            return;
        }

        // Data must hold at least six bytes; for example, 0A 1B 2C 3D 4E 5F becomes
        // "0a:1b:2c:3d:4e:5f".
        for (int s = 0; s < 6; s++)
        {
            if (s == 5)
                str.append(String.format("%02x", Data[s] & 0xFF));
            else
                str.append(String.format("%02x:", Data[s] & 0xFF));
        }

        MAC_Address = str.toString();
    }

    @Override
    public String toString() {
        return String.format("MAC Address: %s", MAC_Address);
    }
}
