/*
 * Drives a USB capture device as a process-wide singleton. It opens devices by name and tracks
 * their handles, then reads the firmware version to decide which modes are allowed and whether the
 * device returns one frame or two. initCamera asks the device for its frame size and allocates
 * every frame buffer, and until it succeeds stopPreview and stopCapture refuse to run. Frames come
 * either on demand through captureFrame and readFrames, or through startCapture, whose background
 * thread polls the device and passes frames and status changes to a listener. Public methods
 * return numeric codes in a CommandResult instead of throwing. The controller and the capture
 * thread share captureConfig and the frame arrays, and device replies are read under the command
 * sender's monitor.
 */
package com.sollano.capture;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sollano.device.CaptureThread;
import com.sollano.device.CommandBlockCodec;
import com.sollano.device.DeviceController;
import com.sollano.device.ResultCallback;
import com.peltanex.driver.DataBuffer;
import com.peltanex.driver.DeviceTable;
import com.peltanex.driver.Logger;
import com.peltanex.driver.UsbDeviceController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public final class CameraController {
	public static int bufferSize = 262144;
	/**
	 * When true, applyDeviceConfig sends three extra device commands each time a device is opened;
	 * their results are ignored.
	 */
	private static boolean debugEnabled = false;
	private static CameraController instance = null;
	/**
	 * openDevice refuses to run unless this config's standard is 1, and scanDevices refuses when
	 * it is 2.
	 */
	private static DeviceConfig serialConfig = null;
	/**
	 * Parallel to deviceIds: index i holds the name whose open handle is deviceIds[i]. openDevice
	 * caps the pair at two entries, closeDevice removes the same index from both, and scanDevices
	 * clears both.
	 */
	private ArrayList<String> deviceNames = null;
	private ArrayList<Integer> deviceIds = null;
	private static UsbDeviceController usbDevice = null;
	private static DeviceController commandSender = null;
	/**
	 * Number of devices found by the last scan; openDevice rescans only while it is 0.
	 */
	private int deviceCount = 0;
	/**
	 * Holds the input payload sent with raw reads (command 8205). captureFrames copies up to 64
	 * caller bytes into it and resets length to 0 on each call.
	 */
	private DataBuffer frameBuffer = null;
	private CaptureConfig captureConfig = null;
	private DataBuffer timeoutBuffer = null;
	private DataBuffer statusBuffer = null;
	/**
	 * Receives a streaming reply: a 10-byte header followed by up to two width*height frames.
	 * initCamera sizes it to width*height*2+10.
	 */
	private DataBuffer rawFrameBuffer = null;
	/**
	 * Reply buffers for captureFrames, each sized (width*height+1024)*2 by initCamera.
	 */
	private DataBuffer[] frameBuffers = null;
	private DataBuffer scratchBuffer = null;
	/**
	 * Capture thread, created lazily by startCapture and joined and cleared by stopCapture.
	 */
	private CaptureThread pendingTask = null;
	/**
	 * Set from the product's transfer flags when a device opens. When true, every read reports two
	 * frames.
	 */
	private boolean highResMode = false;
	/**
	 * Reused for every streaming read. The listener receives these same objects, so the next read
	 * overwrites what it was given.
	 */
	private ImageFrame[] frameData = null;
	private ByteData[] frameInfos = null;
	/**
	 * Output slots for captureFrames. They are cleared at the start of each call and reused across
	 * calls.
	 */
	private ImageFrame[] previousFrames = null;
	private BytePair[] frameStates = null;
	/**
	 * Set by openDevice. Values at or below 131099 restrict the allowed operation and frame modes.
	 */
	private int firmwareVersion = 0;
	/**
	 * Allowed values for the upper 16 bits of firmwareVersion, checked in openDevice.
	 */
	private int[] supportedMasks = { 0x0002, 0x0003, 0x0004 };
	/**
	 * Runs on the capture thread with the controller passed as target. The loop therefore runs
	 * outside the synchronized public methods; its reads hold the sender's lock instead.
	 */
	private ResultCallback frameCallback = new ResultCallback() {
		@Override
		public void deliver(Object target, IntHolder fd) {
			// A null target, or one that is not a CameraController, makes the thread finish
			// without polling.
			if (target == null) {
				return;
			}

			if (target instanceof CameraController) {
				((CameraController) target).runCaptureLoop(fd);
			}
		}
	};

	/**
	 * State shared by the public methods and the capture thread. initialized spans a successful
	 * initCamera up to stopPreview. configured spans a successful start command up to stopCapture.
	 * running gates the frame polls in runCaptureLoop. captureMode holds the subtype byte sent to
	 * the device.
	 */
	private class CaptureConfig {
		/**
		 * Default size until initCamera replaces it with the size the device reports.
		 */
		int width = 640;
		int height = 480;
		boolean running = false;
		int colorMode = 1;
		int frameRate = 1;
		/**
		 * Last device state byte, written by readDeviceState and readFrameList. A status of 3 or 5
		 * ends the capture loop, and any status at or below 2 is forced to 5 when the loop exits.
		 */
		CaptureStatus status = new CaptureStatus(0);
		boolean initialized = false;
		boolean configured = false;
		FrameCallback callback = null;
		Object extraData = null;
		byte captureMode = 0;
		byte mode = 0;
	}

	/**
	 * Two slots are created for each per-frame array to match a dual-frame device. Pixel arrays
	 * and buffer contents are sized later by initCamera.
	 */
	private CameraController() {
		serialConfig = new DeviceConfig(1, false, 115200, false, false);
		deviceNames = new ArrayList<String>();
		deviceIds = new ArrayList<Integer>();
		frameBuffer = new DataBuffer();
		frameBuffer.data = new byte[700416];
		frameBuffer.length = 700416;
		captureConfig = new CaptureConfig();
		timeoutBuffer = new DataBuffer();
		statusBuffer = new DataBuffer();
		rawFrameBuffer = new DataBuffer();
		frameBuffers = new DataBuffer[2];
		frameData = new ImageFrame[2];
		frameInfos = new ByteData[2];
		frameStates = new BytePair[2];
		previousFrames = new ImageFrame[2];
		for (int i = 0; i < 2; i++) {
			frameBuffers[i] = new DataBuffer();
			frameData[i] = new ImageFrame();
			frameInfos[i] = new ByteData();
			frameStates[i] = new BytePair();
			previousFrames[i] = new ImageFrame();
		}
		scratchBuffer = new DataBuffer();
	}

	/**
	 * Static synchronized, so it locks the class, not the instance. The first call builds the
	 * controller, creates the USB layer and command sender from the context, and allocates the
	 * waitReady buffers. Later calls ignore the context. The result code of waitReady is dropped.
	 */
	public synchronized static CameraController getInstance(Context context) {
		if (instance == null) {

			instance = new CameraController();
			initDevice(context, false);

			instance.waitReady();
		}

		return instance;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Creates the USB controller and its command sender only once, and always returns code 0.
	 */
	private static CommandResult initDevice(Context context, boolean hidden) {
		CommandResult sr = new CommandResult(0);

		if (usbDevice == null) {

			usbDevice = new UsbDeviceController(context, hidden);

			commandSender = new DeviceController(usbDevice);
		}

		return sr;
	}

	/**
	 * Parses one record from dataBuffer at currentPos and moves currentPos past it. When needGet
	 * is true, it first sends a request, passing offset as the count of tx bytes already prepared.
	 * Codes 0, 12296 and 12295 count as carrying data. An image record has a 10-byte header: kind
	 * byte, format byte and two little-endian ints. Format 2 means width and height with
	 * width*height payload bytes. Any other format gives a payload size and an ignored int.
	 * Example: format 2, 320x240 at position 0 copies 76800 bytes from offset 10 and leaves
	 * position at 76810.
	 */
	private CommandResult readFrame(boolean needGet, int offset,
			boolean isColor, DataBuffer dataBuffer, DeviceSettings currentPos,
			ImageFrame imageData, ByteData colorData, IntHolder fd) {
		CommandResult sr = new CommandResult(0);
		int flag = 0;
		if (needGet) {
			if (isColor) {
				sr = commandSender.executeWithInputOutput((short) 8205,
						offset, 4, frameBuffer, dataBuffer, fd.getValue());
			} else {
				sr = commandSender.executeWithOutput((short) 8204, offset, 4,
						dataBuffer, fd.getValue());
			}
		}

		if (!isColor) {
			if (sr.getCode() != 0
					&& sr.getCode() != 12296
					&& sr.getCode() != 12295) {
				imageData.setPixels(null);
				imageData.setWidth(0);
				imageData.setHeight(0);
				return sr;
			}

			// Confirms the whole 10-byte header fits before it is read.
			if ((long) currentPos.getValue() + 10 > dataBuffer.data.length) {
				imageData.setPixels(null);
				imageData.setWidth(0);
				imageData.setHeight(0);
				sr.setCode(8);
				return sr;
			}

			ByteBuffer byteArray = ByteBuffer.wrap(dataBuffer.data);
			byteArray.order(ByteOrder.LITTLE_ENDIAN);

			// Advances the buffer one byte at a time up to currentPos, which has the same effect
			// as setting its position.
			for (int i = 0; i < currentPos.getValue(); i++) {
				byteArray.get();
			}

			imageData.setKindValue(byteArray.get());
			// The format byte is unsigned
			int b = byteArray.get();
			if (b < 0) {
				b = 0x0100 + b;
			}
			imageData.setFormatValue(b);

			long bufSizeLong = 0;
			if (imageData.getFormat().getFormat() == 2) {
				imageData.setWidth(byteArray.getInt());
				imageData.setHeight(byteArray.getInt());
				if (imageData.getWidth() < 0 || imageData.getHeight() < 0) {
					bufSizeLong = -1;
				} else {
					bufSizeLong = (long) imageData.getWidth()
							* imageData.getHeight();
				}
			} else {
				imageData.setWidth(0);
				imageData.setHeight(0);
				bufSizeLong = byteArray.getInt();
				byteArray.getInt();
			}

			// Checked in long arithmetic, so a negative or oversized payload gets code 8 instead
			// of an exception during the copy.
			if (bufSizeLong < 0
					|| (long) currentPos.getValue() + 10 + bufSizeLong > dataBuffer.data.length) {
				imageData.setPixels(null);
				imageData.setWidth(0);
				imageData.setHeight(0);
				sr.setCode(8);
				return sr;
			}
			int bufSize = (int) bufSizeLong;

			byte[] px = new byte[bufSize];
			System.arraycopy(dataBuffer.data, currentPos.getValue() + 10, px,
					0, bufSize);
			imageData.setPixels(px);

			currentPos.setValue(currentPos.getValue() + 10 + bufSize);
			return sr;
		}

		// Raw path. flag is still 0 here, so currentPos does not move on a failed read.
		if (sr.getCode() != 0
				&& sr.getCode() != 12296
				&& sr.getCode() != 12295) {
			colorData.setBytes(null);
			currentPos.setValue(currentPos.getValue() + flag);
			return sr;
		}

		// A raw record is two blocks, each a 4-byte little-endian length followed by that many
		// bytes, and the whole record is copied including both prefixes. Example: lengths 100 and
		// 20 give flag = 4+100+4+20 = 128, so 128 bytes are copied and currentPos grows by 128.
		if ((long) currentPos.getValue() + 4 > dataBuffer.data.length) {
			colorData.setBytes(null);
			sr.setCode(8);
			return sr;
		}

		ByteBuffer tempBuffer = ByteBuffer.allocate(4);
		tempBuffer.order(ByteOrder.LITTLE_ENDIAN);
		tempBuffer.put(dataBuffer.data[currentPos.getValue()]);
		tempBuffer.put(dataBuffer.data[currentPos.getValue() + 1]);
		tempBuffer.put(dataBuffer.data[currentPos.getValue() + 2]);
		tempBuffer.put(dataBuffer.data[currentPos.getValue() + 3]);
		tempBuffer.flip();
		int length = tempBuffer.getInt();
		// Includes the next 4-byte prefix, so reading the second length stays in bounds.
		if (length < 0
				|| (long) currentPos.getValue() + flag + 4 + length + 4 > dataBuffer.data.length) {
			colorData.setBytes(null);
			sr.setCode(8);
			return sr;
		}
		flag = flag + 4 + length;

		tempBuffer = ByteBuffer.allocate(4);
		tempBuffer.order(ByteOrder.LITTLE_ENDIAN);
		tempBuffer.put(dataBuffer.data[currentPos.getValue() + flag]);
		tempBuffer.put(dataBuffer.data[currentPos.getValue() + flag + 1]);
		tempBuffer.put(dataBuffer.data[currentPos.getValue() + flag + 2]);
		tempBuffer.put(dataBuffer.data[currentPos.getValue() + flag + 3]);
		tempBuffer.flip();
		length = tempBuffer.getInt();
		if (length < 0
				|| (long) currentPos.getValue() + flag + 4 + length > dataBuffer.data.length) {
			colorData.setBytes(null);
			sr.setCode(8);
			return sr;
		}
		flag = flag + 4 + length;

		byte[] px = new byte[flag];
		System.arraycopy(dataBuffer.data, currentPos.getValue(), px, 0, flag);
		colorData.setBytes(px);

		currentPos.setValue(currentPos.getValue() + flag);
		return sr;
	}

	/**
	 * Sends command 8206 expecting one reply byte, and on success stores that byte as the status.
	 * Returns code 15 on a null output without contacting the device.
	 */
	private CommandResult readDeviceState(IntHolder fd, CaptureStatus outState) {
		CommandResult sr = new CommandResult();

		if (outState == null) {
			sr.setCode(15);
			return sr;
		}

		// The command and the read of its reply are one step on the sender, also for the capture
		// thread.
		synchronized (commandSender) {
			sr = commandSender.executeSimple((short) 8206, 0, 1, fd.getValue());
			if (sr.getCode() == 0) {
				outState.setStatus(0);
				byte[] data = new byte[1];

				commandSender.getRxData(data, 1);
				outState.setStatus(data[0]);
			}
		}
		return sr;
	}

	/**
	 * Callers must hold the commandSender monitor; readFrames and runCaptureLoop both do. It
	 * returns 12293 when no capture is configured, and the loop treats that as a cue to poll the
	 * state instead. Reply layout: status byte, format byte, width int, height int, then frame c
	 * at offset 10 + c*width*height.
	 */
	private CommandResult readFrameList(IntHolder fd,
			ArrayList<ImageFrame> frames, DeviceSettings count,
			CaptureStatus devState) {
		CommandResult sr = new CommandResult();

		if (frames == null || count == null) {
			sr.setCode(15);
			return sr;
		}

		if (!captureConfig.configured) {
			sr.setCode(12293);
			return sr;
		}

		sr = commandSender.executeWithOutput((short) 8207, 0, 12,
				rawFrameBuffer, fd.getValue());

		if (sr.getCode() != 0) {
			return sr;
		}

		count.setValue(highResMode ? 2 : 1);

		frames.clear();

		ByteBuffer byteArray = ByteBuffer.wrap(rawFrameBuffer.data);
		byteArray.order(ByteOrder.LITTLE_ENDIAN);
		if (devState != null) {
			devState.setStatus(byteArray.get());
		} else {
			byteArray.get();
		}
		byte f = (byte) (byteArray.get() & 0xFF);
		int width = byteArray.getInt();
		int height = byteArray.getInt();
		long frameSize = (long) width * height;
		// Each frame must fit the frameData pixel arrays that initCamera sized to width*height,
		// and two frames plus the header must fit rawFrameBuffer.
		if (width < 0 || height < 0
				|| frameData[0].getPixels() == null
				|| frameSize > frameData[0].getPixels().length
				|| frameData[1].getPixels() == null
				|| frameSize > frameData[1].getPixels().length
				|| frameSize * 2 + 10 > rawFrameBuffer.data.length) {
			sr.setCode(8);
			return sr;
		}
		// Without dual-frame mode there is one pass, using slot 0 and source 0. In dual-frame mode
		// with subtype 2, i becomes 1, the first frame goes to slot 1, and the loop breaks. With
		// subtype 1, only slot 0 is filled. Other subtypes fill both slots. In all these cases
		// count remains 2. Example at 640x480: the second frame is read from offset 307210.
		for (int i = 0; i < count.getValue(); i++) {
			if (highResMode) {
				if (captureConfig.captureMode == 2) {
					i = 1;
				}
			}

			int camera = captureConfig.captureMode == 2 ? 0 : i;
			int offset = height * width * camera + 10;
			System.arraycopy(rawFrameBuffer.data, offset,
					frameData[i].getPixels(), 0, width * height);
			frameData[i].setFormatValue(f);
			frameData[i].setWidth(width);
			frameData[i].setHeight(height);
			frames.add(frameData[i]);

			if (highResMode) {
				if (captureConfig.captureMode == 2
						|| captureConfig.captureMode == 1) {
					break;
				}
			}
		}

		if (sr.getCode() != 0) {
			clearFrameList(frames);

		}

		return sr;
	}

	/**
	 * These are the shared frameData objects, so clearing them also empties any list that still
	 * refers to them.
	 */
	private void clearFrameList(ArrayList<ImageFrame> frames) {
		for (int i = 0; i < frames.size(); i++) {
			frames.get(i).setWidth(0);
			frames.get(i).setHeight(0);
			frames.get(i).setPixels(null);
		}
	}

	/**
	 * True only between a successful initCamera and the next stopPreview.
	 */
	private boolean isReady() {
		return (captureConfig != null && captureConfig.initialized);
	}

	/**
	 * Returns the index into deviceNames and deviceIds, or -1 when fd is null or was not opened
	 * here.
	 */
	private int findDeviceHandle(IntHolder fd) {
		Logger.logWithMask("-->findDeviceHandle", 4);
		if (fd == null) {
			return -1;
		}

		for (int i = 0; i < deviceIds.size(); i++) {
			if (deviceIds.get(i) == fd.getValue()) {
				return i;
			}
		}

		Logger.logWithMask("<--findDeviceHandle", 4);
		return -1;
	}

	/**
	 * Runs on the capture thread until the task stops running, an error is reported, or the status
	 * reaches 3 or 5. While running is set, each pass reads frames. A success sends the frames
	 * plus a status copy when the status changed. Code 12293 falls back to a state poll. Code 4105
	 * clears running, then polls. When running is clear, the pass only polls the state.
	 */
	private void runCaptureLoop(IntHolder fd) {
		CommandResult sr = new CommandResult();
		ArrayList<ImageFrame> frameList = new ArrayList<ImageFrame>();
		DeviceSettings frameCount = new DeviceSettings();
		CaptureStatus lastState = new CaptureStatus(0);
		boolean proceed = true;

		while (pendingTask.isRunning() && proceed == true) {

			if (captureConfig.running) {
				// The sender's own lock, as readFrames takes it: stopCapture holds the controller
				// while it waits for this thread to end.
				synchronized (commandSender) {
					sr = readFrameList(fd, frameList, frameCount,
							captureConfig.status);
				}

				if (sr.getCode() == 0) {
					CaptureStatus stateCopy = null;

					// lastState starts at 0, so the first report happens only once the status
					// differs from 0.
					if (lastState.getStatus() != captureConfig.status
							.getStatus()) {
						lastState.setStatus(captureConfig.status.getStatus());

						stateCopy = new CaptureStatus();
						stateCopy.setStatus(captureConfig.status.getStatus()); // Copy
																				// state
					}

					if (captureConfig.callback != null) {
						captureConfig.callback.onFrame(frameList, frameCount,
								stateCopy, null); // Send null sr
					}
				} else {
					// Other nonzero codes are kept in sr and handled by the error branch below.
					if (sr.getCode() == 12293) {
						sr = readDeviceState(fd, captureConfig.status);
					} else if (sr.getCode() == 4105) {
						captureConfig.running = false;
						sr = readDeviceState(fd, captureConfig.status);
					}
				}
			} else {
				sr = readDeviceState(fd, captureConfig.status);
			}

			// Any error is sent to the listener as onFrame(null, 0, null, sr) and ends the loop.
			// On success this block can only report changes found by readDeviceState, because the
			// frame branch has already updated lastState.
			if (sr.getCode() != 0) {
				if (captureConfig.callback != null) {
					frameCount.setValue(0);
					captureConfig.callback.onFrame(null, frameCount, null, sr); // Send
																				// error
				}

				proceed = false;
			} else {
				CaptureStatus stateCopy = null;

				if (lastState.getStatus() != captureConfig.status.getStatus()) {
					lastState.setStatus(captureConfig.status.getStatus());

					stateCopy = new CaptureStatus();
					stateCopy.setStatus(captureConfig.status.getStatus()); // Copy
																			// state
				}

				if (captureConfig.callback != null && null != stateCopy) {
					frameCount.setValue(0);
					captureConfig.callback.onFrame(null, frameCount, stateCopy,
							null); // Send null sr
				}
			}

			// Frame polls are spaced 30 ms apart. When running is clear, state polls repeat with
			// no pause.
			if (captureConfig.running) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Logger.logWithMask("Sleep failed in capture proc !", 4);
				}
			}

			if (sr.getCode() == 0
					&& (captureConfig.status.getStatus() == 3 || captureConfig.status
							.getStatus() == 5)) {
				proceed = false;
				break;
			}
		}

		// Makes the listener see a final status of 5 when the loop ended on a stop or an error
		// instead of a device-reported end.
		if (captureConfig.status.getStatus() <= 2) {
			captureConfig.status.setStatus(5);

			CaptureStatus stateCopy = null;

			if (lastState.getStatus() != captureConfig.status.getStatus()) {
				lastState.setStatus(captureConfig.status.getStatus());

				stateCopy = new CaptureStatus();
				stateCopy.setStatus(captureConfig.status.getStatus()); // Copy
																		// state
			}

			if (captureConfig.callback != null && null != stateCopy) {
				frameCount.setValue(0);
				captureConfig.callback.onFrame(null, frameCount, stateCopy,
						null); // Send null sr
			}
		}
	}

	/**
	 * Bit 0x10000 (65536) of the product's transfer flags turns on dual-frame mode. The debug
	 * branch sends one command carrying a single zero byte, among others, and ignores every
	 * result. Always returns code 0.
	 */
	private CommandResult applyDeviceConfig(IntHolder fd) {
		CommandResult sr = new CommandResult();

		// Product flag 0x10000 selects the dual-frame mode
		highResMode = ((DeviceTable.getTransferFlags(usbDevice
				.getProductId(fd.getValue())) & 0x10000) == 65536);

		if (debugEnabled) {
			commandSender.executeSimple((short) 0x200A, 0, 0, fd.getValue());

			ByteBuffer byteBuffer = ByteBuffer.allocate(1);
			byteBuffer.put((byte) 0);
			byteBuffer.flip();
			commandSender.setCommandData(byteBuffer.array(),
					byteBuffer.limit());

			commandSender.executeSimple((short) 0x200B, 1, 0, fd.getValue());

			commandSender.executeSimple((short) 0x9005, 0, 0, fd.getValue());
		}

		return sr;
	}

	/**
	 * Allocates 180000 and 32256 bytes, and returns code 12 if either allocation fails.
	 */
	protected CommandResult waitReady() {
		CommandResult sr = new CommandResult(0);

		if (!timeoutBuffer.allocate(180000)) {
			sr.setCode(12);
			return sr;
		}

		if (!statusBuffer.allocate(32256)) {
			sr.setCode(12);
		}

		return sr;
	}

	/**
	 * Tag 1 is set on the sender around the shutdown commands: stopPreview if initialized, then
	 * turning LED 4 off. Their results are not checked. The handle is then closed and its entry
	 * removed from both lists at the same index.
	 */
	public synchronized CommandResult closeDevice(IntHolder fd) {
		CommandResult cr = new CommandResult(0);

		if (usbDevice == null) {
			cr.setCode(1);
			return cr;
		}
		int handle = findDeviceHandle(fd);
		if (handle < 0) {
			cr.setCode(14);
			return cr;
		}

		commandSender.setTag((byte) 1);

		if (captureConfig.initialized) {
			stopPreview(fd);
		}

		// setTimeout subtracts 2 from the LED id before it sends.
		setTimeout(fd, new LedId(4), false, 1000);

		commandSender.setTag((byte) 0);

		usbDevice.closeDevice(fd.getValue());
		deviceIds.remove(handle);
		deviceNames.remove(handle);

		return cr;
	}

	/**
	 * Checks the device, then waits for any previous capture thread and stops the current capture,
	 * ignoring the result. Then it validates the parameters. It sends a 7-byte little-endian
	 * payload with command 8201: mode, a short frame count, quality, operation, autoExposure and
	 * subtype. Example: mode 1, 30 frames, quality 2, operation 1, auto on, subtype 0 gives 01 1E
	 * 00 02 01 01 00.
	 */
	public synchronized CommandResult startCapture(IntHolder fd,
			CaptureMode captureMode, int numFrames, QualityMode qualityMode,
			CaptureOperationMode operationMode, EyeSubtype subtype,
			boolean autoExposure, FrameCallback listener) {
		CommandResult sr = new CommandResult(0);

		if (usbDevice == null) {
			sr.setCode(1);
			return sr;
		}

		int handle = findDeviceHandle(fd);
		if (handle < 0) {
			sr.setCode(14);
			return sr;
		}

		if (!usbDevice.isOpen()) {
			sr.setCode(4);
			return sr;
		}

		if (!isReady()) {
			sr.setCode(12289);
			return sr;
		}

		if (captureMode == null || qualityMode == null
				|| operationMode == null) {
			sr.setCode(15);
			return sr;
		}

		// Safe while holding the controller lock, because the loop itself never takes that lock.
		if (pendingTask != null) {
			pendingTask.waitFor(-1);
		}

		stopCapture(fd);

		if (operationMode.getOperationMode() != 1
				&& operationMode.getOperationMode() != 2) {
			sr.setCode(15);
			return sr;
		}

		if (qualityMode.getQualityMode() != 1
				&& qualityMode.getQualityMode() != 2
				&& qualityMode.getQualityMode() != 3) {
			sr.setCode(15);
			return sr;
		}

		if (numFrames <= 0 || numFrames > 600) {
			sr.setCode(15);
			return sr;
		}

		if (captureMode.getMode() != 1 && captureMode.getMode() != 2) {
			sr.setCode(15);
			return sr;
		}

		// Firmware at or below 131099 allows only operation mode 1.
		if (firmwareVersion <= 131099
				&& operationMode.getOperationMode() == 2) {
			sr.setCode(15);
			return sr;
		}

		// Dual-frame devices accept subtypes 0 to 3, and others accept only 0.
		if (highResMode) {
			if (subtype.getSubtype() != 2
					&& subtype.getSubtype() != 1
					&& subtype.getSubtype() != 0
					&& subtype.getSubtype() != 3) {
				sr.setCode(15);
				return sr;
			}
		} else {
			if (subtype.getSubtype() != 0) {
				sr.setCode(15);
				return sr;
			}
		}

		captureConfig.callback = null;
		captureConfig.extraData = null;

		ByteBuffer byteBuffer = ByteBuffer.allocate(7);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.put((byte) captureMode.getMode());
		captureConfig.colorMode = captureMode.getMode();
		byteBuffer.putShort((short) numFrames);
		byteBuffer.put((byte) qualityMode.getQualityMode());
		byteBuffer.put((byte) operationMode.getOperationMode());
		captureConfig.frameRate = operationMode.getOperationMode();
		byteBuffer.put((byte) (autoExposure ? 1 : 0));
		captureConfig.mode = (byte) (autoExposure ? 1 : 0);
		byteBuffer.put((byte) subtype.getSubtype());
		captureConfig.captureMode = (byte) subtype.getSubtype();
		byteBuffer.flip();
		commandSender.setCommandData(byteBuffer.array(), byteBuffer.limit());

		// running and the listener are set before the start command is sent. configured is set
		// only after the command succeeds.
		captureConfig.running = true;
		captureConfig.callback = listener;

		sr = commandSender.executeSimple((short) 8201, 7, 0, fd.getValue());
		if (sr.getCode() != 0) {
			return sr;
		}

		captureConfig.configured = true;

		if (captureConfig.callback != null) {
			if (pendingTask == null) {
				pendingTask = new CaptureThread();
			}

			// If the thread cannot start, the result is code 19 and the capture that was just
			// configured is stopped again.
			if (!pendingTask.startCallback(frameCallback, this, fd)) {
				sr.setCode(19);
				stopCapture(fd);
			}
		}

		return sr;
	}

	/**
	 * A single state poll. readDeviceState takes the sender monitor, so this call is serialized
	 * with the capture thread's reads.
	 */
	public synchronized CommandResult queryStatus(IntHolder fd,
			CaptureStatus status) {
		CommandResult cr = new CommandResult(0);

		if (usbDevice == null) {
			cr.setCode(1);
			return cr;
		}

		int handle = findDeviceHandle(fd);
		if (handle < 0) {
			cr.setCode(14);
			return cr;
		}

		if (!usbDevice.isOpen()) {
			cr.setCode(4);
			return cr;
		}

		cr = readDeviceState(fd, status);
		return cr;
	}

	/**
	 * One-shot read. Kind must be 1, 2, 3 or 7, and format must be 2, 10, 130 or 138. Raw mode
	 * returns length-prefixed blocks in rawFrames, and image mode returns ImageFrame objects in
	 * frames. The returned objects are the reused previousFrames or frameInfos slots, so each call
	 * overwrites what the last call returned.
	 */
	protected CommandResult captureFrames(IntHolder fd, ImageKind kind,
			ImageFormat frameFormat, byte frameMode, byte frameParam,
			ArrayList<ImageFrame> frames, boolean isRaw,
			ByteData rawFrameData, ArrayList<ByteData> rawFrames,
			DeviceSettings frameCount) {
		CommandResult sr = new CommandResult(0);
		DeviceSettings currentPos = new DeviceSettings();

		if (kind == null || frameFormat == null) {
			sr.setCode(15);
			return sr;
		}

		// The empty branch means the combination is accepted; everything else gets code 15.
		if ((kind.getKind() == 1
				|| kind.getKind() == 2
				|| kind.getKind() == 3 || kind.getKind() == 7)
				&& (frameFormat.getFormat() == 2
						|| frameFormat.getFormat() == 10
						|| frameFormat.getFormat() == 130 || frameFormat
							.getFormat() == 138)) {
		} else {
			sr.setCode(15);
			return sr;
		}

		if (isRaw && (rawFrames == null || frameCount == null)) {
			sr.setCode(15);
			return sr;
		}

		if (!isRaw && (frames == null || frameCount == null)) {
			sr.setCode(15);
			return sr;
		}

		if (firmwareVersion <= 131099) {
			if (frameMode != 2) {
				sr.setCode(15);
				return sr;
			}
		} else {
			if ((frameFormat.getFormat() == 10 || frameFormat.getFormat() == 138)
					&& (frameMode != 2 && frameMode != 1 && frameMode != 3)) {
				sr.setCode(15);
				return sr;
			}
		}

		// Formats 10 and 138: modes 1 and 2 need a parameter from 1 to 100.
		if (frameFormat.getFormat() == 10 || frameFormat.getFormat() == 138) {
			if ((frameMode == 2 || frameMode == 1)
					&& (frameParam < 1 || frameParam > 100)) {
				sr.setCode(15);
				return sr;
			}
			if (frameMode == 3 && frameParam < 1536.0) {
				sr.setCode(15);
				return sr;
			}
		}

		// Reset so a call without raw input sends an empty payload and the raw length prefix below
		// is 0.
		frameBuffer.length = 0;
		if (isRaw && rawFrameData != null) {

			if (rawFrameData.getBytes() == null
					|| rawFrameData.getBytes().length <= 0
					|| rawFrameData.getBytes().length > 64) {
				sr.setCode(15);
				return sr;
			}

			System.arraycopy(rawFrameData.getBytes(), 0, frameBuffer.data, 0,
					rawFrameData.getBytes().length);
			frameBuffer.length = rawFrameData.getBytes().length;
		}

		CommandBlockCodec.ParamBuffer imageCommand = new CommandBlockCodec.ParamBuffer();
		imageCommand.setChannel(kind.byteValue());
		imageCommand.setOpcode(frameFormat.byteValue());
		if (firmwareVersion > 131099) {
			imageCommand.setSubOpcode(frameMode);
		}
		imageCommand.setParam(frameParam);
		imageCommand.setExtra((byte) 0);
		// Writes the command header into the sender's tx data. The position after it, plus 4 in
		// raw mode for the length prefix, is the tx count that readFrame passes to the sender.
		int imageCmdLength = imageCommand.serialize(commandSender.getTxData(),
				highResMode);
		ByteBuffer rawBuffer = ByteBuffer.wrap(commandSender.getTxData());
		rawBuffer.order(ByteOrder.LITTLE_ENDIAN);
		rawBuffer.position(imageCmdLength);
		if (isRaw) {
			rawBuffer.putInt(frameBuffer.length);
		}

		// Cleared first, so any slot this reply does not fill reads as empty.
		for (int i = 0; i < 2; i++) {
			previousFrames[i].setPixels(null);
			previousFrames[i].setWidth(0);
			previousFrames[i].setHeight(0);
			frameInfos[i].setBytes(null);
		}

		// Reported as 2 in dual-frame mode even when one slot stays empty.
		frameCount.setValue(highResMode ? 2 : 1);

		sr = readFrame(true, rawBuffer.position(), isRaw, frameBuffers[0],
				currentPos, isRaw ? null : previousFrames[0],
				isRaw ? frameInfos[0] : null, fd);
		if (sr.getCode() != 0
				&& sr.getCode() != 12296
				&& sr.getCode() != 12295) {
			return sr;
		}

		// In dual-frame mode, 12295 means the reply held only one record, which is moved to slot 1
		// and slot 0 is cleared. With code 0, the second record is parsed from the same reply
		// buffer without a new request. With 12296, only the first is kept.
		if (highResMode && sr.getCode() != 12296) {
			if (sr.getCode() == 12295) {
				if (isRaw) {
					frameInfos[1].setBytes(frameInfos[0].getBytes());
					frameInfos[0].setBytes(null);
				} else {

					previousFrames[1].setPixels(previousFrames[0].getPixels());
					previousFrames[1].setFormat(previousFrames[0].getFormat());
					previousFrames[1].setKind(previousFrames[0].getKind());
					previousFrames[1].setWidth(previousFrames[0].getWidth());
					previousFrames[1].setHeight(previousFrames[0].getHeight());
					previousFrames[0].setPixels(null);
					previousFrames[0].setWidth(0);
					previousFrames[0].setHeight(0);
				}
			} else {
				sr = readFrame(false, rawBuffer.position(), isRaw,
						frameBuffers[0], currentPos,
						isRaw ? null : previousFrames[1],
						isRaw ? frameInfos[1] : null, fd);
			}
		}

		// The three accepted codes replace the caller's list contents. Any other code leaves the
		// list untouched.
		if (sr.getCode() == 0
				|| sr.getCode() == 12296
				|| sr.getCode() == 12295) {
			if (isRaw) {
				rawFrames.clear();
				if (highResMode) {
					rawFrames.add(frameInfos[0]);
					rawFrames.add(frameInfos[1]);
				} else {
					rawFrames.add(frameInfos[0]);
				}
			} else {
				frames.clear();
				if (highResMode) {
					frames.add(previousFrames[0]);
					frames.add(previousFrames[1]);
				} else {
					frames.add(previousFrames[0]);
				}
			}
		}

		return sr;
	}

	/**
	 * Image-mode wrapper with frame mode 2. For formats 10 and 138, cropParam must therefore be 1
	 * to 100.
	 */
	public synchronized CommandResult captureFrame(IntHolder fd,
			ImageKind kind, ImageFormat frameFormat, byte cropParam,
			ArrayList<ImageFrame> frames, DeviceSettings count) {
		CommandResult cr = new CommandResult(0);

		if (usbDevice == null) {
			cr.setCode(1);
			return cr;
		}

		int handle = findDeviceHandle(fd);
		if (handle < 0) {
			cr.setCode(14);
			return cr;
		}

		if (!usbDevice.isOpen()) {
			cr.setCode(4);
			return cr;
		}

		cr = captureFrames(fd, kind, frameFormat, (byte) 2, cropParam, frames,
				false, null, null, count);
		return cr;
	}

	/**
	 * Not synchronized. Reports 1 in dual-frame mode and 0 otherwise.
	 */
	public CommandResult getPreviewMode(IntHolder fd, DeviceSettings mode) {
		CommandResult cr = new CommandResult(0);

		if (usbDevice == null) {
			cr.setCode(1);
			return cr;
		}

		int handle = findDeviceHandle(fd);
		if (handle < 0) {
			cr.setCode(14);
			return cr;
		}

		if (!usbDevice.isOpen()) {
			cr.setCode(4);
			return cr;
		}

		if (mode == null) {
			cr.setCode(15);
			return cr;
		}

		mode.setValue(highResMode ? 1 : 0);
		return cr;
	}

	/**
	 * Reads a 4-byte little-endian firmware value through ioctl 20. On failure the code is 8 and
	 * fw gets 0 from the zeroed buffer. A second value is read through ioctl 225 only when fw
	 * equals 196631, and a failure there sets fpga to 0.
	 */
	protected CommandResult readVersion(IntHolder fd, DeviceSettings fw,
			DeviceSettings fpga) {
		CommandResult cr = new CommandResult();

		if (findDeviceHandle(fd) < 0) {
			cr.setCode(14);
			return cr;
		}

		if (!usbDevice.isOpen()) {
			cr.setCode(4);
			return cr;
		}
		if (fw == null || fpga == null) {
			cr.setCode(15);
			return cr;
		}

		DataBuffer old = new DataBuffer();
		old.data = new byte[4];
		if (usbDevice.ioctl2(20, old, fd.getValue()) < 0) {
			cr.setCode(8);
		}

		ByteBuffer byteArray = ByteBuffer.wrap(old.data);
		byteArray.order(ByteOrder.LITTLE_ENDIAN);
		fw.setValue(byteArray.getInt());

		if (cr.getCode() == 0 && fw.getValue() == 196631) {
			old = new DataBuffer();
			old.data = new byte[4];
			old.data[0] = 0;
			old.data[1] = 0;
			old.data[2] = 0;
			old.data[3] = 0;
			if (usbDevice.ioctl2(225, old, fd.getValue()) < 0) {
				fpga.setValue(0);
			} else {
				byteArray = ByteBuffer.wrap(old.data);
				byteArray.order(ByteOrder.LITTLE_ENDIAN);
				fpga.setValue(byteArray.getInt());
			}
		}

		return cr;
	}

	/**
	 * Operator precedence groups the check as (id not in 3, 4, 6, 10) or (enabling with a duration
	 * outside 0 to 600000 ms). When disabling, the duration is not checked.
	 */
	public synchronized CommandResult setTimeout(IntHolder fd, LedId led,
			boolean enable, int durationMs) {
		CommandResult cr = new CommandResult(0);

		if (usbDevice == null) {
			cr.setCode(1);
			return cr;
		}

		int handle = findDeviceHandle(fd);

		if (handle < 0) {
			cr.setCode(14);
			return cr;
		}

		if (!usbDevice.isOpen()) {
			cr.setCode(4);
			return cr;
		}

		if (led == null) {
			cr.setCode(15);
			return cr;
		}

		if (led.intValue() != 3
				&& led.intValue() != 6
				&& led.intValue() != 4
				&& led.intValue() != 10
				|| (enable == true && (durationMs > 600000 || durationMs < 0))) {
			cr.setCode(15);
			return cr;
		}

		// The payload is 6 bytes: id minus 2, enable flag and a little-endian duration. Example:
		// id 6, enabled for 5000 ms gives 04 01 88 13 00 00.
		int lightId = led.getLedId() - 2;

		ByteBuffer controlBuffer = ByteBuffer.allocate(6);
		controlBuffer.order(ByteOrder.LITTLE_ENDIAN);
		controlBuffer.put((byte) lightId); // ID
		controlBuffer.put((byte) (enable ? 1 : 0));
		controlBuffer.putInt(durationMs);
		controlBuffer.flip();
		commandSender
				.setCommandData(controlBuffer.array(), controlBuffer.limit());
		cr = commandSender.executeSimple((short) 20481, 6, 0, fd.getValue());

		return cr;
	}

	/**
	 * Takes the controller lock, then the sender monitor. The capture thread takes only the sender
	 * monitor, so it and this call can never hold those two locks in opposite order.
	 */
	public synchronized CommandResult readFrames(IntHolder fd,
			ArrayList<ImageFrame> frames, DeviceSettings count,
			CaptureStatus outState) {
		CommandResult cr = new CommandResult(0);

		if (usbDevice == null) {
			cr.setCode(1);
			return cr;
		}

		int handle = findDeviceHandle(fd);
		if (handle < 0) {
			cr.setCode(14);
			return cr;
		}

		if (!usbDevice.isOpen()) {
			cr.setCode(4);
			return cr;
		}

		synchronized (commandSender) {
			cr = readFrameList(fd, frames, count, outState);
		}

		return cr;
	}

	/**
	 * Scans only when no scan is recorded, and that scan also closes every device and forgets its
	 * handle. A name that is already open returns code 5 with its existing handle. At most two
	 * devices can be open. Open results map -7 to 6, -8 to 2 and other failures to 3.
	 */
	public CommandResult openDevice(String deviceName, IntHolder outFd) {
		CommandResult cr = null;
		synchronized (this) {
			cr = new CommandResult(0);
			if (usbDevice == null) {
				cr.setCode(1);
				return cr;
			}

			if (deviceName == null
					|| (deviceName != null && deviceName.length() <= 0)
					|| outFd == null) {
				cr.setCode(15);
				return cr;
			}

			if (serialConfig.getStandard().getStandard() != 1) {
				cr.setCode(3);
				return cr;
			}

			int fd = 0;
			ArrayList<String> list = new ArrayList<String>();

			// scanDevices is synchronized, but this thread already holds the monitor, so the call
			// re-enters it.
			if (deviceCount == 0) {
				cr = scanDevices(list);
				if (cr.getCode() != 0) {
					return cr;
				}

				if (list.size() == 0) {
					cr.setCode(2);
					return cr;
				}
			}

			for (int i = 0; i < deviceNames.size(); i++) {
				if (deviceNames.get(i).equals(deviceName)) {
					cr.setCode(5);
					outFd.setValue(deviceIds.get(i));
					return cr;
				}
			}

			if (deviceNames.size() >= 2) {
				cr.setCode(7);
				return cr;
			}

			int result = usbDevice.openDevice(deviceName);
			if (result == 0) {
				fd = usbDevice.getFileDescriptor2(deviceName);
				if (fd == -1) {
					cr.setCode(3);
					return cr;
				}

				deviceNames.add(deviceName);
				deviceIds.add(fd);

				outFd.setValue(fd);
			} else if (result == -7) {
				cr.setCode(6);
			} else if (-8 == result) {
				cr.setCode(2);
			} else {
				cr.setCode(3);
			}

			if (cr.getCode() == 0) {
				DeviceSettings fw = new DeviceSettings();
				DeviceSettings fpga = new DeviceSettings();

				firmwareVersion = 0;
				cr = readVersion(outFd, fw, fpga);
				if (cr.getCode() == 0) {
					// A nonzero secondary value takes priority over the firmware value, and a
					// failed version read leaves firmwareVersion at 0.
					firmwareVersion = (fpga.getValue() == 0) ? fw.getValue()
							: fpga.getValue();
					commandSender.setPollingLevel(fpga.getValue());
					fw.setValue(firmwareVersion);
					// Example: 0x00030010 gives mask 3, which is accepted, while 0x00070010 gives
					// mask 7 and code 18. Versions with zero upper bits skip the check.
					int mask = (fw.getValue() & ~0xffff) >> 16;
					if ((firmwareVersion & ~0xffff) > 0) {
						cr.setCode(18);

						for (int i = 0; i < supportedMasks.length; i++) {
							if (mask == supportedMasks[i]) {
								cr.setCode(0);
								break;
							}
						}
					}
				}
			}

			if (cr.getCode() == 0) {
				applyDeviceConfig(outFd);
			}
		}
		return cr;
	}

	/**
	 * Past the argument checks, every outcome closes all devices and clears the tracked handles.
	 * Handles from before the scan then get code 14. A failed scan returns 4351 with an empty
	 * list, and finding no devices returns 2.
	 */
	public synchronized CommandResult scanDevices(ArrayList<String> devices) {
		CommandResult cr = new CommandResult(0);

		deviceCount = 0;

		if (usbDevice == null) {
			cr.setCode(1);
			return cr;
		}

		if (devices == null) {
			cr.setCode(15);
			return cr;
		}

		if (serialConfig.getStandard().getStandard() == 2) {
			cr.setCode(20);
			return cr;
		}

		int status = usbDevice.scanDevices(devices);
		if (status == 0) {
			deviceCount = devices.size();
			if (devices.size() == 0) {
				cr.setCode(2);
			}
		} else {
			cr.setCode(4351);
			devices.clear();
		}

		usbDevice.closeAll();
		deviceNames.clear();
		deviceIds.clear();

		return cr;
	}

	/**
	 * initialized is cleared before command 8199 is sent, so initCamera is needed again even if
	 * that command fails. The result of stopCapture is overwritten by the result of 8199.
	 */
	public synchronized CommandResult stopPreview(IntHolder fd) {
		CommandResult sr = new CommandResult(0);

		if (usbDevice == null) {
			sr.setCode(1);
			return sr;
		}

		int handle = findDeviceHandle(fd);

		if (handle < 0) {
			sr.setCode(14);
			return sr;
		}

		if (!usbDevice.isOpen()) {
			sr.setCode(4);
			return sr;
		}

		if (!isReady()) {
			sr.setCode(12289);
			return sr;
		}

		if (captureConfig.configured) {
			sr = stopCapture(fd);

			captureConfig.configured = false;
		}

		captureConfig.initialized = false;

		sr = commandSender.executeSimple((short) 8199, 0, 0, fd.getValue());

		return sr;
	}

	/**
	 * Re-initializing stops the preview first and aborts only on code 8. Command 8195 returns two
	 * little-endian ints, width and height, which are copied to w and h before they are validated.
	 */
	public CommandResult initCamera(IntHolder fd, DeviceSettings w,
			DeviceSettings h) {
		synchronized (this) {
			Logger.logWithMask("-->initCamera", 4);
			CommandResult sr = new CommandResult(0);

			if (usbDevice == null) {
				sr.setCode(1);
				return sr;
			}

			int handle = findDeviceHandle(fd);

			if (handle < 0) {
				sr.setCode(14);
				return sr;
			}

			if (!usbDevice.isOpen()) {
				sr.setCode(4);
				return sr;
			}

			if (captureConfig.initialized) {
				sr = stopPreview(fd);
				if (sr.getCode() == 8) {
					return sr;
				}
			}

			sr = commandSender.executeSimple((short) 8195, 0, 8, fd.getValue());
			if (sr.getCode() != 0) {
				return sr;
			}

			byte[] frameSize = new byte[8];
			commandSender.getRxData(frameSize, 8);

			ByteBuffer byteArray = ByteBuffer.wrap(frameSize);
			byteArray.order(ByteOrder.LITTLE_ENDIAN);
			captureConfig.width = byteArray.getInt();
			captureConfig.height = byteArray.getInt();
			if (w != null) {
				w.setValue(captureConfig.width);
			}

			if (h != null) {
				h.setValue(captureConfig.height);
			}

			// This product, (width*height+1024)*2, is the largest size allocated below, so
			// checking it in long rules out int overflow in every allocation. Example at 640x480:
			// raw 614410, each reply buffer 616448, pixels 307200, scratch 614400.
			if (captureConfig.width < 0 || captureConfig.height < 0
					|| ((long) captureConfig.width * captureConfig.height + 1024) * 2 > Integer.MAX_VALUE) {
				sr.setCode(12);
				return sr;
			}

			if (!rawFrameBuffer.allocate(captureConfig.width
					* captureConfig.height * 2 + 10)) {

				sr.setCode(12);
				return sr;
			}

			for (int i = 0; i < 2; i++) {
				if (!frameBuffers[i].allocate((captureConfig.width
						* captureConfig.height + 1024) * 2)) {
					sr.setCode(12);
					return sr;
				}
				frameData[i].setPixels(new byte[captureConfig.width
						* captureConfig.height]);
			}

			if (!scratchBuffer.allocate(captureConfig.width * captureConfig.height
					* 2)) {
				sr.setCode(12);
				return sr;
			}

			// Set only after every allocation succeeds, so a failure leaves the camera
			// uninitialized.
			captureConfig.initialized = true;
			Logger.logWithMask("<--initCamera", 4);
			return sr;
		}
	}

	/**
	 * Clears configured before sending command 8202. The loop's frame reads then return 12293 and
	 * it falls back to state polls, ending on status 3 or 5, an error, or the thread stopping.
	 * Returns 12291 when no capture was configured. Past the checks, it always joins and drops the
	 * thread.
	 */
	public synchronized CommandResult stopCapture(IntHolder fd) {
		CommandResult cr = new CommandResult(0);
		if (usbDevice == null) {
			cr.setCode(1);
			return cr;
		}

		int handle = findDeviceHandle(fd);

		if (handle < 0) {
			cr.setCode(14);
			return cr;
		}

		if (!usbDevice.isOpen()) {
			cr.setCode(4);
			return cr;
		}

		if (!isReady()) {
			cr.setCode(12289);
			return cr;
		}

		if (captureConfig.configured) {
			captureConfig.configured = false;
			cr = commandSender.executeSimple((short) 8202, 0, 0,
					fd.getValue());
		} else {
			cr.setCode(12291);
		}
		if (pendingTask != null) {
			pendingTask.waitFor(-1);
		}
		pendingTask = null;

		return cr;
	}
}
