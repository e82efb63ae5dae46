/*
 * Base class for the media module's devices, holding the capture flag, the connect and capture
 * pointers and the callbacks that NDMMedia stores and checks. Optional camera features default to
 * null, false, no-op or UnsupportedOperationException. Subclasses must supply formats, the display
 * name, and starting and stopping. Subclasses can report state through setCapturing, which updates
 * the flag and then fires the capturing-changed callback.
 */
package com.pelnenor.devices.media;

import android.graphics.RectF;

import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NResult;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.sound.NSoundBuffer;
import com.sun.jna.Pointer;

abstract class NDMMediaDevice extends NDMDevice{

private static final String NDM_MEDIA_MAKE = "Media";

	/**
	 * Volatile so a flag set on a capture thread is seen by callers of isCapturing on other
	 * threads.
	 */
	private volatile boolean isCapturing;
    protected boolean isDisconnectable;
    protected NMediaType mediaType;
    protected Pointer pConnectParam = null;
    protected Pointer pCaptureParam = null;
    protected NDMInterfaceV1.CaptureDeviceIsCapturingChanged isCaptureDeviceCapturingChanged = null;
    protected NDMInterfaceV1.CameraStillCaptured stillCapturedCallback = null;

    NDMMediaDevice(NMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public static void check(Throwable t) {
        NResult.check(NError.setLast(t));
    }

    public NCameraStatus captureCameraStill() {
        return null;
    }

    public void capturingChanged() {
        // Reads the callback into a local first, so a concurrent dispose that clears the field
        // cannot null it between the check and the call.
        NDMInterfaceV1.CaptureDeviceIsCapturingChanged callback = isCaptureDeviceCapturingChanged;
        if(callback != null) {
            callback.isCapturingChanged(this, pCaptureParam);
        }
    }

    @Override
    protected void dispose(boolean disposing) {
        // Handles and callbacks are cleared so no callback fires against a disposed device.
        pConnectParam = null;
        pCaptureParam = null;
        isCaptureDeviceCapturingChanged = null;
        stillCapturedCallback = null;
        super.dispose(disposing);
    }

    public NCameraStatus focusCamera() {
        return null;
    }

    public NVideoFormat getCameraCurrentStillFormat() {
        return null;
    }

    public NImage getCameraFrame() {
        throw new UnsupportedOperationException();
    }

    public NVideoFormat[] getCameraStillFormats() {
        return null;
    }

    public abstract NMediaFormat getCurrentFormat();

    public abstract String getDisplayName();

    public RectF getFocusRegion() {
        return null;
    }

    public abstract NMediaFormat[] getFormats();

    /**
     * By default the identifier is the display name; subclasses can override it.
     */
    public String getId() {
        return getDisplayName();
    }

    public String getMake() {
        return NDM_MEDIA_MAKE;
    }

    public NMediaType getMediaType() {
        return mediaType;
    }

    public NSoundBuffer getMicrophoneSoundSample() {
        throw new UnsupportedOperationException();
    }

    public boolean isCapturing() {
        return isCapturing;
    }

    public boolean isFocusRegionSupported() {
        return false;
    }

    public boolean isFocusSupported() {
        return false;
    }

    public void resetFocus() {

    }

    public void seFocusRegion(RectF focusRegion) {
    }

    public void setCameraCurrentStillFormat(NVideoFormat format) {
    }

    /**
     * The flag is written before the callback, so a listener that queries isCapturing sees the new
     * value.
     */
    public void setCapturing(boolean value) {
        isCapturing = value;
        capturingChanged();
    }

    public abstract void setFormat(NMediaFormat value);

    public abstract void startCapturing();

    public abstract void stopCapturing();


}
