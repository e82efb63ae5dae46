/*
 * Decodes the raw device-properties reply into public fields: version bytes, timeouts, a list of
 * up to 16 Bluetooth entries, auto-connect-back settings, flags, battery readings and charge
 * cycles. Multi-byte values are read little-endian, least significant byte first. Small helpers
 * map state bytes to enums and bytes to hex strings.
 */
package com.quatanex.btsdk;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The manufacturer, USB serial, release number, VID and PID come from initializers and are never
 * set by the constructor.
 */
public class DeviceProperties
{
    /**
     * Manufacturer string: is the character valued string which specifies the manufacturer of devices
     */
    public String manufacturerString           = "EXAMPLE SENSOR CORP";

    /**
     * usbSerialNumber string
     */
    public String usbSerialNumber              = "0106D2013T";

    public int deviceReleaseNumber             = 2;

    public int deviceVID                       = 0xdae5;
    public int devicePID                       = 0x29bb;


    /**
     * ProductID
     */
    public byte ProductID;
    /**
     * Product serial number
     */
    public String ProductSerialNumber;
    /**
     * MAC_Address
     */
    public String MAC_Address;

    /**
     * Device Software version
     */
    public byte DeviceVersion0=0;/// MAJOR VERSION
    public byte DeviceVersion1=0;/// MINOR VERSION


    /**
     * Bootloader version
     */

    public byte BootloaderVersion0=0;
    public byte BootloaderVersion1=0;

    /**
     * DeviceIdleTimeOutSec
     */
    public int DeviceIdleTimeOutSec=0;

    /**
     * Filled from bytes 11 and 12 as a 16-bit little-endian value.
     */
    public int DeviceConnectedTimeout=0;
    public int BatteryCutOff_Percentage =0;

    /**
     * Inner, non-static class; the constructor builds one per valid 7-byte frequent-list entry.
     */
    public class FrequentBTList_Item
    {
        public String MAC_Address;
        public boolean enabled;
        public BTProtocol devType;
    }
    /**
     * The codes match the low nibble of an entry's flag byte: 1 is Apple, 2 is SPP, and any other
     * value maps to NA.
     */
    public enum BTProtocol{
        Apple(0x01),SPP(0x02),NA(0x03);
        public final int _protocol;
        BTProtocol(int value) {
            this._protocol = value;
        }
    };
    /**
     * Chosen from byte 204 by FillbatteryState.
     */
    public enum SMUFS_BATERRYSTATES
    {
        BATTERY_CHARGING(0x01),BATTERY_DISCHARGING(0x02),BATTERY_LOW(0x03),BATTERY_CRITICALLOW(0x04),BATTERY_IDLE(0x05),BATTERY_UNKNOWN(0x06);
        public final int _batstate;
        SMUFS_BATERRYSTATES(int value)
        {
            this._batstate = value;
        }
    }

    /**
     * Chosen from byte 205 by FillPowerSource.
     */
    public enum SMUFS_PWRSOURCES
    {
        SMUFS_BATTERY(0x01),SMUFS_USB_SRC(0x02),SMUFS_EXTPWR(0x03),SMUFS_PWR_UNKNOWN(0x04);
        public final int _pwrsrc;
        SMUFS_PWRSOURCES(int value)
        {
            this._pwrsrc = value;
        }
    }
    /**
     * Stays null when the constructor gets null data; otherwise it holds 0 to 16 items.
     */
    List<FrequentBTList_Item> FrequentBTList;

    public boolean AutoConnectBackFeature;
    public int AutoConnectBackAttemptCount;
    public int AutoConnectBackFrequency;

    public BTProtocol connectbackDeviceType;
    public String Current_ConnectBack_MAC_Address;

    public boolean isSensorPowered;
    public boolean MAC_AccessControlEnabled;

    public boolean IsCharging;
    public boolean ConnectionPasswordEnabled;

    public float stateOfCharge;
    public int Voltage;
    public int Current;
    public float Temperature;
    public int AbsoluteRemainingChargeValue;
    public int RemTime;
    public SMUFS_BATERRYSTATES batteryState;
    public SMUFS_PWRSOURCES powerSource;

    public int CompletedChargeCycles;
    public int IncompleteChargeCycles;

