package com.peltanex.driver;

import android.annotation.SuppressLint;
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

import com.sollano.capture.CommandResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * UsbDeviceController.java : USB Device Driver
 *
 * Definition of UsbDeviceController
 */

@SuppressLint("DefaultLocale")
public class UsbDeviceController {
	// Local definition
	private static final int 	MAX_ENDPOINTS = 16;
	/**
	 * Used for bulk OUT writes and the control requests use 5000 ms. Bulk IN reads use timeoutMs
	 * instead.
	 */
	private static final int	DEFAULT_TIMEOUT = 10000;

	private Context 			context = null;
	private UsbManager 			usbManager = null;
	private StatusNotifier		notifier = null;

	/**
	 * All three arrays are indexed by a device's position in deviceLabels, so a label's index is
	 * also its connection slot.
	 */
	private UsbEndpoint[]		inEndpoints = null;
	private UsbEndpoint[]		outEndpoints = null;
	private UsbDeviceConnection[] connections = null;
	private ArrayList<String>	deviceNames = null;
	private ArrayList<String>	deviceLabels = null;
	private ArrayList<Integer>	productIds = null;
	private int					timeoutMs = DEFAULT_TIMEOUT;
	private byte[]				transferBuffer = new byte[16384];

	private boolean				askPermission = true;

	/**
	 * On a denial broadcast this listener only logs. It does not request permission again.
	 */
	private BroadcastReceiver 	permissionReceiver = new PermissionReceiver(new PermissionDeniedListener() {
		@Override
		public void onPermissionDenied(UsbDevice device) {
			Logger.logWithMask("Permission denied on " + device.getDeviceId(), 1);
		}
	});

	private interface PermissionDeniedListener {
		void onPermissionDenied(UsbDevice device);
	}

	/**
	 * USBDeviceController: Constructor
	 *
	 * @param _context Context of Android
	 * @param _askPermission If permission is not granted, prompt for permission
	 *                       grant or not
	 */
	public UsbDeviceController(Context _context, boolean _askPermission) {
		this.context = _context;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		Logger.clearLogFile();

		deviceNames = new ArrayList<String>();
		deviceLabels = new ArrayList<String>();
		productIds = new ArrayList<Integer>();

		askPermission = _askPermission;

		notifier = StatusNotifier.getInstance(context);

		// Every slot starts empty. A slot is filled by initDevice and emptied by closeDevice or
		// closeAll.
		connections = new UsbDeviceConnection[MAX_ENDPOINTS];
		inEndpoints = new UsbEndpoint[MAX_ENDPOINTS];
		outEndpoints = new UsbEndpoint[MAX_ENDPOINTS];

		for(int i = 0; i < MAX_ENDPOINTS;i++){
			connections[i] = null;
			inEndpoints[i] = null;
			outEndpoints[i] = null;
		}
	}

	/**
	 * InitDevice : To initialize the USB Connection
	 *
	 * @param _device Instance of Android USB Device
	 * @param index Index of USB connection
	 *
	 * @return Operation status
	 */
	private int initDevice(UsbDevice _device, int index) {
		// Only interface 0 is claimed and scanned. If it has several bulk endpoints in one
		// direction, the last one found is kept.
		Logger.logWithMask("-->analyzeDevice", 1);
		
		connections[index] = usbManager.openDevice(_device);
		
		// Stays -7 unless interface 0 is claimed and has both a bulk IN and a bulk OUT endpoint.
		int result = -7;
		String msg;

		if (_device.getInterfaceCount() <= 0) {
			msg = "There is no interface in usb !";
		} else {
			boolean forceClaim = true;

			if (connections[index].claimInterface(_device.getInterface(0), forceClaim)) {
				UsbInterface iface = _device.getInterface(0);

				for (int j = 0; j < iface.getEndpointCount(); j++) {
					if (iface.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (iface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
							// from devices to android
							Logger.logWithMask("Endpoint IN found !", 1);
							inEndpoints[index] = iface.getEndpoint(j);
						} else {
							// from android to devices
							Logger.logWithMask("Endpoint OUT found!", 1);
							outEndpoints[index] = iface.getEndpoint(j);
						}
					}
				}

				if ((inEndpoints[index] != null) && (outEndpoints[index] != null)) {
					result = 0;
				} else {
					msg = "No endpoint found !";
					Logger.logWithMask(msg, 1);
				}

				msg = "<--analyzeDevice: " + result;
			} else {
				msg = "Claim interface failed !";
			}
		}

		Logger.logWithMask(msg, 1);
		return result;
	}

