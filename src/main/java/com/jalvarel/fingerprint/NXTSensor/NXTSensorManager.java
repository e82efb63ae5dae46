/*
 * Drives a USB fingerprint sensor on Android. It finds the device by vendor and product id, asks
 * the user for USB permission, and once the permission broadcast reports a grant, claims interface
 * 0 and its bulk endpoints. Most commands build a little-endian request, write it to the bulk OUT
 * endpoint, read a fixed-size reply from the bulk IN endpoint, check the reply's second byte
 * against an expected value and wrap the bytes in a response object; sensor status alone comes
 * from a control transfer. The connection fields are shared state that the receiver sets
 * asynchronously, so commands should only be sent after connect() has led to a true connection
 * callback, and terminateConnection() releases that state. Capture can first poll touch info until
 * a finger appears, then collects data chunks into one image buffer.
 */
package com.jalvarel.fingerprint.NXTSensor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class NXTSensorManager {
    
	private static final String TAG = NXTSensorManager.class.getSimpleName();
    
	/**
	 * Milliseconds slept between finger checks in startCapture(int, ...), and also the step added
	 * to its wait counter.
	 */
	public static final int FINGER_PRESENT_POLL_RATE = 500;
	/**
	 * Timeout in milliseconds for every bulk and control transfer here, except the 2000 ms
	 * data-chunk reads in startCapture.
	 */
	public static final int REQUEST_TIMEOUT = 1000;
	/**
	 * Smallest positive finger wait that startCapture accepts; positive requests below it are
	 * raised to it.
	 */
	public static final int FINGER_AWAIT_DEFAULT_TIMEOUT = 1000;
    
	
	/**
	 * Action of the permission broadcast; the PendingIntent carries it and registerReceiver
	 * filters on it, so both must use this same value.
	 */
	private static final String ACTION_USB_PERMISSION = "com.jalvarel.fingerprint.USB_PERMISSION";
	
	// Request for scaled touch info
	private static final byte[] SCALED_TOUCH_INFO_MSG = new byte[8];
	static {
	    // Shared prebuilt request with the same eight-byte layout the ByteBuffer builders produce:
	    // bytes 4 to 7, read little-endian, give 8, the array's own length. getScaledTouchInfo
	    // sends this array on every call, so nothing may write into it.
	    SCALED_TOUCH_INFO_MSG[0] = (byte) 0x80;
	    SCALED_TOUCH_INFO_MSG[1] = 56;
	    SCALED_TOUCH_INFO_MSG[2] = 1;
	    SCALED_TOUCH_INFO_MSG[3] = 0;
	    SCALED_TOUCH_INFO_MSG[4] = 8;
	    SCALED_TOUCH_INFO_MSG[5] = 0;
	    SCALED_TOUCH_INFO_MSG[6] = 0;
	    SCALED_TOUCH_INFO_MSG[7] = 0;
	}
	
	// For soft-resetting the sensor
    private static final byte[] SENSOR_RESET_MSG = new byte[8];
    static {
        // Same layout as the touch request; softResetSensor sends it without reading any reply.
        SENSOR_RESET_MSG[0] = (byte) 0x80;
        SENSOR_RESET_MSG[1] = 10;
        SENSOR_RESET_MSG[2] = 2;
        SENSOR_RESET_MSG[3] = 0;
        SENSOR_RESET_MSG[4] = 8;
        SENSOR_RESET_MSG[5] = 0;
        SENSOR_RESET_MSG[6] = 0;
        SENSOR_RESET_MSG[7] = 0;
    }
	
    /**
     * Used for the USB service lookup, receiver registration and toasts; if it implements
     * SensorConnectionCallback it also receives connection results.
     */
    private Context mContext;
    private UsbManager mUsbManager;
    /**
     * mInterface, mConnection and the two endpoints are filled by connectToSensor and used by
     * every command. They stay null until a permission grant leads to a connection, so commands
     * sent earlier throw NullPointerException; only startCapture checks mConnected first.
     */
    private UsbInterface mInterface;
	private UsbDeviceConnection mConnection;
	/**
	 * Set by connect() from findFPSensorDevice; null when no matching device is attached.
	 */
	private UsbDevice mSensor;
	private UsbEndpoint mBulkOutEndpoint;
	private UsbEndpoint mBulkInEndpoint;
	/**
	 * Created in registerReceiver and handed to requestPermission, so registration has to come
	 * first.
	 */
	private PendingIntent mPermissionIntent;
	/**
	 * Written by the permission receiver and cleared by terminateConnection.
	 */
	private boolean mConnected;
	/**
	 * Kept at 0 or 1 by registerReceiver and unregReceiver, so the receiver is registered at most
	 * once and is unregistered only while registered.
	 */
	private byte mReceiversCount;
	private SensorConnectionCallback mConnCallback;
	
	
	public NXTSensorManager(Context ctx) {
		mContext = ctx;
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		// The callback can only be the Context itself; any other Context leaves it null, and
		// connection results then reach no one.
		mConnCallback = mContext instanceof SensorConnectionCallback
		        ? (SensorConnectionCallback)mContext : null;
	}
	@SuppressWarnings("unused")
    private NXTResponseAuth authenticateSensor(byte[] challenge) throws NXTException {
        byte[] response;
        
        if ((challenge == null) || (challenge.length != 8))
            throw new NXTException("AUTH_SENSOR: incorrect challenge parameter size");
        
        ByteBuffer ourMessage = ByteBuffer.allocate(16);
        
        ourMessage.order(ByteOrder.LITTLE_ENDIAN);
        
        ourMessage.put((byte)0x80);
        ourMessage.put((byte)23);
        ourMessage.put((byte)14);
        ourMessage.put((byte)0);
        ourMessage.putInt(16);
        ourMessage.put(challenge);
        
        if (mConnection.bulkTransfer(mBulkOutEndpoint, ourMessage.array(),
                ourMessage.array().length, REQUEST_TIMEOUT) < 0)
            throw new NXTException("Failed sending AUTH_SENSOR command");
        
        response = new byte[20];
        Arrays.fill(response, (byte) 0);
        
        if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                response.length, REQUEST_TIMEOUT) < 0)
            throw new NXTResponseException("No response to AUTH_SENSOR command");
        
        if (response[1] != 38)
            throw new NXTResponseException("SENSOR_AUTH response expected, instead got " +
                    Integer.toHexString(response[1] & 0xFF));
        
        return new NXTResponseAuth(response);
    }
	
	/**
	 * Builds a 20-byte request: eight header bytes, the user mode's ordinal padded to four bytes,
	 * then the eight-byte code. The reply must carry 32 as its second byte, the same value the
	 * other status-returning commands check.
	 */
	private NXTResponseGeneralAck authenticateUser(NXTSensorConstants.UserMode um, byte[] authCode) throws NXTException {
	    byte[] response;
	    
	    if ((authCode == null) || (authCode.length != 8))
	        throw new NXTException("AUTH_USER: incorrect authCode parameter size");
	    
	    ByteBuffer ourMessage = ByteBuffer.allocate(20);
	    
	    ourMessage.order(ByteOrder.LITTLE_ENDIAN);
	    
	    ourMessage.put((byte)0x80);
	    ourMessage.put((byte)25);
	    ourMessage.put((byte)13);
	    ourMessage.put((byte)0);
	    ourMessage.putInt(16);
	    // Sends the enum ordinal, so reordering the UserMode constants changes the byte the sensor
	    // receives.
	    ourMessage.put((byte)um.ordinal());
	    ourMessage.put((byte)0);
	    ourMessage.put((byte)0);
	    ourMessage.put((byte)0);
	    ourMessage.put(authCode);
	    
	    // bulkTransfer returns a negative value on failure. Only that case throws, so a write
	    // shorter than the message still counts as sent.
	    if (mConnection.bulkTransfer(mBulkOutEndpoint, ourMessage.array(),
	            ourMessage.array().length, REQUEST_TIMEOUT) < 0)
	        throw new NXTException("Failed sending AUTH_USER command");
	    
	    response = new byte[16];
        // Zero-filled so that any byte the sensor does not send reads as 0 when the response
        // object parses it.
        Arrays.fill(response, (byte) 0);
        
        if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                response.length, REQUEST_TIMEOUT) < 0)
            throw new NXTResponseException("No response to AUTH_USER command");
        
        // The second byte identifies the kind of reply; any other value is rejected before
        // parsing.
        if (response[1] != 32)
            throw new NXTResponseException("SENSOR_STATUS response expected, instead got " +
                    Integer.toHexString(response[1] & 0xFF));
        
	    return new NXTResponseGeneralAck(response);
	}
	
	/**
	 * Runs from the permission receiver once access is granted. It uses only interface 0 and
	 * returns true only when the device opens and that interface is claimed; a failed claim also
	 * shows a toast.
	 */
	private boolean connectToSensor() {
	    mInterface = mSensor.getInterface(0);
        
	    if (mInterface != null) {
                
            // When several bulk endpoints share a direction, the last one listed wins; a direction
            // with none keeps its earlier value, which is null on the first connection.
            for (int i = 0, n = mInterface.getEndpointCount(); i < n; i++) {
                UsbEndpoint point = mInterface.getEndpoint(i);
                
                if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
                    if (point.getDirection() == UsbConstants.USB_DIR_IN)
                        mBulkInEndpoint = point;
                    else
                        mBulkOutEndpoint = point;
            }
            
            // openDevice gives null when the device cannot be opened, and that path returns false
            // without a toast.
            mConnection = mUsbManager.openDevice(mSensor);
            
            if (mConnection != null) {
                // Passing true lets Android detach a kernel driver that holds the interface before
                // claiming it.
                boolean connected = mConnection.claimInterface(mInterface, true);
                
                if (!connected)
                    Toast.makeText(mContext, "Failed to establish FP Sensor connection", Toast.LENGTH_SHORT).show();
                
                return connected;
            } else
                return false;
        }
        return false;
	}
    
	/**
	 * Returns the first attached device whose vendor id matches and whose product id is one of the
	 * two accepted values, or null when none matches. With two matching devices, the map's
	 * iteration order decides which one is used.
	 */
	private UsbDevice findFPSensorDevice() {
	    for(UsbDevice device : mUsbManager.getDeviceList().values()) {
	        if (((device.getProductId() == 4112)|
	                (device.getProductId() == 8224))
	                &(device.getVendorId() == 10637))
	            return device;
	    }
	    
	    return null;
	}
	
	/**
	 * Maps the error byte of a status reply to text; startCapture uses it when ack.errors is
	 * nonzero. A value not listed, such as 19, yields "Unknown error code: 19".
	 */
	public static String getErrorDescription(int error) {
	    switch (error) {
	    case 0:
	        return "NO ERRORS OCCURED";
	    case 16:
	        return "Error in parameter fields";
	    case 17:
	        return "Data length error";
	    case 18:
	        return "Error in data field";
	    case 48:
	        return "Unknown command";
	    case 49:
	        return "Conditions of use are not satisfied";
	    case 50:
	        return "Communications error";
	    case 51:
	        return "Sensor H/W failure";
	    case 52:
	        return "DCA internal error";
	    case 53:
	        return "MCU internal error";
	    case 54:
	        return "MCU/FLASH internal error";
	    case 55:
	        return "User authentication error";
	    case 56:
	        return "Device is not calibrated or has failed";
	    default:
	        return new StringBuilder("Unknown error code: ")
	               .append(error).toString();
	    }
	}
	
	/**
	 * Names the codes that getSensorStatus returns. startCapture relies on 0 (IDLE) before a
	 * capture, 3 (CAPTURE READY) after the start request and 6 (FP DATA READY) before each data
	 * chunk.
	 */
	public static String getSensorStatusDescription(byte statusCode) {
	    switch (statusCode) {
	    case 0:
	        return "IDLE";
	    case 3:
	        return "CAPTURE READY";
	    case 4:
	        return "BUSY";
	    case 6:
	        return "FP DATA READY";
	    case 7:
	        return "AWAITING DATA";
	    default:
	        return "UNKNOWN";
	    }
	}
	
	/**
	 * Builds a 12-byte request whose last four bytes are the selector, the bulk length, the input
	 * pipe and a zero. The 16-byte reply must have 41 as its second byte, which
	 * runDeadPixelDiagnostic also expects.
	 */
	private NXTResponseDiagnostic runCommunicationDiagnostic(
	        byte bulkDataLength, byte inputPipe) throws NXTException {
	    
	    ByteBuffer ourMessage = ByteBuffer.allocate(12);
	    
        ourMessage.order(ByteOrder.LITTLE_ENDIAN);
        
        ourMessage.put((byte)0x80);
        ourMessage.put((byte)7);
        ourMessage.put((byte)5);
        ourMessage.put((byte)0);
        ourMessage.putInt(12);
        ourMessage.put((byte)0x03); // Communication diagnostic
        ourMessage.put(bulkDataLength);
        ourMessage.put(inputPipe);
        ourMessage.put((byte)0);
        
	    if (mConnection.bulkTransfer(mBulkOutEndpoint, ourMessage.array(),
	            ourMessage.array().length, REQUEST_TIMEOUT) < 0)
	        throw new NXTException("Failed sending DIAGNOSTIC command");

	    byte[] response = new byte[16];
        Arrays.fill(response, (byte) 0);
        
        if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                response.length, REQUEST_TIMEOUT) < 0)
            throw new NXTResponseException("No response to DIAGNOSTIC command");

        if (response[1] != 41)
            throw new NXTResponseException("DIAGNOSTIC response expected, instead got " +
                    Integer.toHexString(response[1] & 0xFF));
        
	    return new NXTResponseDiagnostic(response);
	}
	
	/**
	 * Same 12-byte layout and reply check as runCommunicationDiagnostic, carrying the dead-pixel
	 * selector, the count, the action flag as 1 or 0, and the pixel data.
	 */
	private NXTResponseDiagnostic runDeadPixelDiagnostic(byte deadPixelCount,
	        boolean pixelAction,
	        byte pixelData) throws NXTException {
	    
	    ByteBuffer ourMessage = ByteBuffer.allocate(12);
        
	    ourMessage.order(ByteOrder.LITTLE_ENDIAN);
        
	    ourMessage.put((byte)0x80);
	    ourMessage.put((byte)7);
	    ourMessage.put((byte)4);
	    ourMessage.put((byte)0);
	    ourMessage.putInt(12);
	    ourMessage.put((byte)0x02); // Dead pixel diagnostic
	    ourMessage.put(deadPixelCount);
	    ourMessage.put(pixelAction ? (byte)1 : (byte)0);
	    ourMessage.put(pixelData);
        
	    if (mConnection.bulkTransfer(mBulkOutEndpoint, ourMessage.array(),
	            ourMessage.array().length, REQUEST_TIMEOUT) < 0)
	        throw new NXTException("Failed sending DEAD PIXEL DIAGNOSTIC command");

	    // Give the sensor time to run the diagnostic
	    try {
            // Blocks the calling thread for seven seconds before reading the reply. An interrupt
            // is printed and swallowed, and the read then starts at once.
            TimeUnit.SECONDS.sleep(7);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
	    byte[] response = new byte[16];
        Arrays.fill(response, (byte) 0);
        
        if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                response.length, REQUEST_TIMEOUT) < 0)
            throw new NXTResponseException("No response to DEAD PIXEL DIAGNOSTIC command");

        if (response[1] != 41)
            throw new NXTResponseException("DIAGNOSTIC response expected, instead got " +
                    Integer.toHexString(response[1] & 0xFF));
        
	    return new NXTResponseDiagnostic(response);
	}
	
	/**
	 * Searches for a valid sensor's USB device and requests permission to access it
	 */
	public synchronized void connect() {
        // Registers first so that mPermissionIntent exists before requestPermission uses it. The
        // grant arrives later through mUsbReceiver, so connect() returns before any connection
        // exists, and callers must wait for onConnectionStatusChanged(true).
        registerReceiver();
	    mSensor = findFPSensorDevice(); 
		
		// With no matching device, false is reported at once on the calling thread, and only when
		// a callback exists.
		if (mSensor != null)
		    mUsbManager.requestPermission(mSensor, mPermissionIntent);
		else if (mConnCallback != null)
            mConnCallback.onConnectionStatusChanged(false);
	}
	
	/**
	 * Retrieves Sensor app's CRC
	 */
	public NXTResponseCRCInfo getAppCRC() throws NXTException {
	    byte[] response;
	    
	    // Eight-byte request with no payload; the reply is read into 20 bytes and must have 54 as
	    // its second byte.
	    ByteBuffer ourMessage = ByteBuffer.allocate(8);
        
	    ourMessage.order(ByteOrder.LITTLE_ENDIAN);
        
	    ourMessage.put((byte)0x80);
	    ourMessage.put((byte)53);
	    ourMessage.put((byte)8);
	    ourMessage.put((byte)0);
	    ourMessage.putInt(8);
	    
	    if (mConnection.bulkTransfer(mBulkOutEndpoint, ourMessage.array(),
	            ourMessage.array().length, REQUEST_TIMEOUT) < 0)
	        throw new NXTException("Failed sending GET_APP_CRC command");

	    response = new byte[20];
        Arrays.fill(response, (byte) 0);
        
        if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                response.length, REQUEST_TIMEOUT) < 0)
            throw new NXTResponseException("No response to GET_APP_CRC command");

        if (response[1] != 54)
            throw new NXTResponseException("CRC_INFO response expected, instead got " +
                    Integer.toHexString(response[1] & 0xFF));
        
	    return new NXTResponseCRCInfo(response);
	}
	
	/**
	 * Requests sensor's internal attributes
	 */
	public NXTResponseDeviceInfo getAttributes() throws NXTException {
	    byte[] response;
        
	    ByteBuffer ourMessage = ByteBuffer.allocate(8);
        
	    ourMessage.order(ByteOrder.LITTLE_ENDIAN);
        
	    ourMessage.put((byte)0x80);
	    ourMessage.put((byte)19);
	    ourMessage.put((byte)3);
	    ourMessage.put((byte)0);
	    ourMessage.putInt(8);

        if (mConnection.bulkTransfer(mBulkOutEndpoint, ourMessage.array(),
                ourMessage.array().length, REQUEST_TIMEOUT) < 0)
            throw new NXTException("Failed sending GET_ATTRIBUTES command");

        // At 92 bytes, the attributes reply is the largest fixed-size reply read here, and all of
        // it goes to NXTResponseDeviceInfo.
        response = new byte[92];
        Arrays.fill(response, (byte) 0);

        if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                response.length, REQUEST_TIMEOUT) < 0)
            throw new NXTResponseException("No response to GET_ATTRIBUTES command");
        
        if (response[1] != 35)
            throw new NXTResponseException("DEVICE_INFO response expected, instead got " +
                    Integer.toHexString(response[1] & 0xFF));

	    return new NXTResponseDeviceInfo(response);
	}
	
	/**
	 * Returns information about the sensor's USB interface and endpoints.
	 * Doesn't connect to the sensor
	 */
	public String getDeviceUSBInfo() {
	    // Reads only the descriptors of mSensor and never opens the device. Before connect() has
	    // found a device, or after terminateConnection, it returns an empty string.
	    StringBuilder sb = new StringBuilder();
	    
	    if (mSensor != null) {
	        int numOfInterfaces = mSensor.getInterfaceCount();

	        sb.append("NEXT Biometrics sensor\nInterface count: " + numOfInterfaces);
	        
	        for (int i = 0; i < numOfInterfaces; i++) {
	            UsbInterface iface = mSensor.getInterface(i);

	            sb.append("\n\n\tINTERFACE #" + i);
	            
	            for (int k = 0, numOfEndpoints = iface.getEndpointCount(); k < numOfEndpoints; k++) {
	                UsbEndpoint point = iface.getEndpoint(k);
	                sb.append("\n\t\tENDPOINT #" + k);

	                // Isochronous endpoints fall to UNKNOWN, since only bulk, interrupt and
	                // control types are listed.
	                switch (point.getType()) {
	                case UsbConstants.USB_ENDPOINT_XFER_BULK:
	                    sb.append("\n\t\t\tTYPE = BULK");
	                    break;
	                case UsbConstants.USB_ENDPOINT_XFER_INT:
	                    sb.append("\n\t\t\tTYPE = INTERRUPT");
	                    break;
	                case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
	                    sb.append("\n\t\t\tTYPE = CONTROL");
	                    break;
	                default:
	                    sb.append("\n\t\t\tTYPE = UNKNOWN");
	                    break;
	                }

	                switch (point.getDirection()) {
	                case UsbConstants.USB_DIR_IN:
	                    sb.append("\n\t\t\tDIR = INBOUND");
	                    break;
	                case UsbConstants.USB_DIR_OUT:
	                    sb.append("\n\t\t\tDIR = OUTBOUND");
	                    break;
	                default:
	                    sb.append("\n\t\t\tDIR = UNKNOWN");
	                    break;
	                }
	            }
	        }
	    }
	    
	    return sb.toString();
	}
	
	/**
	 * Requests scaled touch info response
	 */
	public NXTResponseTouchInfo getScaledTouchInfo() throws NXTException {
	    byte[] response;

	    // Sends the prebuilt request and reads a 32-byte reply that must have 55 as its second
	    // byte; isFingerPresent makes this full round trip on every poll.
	    if (mConnection.bulkTransfer(mBulkOutEndpoint, SCALED_TOUCH_INFO_MSG,
	            SCALED_TOUCH_INFO_MSG.length, REQUEST_TIMEOUT) < 0)
	        throw new NXTException("Failed sending TOUCH_INFO command");

	    response = new byte[32];
	    Arrays.fill(response, (byte) 0);

	    if (mConnection.bulkTransfer(mBulkInEndpoint, response,
	            response.length, REQUEST_TIMEOUT) < 0)
	        throw new NXTResponseException("No response to GET_SCALED_TOUCH_INFO command");

	    if (response[1] != 55)
	        throw new NXTResponseException("TOUCH_INFO response expected, instead got " +
	                Integer.toHexString(response[1] & 0xFF));

        return new NXTResponseTouchInfo(response);
	}
	
	/**
	 * Returns the sensor's current status code byte
	 */
	public byte getSensorStatus() throws NXTException {
	    // Uses a control transfer instead of the bulk endpoints, so it needs only mConnection. Of
	    // the eight reply bytes, only the first is returned; if the device sends nothing, it stays
	    // 0, the value startCapture treats as idle.
	    byte[] response = new byte[8];
	    Arrays.fill(response, (byte) 0);
	    
	    if (mConnection.controlTransfer(
	            193, 2, 0, 0,
	            response, response.length, REQUEST_TIMEOUT) < 0)
	        throw new NXTException("Failed sending GET_STATUS command");
	    
	    return response[0];
	}
	
	/**
	 * Requests the current stretch mode index from the sensor
	 */
	public NXTResponseStretchMode getStretchMode() throws NXTException {
	    byte[] response;
	    
	    // Eight-byte request with no payload; the 16-byte reply must have 42 as its second byte.
	    ByteBuffer ourMessage = ByteBuffer.allocate(8);
	    
        ourMessage.order(ByteOrder.LITTLE_ENDIAN);
        
        ourMessage.put((byte)0x80);
        ourMessage.put((byte)8);
        ourMessage.put((byte)12);
        ourMessage.put((byte)0);
        ourMessage.putInt(8);

        if (mConnection.bulkTransfer(mBulkOutEndpoint, ourMessage.array(),
                ourMessage.array().length, REQUEST_TIMEOUT) < 0)
            throw new NXTException("Failed sending GET_STRETCH_MODE command");

        response = new byte[16];
        Arrays.fill(response, (byte) 0);

        if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                response.length, REQUEST_TIMEOUT) < 0)
            throw new NXTResponseException("No response to GET_STRETCH_MODE command");
        
        if (response[1] != 42)
            throw new NXTResponseException("STRETCH_MODE response expected, instead got " +
                    Integer.toHexString(response[1] & 0xFF));

	    return new NXTResponseStretchMode(response);
	}
	
	/**
	 * Reflects the last permission result and connectToSensor outcome and does not probe the
	 * device, so an unplugged sensor still reads as connected until terminateConnection.
	 */
	public boolean isConnected() {
		return mConnected;
	}
	
	/**
	 * Requests touch info and returns true if something's on the sensor's surface
	 */
	public boolean isFingerPresent() throws NXTException {
	    // A scaledTouchDelta of 40 or more counts as a finger: 39 returns false, 40 returns true.
	    return getScaledTouchInfo().scaledTouchDelta >= 40;
	}
	
	/**
     * Registers a BroadcastReceiver that will attempt to establish a connection to the sensor
     */
    public synchronized void registerReceiver() {
        // Only the first call creates the PendingIntent and registers the receiver; later calls
        // keep both until unregReceiver brings the count back to 0.
        if (mReceiversCount == 0) {
            mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            mContext.registerReceiver(mUsbReceiver, filter);
            Log.i(TAG, "Registered USB permission receiver");
            mReceiversCount++;
        }
    }

    /**
     * Handles only the permission broadcast, on the main thread by default. A grant with a device
     * connects and reports the result, a grant without a device extra does nothing and reports
     * nothing, and a denial shows a toast and reports false.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (ACTION_USB_PERMISSION.equals(action)) {
                // This locks the receiver object, not the manager, so it does not exclude the
                // manager's synchronized methods.
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        // connectToSensor opens mSensor, which connect() stored, and not this
                        // intent's device; the extra is only checked for null.
                        if (device != null) {
                            // Permission granted for device, trying to connect
                            mConnected = connectToSensor();
                            
                            // The callback receives connectToSensor's result, which is true only
                            // when the interface was claimed.
                            if (mConnCallback != null)
                                mConnCallback.onConnectionStatusChanged(mConnected);
                        }
                    } else {
                        Log.d(TAG, "Permission denied for device " + device);
                        Toast.makeText(mContext, "Device access permisison denied", Toast.LENGTH_SHORT).show();            
                        if (mConnCallback != null)
                            mConnCallback.onConnectionStatusChanged(false);
                    }
                }
            }
        }
    };
    
    /**
     * Sends an 8-byte challenge to the sensor
     * @param challengeCode
     * An 8-byte challenge
     * @return
     * The sensor's status response
     * @throws NXTException
     */
    public NXTResponseGeneralAck sendChallenge(final byte[] challengeCode) throws NXTException {
        byte[] response;

        // Null or any length other than eight throws before anything is sent; the 16-byte request
        // is the eight header bytes followed by the challenge, and the reply must have 32 as its
        // second byte.
        if ((challengeCode == null) || (challengeCode.length != 8))
            throw new NXTException("SEND_CHALLENGE: incorrect challenge parameter size");

        ByteBuffer ourMessage = ByteBuffer.allocate(16);

        ourMessage.order(ByteOrder.LITTLE_ENDIAN);

        ourMessage.put((byte)0x80);
        ourMessage.put((byte)22);
        ourMessage.put((byte)9);
        ourMessage.put((byte)0);
        ourMessage.putInt(16);
        ourMessage.put(challengeCode);

        if (mConnection.bulkTransfer(mBulkOutEndpoint, ourMessage.array(),
                ourMessage.array().length, REQUEST_TIMEOUT) < 0)
            throw new NXTException("Failed sending SEND_CHALLENGE command");

        response = new byte[16];
        Arrays.fill(response, (byte) 0);

        if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                response.length, REQUEST_TIMEOUT) < 0)
            throw new NXTResponseException("No response to SEND_CHALLENGE command");

        if (response[1] != 32)
            throw new NXTResponseException("SENSOR_STATUS response expected, instead got " +
                    Integer.toHexString(response[1] & 0xFF));

        return new NXTResponseGeneralAck(response);        
    }
    
    /**
     * Makes the sensor return the plain image scan
     * @return
     * The sensor's status response
     * @throws NXTException
     */
    public NXTResponseGeneralAck setPlainImage() throws NXTException {
        byte[] response;
        
        // Twelve-byte request whose payload is padded to four bytes; the 16-byte reply must have
        // 32 as its second byte.
        ByteBuffer ourMessage = ByteBuffer.allocate(12);

        ourMessage.order(ByteOrder.LITTLE_ENDIAN);

        ourMessage.put((byte)0x80);
        ourMessage.put((byte)39);
        ourMessage.put((byte)10);
        ourMessage.put((byte)0);
        ourMessage.putInt(12);
        ourMessage.put((byte)1); // 1 - plain image
        ourMessage.put((byte)0);
        ourMessage.put((byte)0);
        ourMessage.put((byte)0);
        
        if (mConnection.bulkTransfer(mBulkOutEndpoint, ourMessage.array(),
                ourMessage.array().length, REQUEST_TIMEOUT) < 0)
            throw new NXTException("Failed sending SET_PLAIN_IMAGE command");
        
        response = new byte[16];
        Arrays.fill(response, (byte) 0);

        if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                response.length, REQUEST_TIMEOUT) < 0)
            throw new NXTResponseException("No response to SET_PLAIN_IMAGE command");
        
        if (response[1] != 32)
            throw new NXTResponseException("SENSOR_STATUS response expected, instead got " +
                    Integer.toHexString(response[1] & 0xFF));
        
        return new NXTResponseGeneralAck(response); 
    }
    
    /**
     * Sends the mode's enum ordinal padded to four bytes, so the order of the SensorStretchMode
     * constants decides the byte: the third constant sends 2. The reply must have 32 as its second
     * byte.
     */
    public NXTResponseGeneralAck setStretchMode(NXTSensorConstants.SensorStretchMode mode)
            throws NXTException {
        byte[] response;
        
        ByteBuffer ourMessage = ByteBuffer.allocate(12);
        
        ourMessage.order(ByteOrder.LITTLE_ENDIAN);

        ourMessage.put((byte)0x80);
        ourMessage.put((byte)4);
        ourMessage.put((byte)11);
        ourMessage.put((byte)0);
        ourMessage.putInt(12);
        ourMessage.put((byte)mode.ordinal());
        ourMessage.put((byte)0);
        ourMessage.put((byte)0);
        ourMessage.put((byte)0);
        
        if (mConnection.bulkTransfer(mBulkOutEndpoint, ourMessage.array(),
                ourMessage.array().length, REQUEST_TIMEOUT) < 0)
            throw new NXTException("Failed sending SET_STRETCH_MODE command");
        
        response = new byte[16];
        Arrays.fill(response, (byte) 0);

        if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                response.length, REQUEST_TIMEOUT) < 0)
            throw new NXTResponseException("No response to SET_STRETCH_MODE command");
        
        if (response[1] != 32)
            throw new NXTResponseException("SENSOR_STATUS response expected, instead got " +
                    Integer.toHexString(response[1] & 0xFF));
        
        return new NXTResponseGeneralAck(response); 
    }
    
    public NXTResponseGeneralAck showLEDState(boolean disableLEDs)
            throws NXTException {
        byte[] response;
        
        ByteBuffer ourMessage = ByteBuffer.allocate(12);
        
        ourMessage.order(ByteOrder.LITTLE_ENDIAN);

        ourMessage.put((byte)0x80);
        ourMessage.put((byte)13);
        ourMessage.put((byte)7);
        ourMessage.put((byte)0);
        ourMessage.putInt(12);
        
        // The payload is the flag (1 when disableLEDs is true, else 0), a fixed 6 and two zeros.
        // The reply is read into 32 bytes, more than the other status replies, and must still have
        // 32 as its second byte.
        ourMessage.put(disableLEDs ? (byte)1 : (byte)0);
        ourMessage.put((byte)6);
        ourMessage.put((byte)0);
        ourMessage.put((byte)0);
        
        if (mConnection.bulkTransfer(mBulkOutEndpoint, ourMessage.array(),
                ourMessage.array().length, REQUEST_TIMEOUT) < 0)
            throw new NXTException("Failed sending SHOW_LED_STATE command");
        
        response = new byte[32];
        Arrays.fill(response, (byte) 0);

        if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                response.length, REQUEST_TIMEOUT) < 0)
            throw new NXTResponseException("No response to SHOW_LED_STATE command");
        
        if (response[1] != 32)
            throw new NXTResponseException("SENSOR_STATUS response expected, instead got " +
                    Integer.toHexString(response[1] & 0xFF));
        
        return new NXTResponseGeneralAck(response); 
    }
    
    /**
     * Makes the sensor to return to the initial state
     */
    public void softResetSensor() throws NXTException {
        // Write only: no reply is read, so only a failed write throws. startCapture(int, ...)
        // calls it after a finger-await timeout.
        if (mConnection.bulkTransfer(mBulkOutEndpoint, SENSOR_RESET_MSG, SENSOR_RESET_MSG.length, REQUEST_TIMEOUT) < 0)
            throw new NXTException("Failed sending SOFT_RESET command");
    }
    
    /**
     * Initiates the sensor's fp capture mode. This method is blocking!
     * @param fpAwaitTimeout
     * If negative, will await finger indefinitely. If set to 0, capture starts
     * immediately without waiting for a finger. Positive values below
     * FINGER_AWAIT_DEFAULT_TIMEOUT are raised to it
     * @param readoutMode
     * @return
     * @throws NXTException
     */
    public NXTResponseFingerPrint startCapture(int fpAwaitTimeout,
            NXTSensorConstants.SensorReadoutType readoutMode) throws NXTException {
        if (!mConnected)
            throw new NXTException("Sensor is not connected");
        
        // The status must be 0 (IDLE); the one-argument overload called below checks it again.
        byte sStatus = getSensorStatus();
        
        if (sStatus != 0)
            throw new NXTException("Sensor is not idle; Status code=" + sStatus);
        
        if (fpAwaitTimeout == 0)
            return startCapture(readoutMode);

        // For example, 300 becomes 1000, while 2500 stays 2500.
        if ((fpAwaitTimeout < FINGER_AWAIT_DEFAULT_TIMEOUT)
                & (fpAwaitTimeout > 0))
            fpAwaitTimeout = FINGER_AWAIT_DEFAULT_TIMEOUT;
        
        // Counts only sleep time. With a 1000 ms wait and no finger, the timed loop checks at 0,
        // 500 and 1000 ms, three touch requests, and stops when the counter reaches 1000, because
        // both loop conditions are evaluated each time.
        int timeCounter = 0;
        boolean fingerFound = false;
        
        // A negative wait polls every 500 ms with no limit, so the call can block indefinitely;
        // only a finger or an exception from isFingerPresent ends it.
        if (fpAwaitTimeout < 0) {
            while (!isFingerPresent())
                try {
                    TimeUnit.MILLISECONDS.sleep(FINGER_PRESENT_POLL_RATE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        } else if (fpAwaitTimeout > 0)
            while ((!(fingerFound = isFingerPresent()))&(timeCounter < fpAwaitTimeout))
                try {
                    TimeUnit.MILLISECONDS.sleep(FINGER_PRESENT_POLL_RATE);
                    timeCounter += FINGER_PRESENT_POLL_RATE;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        
        // Only the timed branch can arrive here without a finger, since the negative branch never
        // sets fingerFound; the sensor is soft-reset before the exception is thrown.
        if ((fpAwaitTimeout > 0)&(!fingerFound)) {
            softResetSensor();
            throw new NXTException("Finger await timeout");
        }
        
        // Delegates to the one-argument overload, which repeats the connection and idle checks
        // before sending the start request.
        return startCapture(readoutMode);
    }
    
    /**
     * Starts the sensor's FP capture mode
     */
    public NXTResponseFingerPrint startCapture(NXTSensorConstants.SensorReadoutType readoutMode) throws NXTException {
        if (!mConnected)
            throw new NXTException("Sensor is not connected");
        
        byte sStatus = getSensorStatus();
        
        if (sStatus != 0)
            throw new NXTException("Sensor is not idle; Status code=" + sStatus);
        
        byte[] response;

        // Fills exactly 32 bytes: 8 header bytes, the byte 4, sixteen bytes whose first is the
        // readout mode's ordinal, three zero bytes and a zero int (8 + 1 + 16 + 3 + 4 = 32).
        ByteBuffer ourMessage = ByteBuffer.allocate(32);

        ourMessage.order(ByteOrder.LITTLE_ENDIAN);
        
        ourMessage.put((byte)0x80);
        ourMessage.put((byte)18);
        ourMessage.put((byte)6);
        ourMessage.put((byte)0);
        ourMessage.putInt(32); 
        ourMessage.put((byte)4);
        
        byte[] padding = new byte[16];
        Arrays.fill(padding, (byte)0);
        padding[0] = (byte)readoutMode.ordinal();
        
        ourMessage.put(padding);
        ourMessage.put(new byte[3]);
        ourMessage.putInt(0);
        
        byte[] payload = ourMessage.array();
        
        if (mConnection.bulkTransfer(mBulkOutEndpoint, payload,
                payload.length, REQUEST_TIMEOUT) < 0)
            throw new NXTException("FP_CAPTURE: Failed sending START_CAPTURE command");
        
        // Not filled explicitly like the other replies; a new Java array already starts at zero.
        response = new byte[32];

        if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                response.length, REQUEST_TIMEOUT) < 0)
            throw new NXTResponseException("FP_CAPTURE: No response to START_CAPTURE command");
        
        if (response[1] != 32)
            throw new NXTResponseException("FP_CAPTURE: SENSOR_STATUS response expected, instead got " +
                    Integer.toHexString(response[1] & 0xFF));
        
        NXTResponseGeneralAck ack = new NXTResponseGeneralAck(response);
        
        // A nonzero error byte becomes text through getErrorDescription; a reply without errors
        // must also report status 3, CAPTURE READY, or capture stops.
        if (ack.errors != 0)
            throw new NXTException("FP_CAPTURE: SENSOR_STATUS error:\n" + getErrorDescription(ack.errors));
        
        if (ack.sensorStatus != 3)
            throw new NXTException("FP_CAPTURE: CAPTURE_READY status expected, got:"
                    + ack.sensorStatus);

        // Each chunk is read into a 4096-byte buffer that is reused and re-zeroed every round,
        // then appended to a 46080-byte image buffer. More than 46080 bytes in total makes put
        // throw BufferOverflowException.
        response = new byte[4096];
        ByteBuffer fpData = ByteBuffer.allocate(46080);
        
        do {
            // Before every chunk the status must be 6 (FP DATA READY), or capture aborts; chunk
            // reads get 2000 ms instead of REQUEST_TIMEOUT.
            if ((sStatus = getSensorStatus()) != 6)
                throw new NXTException("FP_CAPTURE: Not ready to receive data, status=" + sStatus);
            
            Arrays.fill(response, (byte) 0);
            
            if (mConnection.bulkTransfer(mBulkInEndpoint, response,
                    response.length, 2000) < 0)
                throw new NXTResponseException("FP_CAPTURE: Received no FP data");
            
            if (response[1] != 33)
                throw new NXTResponseException("FP_CAPTURE: SENSOR_DATA response expected, instead got " +
                        Integer.toHexString(response[1] & 0xFF));
            
            NXTResponseSensorData sdata = new NXTResponseSensorData(response);
            
            fpData.put(sdata.data);
            
            // A chunk with moreData equal to 0 ends the loop. The whole 46080-byte backing array
            // is returned, so a shorter image leaves its tail at zero, and the scan direction
            // comes from this last chunk.
            if (sdata.moreData == 0)
                return new NXTResponseFingerPrint(fpData.array(), sdata.getScanDir());
        } while (true);
    }
    
    /**
     * Terminates connection with the sensor (releases USB interfaces)
     */
    public void terminateConnection() {
        // Unregisters the receiver even when nothing is connected, then releases only a connection
        // that is open and marked connected.
        unregReceiver();
    	if ((mSensor != null) && (mConnection != null) && (mConnected)) {
    		
    		mConnection.releaseInterface(mInterface);
    		mConnection.close();
    		mConnected = false;
    		
    		// With mSensor cleared, getDeviceUSBInfo returns an empty string and connect() has to
    		// search again; mInterface keeps its old value until the next connection replaces it.
    		mSensor = null;
    		mConnection = null;
    		mBulkInEndpoint = null;
    		mBulkOutEndpoint = null;
    		
    		Log.i(TAG , "FP Sensor connection terminated, interface released");
    	}
    }
    
    /**
     * Unregisters the USB permission receiver if it is registered
     */
    public synchronized void unregReceiver() {
        // Unregistering a receiver that is not registered makes Android throw
        // IllegalArgumentException, which this count check prevents; dropping back to 0 lets
        // registerReceiver register again.
        if (mReceiversCount >= 1) {
            mContext.unregisterReceiver(mUsbReceiver);
            Log.i(TAG, "unregistered USB permission receiver");
            mReceiversCount--;
        }
    }
        
    /**
     * Implemented by the Context given to the constructor. It gets false when no device is found
     * or permission is denied, and the result of connectToSensor when permission is granted.
     */
    public interface SensorConnectionCallback {
        public void onConnectionStatusChanged(boolean status);
    }
}
