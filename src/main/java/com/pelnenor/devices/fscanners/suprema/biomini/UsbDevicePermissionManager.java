/*
 * Asks the user for access to attached USB devices that match a vendor and product ID, and blocks
 * the caller until Android broadcasts the answer. requestPermision registers the receiver,
 * requests each matching device without permission, waits on mPermissionIntent until the receiver
 * sets permissionAnswered, then unregisters. Devices that already have permission return without
 * waiting.
 */
package com.pelnenor.devices.fscanners.suprema.biomini;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

public class UsbDevicePermissionManager {
	
	private static final String TAG = "UsbDeviceDataExchangeImpl";
	/**
	 * The same action names both the pending intent and the receiver filter, which ties the answer
	 * to this receiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.biomini.USB_PERMISSION";
	
	private PendingIntent mPermissionIntent = null;
	private Context context = null;
	/**
	 * Reset before each request and set by the receiver.
	 */
	private boolean permissionAnswered = false;
	
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Wakes the thread blocked in requestPermision; both sides lock the same
                // PendingIntent object. The flag keeps an answer that comes before the wait.
                synchronized (mPermissionIntent) {
                	permissionAnswered = true;
                	mPermissionIntent.notifyAll();
                }
            }
        }
    };    
	
	public UsbDevicePermissionManager(Context context) {
		this.context = context;
	}
	
	public void requestPermision(int vendorId, int productId){
	    UsbManager usbMan = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	    // A new PendingIntent is made on each call; the receiver locks whatever object the field
	    // holds when the answer arrives.
	    mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(mUsbReceiver, filter);
        HashMap<String, UsbDevice> deviceList = usbMan.getDeviceList();
        for (UsbDevice usbDevice : deviceList.values()){
        	// Each matching device is handled in turn, one blocking wait per device that lacks
        	// permission.
        	if(usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId){
            	if (!usbMan.hasPermission(usbDevice)) {
            		permissionAnswered = false;
            		usbMan.requestPermission(usbDevice, mPermissionIntent);
            		// Block until the permission result is broadcast
            		synchronized (mPermissionIntent) {
            			try {
            				// The loop absorbs spurious wakeups; an interrupt ends the wait for
            				// that device without an answer.
            				while (!permissionAnswered)
            					mPermissionIntent.wait();
    					} catch (InterruptedException e) {
    						Log.i(TAG, e.toString(), e);
    					}
					}
				}
            }			
		}      
        // Runs whether access was granted or denied; the result is not checked here.
        context.unregisterReceiver(mUsbReceiver);
    }

}
