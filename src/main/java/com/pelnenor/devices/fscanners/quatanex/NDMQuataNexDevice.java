/*
 * Holds the state of one scanner connection: its connect parameters, the SDK handle, the serial
 * number, and the flags and monitor NDMQuataNex uses to run and cancel captures.
 */
package com.pelnenor.devices.fscanners.quatanex;

import com.pelnenor.devices.impl.NDMDevice;
import com.quatanex.btsdk.SmufsBTDevice;
import com.sun.jna.Pointer;

public class NDMQuataNexDevice extends NDMDevice {

	protected String mac;
	protected String id;
	protected String displayName;
	protected SmufsBTDevice device;

	protected Pointer pConnectParam = null;
	protected Pointer pCaptureParam = null;

	protected volatile boolean isCapturing;
	protected volatile boolean cancelCapturing;
	protected Object captureEvent = new Object();

	protected String serialNumber = "";

	public NDMQuataNexDevice() {
		// Empty
	}
}