	/**
	 * openMatchingDevice : To open the matching USB Connection
	 *
	 * @param _deniedListener Permission denied listener
	 * @param _deviceName Name of USB connection
	 *
	 * @return Operation status
	 */
	private int openMatchingDevice(PermissionDeniedListener _deniedListener, String _deviceName) {
		// Returns -1 with no manager, -7 without permission, -8 when no supported device has the
		// label's device name, and otherwise the result of initDevice.
		if (usbManager == null)
			return -1;

		String msg;
		HashMap<String, UsbDevice> devices = usbManager.getDeviceList();

		for (UsbDevice device : devices.values()) {
			msg = String.format("%04X:%04X", device.getVendorId(), device.getProductId());
			Logger.logWithMask("Found device: " + msg, 1);

			if (!DeviceTable.isSupported(device.getVendorId(), device.getProductId()))
				continue;

			msg = "Device under: " + device.getDeviceName();
			Logger.logWithMask(msg, 1);

			// The caller passes a label from scanDevices, which is mapped back to the system
			// device name here.
			if (!deviceNameOf(_deviceName).equals(device.getDeviceName())) {
				continue;
			}

			Logger.logWithMask("Specified device matched with: " + _deviceName, 1);

			// The permission request is asynchronous, so this call still returns -7. A grant does
			// not open the device, and openDevice has to be called again.
			if (!usbManager.hasPermission(device)) {
				Logger.logWithMask("Permission denied!", 1);

				if (askPermission)
					_deniedListener.onPermissionDenied(device);
				
				return -7;
			}

			Logger.logWithMask("Have permission to access to device!", 1);
			
			/* Open device, analyze, etc.. */
			int result = initDevice(device, indexOfDeviceName(_deviceName));
			
			if (result == 0) {
				notifier.show("Connected to IriShield.");
			}
			
			msg = "<--enumerate: " + result;
			Logger.logWithMask(msg, 1);
			
			return result;
		}

		return -8;
	}

