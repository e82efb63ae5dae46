package com.ralsano.fp300u;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.ConditionVariable;

import com.pelnenor.devices.fscanners.ralsano.RalsanoException;
import com.pelnenor.lang.NCore;

public class RalsanoFP300UNDK 
{
	// Logging and debug
    private static final String TAG = "RalsanoScannerApi";

    private static final boolean DEBUG = false;
    
    private static String NOT_CONNECTED = "Device not connected";
    private static String CAPTURE_IMAGE_FAILED = "Capture image failed";

    private Context   mContext = null;
    private UsbManager mDevManager;
    private PendingIntent mPermissionIntent = null;
    private final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Holds the last driver connect result. captureImage refuses to run while this value is
     * non-zero.
     */
    private int mConnectrtn = -1;
    private UsbDeviceConnection mConnection;
    private ConditionVariable mSig;

    /**
     * Opens mSig on every broadcast it receives, including a denial. connectReader therefore
     * rechecks the permission after waking.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    boolean granted = intent.getBooleanExtra(
                                   UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    String permissionState = "Permission " + ((granted) ? "granted" : "not granted");
                }
            }

            mSig.open();
        }
    };

    public native int    FP_Capture();
    public native int    FP_ConnectCaptureDriver(int fd);
    public native void   FP_GetImageBuffer(byte [] m_ImageBuf);
    public native void   FP_DisconnectCaptureDriver();
    public native void   InitialSDK();
    public native void   SetFPLibraryPath(String path);

    /**
     * Class constructor
     * @param context The context to be applied to this reader
     */
    public RalsanoFP300UNDK(Context context) {
        if (context == null)
        {
        	throw new NullPointerException("context");
        }

        mContext = context.getApplicationContext();
        mSig = new ConditionVariable();

        mDevManager = (UsbManager) mContext
                        .getSystemService(Context.USB_SERVICE);

        // The intent's action matches the filter registered below, so the permission answer
        // reaches mUsbReceiver.
        mPermissionIntent =  PendingIntent.getBroadcast(mContext, 0, 
                                      new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        mContext.registerReceiver(mUsbReceiver, filter);
        
        // The library path is built from the package name of the NCore context, not from mContext.
        String libPath = "/data/data/" + NCore.getContext().getPackageName() + "/lib/";
        
        SetFPLibraryPath(libPath); 
    }

    /**
     * Initialize the SDK aspects for USB hardware
     */
    public void initialize() {
    	InitialSDK();
    }

    public void connectDevice(UsbDevice dev) throws RalsanoException {
        connectReader(mDevManager, dev);
    }

    public boolean captureImage(byte [] imageData)
    		   throws RalsanoException
	{
        if (mConnectrtn != 0) {
            throw new RalsanoException(NOT_CONNECTED);
        }

        int rtn = FP_Capture();
        // The buffer is read whether or not the capture succeeded. Check the return value before
        // using the data.
        FP_GetImageBuffer(imageData);

    	return rtn == 0 ? true : false;
	}

    public void close(){
        // Pairs with the registerReceiver call in the constructor. Android throws if the receiver
        // is already unregistered, so a second call fails.
        mContext.unregisterReceiver(mUsbReceiver);
    }

    public void disconnect() {
		mConnectrtn = -1;
		FP_DisconnectCaptureDriver();
	}

	private void connectReader(UsbManager mManager, UsbDevice device)
                                                 throws RalsanoException{
        if (!mManager.hasPermission(device)) {
            mSig.close();
            mManager.requestPermission(device, mPermissionIntent);
            // Blocks until the receiver opens mSig, so do not call this on the main thread, which
            // delivers the broadcast. mSig is closed before each request, so every wait awaits
            // a new broadcast.
            mSig.block();
        }

        if (mManager.hasPermission(device)) {
                 mConnection = mManager.openDevice(device);

                 // If openDevice returns null, the device is marked not connected and an
                 // exception is thrown.
                 if (mConnection != null) {
                     mConnectrtn = FP_ConnectCaptureDriver(mConnection.getFileDescriptor());
                     if(mConnectrtn != 0){
                    	 throw new RalsanoException(mConnectrtn);
                     }
                 } else {
                     mConnectrtn = -1;
                     throw new RalsanoException(NOT_CONNECTED);
                 }
        } else {
                throw new RalsanoException("No permission");
        }
	}

    /**
     * Check if provided Vendor Id combined with product Id match with the Ralsano fp300u reader
     * 
     * @param vendorId The vendor Id of a device
     * @param productId The product Id of a device
     * @return true if Vendor Id amd product Id match with a Ralsano fp300u reader else false
     */
    public static boolean isRalsanoDevice(int vendorId, int productId) {
        // Accepts two product IDs under the same vendor ID.
        if ((productId == 0x8360 && vendorId == 0xbca) ||
                (productId == 0x8160 && vendorId == 0xbca)) {
            return true;
        } 
        else {
            return false;
        }
    }
}