    /**
     * With null data the constructor returns at once and leaves the fields at their defaults.
     * Otherwise Data must hold at least 207 bytes, because the highest index read is 206.
     */
    protected DeviceProperties(byte[] Data)
    {
        if(Data==null)
            return;

        //NOW LETS FILL THINGS
        ProductID = (byte)(Data[3] & 0xFF);


        // The serial is the 16 bytes at offsets 187 to 202, trimmed and shortened by _GetDeviceSN.
        byte[] sSerialNumber = new byte[16];
        for (int r = 0; r < sSerialNumber.length; r++)
            sSerialNumber[r] = Data[187+r];
        //copy byte from 187 to 203
        ProductSerialNumber = _GetDeviceSN(sSerialNumber);

        //MAC , 41 - 46
        byte[] sMAC_Address = new byte[6];
        // The MAC comes from bytes 41 to 46 and is formatted as 12 hex digits with no separators.
        for (int r = 0; r < sMAC_Address.length; r++)
            sMAC_Address[r] = Data[41 + r];
        //copy byte from 41 to 47
        MAC_Address = _GetDeviceMACAddr(sMAC_Address);


        // The higher byte (6, then 8) fills the "0" field and the lower byte (5, then 7) fills the
        // "1" field.
        DeviceVersion0 = (byte)(Data[6] & 0xFF);
        DeviceVersion1 = (byte)(Data[5] & 0xFF);
        BootloaderVersion0 = (byte)(Data[8] & 0xFF);
        BootloaderVersion1 = (byte)(Data[7] & 0xFF);
        // Little-endian 16-bit value: Data[9]=0x2C and Data[10]=0x01 give 0x012C = 300.
        DeviceIdleTimeOutSec = ((Data[10] & 0xFF) << 8) + (Data[9] & 0xFF);

        DeviceConnectedTimeout = ((Data[12] & 0xFF) << 8) + (Data[11] & 0xFF);

        // Byte 13 is read unsigned, giving 0 to 255.
        BatteryCutOff_Percentage = (Data[13] & 0xFF) ;

        FrequentBTList = new ArrayList<FrequentBTList_Item>();
        // Sixteen 7-byte entries start at offset 47, each a flag byte followed by six MAC bytes;
        // the last entry ends at byte 158. The loop stops at the first entry whose MAC fails
        // _isValidMAC, so any entries after it are not read.
        for(int index = 0;index < 16;index++)
        {
            // For example, index 2 gives a flag at 61 and MAC bytes 62 to 67.
            int beg = 40+7+index*7;

            byte FilledByte = Data[beg];
            byte[] mac_addr_bytes = new byte[6];
            for (int r=1;r<=mac_addr_bytes.length;r++)
                mac_addr_bytes[r-1] = Data[beg+r];

            if(!_isValidMAC(mac_addr_bytes)) break;
            FrequentBTList_Item item = new FrequentBTList_Item();

            item.MAC_Address = _GetDeviceMACAddr(mac_addr_bytes);
            // A high nibble of exactly 1 sets enabled; flag 0x12 gives enabled true and devType
            // SPP.
            if((   (FilledByte & 0xF0) >> 4) == 0x01)
                item.enabled = true;
            else
                item.enabled = false;

            if(   (FilledByte & 0x0F) == 0x01)
                item.devType = BTProtocol.Apple;
            else {
                if( (FilledByte & 0x0F) == 0x02)
                    item.devType = BTProtocol.SPP;
                else
                    item.devType = BTProtocol.NA;
            }

            FrequentBTList.add(item);
        }

        // Only the exact value 0x01 turns the feature on; any other byte value turns it off.
        if((Data[31]&0xFF)==0x01)
            AutoConnectBackFeature = true;
        else
            AutoConnectBackFeature = false;

        // The attempt count comes from byte 161 and the frequency from byte 203, both unsigned.
        AutoConnectBackAttemptCount = Data[161]&0xFF;
        AutoConnectBackFrequency =  Data[203]&0xFF;
        //we are getting Default Value = 0xFF

        if(AutoConnectBackAttemptCount==0xFF) AutoConnectBackAttemptCount = 0x05;
        // A raw 0xFF is replaced with 5 attempts and a frequency of 3.
        if(AutoConnectBackFrequency==0xFF) AutoConnectBackFrequency = 0x03;

        if(AutoConnectBackFeature==false){
            Current_ConnectBack_MAC_Address = "NA";
            connectbackDeviceType = BTProtocol.NA;
        }

        // The cast to byte makes raw values 0x80 to 0xFF negative, so they fail the >= 0 check and
        // give "NA". With three entries, a value of 2 selects the third entry.
        byte Current_ConnectBack_MAC_AddressIndex = (byte)(Data[162]&0xFF);


        if((Current_ConnectBack_MAC_AddressIndex>=0)&&(Current_ConnectBack_MAC_AddressIndex<FrequentBTList.size())) {
            Current_ConnectBack_MAC_Address = FrequentBTList.get((int) Current_ConnectBack_MAC_AddressIndex).MAC_Address;
            connectbackDeviceType = FrequentBTList.get(Current_ConnectBack_MAC_AddressIndex).devType;
        }
        else
        {
            Current_ConnectBack_MAC_Address = "NA";
            connectbackDeviceType = BTProtocol.NA;
        }

        // Byte 40 sits just before the frequent list; only 0x01 counts as powered.
        if((Data[40] & 0xFF)==0x01)
            isSensorPowered = true;
        else
            isSensorPowered = false;

        if ((Data[14] & 0xFF) == 0x01)
            MAC_AccessControlEnabled = true;
        else
            MAC_AccessControlEnabled = false;

        if((Data[206]&0xFF)==0x01)
            ConnectionPasswordEnabled = true;
        else
            ConnectionPasswordEnabled = false;

        // Six consecutive 32-bit little-endian values fill bytes 163 to 186, four bytes each.
        int ChargeTillNow = ((Data[166] & 0xFF) << 24) + ((Data[165] & 0xFF) << 16) + ((Data[164] & 0xFF) << 8) + (Data[163] & 0xFF);   //Stateof charge
        int BatteryVoltage = ((Data[170] & 0xFF) << 24) + ((Data[169] & 0xFF) << 16) + ((Data[168] & 0xFF) << 8) + (Data[167] & 0xFF);   //Voltage
        int BatteryCurrent = ((Data[174] & 0xFF) << 24) + ((Data[173] & 0xFF) << 16) + ((Data[172] & 0xFF) << 8) + (Data[171] & 0xFF);   //Current
        int BatteryTemperature = ((Data[178] & 0xFF) << 24) + ((Data[177] & 0xFF) << 16) + ((Data[176] & 0xFF) << 8) + (Data[175] & 0xFF);   //Temperature
        int AbsoluteRem = ((Data[182] & 0xFF) << 24) + ((Data[181] & 0xFF) << 16) + ((Data[180] & 0xFF) << 8) + (Data[179] & 0xFF);   //AbsoluteRemainingChargeValue
        int TimeRemaining = ((Data[186] & 0xFF) << 24) + ((Data[185] & 0xFF) << 16) + ((Data[184] & 0xFF) << 8) + (Data[183] & 0xFF);   //Remaining Time
        // The charge is stored in tenths: 875 becomes 87.5.
        stateOfCharge = ChargeTillNow / 10.0f;
        Voltage = BatteryVoltage;
        Current = BatteryCurrent;
        // Integer division happens before the float conversion, so 253 becomes 25.0, not 25.3.
        Temperature = BatteryTemperature / 10;
        AbsoluteRemainingChargeValue = AbsoluteRem;
        RemTime = TimeRemaining;

        batteryState = FillbatteryState((byte) (Data[204] & 0xFF));
        powerSource = FillPowerSource((byte) (Data[205] & 0xFF));

        // The completed count comes from bytes 32 to 35 and the incomplete count from bytes 36 to
        // 39, both little-endian.
        CompletedChargeCycles =    ((Data[35] & 0xFF) << 24) + ((Data[34] & 0xFF) << 16) + ((Data[33] & 0xFF) << 8) + (Data[32] & 0xFF);
        IncompleteChargeCycles =  ((Data[39] & 0xFF) << 24) + ((Data[38] & 0xFF) << 16) + ((Data[37] & 0xFF) << 8) + (Data[36] & 0xFF);

    }