	/**
	 * handleCommand : Runs a transfer on the specified connection
	 *
	 * @param _cmd 34 = send, 33 = receive, 32 = ioctl
	 */
	@SuppressLint("DefaultLocale")
	private int handleCommand(DataBuffer _buffer, int _cmd, int _code, int _index) {
		if (connections[_index] == null || outEndpoints    [_index] == null || inEndpoints[_index] == null)
			return -1;

		if (_cmd == 34) {
			int left = _buffer.length;
			int maximumSize = outEndpoints[_index].getMaxPacketSize();

			// Each write is at most one max packet, and the loop advances by the bytes actually
			// written. With 1000 bytes and 512-byte packets, it writes 512, then 488.
			while (left > 0) {
				int transferSize = maximumSize;

				if (maximumSize > left) {
					transferSize = left;
				}

				int offset = _buffer.length - left;
				System.arraycopy(_buffer.data, offset, transferBuffer, 0, transferSize);

				int size = connections[_index].bulkTransfer(outEndpoints[_index], transferBuffer, transferSize, DEFAULT_TIMEOUT);
				if (size < 0) {
					return -3;
				}

				left -= size;
			}

			return _buffer.length;
		} else if (_cmd == 33) {
			int retSize;
			int left = _buffer.length;

			while (left > 0) {

				// Chunks are capped at the size of transferBuffer (16384). For 40000 bytes that
				// gives 16384, 16384, then 7232. A short read only shrinks the next request.
				int transferSize = 16384;

				if (left <= 16384) {
					transferSize = left;
				}

				retSize = connections[_index].bulkTransfer(inEndpoints[_index], transferBuffer, transferSize, timeoutMs);

				if (retSize < 0) {
					return -2;
				}

				System.arraycopy(transferBuffer, 0, _buffer.data, _buffer.length - left, retSize);
				left -= retSize;
			}

			return _buffer.length;
		}

		int result = 0;

		if (_cmd == 32) {
			result = -4;

			switch (_code) {
				case 16:
					// set the bulk read timeout in seconds
					if (_buffer.data[0] == 0) {
						_buffer.data[0] = 0x10;
					}
					timeoutMs = _buffer.data[0] * 1000;
					result = 0;
					break;
				case 17:
					// Replaces the caller's array with a fresh 4-byte reply, so any earlier
					// reference to data no longer matches.
					_buffer.data = new byte[4];
					result = 0;

					_buffer.data[0] = 0x00;
					_buffer.data[1] = 0x00;
					_buffer.data[2] = 0x00;
					_buffer.data[3] = 0x01;
					_buffer.length = 4;

					break;
				case 18:
					// vendor request, host to device, recipient interface
					result = connections[_index].controlTransfer(	0x41, 1, 0, 0,
																	null, 0, 5000);

					Logger.logWithMask("Data control return: " + result, 1);

					if (result < 0) {
						Logger.logWithMask(String.format("controlTransfer(USB_REQUEST_TYPE_HOST_TO_DEVICE) failed: %d", result), 1);
						result = -4;
					}
					break;
				case 20:
					// vendor request, device to host, recipient interface
					result = connections[_index].controlTransfer(	0xC1, 2, 0, 0,
																	_buffer.data, 4, 5000);
					
					Logger.logWithMask(String.format("controlTransfer return %d", result), 1);

					if (result < 0) {
						Logger.logWithMask("Data control return: " + result, 1);
					}

					_buffer.length = 4;
					break;
				case 0xe1:
					result = connections[_index].controlTransfer(	0xC1, 0xe1, 0, 0,
																	_buffer.data, 4, 5000);
					
					Logger.logWithMask(String.format("controlTransfer return %d", result), 1);

					if (result < 0) {
						Logger.logWithMask("Data control return: " + result, 1);
					}
					
					_buffer.length = 4;
					break;
				case 19:
				case 23:
				case 24:
					result = -6;
					break;
				case 22:
					// clear the halt state on both bulk endpoints
					result = connections[_index].controlTransfer(	0x02,
																	1, 0, 
																	inEndpoints[_index].getAddress(), null, 0, 
																	5000);
					if (result < 0) {
						result = -4;
						break;
					}
					
					result = connections[_index].controlTransfer(	0x02,
																	1, 0, 
																	outEndpoints[_index].getAddress(), null, 0, 
																	5000);
					if (result < 0) {
						result = -4;
						break;
					}
					break;
				default:
					// Unknown ioctl codes report success without touching the device.
					result = 0;
					break;
			}
		}

		if (Logger.enabled) {
			Logger.logWithMask("-->handleCommand: " + result, 1);
		}

		return result;
	}

	private int listDevices(ArrayList<String> _devices) {
		Logger.log("enumerating");

		if (usbManager == null) {
			return -1;
		}

		HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
		deviceNames.clear();
		deviceLabels.clear();
		productIds.clear();

		if (devices == null) {
			return 0;
		}

		int count = 0;
		for (UsbDevice device : devices.values()) {
			// Counts every attached device, supported or not. The "#n" in a label is therefore a
			// position in the whole list and can skip numbers. HashMap order is not fixed, so
			// numbering can change between scans.
			count++;

			String msg = String.format("%04X:%04X", device.getVendorId(), device.getProductId());
			Logger.logWithMask("Found device: " + msg, 1);
			Logger.log("Found device: " + msg);

			if (DeviceTable.isSupported(device.getVendorId(), device.getProductId())) {
				msg = "Device under: " + device.getDeviceName();
				Logger.logWithMask(msg, 1);
				// deviceNames, deviceLabels and productIds are appended together and stay
				// parallel.
				deviceNames.add(device.getDeviceName());
				_devices.add(DeviceTable.nameOf(device.getProductId()) + " #" + count);
				deviceLabels.add(DeviceTable.nameOf(device.getProductId()) + " #" + count);
				productIds.add(device.getProductId());
			}
		}

		return 0;
	}

