/*
 * Represents one camera, identified by an id string, by handing capture, frames, display names and
 * format lists to the NDMAndroid21ApiCameraManager singleton. Preview and still format lists are
 * fetched lazily and cached. The current formats start as defaults picked from those lists until a
 * setter replaces them. Formats returned to callers are clones, so callers cannot change the
 * cached objects, and setFormat stops capture around the change and then restarts it.
 */
package com.pelnenor.devices.media;

import android.util.Size;

import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.images.NImage;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NDMAndroid21ApiCameraDevice extends NDMMediaDevice {
	private static final boolean DEBUG = false;
	private static final String TAG = NDMAndroid21ApiCameraDevice.class.getSimpleName();

	private static final Size DEFAULT_PREVIEW_RESOLUTION = new Size(640, 480);

	/**
	 * Passed to the manager to look up this camera's preview and still formats, and returned by
	 * getId.
	 */
	private String mId;
	private NVideoFormat mCurrentPreviewFormat = null;
	private List<NVideoFormat> mSupportedPreviewFormats = null;
	private NVideoFormat mCurrentPictureFormat = null;
	private List<NVideoFormat> mSupportedPictureFormats = null;

	NDMAndroid21ApiCameraDevice(NMediaType type, String id) {
		super(type);
		this.mId = id;
	}

	NDMAndroid21ApiCameraDevice(String id) {
		this(NMediaType.VIDEO, id);
	}

	@Override
	public NCameraStatus captureCameraStill() {
		// Passes this device along with the callback and capture parameter inherited from
		// NDMMediaDevice; the status comes straight from the manager.
		return NDMAndroid21ApiCameraManager.getInstance().captureCameraStill(this, stillCapturedCallback, pCaptureParam);
	}

	@Override
	public NVideoFormat getCameraCurrentStillFormat() {
		// The stored still format stays null until this default or setCameraCurrentStillFormat
		// sets it, so the manager is asked for still formats on every call while it is null.
		if (mCurrentPictureFormat == null && !NDMAndroid21ApiCameraManager.getInstance().getStillFormats(mId).isEmpty()) {
			try {
				// The default still format is the largest by pixel area. For example, 4000x3000
				// (12,000,000) wins over 1920x1080 (2,073,600). With no still format there is no
				// default, and null is returned.
				mCurrentPictureFormat = (NVideoFormat) Collections.max(NDMAndroid21ApiCameraManager.getInstance().getStillFormats(mId),
					new CompareSizesByArea()).clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		try {
			return mCurrentPictureFormat == null ? null : (NVideoFormat) mCurrentPictureFormat.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public NImage getCameraFrame() {
		return NDMAndroid21ApiCameraManager.getInstance().getCameraFrame();
	}

	@Override
	public NVideoFormat[] getCameraStillFormats() {
		if (mSupportedPictureFormats == null) {
			mSupportedPictureFormats = NDMAndroid21ApiCameraManager.getInstance().getStillFormats(mId);
		}
		// A null or empty list yields null rather than an empty array, and a null list is not
		// cached, so it is fetched again on the next call.
		if (mSupportedPictureFormats != null && mSupportedPictureFormats.size() > 0) {
			NVideoFormat[] supportedFormats = new NVideoFormat[mSupportedPictureFormats.size()];
			for (int i = 0; i < mSupportedPictureFormats.size(); i++) {
				try {
					supportedFormats[i] = (NVideoFormat) mSupportedPictureFormats.get(i).clone();
				} catch (CloneNotSupportedException e) {
					// If check returns, this array slot is left null.
					check(e);
				}
			}
			return supportedFormats;
		}
		return null;
	}

	@Override
	public NMediaFormat getCurrentFormat() {
		if (mCurrentPreviewFormat == null) {
			// Picks the preview format whose size equals 640x480 without stopping at the first
			// match, so the last match in the list wins; if none match, the current format stays
			// null.
			for (NMediaFormat currentFormat1 : NDMAndroid21ApiCameraManager.getInstance().getFormats(mId)) {
				if (((NVideoFormat) currentFormat1).getWidth() == DEFAULT_PREVIEW_RESOLUTION.getWidth() &&
					((NVideoFormat) currentFormat1).getHeight() == DEFAULT_PREVIEW_RESOLUTION.getHeight()) {
					try {
						mCurrentPreviewFormat = (NVideoFormat) currentFormat1.clone();
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		try {
			return mCurrentPreviewFormat == null ? null : (NVideoFormat) mCurrentPreviewFormat.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getDisplayName() {
		return NDMAndroid21ApiCameraManager.getInstance().getDisplayName(this);
	}

	@Override
	public NMediaFormat[] getFormats() {
		if (mSupportedPreviewFormats == null) {
			mSupportedPreviewFormats = NDMAndroid21ApiCameraManager.getInstance().getFormats(mId);
		}
		if (mSupportedPreviewFormats != null && mSupportedPreviewFormats.size() > 0) {
			NMediaFormat[] supportedFormats = new NMediaFormat[mSupportedPreviewFormats.size()];
			for (int i = 0; i < mSupportedPreviewFormats.size(); i++) {
				try {
					supportedFormats[i] = (NMediaFormat) mSupportedPreviewFormats.get(i).clone();
				} catch (CloneNotSupportedException e) {
					check(e);
				}
			}
			return supportedFormats;
		}
		return null;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public void setCameraCurrentStillFormat(NVideoFormat format) {
		try {
			// Stores a copy, so later changes to the caller's object do not alter the stored still
			// format; a null argument throws NullPointerException.
			mCurrentPictureFormat = (NVideoFormat) format.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setFormat(NMediaFormat format) {
		// Capture is stopped before the stored preview format changes and started again
		// afterwards, even when the clone fails.
		stopCapturing();
		try {
			mCurrentPreviewFormat = (NVideoFormat) format.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		startCapturing();
	}

	@Override
	public void startCapturing() {
		NDMAndroid21ApiCameraManager.getInstance().startCapturing(this);
	}

	@Override
	public void stopCapturing() {
		NDMAndroid21ApiCameraManager.getInstance().stopCapturing(this);
	}

	/**
	 * Orders formats by width times height; for 640x480 against 1280x720 the difference is 307,200
	 * minus 921,600, which Long.signum turns into -1.
	 */
	static class CompareSizesByArea implements Comparator<NVideoFormat> {
		@Override
		public int compare(NVideoFormat lhs, NVideoFormat rhs) {
			// Cast to long so the area product cannot overflow
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
		}
	}

}
