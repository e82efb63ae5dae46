/*
 * Drives a fingerprint reader over a Bluetooth RFCOMM socket as one process-wide instance.
 * initialize finds a bonded device by name, connects, opens a password-protected session and
 * starts a heartbeat thread. Requests share one pattern: sendData clears the shared receive buffer
 * and writes a packet, a reader thread appends incoming bytes to that buffer, and
 * TryReadingResponsePacket polls the buffer for the reply with the expected packet number until a
 * timer thread ends. Finger capture runs either on the caller's thread or on a CaptureAsync
 * thread, which feeds progress Messages through a bounded queue to the caller's Handler. A cached
 * 256-byte property block backs the setting methods, and sleep, wakeup and the heartbeat tear down
 * and rebuild the same instance from the cached name, password and handler.
 */
package com.quatanex.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.quatanex.btsdk.FingerImage.ImageCaptureStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SmufsBTDevice {
	/**
	 * Started by _StartIOStreams and set back to null by _CloseIOStreams once it has died, so each
	 * connection gets a fresh thread.
	 */
	protected readerThread readingThread;
	protected DataInputStream inStream;
	protected DataOutputStream outStream;
	/**
	 * Holds 102400 bytes and is shared by two sides: the reader thread appends to it and the
	 * request methods parse replies out of it. sendData resets it before each write, which drops
	 * leftover bytes from the previous exchange.
	 */
	protected DataBuffer m_reader_Buffer = new DataBuffer(102400);
	private BluetoothSocket _btSocket;
	private BluetoothDevice _btDevice;	
	/**
	 * Milliseconds that non-capture requests wait for their reply. The constructor sets it to
	 * 1000.
	 */
	protected int defaultPacketTimeout;
	/**
	 * Set while a scan loop runs. getFingerScan uses it to refuse a second scan with
	 * ALREADY_CAPTURING, and cancelFingerScan acts only while it is set.
	 */
	private boolean isCapturing;
	/**
	 * Polled by TryReadingResponsePacket and after every wait in CaptureSingleScan, so a cancel
	 * takes effect at the next poll rather than at once.
	 */
	private boolean cancelScanRequested;
	private CaptureAsync asyncThread;
	private HeartBeat heartBeatmonitor;
	/**
	 * Each TimeoutExpired thread creates this latch in its run. Counting it down ends the reply
	 * timer early.
	 */
	private CountDownLatch latchTimeoutExpired;
	/**
	 * Counterpart of latchTimeoutExpired for the whole-scan timer created by TimeoutScanExpired.
	 */
	private CountDownLatch latchScanTimeoutExpired;
	DeviceProperties deviceProperties;
	private Handler _deviceDisconnectionHandler;
	private String _deviceName ;
	/**
	 * Service UUID used to create the socket only on SDK levels below 17.
	 */
	private final UUID SMUFS_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private boolean _isConnected ;
	private static  BluetoothAdapter _btadapter=null;
	/**
	 * Stays 0 until _OpenSession receives a command 80 reply, and is then sent with every later
	 * packet.
	 */
	private int _sessionID;
	/**
	 * Lowest DeviceVersion1 accepted by _StartIOStreams. The constructor sets it to 20.
	 */
	private byte _minFWVerReuired;
	/**
	 * Cached 256-byte property block. _LoadPropertyBlock fills it, the setters patch single bytes
	 * in it, and HeartBeat parses it to decide on reconnection.
	 */
	byte[]_gp_propertyblockData;	
	/**
	 * The single live instance. Failed initialization and disconnect set it back to null.
	 */
	static private SmufsBTDevice _instance;
	/**
	 * Password reused by AttemptReconnection, wakeup and wakeupAsync. It is null after
	 * disableDevicePassword, which makes reconnection send no password hash.
	 */
	private String _cachedPWD;
	/**
	 * Sent as Message.obj to the disconnection handler by PostDeviceConnectionStatus. The numeric
	 * codes skip 1.
	 */
	public enum DEVICE_CONNECTION_STATUS 
	{ 
		DEVICE_CONNECTION_DROPPED(0),		
		CAN_NOT_RECONNECT_AS_CONNECTBACK_DISABLED(2),
		DEVICE_CONNECTEDBACK(3),
		DEVICE_RECONNECTION_FAILED(4);
		public final int conStatus;
		private DEVICE_CONNECTION_STATUS(int conStatus) 
		{ 
			this.conStatus=conStatus;
		}
	};
	/**
	 * Set by sleep and cleared after a successful initialize. wakeup reconnects only while it is
	 * set.
	 */
	private boolean _isSleeping;
	/**
	 * Static so the reason for the last failure can still be read after _instance has been set to
	 * null.
	 */
	private static Connection_Errors m_connError=Connection_Errors.UNKNOWN;
	public enum Connection_Errors 
	{ 
		CONNECTION_SUCCESSFULL(0),
		DEVICE_NOT_CONNECTED(1),
		INVALID_FIRMWARE_VERSION(2),
		COMMUNICATION_ERROR(3),
		INVALID_PASSWORD(4),
		SESSION_ALREADY_EXISTS(5),
		UNKNOWN(6);
		 protected final int errCode;
		private Connection_Errors(int errCode) { 
			this.errCode = errCode; 
		} 
	};
	/**
	 * Packed together with VER_MINOR and SVN_VERSION by getSDKVersion.
	 */
	private final int VER_MAJOR=2;
	private final int VER_MINOR=1;
	private final int SVN_VERSION=20;
	/**
	 * Sends command 16 and returns true only for a reply with command -3, total length 21 and
	 * first data byte -112. A failed send, a timeout, any other reply or an exception all give
	 * false.
	 */
	private boolean _isAlive() 
	{
		try
		{
			// SMUFS_AREYOUALIVE
			if (!sendData(Packet.CreatePacket((byte)16, _sessionID, null)))
			{
				return false;
			}
			// The reply is matched against Packet.PacketNumber minus one, read right after the
			// request was built.
			byte packetNumToWait = (byte)(Packet.PacketNumber-1);
			Packet rspp=TryReadingResponsePacket(defaultPacketTimeout,packetNumToWait);
			if (rspp==null)
			{
				SmufsLog.d(TAG, "returning false in isAlive  failed to get response packet for SMUFS_AREYOUALIVE");
				return false;
			}
			// status packet carrying the no-error code
			if (rspp.command==-3  && rspp.totalLength==21 && rspp.data[0]== -112)
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			SmufsLog.d(TAG, ex.getMessage() + "\n" + ex.getStackTrace().toString());
		}		
		return false;
	}
	/**
	 * Runs the scan loop of an asynchronous getFingerScan. Progress reaches the caller's Handler
	 * through callbackMessageArray and a callBackThread. Timeout, cancel and exception results are
	 * sent straight to the Handler.
	 */
	private class CaptureAsync extends Thread
	{
		protected FingerImage fi;
		protected Handler callBack=null;
		protected int timeout=0;		
		CaptureAsync()
		{
			fi=new FingerImage();
		}
		@Override
		public void run()
		{		
			isCapturing=true;
			TimeoutScanExpired tm=new TimeoutScanExpired();
			// pass timedout and watch it.
			if (timeout<=10) timeout=10;
			tm.timeoutToWait=timeout;
			callBackThread cbt=new callBackThread();
			cbt.callBack=callBack;
			// The queue is cleared before the forwarding thread starts, so messages left over from
			// an earlier scan are not delivered.
			callbackMessageArray.clear();
			cbt.start();
			try
			{
				tm.start();
				while (true)
				{								
					
					// The scan timer has ended, either because the time ran out or because its
					// latch was counted down.
					if (tm.isAlive() ==false)
					{
						SmufsLog.d(TAG, "CaptureAsync : finally timedout ...");
						fi.capture_Status=ImageCaptureStatus.FINGERIMAGE_TIMEDOUT;
                        callBack.sendMessage(FillMessage(fi,0,0));
                        break;
					}				
					if (cancelScanRequested)
					{
						fi.capture_Status=ImageCaptureStatus.USER_CANCELED_CAPTURE;
                        callBack.sendMessage(FillMessage(fi,0,0));
                        break;
					}	
					// With callbacks enabled, CaptureSingleScan queues its own progress messages
					// and its final message.
					fi=CaptureSingleScan(true);
					// A cancel inside CaptureSingleScan has already queued USER_CANCELED_CAPTURE,
					// so the thread just returns. The finally block still runs.
					if (cancelScanRequested)
					{
						return ;
					}
					// CaptureSingleScan returns null when _CallbackIfRequired fails, for example
					// when it is interrupted while blocked on a full queue.
					if (fi ==null)
					{
						fi = new FingerImage();
						fi.capture_Status = ImageCaptureStatus.ERROR_UNKNOWN;												
					}				
					
					if (fi.capture_Status==ImageCaptureStatus.IMAGE_CAPTURED)
					{
						SmufsLog.d(TAG, "CaptureAsync : TrySyncScan returned with image captured...");
						latchTimeoutExpired.countDown();
						return ;
					}
					if (fi.capture_Status ==ImageCaptureStatus.SENSOR_NO_POWER ||fi.capture_Status ==ImageCaptureStatus.ERROR_UNKNOWN ||fi.capture_Status==ImageCaptureStatus.GRABIMAGE_FAILED||fi.capture_Status==ImageCaptureStatus.USER_CANCELED_CAPTURE)
					{										
						SmufsLog.d(TAG, "CaptureAsync : TrySyncScan returned with " +fi.capture_Status.toString() );
						latchTimeoutExpired.countDown();
						return ;
					}
					else if (fi.capture_Status==ImageCaptureStatus.FINGER_NOT_ON_SENSOR)
					{
						SmufsLog.d(TAG, "CaptureAsync : TrySyncScan returned with " +fi.capture_Status.toString() );
						continue ;
					}
				}
			}
			catch(Exception ex)
			{
				SmufsLog.d(TAG, "CaptureAsync : in catch block .. exception = "+ex.getMessage()+"\n"+getStackTraceString(ex));
				fi.capture_Status=ImageCaptureStatus.ERROR_UNKNOWN;
				callBack.sendMessage(FillMessage(fi,0,0));
			}
			finally
			{
				// Clears the busy flag and ends the scan timer. Interrupting the callback thread
				// makes its take throw, so the queue is cleared and any messages still undelivered
				// can be dropped.
				isCapturing=false;
				latchScanTimeoutExpired.countDown();
				cbt.interrupt();
			}		
		}
	}
	/**
	 * Moves queued Messages to the caller's Handler in order, so CaptureSingleScan never calls the
	 * Handler itself. It exits on interrupt or on any exception from sendMessage.
	 */
	private class callBackThread extends Thread
	{
		protected Handler callBack=null;
		Message m;
		@Override
		public void run()
        {		
			while (true)
			{
				try {				
					m=callbackMessageArray.take();
					callBack.sendMessage(m);
				}
				catch (InterruptedException e)
				{
					callbackMessageArray.clear();
					SmufsLog.d(TAG, "callBackThread : sleep is interrupted, so quiting thread...");
					return;
				}
				catch (Exception e)
				{
					SmufsLog.d(TAG, "callBackThread : exception...");
					return ;
				}
			}
        }
		
	}
	/**
	 * Timer whose lifetime bounds one reply wait. It ends after timeoutToWait milliseconds, or
	 * earlier when latchTimeoutExpired is counted down.
	 */
	private class TimeoutExpired extends Thread
	{
		public int timeoutToWait;
		TimeoutExpired()
		{
			timeoutToWait=0;
		}
		@Override
		public void run() 
        {
			try
			{
				latchTimeoutExpired = new CountDownLatch(1);
				latchTimeoutExpired.await(timeoutToWait, TimeUnit.MILLISECONDS );
			}
			catch(Exception ex)
			{
				SmufsLog.d(TAG, "in exception , " +"TimeoutExpired := "+ex.getMessage()+"\n"+getStackTraceString(ex));
			}
        }				
	}
	
	
	/**
	 * Timer whose lifetime bounds a whole capture. The scan loops poll isAlive on it and count
	 * latchScanTimeoutExpired down when they finish.
	 */
	private class TimeoutScanExpired extends Thread
	{
		public int timeoutToWait;
		TimeoutScanExpired()
		{
			timeoutToWait=0;
		}
		@Override
		public void run() 
        {
			try
			{
				latchScanTimeoutExpired = new CountDownLatch(1);
				latchScanTimeoutExpired.await(timeoutToWait, TimeUnit.MILLISECONDS );	
				SmufsLog.d(TAG, "TimeoutScanExpired : quiting thread..." );
			}
			catch(Exception ex)
			{
				SmufsLog.d(TAG, "in exception , " +"TimeoutScanExpired := "+ex.getMessage()+"\n"+getStackTraceString(ex));
			}
        }				
	}
	
	/**
	 * Probes the device every 3000 ms while an instance exists. When the device stops answering it
	 * posts DEVICE_CONNECTION_DROPPED and, if the cached property block allows it, reconnects the
	 * same instance. An interrupt during a sleep ends the thread through the catch block.
	 */
	protected class HeartBeat extends Thread
	{
		private final int beatRate=3000;	
		protected HeartBeat() {}
		@Override
		public void run()
        {
			try
			{			
				while (true)
				{
					
					Thread.sleep(beatRate);
					SmufsBTDevice dv=SmufsBTDevice._instance;
					if (dv==null)
					{
						SmufsLog.d(TAG, "Exiting HeartBeat Thread as instance is null");
						return;
					}
					// Locking the instance keeps the probe from interleaving with the synchronized
					// public methods, which share the same buffer and packet numbering.
					synchronized(_instance)
					{
						boolean flag=_isAlive();
						int ConnectionRetries=0; 
						// Trace of the retries when every probe fails: each retry sleeps 200 ms
						// and resets the buffer, and the probe runs four times in total before the
						// fifth pass marks the device disconnected.
						while (!flag)
						{
							SmufsLog.d(TAG, "HeartBeat Thread : Something wrong isalive returned false...");
							Thread.sleep(200);
							ConnectionRetries++;
							m_reader_Buffer.reset();
							if (ConnectionRetries > 3)
							{
								_isConnected = false;
								break;
							}
							flag = _isAlive();
						}
						// Reached only after all probes failed, since a successful probe leaves
						// flag true.
						if (flag==false && _isConnected==false)
						{
							PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.DEVICE_CONNECTION_DROPPED);
						
							// device got down, start retries for reconnection and call back
							SmufsLog.d(TAG, "definitely disconnected ... isalive and isconnected are false");
							if (_gp_propertyblockData==null)
							{
								SmufsLog.d(TAG, "Exiting HeartBeat Thread local property block is null, shud not be the case ... ");
								_Cleanup();
								Thread.sleep(100);
								PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.DEVICE_RECONNECTION_FAILED);
								return;
							}
							// Reconnection settings come from the block cached at the last load,
							// not from a fresh read.
							DeviceProperties dp=new DeviceProperties(_gp_propertyblockData);				
							if(dp.AutoConnectBackFeature==false)
							{
								PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.CAN_NOT_RECONNECT_AS_CONNECTBACK_DISABLED);
								SmufsLog.d(TAG, "Exiting HeartBeat Thread as Auto connect is false, heart beat is not required any more... ");
								return;
							}
							// AutoConnectBackFrequency is passed as a number of seconds to wait
							// between attempts.
							if (AttemptReconnection(dp.AutoConnectBackAttemptCount,dp.AutoConnectBackFrequency )==false)
							{
								PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.DEVICE_RECONNECTION_FAILED);
								SmufsLog.d(TAG, "Exiting HeartBeat Thread as AttemptReconnection failed, heart beat is not required any more... ");
								return;
							}
							else
							{	
								// After a successful reconnection the loop keeps probing on the
								// rebuilt connection.
								PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.DEVICE_CONNECTEDBACK);
								
							}
						}	
						SmufsLog.d(TAG, "HeartBeat : OK");
					}
				}				
			}
			catch (Exception ex)
			{
				SmufsLog.d(TAG, "HeartBeat : in catch block .. exception = "+ex.getMessage()+"\n"+getStackTraceString(ex));
			}
			
        }				
		/**
		 * Makes up to ctRetries attempts, waiting time*1000 ms after each failure. ctRetries below
		 * 1 gives false without any attempt.
		 */
		private boolean AttemptReconnection(int ctRetries,int time)
		{
			try
			{
				_Cleanup();
				int attemptCount=1;
				while(attemptCount<=ctRetries)
				{
					SmufsLog.d(TAG, "Attempting to reconect , Attempt : "+attemptCount);
					
					// updatePwd is false, so _initialize reuses _instance. Its StartheartBeat call
					// finds this thread still alive and does not start a second heartbeat.
					if (_initialize(_deviceName, _cachedPWD,_deviceDisconnectionHandler,false) != null)
					{
						// reconnected back successfully			
						SmufsLog.d(TAG, "Successfully connected ...");
						return true;
					}					
					Thread.sleep(time*1000);
					attemptCount++;
				}
				
			}
			catch(Exception e)
			{
				SmufsLog.d(TAG, "HeartBeat : AttemptReconnection in catch block .. exception = "+e.getMessage()+"\n"+getStackTraceString(e));
			}
			return false;
		}
	}
	
	/**
	 * Sends command 17 and copies the first 256 data bytes of whatever reply arrives into the
	 * cache. It returns the raw packet so callers can check command 84 and length 276 themselves.
	 */
	private Packet _LoadPropertyBlock() 
    {
		byte packetNumToWait = 0;
		try
		{		
			// SMUFS_GET_DEVICE_PROPERTIES
			if (!sendData(Packet.CreatePacket((byte)17, _sessionID, null)))
			{
				return null;
			}
			packetNumToWait = (byte)(Packet.PacketNumber-1);		
			Packet rspp = TryReadingResponsePacket(defaultPacketTimeout,packetNumToWait);
			
			if (rspp == null)
			{
				SmufsLog.d(TAG, "returning null in _LoadPropertyBlock as failed to get response packet for SMUFS_GET_DEVICE_PROPERTIES");
				return null;
			}
			else if (rspp != null)
			{
				
				// If the reply carries fewer than 256 data bytes, arraycopy throws and the catch
				// returns null.
				System.arraycopy(rspp.data, 0, _gp_propertyblockData, 0, 256);
			}
			return rspp;
		}
		catch(Exception e)
		{
			SmufsLog.d(TAG, "::_LoadPropertyBlock exception = "+e.getMessage()+"\n"+getStackTraceString(e));
			return null;
		}
    }
	/**
	 * Returns the device's status byte, -112 for a reply with command 80, or -1 for a failed send,
	 * a timeout, an unexpected command or an exception.
	 */
	private int _OpenSession(String passwords)
	{
		try 
		{
			// Session 0 is used because no session exists yet. The payload is the MD5 hash of the
			// password, or null when the password is null or empty.
			if (!sendData(Packet.CreatePacket((byte)8, 0, getPasswordHash(passwords))))
			{
				return -1;
			}
			byte packetNumToWait = (byte)(Packet.PacketNumber-1);			
			Packet rspp = TryReadingResponsePacket(defaultPacketTimeout,packetNumToWait);		
			if (rspp == null)
			{
				SmufsLog.d(TAG, "returning -1 in _OpenSession as failed to get response packet for SMUFS_OPENSEESION");
				return -1;
			}
			if (rspp.command ==-3)
			{
				_sessionID = 0;
				return rspp.data[0];
			}
			else if (rspp.command == 80)
			{						
				// The ID is little-endian across data[0..3]. For example, bytes 0x01, 0x02, 0x00,
				// 0x00 give 0x0201 = 513.
				_sessionID = (int)(((int)rspp.data[3] & 0xff) << 24) +(int)(((int)rspp.data[2] & 0xff) << 16) +(int)(((int)rspp.data[1] & 0xff) << 8) +(int)(rspp.data[0] & 0xff);
				// session opened, report the no-error code
				return -112;
			}
			return -1;
		}
		catch(Exception ex)
		{
			SmufsLog.d(TAG, ex.getMessage() + "\n" + ex.getStackTrace().toString());
			return -1;
		}
	}
	/**
	 * Sends command 20 without waiting for a reply.
	 */
	private void _ShutdownDevice() 
	{
		try
		{
			SmufsLog.d(TAG, "shutting down the device");			
			if (!sendData(Packet.CreatePacket((byte)20, _sessionID, null)))
			{
				return;
			}
		}
		catch (Exception ex)
		{
			SmufsLog.d(TAG + "::_ShutdownDevice", ex.getStackTrace().toString());

		}
	}
	/**
	 * Creates the monitor only when none exists and starts it only when it is not already running.
	 */
	private void StartheartBeat()
	{
		if (heartBeatmonitor== null)
		{
			heartBeatmonitor=new HeartBeat();			
		}
		if (heartBeatmonitor.isAlive() ==false)
		{
			heartBeatmonitor.start();
		}
	}
	/**
	 * Interrupts every 100 ms until the heartbeat thread has died, then drops it so StartheartBeat
	 * creates a new one.
	 */
	private void StopHeartbeat()
	{
		try {
			while (heartBeatmonitor.isAlive()) 
			{
				heartBeatmonitor.interrupt();
				Thread.sleep(100);
				SmufsLog.d(TAG, "waiting for heartBeatmonitor thread to terminate...");
			}			
			heartBeatmonitor=null;
		} catch (Exception ex) {
			SmufsLog.d(TAG+"::StopHeartbeat exception", ex.getStackTrace().toString());
		}
		
	}
	/**
	 * Opens the socket streams, starts the reader and opens a session. It then requires a
	 * successful probe and a firmware version of at least _minFWVerReuired. Every failure records
	 * m_connError, tears the connection down and returns false.
	 */
	private boolean _StartIOStreams(String passwords) 
	{				
		try
		{		
			inStream = new DataInputStream(_btSocket.getInputStream());
			outStream = new DataOutputStream(_btSocket.getOutputStream());
			if (readingThread==null)
			{
				readingThread=new readerThread();
			}
			// make it higher
			readingThread.setPriority(Thread.MAX_PRIORITY);
			readingThread.start();
			// Marked connected before the session exists, so a failed session still leaves this
			// flag for _CloseIOStreams to clear.
			_isConnected = true;  
			int errorStatus = _OpenSession(passwords);
			if (-112 == errorStatus)
			{
				
				if ( _isAlive())
				{
					
					// getProperties returns null on a bad reply. Reading DeviceVersion1 from null
					// then throws, and the catch reports COMMUNICATION_ERROR.
					DeviceProperties tmpVar = getProperties();
					if (tmpVar.DeviceVersion1 < _minFWVerReuired)
					{
						m_connError = Connection_Errors.INVALID_FIRMWARE_VERSION;	
						_Cleanup();
						return false;
					}
					else
					{
						
						m_connError = Connection_Errors.CONNECTION_SUCCESSFULL;	
					}
					
				}							
				else
				{					
					m_connError = Connection_Errors.COMMUNICATION_ERROR;
					_Cleanup();
					return false;
				}
			}
			else
			{
				// Status -107 or -104 means a wrong password and -106 an existing session.
				// Anything else, including -1, maps to UNKNOWN.
				if (errorStatus ==-107 ||errorStatus ==-104)
				{
					m_connError = Connection_Errors.INVALID_PASSWORD;
				}
				else if (errorStatus ==-106)
				{
					m_connError = Connection_Errors.SESSION_ALREADY_EXISTS;
				}
				else
				{
					m_connError = Connection_Errors.UNKNOWN;
				}
				_Cleanup();
				return false ;				
			}				
		}
		catch (Exception ex)
		{
			// Log exception
			SmufsLog.d(TAG, "::_StartIOStreams exception = "+ex.getMessage()+"\n"+getStackTraceString(ex));
			m_connError = Connection_Errors.COMMUNICATION_ERROR;
			_Cleanup();
			return false;
		}
		
		return true;
	}
	/**
	 * The reader checks its interrupt flag only between reads, so closing the streams is what ends
	 * a blocked read. The method then waits in 100 ms steps for the thread to die.
	 */
	private void _CloseIOStreams() 
    {
		try
		{
			SmufsLog.d(TAG, "in _CloseIOStreams");		
			if (readingThread != null)
			{
				if (readingThread.isAlive()) 
				{
					readingThread.interrupt();
				}
			}						
			if (inStream !=null)
			{
				inStream.close();
			}
			if (outStream !=null)
			{
				outStream.close();
			}					
			inStream=null;
			outStream=null;
			while (readingThread.isAlive()) 
			{
				Thread.sleep(100);
			}	        
			_isConnected = false;
			readingThread=null;
		}
		catch (Exception ex)
		{
			SmufsLog.d(TAG, "_CloseIOStreams : in exception ,  "+ex.getMessage()+"\n"+getStackTraceString(ex));
						
		}
		
    }
	/**
	 * Closes the streams and the reader first, then the socket. Any exception is only logged, so
	 * callers continue regardless.
	 */
	private void _Cleanup() 
    {
		try
		{
			SmufsLog.d(TAG, "in _Cleanup");
			_CloseIOStreams();
			if (_btDevice !=null )
			{					
				_btDevice = null;
			}
			if (_btSocket !=null )
			{
				_btSocket.close();
			}
			_btSocket=null;
		}
		catch (Exception ex)
		{
			SmufsLog.d(TAG, "_Cleanup : in exception ,  "+ex.getMessage()+"\n"+getStackTraceString(ex));
						
		}
		
    }
	/**
	 * Builds a FingerImage with the given status, or USER_CANCELED_CAPTURE with zero lengths once
	 * a cancel is pending, and queues it when callbacks are wanted. It returns null if queuing
	 * throws.
	 */
	private FingerImage _CallbackIfRequired(boolean needCallBack,ImageCaptureStatus status,int len,int totalLength)
	{
		FingerImage fi=new FingerImage();
		fi.capture_Status=status;
		try
		{
			if (cancelScanRequested == true)
			{
				fi.capture_Status = ImageCaptureStatus.USER_CANCELED_CAPTURE;
				len = 0; totalLength = 0;
			}
			if (needCallBack)
					callbackMessageArray.put(FillMessage(fi,len,totalLength));
			SmufsLog.d(TAG, "_CallbackIfRequired : returning fi with " +fi.capture_Status.toString() );
			return fi;
		}
		catch(Exception ex)
		{
			SmufsLog.d(TAG, "::_CallbackIfRequired exception = "+ex.getMessage()+"\n"+getStackTraceString(ex));	
			return null;
		}
	}
	/**
	 * arg1 carries bytes received so far and arg2 the expected total, both 0 for plain status
	 * messages.
	 */
	private Message FillMessage(FingerImage fi,int len,int totalLength)
	{
		Message m=new Message();
		m.obj=fi;
		m.arg1=len;
		m.arg2=totalLength;
		return m;
	}
	/**
	 * Runs one capture request (command 21) while holding the instance lock. Status replies map
	 * directly to results. Reply 49 is followed by four data packets whose bytes are concatenated
	 * into the WSQ image. A cancel is checked after every wait.
	 */
	private FingerImage CaptureSingleScan(boolean needCallBack) 
	{
		FingerImage fi=new FingerImage();
		Packet rspp=null;
		//assuming 30*1024 image size
		DataBuffer tempBuffer=new DataBuffer(30*1024);
		// The first reply may take up to 2000 ms and is polled every 200 ms.
		int packetTimeout=200;
		int firstPktTimeout=2000;
		byte packetNumToWait=0;		
		isCapturing=true;			
		synchronized(_instance)
		{				
			try
			{						
				if (cancelScanRequested)
				{
					return _CallbackIfRequired(needCallBack, ImageCaptureStatus.USER_CANCELED_CAPTURE, 0, 0);
				}
				// Default result when the send fails or an exception occurs.
				fi.capture_Status=ImageCaptureStatus.ERROR_UNKNOWN;	
				if (!sendData(Packet.CreatePacket((byte)21, _sessionID, null)))
				{					
					return fi;
				}				
				packetNumToWait=(byte)(Packet.PacketNumber-1);
				rspp = TryReadingResponsePacket(firstPktTimeout,packetTimeout,packetNumToWait);
				if (cancelScanRequested)
				{
					return _CallbackIfRequired(needCallBack, ImageCaptureStatus.USER_CANCELED_CAPTURE, 0, 0);
				}
				if (rspp==null)
				{					
					return _CallbackIfRequired(needCallBack, ImageCaptureStatus.ERROR_UNKNOWN, 0, 0);
				}
				if (rspp.command ==-3 && rspp.totalLength==21 && rspp.data[0]== ImageCaptureStatus.FINGER_NOT_ON_SENSOR.GetValue())
				{					
					return _CallbackIfRequired(needCallBack, ImageCaptureStatus.FINGER_NOT_ON_SENSOR, 0, 0);
				}
				if (rspp.command ==-3 && rspp.totalLength==21 && rspp.data[0]== ImageCaptureStatus.SENSOR_NO_POWER.GetValue())
				{					
					return _CallbackIfRequired(needCallBack, ImageCaptureStatus.SENSOR_NO_POWER, 0, 0);
				}
				if (rspp.command ==-3 && rspp.totalLength==21 && rspp.data[0]== ImageCaptureStatus.GRABIMAGE_FAILED.GetValue())
				{					
					return _CallbackIfRequired(needCallBack, ImageCaptureStatus.GRABIMAGE_FAILED, 0, 0);
				}
				// device started compressing the image
				if (rspp.command ==-3 && rspp.totalLength==21 && rspp.data[0]== 49)
				{									
					_CallbackIfRequired(needCallBack, ImageCaptureStatus.COMPRESSING_WSQ, 0, 0);
					fi.capture_Status=ImageCaptureStatus.CAPTURING_ASYNC;	
					int len1=0;
					int len2=0;
					int len3=0;
					int len4=0;
					int totalLength=0; 
					// the image arrives in four data packets
					packetNumToWait=(byte) (packetNumToWait+1); // 1st packet							
					rspp = TryReadingResponsePacket(2000,100,packetNumToWait);

					if (cancelScanRequested)
					{
						return _CallbackIfRequired(needCallBack, ImageCaptureStatus.USER_CANCELED_CAPTURE, 0, 0);
					}
					// now send call back to caller
					if (rspp==null)
					{
						SmufsLog.d(TAG, "TrySyncScan : failed to read or timedout in reading packet1 ...");
						return _CallbackIfRequired(needCallBack, ImageCaptureStatus.ERROR_UNKNOWN, 0, 0);
					}
					else
					{
						len1=rspp.realDataLen;
						tempBuffer.put(rspp.data,len1);
						// Progress is reported against a fixed estimate of 25*1024 = 25600. With
						// packets of 8000 bytes, arg1 goes 8000, then 16000, then 24000.
						_CallbackIfRequired(needCallBack, ImageCaptureStatus.CAPTURING_ASYNC, len1, 25*1024);
					}
					packetNumToWait=(byte) (packetNumToWait+1);
					rspp = TryReadingResponsePacket(1000,50,packetNumToWait);
					if (cancelScanRequested)
					{
						return _CallbackIfRequired(needCallBack, ImageCaptureStatus.USER_CANCELED_CAPTURE, 0, 0);
					}
					// now send call back to caller
					
					if (rspp==null)
					{
						SmufsLog.d(TAG, "TrySyncScan : failed to read or timedout in reading packet2 ...");
						return _CallbackIfRequired(needCallBack, ImageCaptureStatus.ERROR_UNKNOWN, 0, 0);
					}
					else
					{ 
						len2=rspp.realDataLen;
						tempBuffer.put(rspp.data,len2);
						_CallbackIfRequired(needCallBack, ImageCaptureStatus.CAPTURING_ASYNC, len1+len2, 25*1024);
					}
					packetNumToWait=(byte) (packetNumToWait+1);								
					rspp = TryReadingResponsePacket(2000,50,packetNumToWait);
					if (cancelScanRequested)
					{
						return _CallbackIfRequired(needCallBack, ImageCaptureStatus.USER_CANCELED_CAPTURE, 0, 0);
					}			
					// now send call back to caller
					if (rspp==null)
					{
						SmufsLog.d(TAG, "TrySyncScan : failed to read or timedout in reading packet3 ...");
						return _CallbackIfRequired(needCallBack, ImageCaptureStatus.ERROR_UNKNOWN, 0, 0);
					}
					else
					{ 
						len3=rspp.realDataLen;
						tempBuffer.put(rspp.data,len3);
						_CallbackIfRequired(needCallBack, ImageCaptureStatus.CAPTURING_ASYNC, len1+len2+len3, 25*1024);
					}
					packetNumToWait=(byte) (packetNumToWait+1);
					rspp = TryReadingResponsePacket(2000,50,packetNumToWait);								
					if (cancelScanRequested)
					{
						return _CallbackIfRequired(needCallBack, ImageCaptureStatus.USER_CANCELED_CAPTURE, 0, 0);
					}
                   	// now send call back to caller					
					if (rspp==null)
					{
						SmufsLog.d(TAG, "TrySyncScan : failed to read or timedout in reading packet4 ...");
						return _CallbackIfRequired(needCallBack, ImageCaptureStatus.ERROR_UNKNOWN, 0, 0);
					}
					else
					{
						len4=rspp.realDataLen;
						tempBuffer.put(rspp.data,len4);
						// For example, 8000 + 8000 + 8000 + 3000 gives 27000, reported as 27000 of
						// 27000.
						totalLength=(len1+len2+len3+len4);
					} 
					if (cancelScanRequested ==true)
					{
						return _CallbackIfRequired(needCallBack, ImageCaptureStatus.USER_CANCELED_CAPTURE, 0, 0);
					}
					_CallbackIfRequired(needCallBack, ImageCaptureStatus.CAPTURING_ASYNC, totalLength, totalLength);
					SmufsLog.d(TAG, "TrySyncScan :  image captured ...");
					fi.putWSQImage(tempBuffer.get(totalLength),0,totalLength);
					fi.capture_Status=ImageCaptureStatus.IMAGE_CAPTURED;
					if (cancelScanRequested)
					{
						return _CallbackIfRequired(needCallBack, ImageCaptureStatus.USER_CANCELED_CAPTURE, 0, 0);
					}
					// The final queued message carries the image itself along with the full
					// length.
					if (needCallBack)
						callbackMessageArray.put(FillMessage(fi,totalLength,totalLength));					
					return fi;
				}
				// Any other reply to the capture request counts as an unknown error.
				return _CallbackIfRequired(needCallBack, ImageCaptureStatus.ERROR_UNKNOWN, 0, 0);
			}
			catch(Exception ex)
			{
				SmufsLog.d(TAG, "TrySyncScan : in exception ,  "+ ex.getMessage()+"\n"+getStackTraceString(ex));
				// Returns fi with whatever status it had when the exception occurred,
				// ERROR_UNKNOWN before reply 49 and CAPTURING_ASYNC after it.
				return fi;
			}
			finally
			{
				isCapturing=false;
			}
		}
	}
	/**
	 * Returns null for a null or empty password, otherwise the 16-byte MD5 of its UTF-8 bytes.
	 */
	private byte[] getPasswordHash(String passwords)
	{
		byte[] passwordHash = null;
		if (passwords !=null )
		{
			if (passwords.length() > 0)
			{
				try
				{
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					passwordHash = md5.digest(passwords.getBytes("UTF-8"));
				}
				catch (Exception ex)
				{
					SmufsLog.d(TAG + ":: getPasswordHash ", ex.getMessage() + "\n" + ex.getStackTrace().toString());
					return null;
				}
			}
		}
		return passwordHash;
	}
	
	/**
	 * Clears the receive buffer before writing so the next reply search starts empty. An
	 * IOException marks the device disconnected, and every failure returns false.
	 */
	private boolean sendData(byte[] dataToSend) 
    {
		try
		{
			m_reader_Buffer.reset();
			outStream.write(dataToSend);
			return true;
		}
		catch (IOException ioex)
		{
			_isConnected=false;
			SmufsLog.d(TAG, "sendData : in io exception, seems like device disconnected "+ioex.getMessage()+"\n"+getStackTraceString(ioex));					
		}
		catch (Exception ex)
		{
			SmufsLog.d(TAG, "sendData : : in exception , sendData := "+ ex.getMessage()+"\n"+getStackTraceString(ex));
			
		}
		return false;
    }
	/**
	 * Holds at most 10 pending callback Messages between CaptureSingleScan and callBackThread.
	 */
	ArrayBlockingQueue<Message> callbackMessageArray=new ArrayBlockingQueue<Message>(10);	
	
	private String TAG="smufs.BTSDK.SmufsBTSDevice";
	/**
	 * Copies socket input in chunks of up to 10 KB into m_reader_Buffer until interrupted or until
	 * a read throws.
	 */
	private class readerThread extends Thread
	{
		byte[] tmp = new byte[10 * 1024];
		int byteCount = 0;
		@Override
        public void run()
        {						
			try
			{
	    		while(!readingThread.isInterrupted())
	            {
	    					byteCount=inStream.read(tmp);
	    					m_reader_Buffer.put(tmp,byteCount);
	            }	 	    		
			}
			catch (IOException ioex)
			{
				SmufsLog.d(TAG, "readerThread : in io exception, seems like device disconnected "+ioex.getMessage()+"\n"+getStackTraceString(ioex));					
			}
			catch (Exception ex)
			{
				SmufsLog.d(TAG, "readerThread : exception : " +ex.getMessage()+"\n"+getStackTraceString(ex));
			}
				
        }				
	}
	/**
	 * Same as the three-argument form with a 50 ms polling interval.
	 */
	private Packet TryReadingResponsePacket(int timeoutToWait,byte packetNumberToCheck) 
	{
		return TryReadingResponsePacket(timeoutToWait,50,packetNumberToCheck);
	}
	/**
	 * Starts a timer thread for timeoutToWait ms and polls the buffer every packetTimeout ms for a
	 * packet numbered packetNumberToCheck. It returns the packet, or null on timeout, on cancel or
	 * on interruption.
	 */
	private Packet TryReadingResponsePacket(int timeoutToWait,int packetTimeout,byte packetNumberToCheck) 
    {
		timeoutExpiedThread=new TimeoutExpired ();
		timeoutExpiedThread.timeoutToWait=timeoutToWait;
		Packet retPkt=null;
		try		
		{			
			timeoutExpiedThread.start();
			while (timeoutExpiedThread.isAlive())
			{
								
				if (cancelScanRequested)
				{
					return null;
				}
				// Parsing is retried on each poll because the reader thread may still be appending
				// the reply.
				retPkt=DataPacket.getPacket(m_reader_Buffer,packetNumberToCheck);
				if (retPkt !=null)
				{
					return retPkt;
				}				
				Thread.sleep(packetTimeout);
			}
		}
		catch (InterruptedException ex) 
		{  
			SmufsLog.d(TAG, "interrupted Exception in TryReadingResponsePacket :: "+ ex.getMessage()+"\n"+ex.getStackTrace().toString());
		}
		catch (Exception ex) 
		{  
			SmufsLog.d(TAG, "Exception in TryReadingResponsePacket :: "+ ex.getMessage()+"\n"+ex.getStackTrace().toString());
		}	
		finally
		{
			// Ends the timer thread at once on every exit path instead of letting it run out its
			// time.
			latchTimeoutExpired.countDown();	
		}
		return retPkt;
    }
	/**
	 * Private so instances come only from _initialize.
	 */
	private SmufsBTDevice()
	{
		defaultPacketTimeout=1000;
		isCapturing=false;
		cancelScanRequested=false;
		asyncThread=null;
		heartBeatmonitor=null;
		latchTimeoutExpired=null;
		latchScanTimeoutExpired=null;
		deviceProperties=null;
		_deviceDisconnectionHandler=null;
		_deviceName=null;
		_isConnected=false;
		_btadapter=null;
		_sessionID=0;
		_minFWVerReuired=(20);
		_gp_propertyblockData=new byte[256];
		_cachedPWD="";
	}
	/**
	 * Searches only already bonded devices, comparing names without regard to case, and takes the
	 * first match. It returns null when there is no adapter or no match.
	 */
	private BluetoothDevice getDeviceforName(String deviceName)
	{
		BluetoothDevice smufsDevice=null;
		_btadapter=BluetoothAdapter.getDefaultAdapter();
		if (_btadapter==null)
		{
			SmufsLog.d(TAG, "getDeviceforName : btadapter is null");
			return smufsDevice;
		}
		SmufsLog.d(TAG, "getDeviceforName : getting already bonded BT devices");		
		Set<BluetoothDevice> pairedDevices=_btadapter.getBondedDevices();
		for (BluetoothDevice device:pairedDevices)
		{
			if (device.getName().compareToIgnoreCase(deviceName)==0)
			{
				smufsDevice=device;
				SmufsLog.d(TAG, "getDeviceforName : Found desired bonded device,"+device.getName()+":::"+device.getAddress());
				break;
			}
		}
		if (smufsDevice==null)
		{
			SmufsLog.d(TAG, "getDeviceforName : can not find desired boned device : " + deviceName);
		}
		return smufsDevice;
	}
	public static Connection_Errors getConnectionError()
	{
		return m_connError;
	}
	
	/**
	 * Returns the existing instance if it still answers a probe. Otherwise it tears that instance
	 * down and builds a new one.
	 */
	public static synchronized SmufsBTDevice initialize(final String deviceName,final String passwords,final Handler deviceDisconnectionHandler)
	{		
		if (_instance !=null)
		{
			if (_instance._isAlive()==true)
			{
				_instance._isSleeping=false;				
				return _instance;
			}
			else
			{
				_instance._Cleanup();
				_instance=null;
			}
		}
		return _initialize(deviceName, passwords,deviceDisconnectionHandler,true);
	}
	
	
	/**
	 * With updatePwd true a fresh instance replaces _instance. With false the existing _instance
	 * is reconnected, so it must not be null.
	 */
	private static SmufsBTDevice _initialize(final String deviceName,final String passwords,final Handler deviceDisconnectionHandler,boolean updatePwd)
	{
		final String DEVICE_NAME = deviceName;
		if (updatePwd)
			_instance=new SmufsBTDevice();
		_instance._btDevice=_instance.getDeviceforName(DEVICE_NAME);
		if (_instance._btDevice==null)
		{
			SmufsLog.d(_instance.TAG,"_initialize : can not find S cmufsDevice"+DEVICE_NAME);
			_instance=null;
			return null;
		}
		try 
		{
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			// Below SDK 17 the socket comes from the service UUID. Otherwise createRfcommSocket is
			// called by reflection on channel 1.
			if (Build.VERSION.SDK_INT < 17 )
			{			
				_instance._btSocket=_instance._btDevice.createRfcommSocketToServiceRecord(_instance.SMUFS_UUID);
			}
			else
			{
				Class<?> clazz = _instance._btDevice.getClass();
				Class<?>[] paramTypes = new Class<?>[] {int.class};
				Method m = clazz.getMethod("createRfcommSocket",paramTypes);
				Object[] params = new Object[] {1};
				_instance._btSocket = (BluetoothSocket) m.invoke(_instance._btDevice, params);				
			}
			_instance._btSocket.connect();
			// Short pause after connecting before the streams are opened.
			Thread.sleep(250);
			if (_instance._StartIOStreams(passwords) ==true)
			{
				// Name, password and handler are cached only after success, and the reconnection
				// paths rely on them.
				_instance._deviceDisconnectionHandler=deviceDisconnectionHandler;
				_instance._deviceName=DEVICE_NAME;
				_instance._cachedPWD=passwords;
				_instance.StartheartBeat();			
				_instance._isSleeping=false;
				return _instance;
			}
			else
			{
				// _StartIOStreams has already cleaned up and set m_connError.
				return null;
			}
		} 	
		catch(Exception ex)
		{
			// Any exception from the socket or reflection steps is reported as UNKNOWN.
			m_connError=Connection_Errors.UNKNOWN;
			SmufsLog.d(_instance.TAG, "::_initialize exception = "+ex.getMessage()+"\n"+getStackTraceString(ex));
			return null;
		}		
	}
	/**
	 * Does nothing when not sleeping. With a null callBack it reconnects on the calling thread;
	 * otherwise wakeupAsync does it and true means only that it was started.
	 */
	public synchronized boolean wakeup(Handler callBack)
	{
		boolean returnFlag=false;
		if (_instance ==null)
		{
			return returnFlag;
		}
		if (_isSleeping==false)
		{
			return true;
		}
		if (callBack ==null)
		{
			SmufsBTDevice dv= _initialize(_deviceName, _cachedPWD,_deviceDisconnectionHandler,false); 
			if (dv !=null)
			{
				_isSleeping=false;
				returnFlag=true;
			}
			else
			{			
				// A failed synchronous wakeup drops the singleton, so the next use needs
				// initialize.
				_instance=null;
				returnFlag=false;
			}
		}
		else
		{			
			wakeupAsync wa=new wakeupAsync();
			wa._callback=callBack;
			wa.start();
			returnFlag=true;
		}
		return returnFlag;
	}
	/**
	 * Makes up to 3 reconnection attempts 500 ms apart and posts DEVICE_CONNECTEDBACK or
	 * DEVICE_RECONNECTION_FAILED. On failure it drops the singleton.
	 */
	protected class wakeupAsync extends Thread
	{
		public Handler _callback=null;		
		@Override
		public void run() 
	    {
			int connRetry=3;
			if (_instance==null)
				return;
			synchronized(_instance)
			{
				try
				{
					while (connRetry > 0)
					{
						SmufsBTDevice dv = _initialize(_deviceName, _cachedPWD, _deviceDisconnectionHandler, false);
						if (dv != null)
						{							
							PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.DEVICE_CONNECTEDBACK);
							return;
						}
						else
						{
							Thread.sleep(500);
						}
						connRetry--;
					}
					PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.DEVICE_RECONNECTION_FAILED);				
					_instance = null;
				}
				catch (Exception ex)
				{
					SmufsLog.d(_instance.TAG,"::wakeupAsync exception = "+ex.getMessage()+"\n"+getStackTraceString(ex));		
				}
			}
	    }
	}
	/**
	 * Cancels any scan and stops the heartbeat before closing the link, so the heartbeat does not
	 * treat the closed link as a drop. The instance and its cached settings stay for wakeup.
	 */
	public boolean sleep()
	{
		try
		{
			cancelFingerScan();
			SmufsLog.d(TAG, "going to sleep, close in and out stremas ..." );
			
			StopHeartbeat();
			_Cleanup();			
			_isSleeping=true;			
			return true;
		}
		catch (Exception ex)
		{			
			SmufsLog.d(TAG+"::sleep", ex.getStackTrace().toString());
		}
		return false ;
	}	
	/**
	 * Like sleep, but it can first tell the device to shut down, and it drops the singleton.
	 */
	public boolean disconnect(boolean ShutdownDevice)
	{
		try
		{
			if (ShutdownDevice)
				_ShutdownDevice();
			SmufsLog.d(TAG, "disconnecting device" );
			StopHeartbeat();
			_Cleanup();
			_instance=null;
			return true;
		}
		catch (Exception ex)
		{			
			SmufsLog.d(TAG+"::disconnect", ex.getStackTrace().toString());
		}
		return false ;
	}
	/**
	 * Performs a full request and reply round trip rather than reading a flag.
	 */
	public synchronized boolean isConnected()
	{		
		return _isAlive();
	}
	/**
	 * With 2, 1 and 20 this gives 0x02010014 = 33619988.
	 */
	public int getSDKVersion()
	{
		// major, minor and SVN version packed into the high byte, next byte and low 16 bits
		int tmp = (VER_MAJOR & 0xFF) << 24 | (VER_MINOR & 0xFF) << 16 | (SVN_VERSION & 0xFFFF);
		return tmp;
	}
	private void PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS conStatus)
	{
		if (_deviceDisconnectionHandler !=null)
		{
			Message m=new Message();
			m.obj=conStatus;			
			_deviceDisconnectionHandler.sendMessage(m);			
		}		
	}
	/**
	 * Refuses when there is no connection or a scan is running. An async request needs a Handler
	 * and returns CAPTURING_ASYNC at once; a sync request blocks the caller for up to timeout ms.
	 */
	public synchronized FingerImage getFingerScan(boolean asyncImage,int timeout,Handler asyncCallBack)
	{
		FingerImage fi=new FingerImage();
		fi.capture_Status=ImageCaptureStatus.ERROR_UNKNOWN;
		// check connection and session existence here ...
		if ((_instance==null) ||(_isConnected==false))
		{			
			return fi;
		}
		if (isCapturing)
		{
			fi.capture_Status=ImageCaptureStatus.ALREADY_CAPTURING;
			return fi;
		}
		// Clears a cancel request left from earlier so it does not stop this scan.
		cancelScanRequested=false;
		
		if (asyncImage)
		{
			if (asyncCallBack ==null)
			{
				fi.capture_Status=ImageCaptureStatus.INVALID_CALLBACK_PROVIDED;
				return fi;
			}
			asyncThread=new CaptureAsync();
			asyncThread.callBack=asyncCallBack;
			asyncThread.timeout=timeout;
			fi.capture_Status=ImageCaptureStatus.CAPTURING_ASYNC;
			asyncThread.start();
			return fi;
			
		}
		else
		{
			return CaptureImageSynchronously(asyncImage, timeout);
		}
	}
	/**
	 * Repeats single scans without callbacks until an image, a terminal status or the timeout in
	 * ms. It runs on the caller's thread while that thread holds the instance lock.
	 */
	private FingerImage CaptureImageSynchronously(boolean asyncImage,int timeout) 
	{
		
		FingerImage fi=new FingerImage();
		fi.capture_Status=ImageCaptureStatus.ERROR_UNKNOWN;
		TimeoutScanExpired tm=new TimeoutScanExpired();
		if (timeout<=10)
			timeout=10;
		tm.timeoutToWait=timeout;
		isCapturing=true;
		try
		{
			tm.start();
			while (true)
			{								
					if (tm.isAlive() ==false)
					{
						SmufsLog.d(TAG, "CaptureImageSynchronously : finally timedout ...");
						fi.capture_Status=ImageCaptureStatus.FINGERIMAGE_TIMEDOUT;
						break;
					}
					fi=CaptureSingleScan(false);
					if (fi.capture_Status==ImageCaptureStatus.IMAGE_CAPTURED)
					{
						SmufsLog.d(TAG, "CaptureImageSynchronously : TrySyncScan returned with image captured...");
						break;
					}
					
					// FINGER_NOT_ON_SENSOR and unlisted statuses scan again.
					if (fi.capture_Status==ImageCaptureStatus.SENSOR_NO_POWER ||fi.capture_Status ==ImageCaptureStatus.ERROR_UNKNOWN||fi.capture_Status ==ImageCaptureStatus.GRABIMAGE_FAILED||fi.capture_Status ==ImageCaptureStatus.USER_CANCELED_CAPTURE)
					{
						SmufsLog.d(TAG, "CaptureImageSynchronously : TrySyncScan returned with " +fi.capture_Status.toString() );
						break;
					}
			}
		}
		catch(Exception ex)
		{
			SmufsLog.d(TAG, "CaptureImageSynchronously : in catch block .. exception = "+ex.getMessage()+"\n"+getStackTraceString(ex));
			fi.capture_Status=ImageCaptureStatus.ERROR_UNKNOWN;				
		}
		finally
		{
			isCapturing=false;
			latchScanTimeoutExpired.countDown();
		}
		return fi;	
	}	
	/**
	 * Accepts 1 to 50 and stores the count at byte 161 of the property block.
	 */
	public synchronized boolean setDeviceAutoConnectCount(int count)
	{
		if (count >50 || count <1 )
			return false;
		// bytes 0 and 1 hold 234 and 239 when the property block is already loaded
		if ((_gp_propertyblockData[1] & 0xFF) != 239 && (_gp_propertyblockData[0] & 0xFF) != 234)
		{
			// The block is fetched first only when byte 0 is not 234 and byte 1 is not 239. If
			// either matches, the cached block is edited directly.
			Packet packet = _LoadPropertyBlock();
			if (packet != null)
			{
				// A reply other than command 84 with length 276 returns false, even though the
				// cache already holds the reply's bytes.
				if (packet.command == 84 && packet.totalLength == 276)
				{
					_gp_propertyblockData[161] = (byte)(count &0xFF);
					return _SavePropertyBlock(_gp_propertyblockData);
				}
			}
		}
		else
		{
			 _gp_propertyblockData[161] = (byte)(count &0xFF);
			 return _SavePropertyBlock(_gp_propertyblockData);
		}
		return false;
		
	}
	/**
	 * Accepts 1 to 5 and stores the value at byte 203.
	 */
	public synchronized boolean setDeviceAutoConnectFrequency(int frequencyInMins)
	{
		if (frequencyInMins < 1 || frequencyInMins > 5)
			return false;
		if ((_gp_propertyblockData[1] & 0xFF) != 239 && (_gp_propertyblockData[0] & 0xFF) != 234)
		{
			Packet packet = _LoadPropertyBlock();
			if (packet != null)
			{
				if (packet.command == 84 && packet.totalLength == 276)
				{
					_gp_propertyblockData[203] = (byte)(frequencyInMins & 0xFF);
					return _SavePropertyBlock(_gp_propertyblockData);
				}
			}
		}
		else
		{
			_gp_propertyblockData[203] = (byte)(frequencyInMins & 0xFF);
			return _SavePropertyBlock(_gp_propertyblockData);	
		}
		return false;
		
	}
	/**
	 * Accepts 5 to 20 and stores the value at byte 13.
	 */
	public synchronized boolean setDeviceAutoShutdown(int minutes)
	{
		if (minutes < 5 || minutes > 20)
			return false;
		if ((_gp_propertyblockData[1] & 0xFF) != 239 && (_gp_propertyblockData[0] & 0xFF) != 234)
		{
			Packet packet = _LoadPropertyBlock();
			if (packet != null)
			{
				if (packet.command == 84 && packet.totalLength == 276)
				{
					_gp_propertyblockData[13] = (byte)(minutes & 0xFF);
					return _SavePropertyBlock(_gp_propertyblockData);	
				}
			}
		}
		else
		{
			_gp_propertyblockData[13] = (byte)(minutes & 0xFF);
			return _SavePropertyBlock(_gp_propertyblockData);	
		}
		return false;
		
	}
	/**
	 * Stores 0 or a value from 180 to 900 little-endian at bytes 9 and 10. For example, 600 =
	 * 0x258 gives byte 9 = 0x58 and byte 10 = 0x02.
	 */
	public synchronized boolean setDeviceIdleTimeout(int seconds)
	{		 
		// valid range is 180 to 900 secs, 0 is also accepted
		if ( seconds == 0)
			 seconds = 0;		
		else if (seconds < 180 || seconds > 900)
		{
			return false;
		}		
		if ((_gp_propertyblockData[1] & 0xFF) != 239 && (_gp_propertyblockData[0] & 0xFF) != 234)
		{
			Packet packet = _LoadPropertyBlock();
			if (packet != null)
			{
				if (packet.command == 84 && packet.totalLength == 276)
				{
					_gp_propertyblockData[9] = (byte)(seconds & 0xFF);
					_gp_propertyblockData[10] = (byte)((seconds >> 8) & 0xFF);
					return _SavePropertyBlock(_gp_propertyblockData);	
				}
			}
		}
		else
		{
			 _gp_propertyblockData[9] = (byte)(seconds & 0xFF);
			 _gp_propertyblockData[10] = (byte)((seconds >> 8) & 0xFF);
			 return _SavePropertyBlock(_gp_propertyblockData);	
		}
		return false;
		
	}
	/**
	 * Same rules as setDeviceIdleTimeout at bytes 11 and 12. For example, 180 gives 0xB4 and 0x00.
	 */
	public synchronized boolean setDeviceConnectedTimeout(int seconds)
	{		
		// valid range is 180 to 900 secs, 0 is also accepted
		 if ( seconds == 0)
			 seconds = 0;		
		else if (seconds < 180 || seconds > 900)
		{
			return false;
		}		
		if ((_gp_propertyblockData[1] & 0xFF) != 239 && (_gp_propertyblockData[0] & 0xFF) != 234)
		{
			Packet packet = _LoadPropertyBlock();
			if (packet != null)
			{
				if (packet.command == 84 && packet.totalLength == 276)
				{
					_gp_propertyblockData[11] = (byte)(seconds & 0xFF);
					_gp_propertyblockData[12] = (byte)((seconds >> 8) & 0xFF);
					return _SavePropertyBlock(_gp_propertyblockData);	
				}
			}
		}
		else
		{
			_gp_propertyblockData[11] = (byte)(seconds & 0xFF);
			_gp_propertyblockData[12] = (byte)((seconds >> 8) & 0xFF);
			return _SavePropertyBlock(_gp_propertyblockData);	
		}
		return false;
		
	}
	/**
	 * Sends the whole block with command 18 and succeeds only on a -3 reply of length 21 whose
	 * first data byte is -112.
	 */
	boolean _SavePropertyBlock(byte[] propertyBlock)
	{
		byte packetNumToWait=0;
		try
		{
			if (!sendData(Packet.CreatePacket((byte)18, _sessionID, propertyBlock)))
			{
				return false;
			}
			packetNumToWait=(byte)(Packet.PacketNumber-1);		
			Packet rspp = TryReadingResponsePacket(defaultPacketTimeout,packetNumToWait);
			if (rspp == null)
			{
				return false;
			}
			if (rspp.command ==-3 && rspp.totalLength==21 && rspp.data[0]== -112)
			{
				return true;
			}			
			else
			{	
				return false;
			}			
		}
		catch(Exception ex)
		{
			SmufsLog.d(TAG, "::_SavePropertyBlock exception = "+ex.getMessage()+"\n"+getStackTraceString(ex));		
		}
		return false;		
	}
	/**
	 * Always fetches a fresh block, which also refreshes the cache, and parses it only from a
	 * command 84 reply of length 276.
	 */
	public synchronized DeviceProperties getProperties()
	{
		try
		{
			Packet rspp=_LoadPropertyBlock();		
			if (rspp==null)
			{
				return null;
			}
			
			if (rspp.command ==84 && rspp.totalLength==276 )
			{
				return new DeviceProperties(rspp.data);
			}			
			return null;		
		}
		catch(Exception e)
		{
			SmufsLog.d(TAG, "::getProperties exception = "+e.getMessage()+"\n"+getStackTraceString(e));		
		}
		return null;
	}
	
	/**
	 * Renders the full stack trace text for logging.
	 */
	private static String getStackTraceString(Exception ex)
	{
		StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        return errors.toString();
	}
	/**
	 * Replaced by a new timer thread on every reply wait.
	 */
	private TimeoutExpired timeoutExpiedThread;
	
	/**
	 * Sets the cancel flag that the polling loops check, then waits for the async capture thread
	 * to die. It pauses 300 ms and clears the buffer to drop bytes from the abandoned exchange.
	 * The flag is cleared again on exit.
	 */
	public void cancelFingerScan()
	{
		try
		{
			if (isCapturing )
			{			 
				SmufsLog.d(TAG, "Cancel scan requested...");
				cancelScanRequested = true;
				while (asyncThread.isAlive())
				{
					asyncThread.interrupt();
					Thread.sleep(100);
					SmufsLog.d(TAG, "Waiting foe capture thread to terminate...");
				}
				Thread.sleep(300);
				this.m_reader_Buffer.reset();
			}
		}
		catch (Exception ex)
		{
			SmufsLog.d(TAG, "in exception , " +"CancelFingerScan := "+ex.getMessage()+"\n"+getStackTraceString(ex));
		}
		finally
		{
			cancelScanRequested = false;
		}
	}
	/**
	 * Command 37, succeeding on a -3 reply of length 21 with first data byte -112.
	 */
	public synchronized boolean StartSensorPower() 
    {
 
		try
		{
			if (!sendData(Packet.CreatePacket((byte)37, _sessionID, null)))
			{
				return false;
			}
			byte packetNumToWait = (byte)(Packet.PacketNumber-1);

			Packet rspp = TryReadingResponsePacket(this.defaultPacketTimeout,packetNumToWait);
			if (rspp == null)
			{
				return false;
			}

			if (rspp.command ==-3 && rspp.totalLength==21 && rspp.data[0]== -112)
			{
				return true;
			}			
			else
			{	
				return false;
			}			
		}
		catch(Exception ex)
		{
			SmufsLog.d(TAG+":: StartSensorPower ", ex.getMessage() + "\n" + ex.getStackTrace().toString());
			return false;
		}	
    }
	/**
	 * Command 38, with the same success test as StartSensorPower.
	 */
	public synchronized boolean CloseSensorPower() 
    {
		try
		{
			if (!sendData(Packet.CreatePacket((byte)38, _sessionID, null)))
			{
				return false;
			}
			byte packetNumToWait = (byte)(Packet.PacketNumber-1);			
			Packet rspp = TryReadingResponsePacket(defaultPacketTimeout,packetNumToWait);		
			if (rspp == null)
			{
				return false;
			}

			if (rspp.command ==-3 && rspp.totalLength==21 && rspp.data[0]== -112)
			{
				return true;
			}			
			else
			{					
				return false;
			}			
		}
		catch(Exception ex)
		{
			SmufsLog.d(TAG+":: CloseSensorPower ", ex.getMessage() + "\n" + ex.getStackTrace().toString());
			return false;
		}	
    }
	/**
	 * Accepts 6 to 15 characters and sends the MD5 hash with command 6. On success the cache is
	 * updated so later reconnections use the new password.
	 */
	public synchronized boolean setDevicePassword( String newPassword)
	{
		
		if (newPassword == null)
		{
			return false;
		}
		try
		{
			// Make sure password length is valid
			if (newPassword.length() == 0)
				return false;
			else if (newPassword.length() < 6 || newPassword.length() > 15)
				return false;
			byte[] passwordHash = null;

			passwordHash = getPasswordHash(newPassword);

			if (!sendData(Packet.CreatePacket((byte)6, this._sessionID, passwordHash)))
			{
				return false;
			}
			byte packetNumToWait = (byte)(Packet.PacketNumber-1);			
			Packet rspp = TryReadingResponsePacket(defaultPacketTimeout,packetNumToWait);		
			if (rspp == null)
			{
				return false;
			}

			if (rspp.command ==-3  && rspp.totalLength==21 && rspp.data[0]== -112)
			{	
				_cachedPWD=newPassword;
				return true;
			}			
			else
			{					
				return false;
			}			
		}
		catch(Exception ex)
		{
			SmufsLog.d(TAG+":: setDevicePassword ", ex.getMessage() + "\n" + ex.getStackTrace().toString());
			return false;
		}	
		
	}
	/**
	 * Requires the current password (6 to 15 characters) hashed with command 7. On success the
	 * cache becomes null, so reconnections send no hash.
	 */
	public synchronized boolean disableDevicePassword(String oldPassword)
	{
		
		if (oldPassword == null)
		{
			return false;
		}
		try
		{
			// Make sure password length is valid
			if (oldPassword.length() == 0)
				return false;
			else if (oldPassword.length() < 6 || oldPassword.length() > 15)
				return false;
			byte[] passwordHash = null;
			passwordHash = getPasswordHash(oldPassword);

			if (!sendData(Packet.CreatePacket((byte)7, this._sessionID, passwordHash)))
			{
				return false;
			}
			byte packetNumToWait = (byte)(Packet.PacketNumber-1);			
			Packet rspp = TryReadingResponsePacket(defaultPacketTimeout,packetNumToWait);		
			if (rspp == null)
			{
				return false;
			}

			if (rspp.command ==-3 && rspp.totalLength==21 && rspp.data[0]== -112)
			{	
				_cachedPWD=null;
				return true;
			}			
			else
			{					
				return false;
			}			
		}
		catch(Exception ex)
		{
			SmufsLog.d(TAG+":: disableDevicePassword ", ex.getMessage() + "\n" + ex.getStackTrace().toString());
			return false;
		}	
		
	}
}