    /**
     * Used only to add the full stack trace to the log line in _GetDeviceSN.
     */
    private static String getStackTraceString(Exception exc) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        exc.printStackTrace(printWriter);
        return writer.toString();
    }
    /**
     * Any byte other than 1 to 3, including 0x04, maps to SMUFS_PWR_UNKNOWN.
     */
    SMUFS_PWRSOURCES FillPowerSource(byte val)
    {
        switch(val)
        {
            case 0x01:return SMUFS_PWRSOURCES.SMUFS_BATTERY;
            case 0x02:return SMUFS_PWRSOURCES.SMUFS_USB_SRC;
            case 0x03:return SMUFS_PWRSOURCES.SMUFS_EXTPWR;
            default:return SMUFS_PWRSOURCES.SMUFS_PWR_UNKNOWN;
        }
    };
    /**
     * Any byte other than 1 to 5 maps to BATTERY_UNKNOWN.
     */
    SMUFS_BATERRYSTATES FillbatteryState(byte val)
    {
        //switch state
        switch(val)
        {
            case 0x01: return SMUFS_BATERRYSTATES.BATTERY_CHARGING;
            case 0x02: return SMUFS_BATERRYSTATES.BATTERY_DISCHARGING;
            case 0x03: return SMUFS_BATERRYSTATES.BATTERY_LOW;
            case 0x04: return SMUFS_BATERRYSTATES.BATTERY_CRITICALLOW;
            case 0x05: return SMUFS_BATERRYSTATES.BATTERY_IDLE;
            default:return SMUFS_BATERRYSTATES.BATTERY_UNKNOWN;
        }
    }
    /**
     * Gives "" for null. Otherwise it reads exactly six bytes into 12 lower-case hex digits with
     * no colons.
     */
    String _GetDeviceMACAddr(byte[] macBytes)
    {

        if(macBytes==null) return "";

        StringBuilder str = new StringBuilder();
        for(int s= 0;s<6;s++)
            str.append(String.format("%02x", macBytes[s] & 0xFF));
        return str.toString();
    }
    /**
     * Trailing 0xFF bytes are dropped, the rest is hex-encoded, and the first 8 hex digits (4
     * bytes) are removed. For example, 01 02 03 04 AA BB CC DD followed by eight 0xFF gives
     * "01020304aabbccdd" and then "aabbccdd". If all 16 bytes are 0xFF the result is "".
     */
    String _GetDeviceSN(byte sNumber[]) {
        int len = 0;
        int num = 16;
        byte[] num2 = new byte[num];
        StringBuilder str = new StringBuilder();

        try
        {
            // strip trailing 0xFF padding
            for (int i = num - 1; i >= 0; i--)
            {
                if ((sNumber[i] & 0xFF) == 0xFF)
                {
                    num--;
                    continue;
                }
                break;
            }

            len = num;
            num2 = new byte[len];

            System.arraycopy(sNumber, 0x00, num2, 0, len);

            for (int j = 0; j < len; j++)
                str.append(String.format("%02x", num2[j] & 0xFF));

            String val = str.toString();

            // Strings of 8 hex digits or fewer are returned whole, not cut.
            if (val.length() <= 8)
                return val;
            else
                return val.substring(8);
        }
        catch (Exception exc)
        {
            SmufsLog.d("Device Properties", "_GetDeviceSN : in exception ,  " + exc.getMessage() + "\n" + getStackTraceString(exc));
            return "";
        }
    }
    /**
     * The result is an OR over all six bytes, so it is true if any one byte is neither 0x00 nor
     * 0xFF. For example, 00 00 00 00 00 01 gives true, while six 0xFF bytes give false.
     */
    boolean _isValidMAC(byte[] Arr)
    {
        boolean isValidDeviceMACAddr = false;
        for (int x = 0; x < 6; x++)
        {
            if ((Arr[x] & 0xFF) == 0x00 || (Arr[x] & 0xFF) == 0xFF)
                isValidDeviceMACAddr |= false;
            else
                isValidDeviceMACAddr |= true;
        }
        return isValidDeviceMACAddr;
    }




};
