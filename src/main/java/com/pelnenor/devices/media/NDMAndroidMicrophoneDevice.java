/*
 * Captures microphone audio through Android's AudioRecord as 16-bit mono PCM at 44100 Hz. The
 * constructor builds the only format the device offers. startCapturing sizes a direct buffer and
 * starts recording, getMicrophoneSoundSample fills that buffer and wraps it with the current
 * format, and stopCapturing stops and releases the recorder. Samples can only be read after
 * startCapturing has created the recorder and before stopCapturing nulls it.
 */
package com.pelnenor.devices.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.pelnenor.io.NBuffer;
import com.pelnenor.media.NAudioFormat;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.sound.NSoundBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class NDMAndroidMicrophoneDevice extends NDMMediaDevice {
	private static final String TAG;
	private static final int SAMPLE_RATE_IN_HZ = 44100;

	static {
		TAG = NDMAndroidMicrophoneDevice.class.getSimpleName();
	}

	private AudioRecord audioRecord = null;
	private ByteBuffer audioBuffer = null;

	/**
	 * Being volatile, a format set by setFormat on one thread is visible to threads that read
	 * samples or the format.
	 */
	private volatile NAudioFormat currentFormat = null;
	private List<NAudioFormat> supportedFormats = new ArrayList<NAudioFormat>();
	private int bufferSize;

	NDMAndroidMicrophoneDevice() {
		super(NMediaType.AUDIO);
		
		currentFormat = new NAudioFormat();
		currentFormat.setMediaSubtype(1);
		currentFormat.setBitsPerChannel(16);
		currentFormat.setChannelCount(1);
		currentFormat.setSampleRate(SAMPLE_RATE_IN_HZ);
		
		supportedFormats = new ArrayList<NAudioFormat>();
		supportedFormats.add(currentFormat);
	}

	@Override
	public NMediaFormat getCurrentFormat() {
		try {
			return (NMediaFormat) currentFormat.clone();
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	@Override
	public String getDisplayName() {
		return String.format("Microphone");
	}

	@Override
	public NMediaFormat[] getFormats() {
		return supportedFormats.toArray(new NMediaFormat[supportedFormats.size()]);
	}

	@Override
	public NSoundBuffer getMicrophoneSoundSample() {
		// read returns the number of bytes read or a negative error code; anything other than a
		// positive count gives null.
		if (audioRecord.read(audioBuffer, bufferSize) > 0) {
			return NSoundBuffer.fromAudioSample(currentFormat, NBuffer.fromByteBuffer(audioBuffer));
		}
		return null;
	}

	@Override
	public void setFormat(NMediaFormat format) {
		// contains compares with equals, so only a format equal to the constructor's is accepted;
		// it is then stored as passed, not cloned.
		if (!supportedFormats.contains(format)) {
			throw new UnsupportedOperationException("Format is not supported");
		}
		currentFormat = (NAudioFormat) format;
	}

	@Override
	public void startCapturing() {
		// The buffer is four times the platform minimum; if that minimum were 3584 bytes, each
		// read would ask for 14336 bytes.
		bufferSize = 4 * AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioBuffer = ByteBuffer.allocateDirect(bufferSize);

		// Only the sample rate comes from the current format; channel layout and encoding are
		// fixed to mono 16-bit PCM.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, currentFormat.getSampleRate(), AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		audioRecord.startRecording();
		setCapturing(true);
	}

	@Override
	public void stopCapturing() {
		try {
			if (isCapturing()) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// The capturing flag is cleared even when stopping or releasing the recorder throws;
			// such errors are only logged.
			setCapturing(false);
		}
	}

}