	/**
	 * A handle is the file descriptor of an open connection. Returns -1 for unknown or closed
	 * handles.
	 */
	private int indexOfFileDescriptor(int _fd) {
		for (int i = 0; i < connections.length; ++i) {
			if (connections[i] == null)
				continue;

			if (connections[i].getFileDescriptor() == _fd) {
				return i;
			}
		}
		
		return -1;
	}

	private int indexOfDeviceName(String _deviceName) {
		for (int i = 0; i < deviceLabels.size(); ++i) {
			if (_deviceName.equals(deviceLabels.get(i))) {
				return i;
			}
		}
		
		return -1;
	}

	private String deviceNameOf(String _deviceName) {
		if (deviceLabels.size() != deviceNames.size()) {
			return "";
		}

		for (int i = 0; i < deviceLabels.size(); ++i) {
			if (_deviceName.equals(deviceLabels.get(i))) {
				return deviceNames.get(i);
			}
		}
		
		return "";
	}

	/**
	 * getTimeoutSeconds: To get the timeout value
	 *
	 * @param none
	 *
	 * @return Timeout Value(Sec)
	 */
	public byte getTimeoutSeconds() {
		// Truncates to whole seconds, so 16000 ms gives 16.
		return (byte)(timeoutMs/1000);
	}

	/**
	 * closeDevice : To close the USB connection on specified device
	 * 
	 * @param _handle Device file descriptor
	 *
	 * @return Operation status
	 */
	public int closeDevice(int _handle) {
		int index = indexOfFileDescriptor(_handle);

		if (index < 0) {
			return -1;
		}

		int result = 0;

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered:
		// permission was already granted, or the receiver unregistered itself after its first
		// broadcast. The connection is closed all the same.
		try {
			if (context != null) {
				context.unregisterReceiver(permissionReceiver);
			}
		} catch (java.lang.IllegalArgumentException iae) {
		}

		if (connections != null && connections[index] != null) {
			connections[index].close();
			connections[index] = null;
			outEndpoints[index] = null;
			inEndpoints[index] = null;
		}

		return result;
	}

	/**
	 * Ioctl: Sending a Command
	 *
	 * @param _code Command Code
	 * @param _buffer Data Buffer
	 * @param _handle Device File Descriptor
	 *
	 * @return Operation Status
	 */
	@SuppressLint("DefaultLocale")
	public int ioctl2(int _code, DataBuffer _buffer, int _handle) {
		if (_buffer == null) {
			return -1;
		}

		if (indexOfFileDescriptor(_handle) < 0) {
			return -1;
		}

		// A nonzero result is logged, including positive byte counts from control transfers.
		int result = handleCommand(_buffer, 32, _code, indexOfFileDescriptor(_handle));
		if (result != 0) {
			CommandResult cr = new CommandResult(result);			
			String msg = String.format("ioctl(code = %d) failed. %s", _code, cr.toString()); 				
			Logger.logWithMask(msg, 1);
		}

		return result;
	}

	/**
	 * SendData: Sending data to the unit
	 *
	 * @param _buffer Data Buffer
	 * @param _handle Device File Descriptor
	 *
	 * @return Operation Status
	 */
	public int sendData(DataBuffer _buffer, int _handle) {
		if (_buffer == null) {
			return -1;
		}

		if (_buffer.data == null) {
			return -1;
		}

		if (indexOfFileDescriptor(_handle) < 0) {
			return -1;
		}

		return handleCommand(_buffer, 34, -1, indexOfFileDescriptor(_handle));
	}

	/**
	 * openDevice: To open Device Connection
	 *
	 * @param _deviceName Name of Device
	 *
	 * @return Operation Status
	 */
	public int openDevice(String _deviceName) {
		if (_deviceName == null) {
			String msg = String.format("OpenDevice: invalid parameter. '%s'", _deviceName);
			Logger.logWithMask(msg, 1);
			return -1;
		}

		return openMatchingDevice(new PermissionDeniedListener() {
			@Override
			public void onPermissionDenied(UsbDevice _device) {
				Logger.logWithMask("-->onPermissionDenied", 1);

				UsbManager usbMan = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.exampledevices.driver.USB_PERMISSION"), 0);
				context.registerReceiver(permissionReceiver, new IntentFilter("com.exampledevices.driver.USB_PERMISSION"));
				usbMan.requestPermission(_device, permissionIntent);

				Logger.logWithMask("<--onPermissionDenied", 1);
			}
		}, _deviceName);
	}

