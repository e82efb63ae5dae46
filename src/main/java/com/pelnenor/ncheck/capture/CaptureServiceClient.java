/*
 * Talks to a capture service in another component through Android Messengers. bind starts the
 * binding. When the service connects, a register message carrying replyMessenger is sent, and the
 * service's answers arrive in ReplyHandler, which turns device-ready, captured-data and status
 * messages into CaptureCallback calls. startCapture and stopCapture send command messages, gated
 * by the serviceMessenger, connected and capturing fields that the connection callbacks and unbind
 * also update. The listener can be replaced at any time and is read under a lock each time an
 * event is delivered.
 */
package com.pelnenor.ncheck.capture;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class CaptureServiceClient implements CaptureController {
	private String className, packageName;
	private Activity activity;

	/**
	 * Set when the service connects and cleared on disconnect or unbind; every outgoing command
	 * checks it for null first.
	 */
	Messenger serviceMessenger = null;
	/**
	 * Holds the result of bindService; unbind only acts when it is true.
	 */
	boolean bound;
	/**
	 * True only after the register message was sent without a RemoteException.
	 */
	boolean connected = false;
	/**
	 * Blocks a second startCapture until stopCapture has sent its stop message.
	 */
	boolean capturing = false;

	private CaptureCallback listener = null;

	public CaptureServiceClient(Activity activity, String className, String packageName) {
		this.className = className;
		this.packageName = packageName;
		this.activity = activity;
	}

	/**
	 * Synchronized with setListener so the connection and reply callbacks see the latest listener
	 * even if it was set on another thread.
	 */
	synchronized private CaptureCallback getListener() {
		return this.listener;
	}

	@Override
	public void bind() {
		Intent intent = new Intent();
		intent.setClassName(packageName, className);
		// On a false return bound stays false and a later unbind does nothing.
		bound = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void unbind() {
		if (bound) {
			if (serviceMessenger != null) {
				try {
					// unregister this client
					Message msg = Message.obtain(null, 101);
					msg.replyTo = replyMessenger;
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
				}
			}
			// Android does not call onServiceDisconnected for a client-initiated unbind, so the
			// fields are reset here and the listener gets no onDisconnected.
			activity.unbindService(serviceConnection);
			bound = false;
			connected = false;
			serviceMessenger = null;
		}
	}

	@Override
	public void stopCapture(CaptureType captureType) {
		// The stop message carries no data, so captureType is not sent; nothing is sent unless a
		// start went out before.
		if (serviceMessenger != null && capturing) {
			try {
				// stop capture
				Message msg = Message.obtain(null, 301);
				serviceMessenger.send(msg);
				capturing = false;
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public void startCapture(CaptureType captureType, Point resolution) {
		// Requires a successful registration and no capture in progress; otherwise the call is
		// silently dropped.
		if (serviceMessenger != null && connected && !capturing) {
			try {
				// start capture
				Message msg = Message.obtain(null, 300);
				Bundle b = new Bundle();
				// A null type sends no CAPTURE_TYPE key.
				if (captureType != null) {
					b.putString("CAPTURE_TYPE", captureType.name());
				}
				// Resolution keys go only as a pair and only when both sides are positive, e.g.
				// (0,480) sends neither.
				if (resolution != null && resolution.x > 0 && resolution.y > 0) {
					b.putInt("XRESOLUTION", resolution.x);
					b.putInt("YRESOLUTION", resolution.y);
				}
				msg.setData(b);
				serviceMessenger.send(msg);
				// Set only after send succeeds, so a failed send leaves the client free to try
				// again.
				capturing = true;
			} catch (RemoteException e) {
			}
		}
	}

	public synchronized void setListener(CaptureCallback listener) {
		this.listener = listener;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Kept even if registration fails, so unbind will still try to send the unregister
			// message.
			serviceMessenger = new Messenger(service);
			try {
				// register this client
				Message msg = Message.obtain(null, 100);
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
				connected = true;
			} catch (RemoteException e) {
			}
			// The listener hears onConnected whether or not the register send succeeded; connected
			// records which.
			CaptureCallback listener = getListener();
			if (listener != null) {
				listener.onConnected();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the connection fields so startCapture and stopCapture do nothing until a new
			// connection arrives.
			serviceMessenger = null;
			bound = false;
			connected = false;
			CaptureCallback listener = getListener();
			if (listener != null) {
				listener.onDisconnected();
			}
		}
	};

	/**
	 * The no-argument Handler takes the constructing thread's Looper, so the client must be built
	 * on a thread that has one, and replies are handled on that thread.
	 */
	final Messenger replyMessenger = new Messenger(new ReplyHandler());

	class ReplyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// device ready
				case 201: {
					Bundle data = msg.getData();
					String deviceName = data.getString("DEVICE_NAME");
					List<String> strings = data.getStringArrayList("CAPTURE_TYPES");
					List<CaptureType> types = new ArrayList<CaptureType>();
					List<Point> resolutions = new ArrayList<Point>();
					// CAPTURE_TYPES must be present and each entry must name a CaptureType
					// constant, or this loop throws.
					for (String s : strings) {
						types.add(CaptureType.valueOf(s));
					}
					List<Integer> xresolutions = data.getIntegerArrayList("XRESOLUTIONS");
					List<Integer> yresolutions = data.getIntegerArrayList("YRESOLUTIONS");
					
					// X and Y lists are paired by index; if either is missing or their sizes
					// differ the listener gets an empty list. Example: [640,1280] with [480,720]
					// gives (640,480) and (1280,720).
					if (xresolutions != null && yresolutions != null && xresolutions.size() == yresolutions.size()) {
						for (int i = 0; i < xresolutions.size(); i++) {
							resolutions.add(new Point(xresolutions.get(i), yresolutions.get(i)));
						}
					}
					Point defaultResolution = new Point(data.getInt("XRESOLUTION"), data.getInt("YRESOLUTION"));
					if (defaultResolution.x!=0 && defaultResolution.y!=0) {
						
					}
					CaptureCallback listener = getListener();
					if (listener != null) {
						listener.onDeviceReady(deviceName, types, resolutions);
					}
					break;
				}

				// captured data
				case 202: {
					CaptureCallback listener = getListener();
					if (listener != null) {
						// CAPTURE_TYPE must name a constant or valueOf throws; the listener is
						// checked first, so nothing is parsed without one.
						CaptureType captureType = CaptureType.valueOf(msg.getData().getString("CAPTURE_TYPE"));
						// Only the biometric types are delivered; results of any other type are
						// dropped.
						switch (captureType) {
							case FINGERPRINT:
							case FACE:
							case IRIS:
								msg.getData().getInt("XRESOLUTION");
								msg.getData().getInt("YRESOLUTION");
								byte[] data = msg.getData().getByteArray("CAPTURED_DATA");
								// The same CAPTURED_DATA bytes are decoded here and also passed
								// raw; a null array gives a null Bitmap, as does data the decoder
								// cannot read.
								Bitmap image = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
								listener.onCaptured(captureType, image, msg.getData().getString("TEXT_DATA"), msg.getData().getByteArray("CAPTURED_DATA"));
								break;
						}
					}
					break;
				}

				// device status changed
				case 203: {
					Bundle data = msg.getData();
					CaptureCallback listener = getListener();
					if (listener != null) {
						// STATUS must be present and name a DeviceStatus constant, or valueOf
						// throws.
						listener.onStatusChanged(DeviceStatus.valueOf(data.getString("STATUS")));
					}
					break;
				}
				default:
					// Unknown message codes fall back to the default Handler behaviour.
					super.handleMessage(msg);
			}
		}
	}

}
