/*
 * Wraps the Android USB host API for a single sensor. The manager, the selected device, the open
 * connection and the bulk endpoint are static fields, so every instance shares one device and one
 * connection. The expected order is setUsbManager, then setDevice, then fduUSBInitialize to open
 * and claim the device. After that, fduUSBControlMessage and fduUSBBulkRead move data, and
 * fduUSBCloseValdaTor releases the connection. Several methods do no work and just return 0.
 */
package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class SGUsbInterface
{
    private static final String TAG = "ValdaTor.Driver.SGUsbInterface";

    private static UsbManager mUsbManager;
    private static UsbEndpoint mEndpointBulk;
    private static UsbDevice mDevice;
    private static UsbDeviceConnection mConnection;

    /**
     * Timeouts in milliseconds, the unit the Android transfer calls take.
     */
    private static final int TIMEOUT_CTRL_MSG = 2000;
    private static final int TIMEOUT_BULK_MSG = 2000;

    public long fduUSBInitValdaTor()
    {
        return 0L;
    }

    /**
     * Closes and clears the shared connection if one exists; calling it again does nothing
     * further.
     */
    public void fduUSBCloseValdaTor()
    {
        SGLog.d(TAG, "fduUSBCloseValdaTor()");

        if (mConnection != null)
        {
            mConnection.close();
        }
        mConnection = null;
    }

    public long fduUSBOpenValdaTorDevice(int ProductID)
    {
        return 0L;
    }

    public long vidPIDIsValid()
    {
        return 0L;
    }

    /**
     * Sends one control transfer and logs the request and buffer as hex before and after it. The
     * result is reduced to 0 or 2: any count of 0 or more becomes 0 and a negative result becomes
     * 2, so callers never learn how many bytes moved. With no open connection, nothing is sent and
     * 0 is returned.
     */
    public synchronized long fduUSBControlMessage(int requestType, int request, int value, int index, byte[] datain, int length)
    {
        int dataLen = (datain != null) ? datain.length : 0;

        // Clamps the length to the buffer so the transfer stays inside it; a length of 30 with an
        // 18-byte buffer sends 18.
        if((datain != null) && (length > datain.length) )
        {
            length = datain.length;
        }

        StringBuilder sb = (datain != null) ? new StringBuilder(dataLen*2) : new StringBuilder("");
        if(datain != null)
        {
            for(byte b: datain){
                sb.append(String.format("%02x", b&0xff));
            }
        }
        SGLog.d(TAG, "fduUSBControlMessage() requestType["+Integer.toHexString(requestType)+"] request["+Integer.toHexString(request)+"] value["+Integer.toHexString(value)+"] index["+Integer.toHexString(index)+"]length["+Integer.toHexString(length)+"] data["+sb.toString()+"]");

        if (mConnection != null)
        {
            long result = mConnection.controlTransfer(requestType, request, value, index, datain, length, TIMEOUT_CTRL_MSG);
            sb = (datain != null) ? new StringBuilder(dataLen*2) : new StringBuilder("");
            if(datain != null)
            {
                for(byte b: datain){
                    sb.append(String.format("%02x", b&0xff));
                }
            }
            SGLog.d(TAG, "fduUSBControlMessage() return buffer["+sb.toString()+"]");
            SGLog.d(TAG, "sendControlCommand returned " + result + "\n" );

            if (result < 0)
            {
                SGLog.e(TAG, "fduUSBControlMessage() request failed");
                SGLog.e(TAG, "fduUSBControlMessage() requestType["+Integer.toHexString(requestType)+"] request["+Integer.toHexString(request)+"] value["+Integer.toHexString(value)+"] index["+Integer.toHexString(index)+"]length["+Integer.toHexString(length) +"]");
                return 2L;
            }
        }

        return 0L;
    }

    public long fduUSBResetEndpoint()
    {
        return 0L;
    }

    /**
     * Returns the raw byte count, or a negative value on failure, rather than the 0 or 2 codes of
     * the control path. fduUSBInitialize must have succeeded first, because the endpoint and
     * connection are used without null checks.
     */
    public long fduUSBBulkRead(int ReadSize, byte[] buffer)
    {
        SGLog.d(TAG, "fduUSBBulkRead() size[" + ReadSize + "] buffer length["+buffer.length+"]");
        SGLog.d(TAG, "mEndpointBulk.getMaxPacketSize() returned " + mEndpointBulk.getMaxPacketSize());

        long result = mConnection.bulkTransfer(mEndpointBulk, buffer, ReadSize, TIMEOUT_BULK_MSG);

        SGLog.d(TAG, "bulkTransfer returned " + result + "\n");

        if(result < 0) 
        {
            Log.e(TAG, "fduUSBBulkRead() request failed");
        }

        return result;
    }

    public long fduUSBBulkWrite(int size, int index, byte[] cmd)
    {
        return 0L;
    }

    /**
     * The selected device must have exactly one interface holding exactly one endpoint, and that
     * endpoint must be bulk; it is stored for fduUSBBulkRead. Permission for the device is
     * required. Returns 0 only after the interface is claimed, and 2 on every other path.
     */
    public long fduUSBInitialize()
    {
        long val = 0;
        int count = 0;
        UsbInterface intf = null;

        if (mDevice == null)
        {
            Log.e(TAG, "fduUSBInitialize() - mDevice is null");
            return 2L;
        }
        else if(mDevice.getInterfaceCount() != 1)
        {
            SGLog.e(TAG, "fduUSBInitialize() could not find interface");
            return 2L;
        }
        else
            intf = mDevice.getInterface(0);

        if(intf.getEndpointCount() != 1)
        {
            SGLog.e(TAG, "fduUSBInitialize() could not find endpoint");
            return 2L;
        }
        else if( intf.getEndpoint(0).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK )
           mEndpointBulk = intf.getEndpoint(0);
        else
        {
            SGLog.e(TAG, "fduUSBInitialize() endpoint is not bulk type.");
            return 2L;
        }

        if(mUsbManager.hasPermission(mDevice))
        {
            Log.d(TAG, "fduUSBInitialize() User has permission\n");
            // An existing connection is closed first, so only one connection is held at a time.
            if (mConnection != null)
                fduUSBCloseValdaTor();
            mConnection = mUsbManager.openDevice(mDevice);

            if(mConnection != null)
            {
                // Passing true asks Android to detach any kernel driver bound to the interface
                // before claiming it.
                val = mConnection.claimInterface(intf, true) ? 1 : 0;
                if(val == 1)
                {
                    if(mConnection != null && val == 1)
                        return 0L;
                    else
                    {
                        SGLog.e(TAG,"setDevice() open FAIL\n");
                        mConnection = null;
                    }
                } else
                {
                    SGLog.e(TAG,"fduUSBInitialize() Unable to claim Interface [" + count + "]\n");
                }
            } else
            {
                SGLog.e(TAG,"fduUSBInitialize() openDevice FAIL\n");
            }
        }
        else
        {
            SGLog.e(TAG, "fduUSBInitialize() User does not have permission\n");
        }

        return 2L;
    }

    public void setUsbManager(UsbManager usbman)
    {
        mUsbManager = usbman;
    }

    public UsbManager getUsbManager()
    {
        return mUsbManager;
    }

    public void setDevice(UsbDevice dev)
    {
        mDevice = dev;
    }

    public UsbDevice getDevice()
    {
        return mDevice;
    }

    public void setConnection(UsbDeviceConnection conn)
    {
        mConnection = conn;
    }

    public UsbDeviceConnection getConnection()
    {
        return mConnection;
    }
}