	/**
	 * scanDevices: To scan all connected devices 
	 * 
	 * @param _deviceNames collecting device names of connected devices 
	 *
	 * @return Operation Status
	 */
	public int scanDevices(ArrayList<String> _deviceNames) {
		if (_deviceNames == null) {
			Logger.logWithMask("ScanDevice: invalid parameter !", 1);
			return -1;
		}

		_deviceNames.clear();
		return listDevices(_deviceNames);
	}

	/**
	 * CloseAll: To close all USB connections
	 *
	 * @return Operation Status
	 */
	public int closeAll() {
		// Returns 0 when nothing was open. As in closeDevice, a receiver that is not registered
		// does not keep the connections open.
		int result = 0;

		try {
			if (context != null) {
				context.unregisterReceiver(permissionReceiver);
			}
		} catch (java.lang.IllegalArgumentException iae) {
		}

		if (connections != null) {
			for (int i = 0; i < connections.length; i++) {
				if (connections[i] != null) {
					connections[i].close();
					connections[i] = null;
					outEndpoints[i] = null;
					inEndpoints[i] = null;
				}
			}
			return result;
		}

		return result;
	}

	/**
	 * The handle's slot index is used directly as the position in productIds.
	 */
	public int getProductId(int _handle) {
		int index = indexOfFileDescriptor(_handle);
		return productIds.get(index);
	}

	/**
	 * receiveData: Receiving data from the unit
	 *
	 * @param _buffer Data Buffer
	 * @param _handle Device File Descriptor
	 *
	 * @return Operation Status
	 */
	public int receiveData(DataBuffer _buffer, int _handle) {
		if (_buffer == null) {
			return -1;
		}

		if (indexOfFileDescriptor(_handle) < 0) {
			return -1;
		}

		return handleCommand(_buffer, 33, -1, indexOfFileDescriptor(_handle));
	}

	/**
	 * getFileDescriptor2: To get the file descriptor of the specified device name
	 *
	 * @param _deviceName Device Name
	 *
	 * @return File descriptor, or 0 if the device is not open
	 */
	public int getFileDescriptor2(String _deviceName) {
		// Returns 0 for an unknown label, a slot at or beyond MAX_ENDPOINTS, or a device that is
		// not open.
		int index = indexOfDeviceName(_deviceName);

		if ((index >= 0) && (index < MAX_ENDPOINTS)) {
			if( connections[index] == null ) {
				return 0;
			} else {
				return connections[index].getFileDescriptor();
			}
		} else {
			return 0;
		}
	}

	/**
	 * isOpen: To determine if USB connection has been opened
	 *
	 * @param none
	 *
	 * @return Operation Status
	 */
	public boolean isOpen() {
		// True for any constructed controller, since the array is never cleared. It does not show
		// whether a device is open.
		return connections != null;
	}

	private class PermissionReceiver extends BroadcastReceiver {
		private final PermissionDeniedListener listener;

		public PermissionReceiver(PermissionDeniedListener _deniedListener) {
			listener = _deniedListener;
		}

		@Override
		public void onReceive(Context _context, Intent _intent) {
			Logger.logWithMask("-->onReceive", 1);

			// Unregisters on the first broadcast received, whatever its action.
			context.unregisterReceiver(this);

			String action = _intent.getAction();
			if (action.equals("com.exampledevices.driver.USB_PERMISSION")) {
				boolean granted = _intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (!granted) {
					listener.onPermissionDenied((UsbDevice)_intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
				} else {
					Logger.logWithMask("Permission granted", 1);
					UsbDevice dev = (UsbDevice)_intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (dev != null) {
						DeviceTable.isSupported(dev.getVendorId(), dev.getProductId());
					} else {
						Logger.logWithMask("device not present!", 1);
					}
				}
			}

			Logger.logWithMask("<--onReceive", 1);
		}
	}
}
