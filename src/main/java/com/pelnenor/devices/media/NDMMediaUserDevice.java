/*
 * Exposes one media source as a capture device for a single media type, reading camera frames or
 * microphone samples through a reader that is created on first use. After each read, if the reader
 * has stopped, the capturing flag is cleared and capturingChanged is called. The source's format
 * can be changed only while the reader is stopped.
 */
package com.pelnenor.devices.media;

import com.pelnenor.images.NImage;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaReader;
import com.pelnenor.media.NMediaSource;
import com.pelnenor.media.NMediaState;
import com.pelnenor.media.NMediaType;
import com.pelnenor.sound.NSoundBuffer;

import java.util.EnumSet;

final class NDMMediaUserDevice extends NDMMediaDevice {

	protected NMediaSource source;
	protected NMediaReader reader;

	protected String id;
	protected String displayName;

	NDMMediaUserDevice(NMediaType mediaType) {
		super(mediaType);
	}

	/**
	 * The reader is built from the source set at the time of the first call and is kept from then
	 * on, so source must be assigned before any method that calls this.
	 */
	private void initReader() {
		if (reader == null) {
			reader = new NMediaReader(source, EnumSet.of(mediaType), true);
		}
	}

	@Override
	protected void dispose(boolean disposing) {
		// Capture is stopped before the source and reader are disposed, and stopCapturing
		// tolerates a reader that was never created.
		stopCapturing();
		if (source != null) {
			source.dispose();
		}
		if (reader != null) {
			reader.dispose();
		}
		super.dispose(disposing);
	}

	@Override
	public NImage getCameraFrame() {
		initReader();

		NMediaReader.ReadResult read = reader.readVideoSample();
		// When the reader has stopped after this read, the device flag is set to false and
		// capturingChanged reports the change. The read result is still returned.
		if (reader.getState() == NMediaState.STOPPED) {
			setCapturing(false);
			capturingChanged();
		}
		return read.getImage();
	}

	@Override
	public NMediaFormat getCurrentFormat() {
		initReader();

		return reader.getSource().getCurrentFormat(mediaType);
	}

	@Override
	public String getDisplayName() {
		return displayName == null ? source.getDisplayName() : displayName;
	}

	@Override
	public NMediaFormat[] getFormats() {
		initReader();

		return reader.getSource().getFormats(mediaType);
	}

	@Override
	public String getId() {
		// An empty id also falls back to the display name, which in turn falls back to the
		// source's own name when displayName is null.
		return id == null || id.isEmpty() ? getDisplayName() : id;
	}

	@Override
	public NSoundBuffer getMicrophoneSoundSample() {
		initReader();

		NMediaReader.ReadResult read = reader.readAudioSample();
		if (reader.getState() == NMediaState.STOPPED) {
			setCapturing(false);
			capturingChanged();
		}
		return read.getSoundBuffer();
	}

	@Override
	public void setFormat(NMediaFormat format) {
		initReader();

		// While the reader is not stopped, the requested format is ignored and no error is raised.
		if (reader.getState() == NMediaState.STOPPED) {
			reader.getSource().setCurrentFormat(mediaType, format);
		}
	}

	@Override
	public void startCapturing() {
		initReader();

		reader.start();
		setCapturing(true);
	}

	@Override
	public void stopCapturing() {
		if (reader != null) {
			reader.stop();
		}
		setCapturing(false);
	}
}
