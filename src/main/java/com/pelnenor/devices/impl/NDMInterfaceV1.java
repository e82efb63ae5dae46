/*
 * Declares what a device module provides, grouped as discovery and connection, biometric scanner
 * capture, media capture, sound and video, with most methods taking a raw device Pointer and many
 * an opaque context Pointer. Four callback interfaces describe procedures that take handles. The
 * nested wrapper classes each hold one such procedure and turn Java objects such as NDMDevice,
 * NStream, NObject and NImage arrays into handles before invoking it. The two preview wrappers
 * pass the status in by reference and read it back, so the procedure can change the status that is
 * reported.
 */
package com.pelnenor.devices.impl;

import android.graphics.RectF;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.beans.NPropertyDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NValue;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.sound.NSoundBuffer;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.EnumSet;

public interface NDMInterfaceV1 {

	/**
	 * Receives the captured still as a stream handle, plus handles for the preview frame and
	 * metadata, which CameraStillCaptured derives from its Java arguments.
	 */
	interface NDMCameraStillCapturedProc extends NCallback {
		int invoke(Pointer device, HNObject cameraStillStream, HNObject previewFrame, HNObject metadata, Pointer context);
	}

	interface NDMPreviewIrisScannerProc extends NCallback {
		/**
		 * previewReported is an in-out status code, and previewImageCount carries the length of
		 * previewImages.
		 */
		int invoke(Pointer device, HNObject irisScannerImage, NObjectArray<NImage> previewImages, int previewImageCount, IntByReference previewReported, Pointer context);
	}

	interface NDMPreviewFScannerProc extends NCallback {
		/**
		 * Same contract as the iris procedure, for finger scanner images.
		 */
		int invoke(Pointer device, HNObject fingerScannerImage, NObjectArray<NImage> previewImages, int previewImageCount, IntByReference previewReported, Pointer context);
	}

	/**
	 * Carries only the device handle and context, so the receiver must query the device again to
	 * learn the new capturing state.
	 */
	interface NDMIsCaptureDeviceCapturingChangedProc extends NCallback {
		int invoke(Pointer device, Pointer context);
	}

	// ===========================================================
	// global
	// ===========================================================

	EnumSet<NDeviceType> getSupportedDeviceTypes();

	void updateDeviceList();

	NParameterDescriptor[] getConnectToDeviceParameters();

	boolean isConnectToDeviceSupported();

	/**
	 * The returned NDMDevice has a registered handle, so the Pointer passed to the other methods
	 * can be mapped back to it with NDMDevice.fromHandle.
	 */
	NDMDevice connectToDevice(NPropertyBag parameters, Pointer context) throws IOException;

	void disconnectFromDevice(Pointer device, Pointer context);

	AbstractMap.SimpleEntry<Pointer, Pointer> getDeviceParent(Pointer device);
	boolean canUse(Pointer device);

	String getDeviceDisplayName(Pointer device);

	String getDeviceId(Pointer device);

	String getDeviceMake(Pointer device);

	String getDeviceModel(Pointer device);

	NPropertyDescriptor[] getDeviceProperties(Pointer device);

	String getDeviceSerialNumber(Pointer device);

	EnumSet<NDeviceType> getDeviceType(Pointer device);

	void deviceAdded(Pointer device, Pointer parent, Pointer context);

	void deviceLost(Pointer device, Pointer parent, Pointer context);

	void devicePropertyChanged(Pointer device, Pointer parent, String name, Pointer context);

	void deviceRemoved(Pointer device, Pointer parent, Pointer context);

	// ===========================================================
	// biometric
	// ===========================================================

	NFPosition[] getFScannerSupportedPositions(Pointer device);

	NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer device);

	/**
	 * resultFingerImagesCount is passed separately from the result image array, and
	 * previewCallback is the FScannerPreview wrapper rather than the raw procedure.
	 */
	NBiometricStatus captureFScanner(
			Pointer device,
			NObject subject,
			NFImpressionType biometricImpressionType,
			NFPosition biometricPosition,
			NFPosition[] template_positions,
			boolean forceCapture,
			int captureTimeout,
			NFAttributes[] template_resultFingerAttributes,
			NImage[] template_resultFingerImages,
			int resultFingerImagesCount,
			FScannerPreview previewCallback,
			Pointer context);

	NEPosition[] getIrisScannerSupportedPositions(Pointer device);

	/**
	 * irisScannerStatus is an int reference, which gives implementations a second output besides
	 * the returned NBiometricStatus.
	 */
	NBiometricStatus captureIrisScanner(
			Pointer device,
			NObject subject,
			NEPosition biometricPosition,
			NEPosition[] template_positions,
			boolean forceCapture,
			int captureTimeout,
			NEAttributes[] template_resultIrisAttributes,
			NImage[] template_resultIrisImages,
			int resultIrisImagesCount,
			IntByReference irisScannerStatus,
			IrisScannerPreview previewCallback,
			Pointer context);

	EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer device);

	boolean getBiometricDeviceSpoofDetection(Pointer device);

	int getBiometricDeviceVendorId(Pointer device);

	int getBiometricDeviceProductId(Pointer device);

	void setBiometricDeviceSpoofDetection(Pointer device, boolean value, Pointer context);

	boolean isBiometricDeviceSpoofDetectionSupported(Pointer device);

	void startBiometricDeviceSequence(Pointer device, Pointer context);

	void cancelBiometricDevice(Pointer device, Pointer context);

	void endBiometricDeviceSequence(Pointer device, Pointer context);

	// ===========================================================
	// media
	// ===========================================================

	boolean isCaptureDeviceCapturing(Pointer device, Pointer context);

	NMediaType getCaptureDeviceMediaType(Pointer device);

	NMediaFormat[] getCaptureDeviceFormats(Pointer device);

	void setCaptureDeviceCurrentFormat(Pointer device, NMediaFormat value, Pointer context);

	NMediaFormat getCaptureDeviceCurrentFormat(Pointer device);

	/**
	 * Takes the wrapper, not the raw procedure, so implementations report changes with an
	 * NDMDevice through isCapturingChanged.
	 */
	void startCaptureDeviceCapturing(Pointer device, CaptureDeviceIsCapturingChanged callback, Pointer context);

	void stopCaptureDeviceCapturing(Pointer device, Pointer context);

	// ===========================================================
	// sound
	// ===========================================================

	NSoundBuffer getMicrophoneSoundSample(Pointer device, Pointer context);

	// ===========================================================
	// video
	// ===========================================================

	boolean isCameraFocusSupported(Pointer device);

	NCameraStatus focusCamera(Pointer device, Pointer context);

	void resetCameraFocus(Pointer device, Pointer context);

	boolean isCameraFocusRegionSupported(Pointer device);

	RectF getCameraFocusRegion(Pointer device);

	void setCameraFocusRegion(Pointer device, RectF value, Pointer context);

	boolean isCameraStillCaptureSupported(Pointer device);

	/**
	 * Registers both the capturing-state listener and the still-capture listener in one call.
	 */
	void startCameraCapturing(Pointer device, CaptureDeviceIsCapturingChanged isCapturingChanged, CameraStillCaptured cameraStillCaptured, Pointer context);

	NCameraStatus captureCameraStill(Pointer device, Pointer context);

	NVideoFormat[] getCameraStillFormats(Pointer device);

	void setCameraCurrentStillFormat(Pointer device, NVideoFormat value, Pointer context);

	NVideoFormat getCameraCurrentStillFormat(Pointer device);

	NImage getCameraFrame(Pointer device, Pointer context);

	/**
	 * Lets implementations report with an NDMDevice instead of a raw pointer; the constructor
	 * rejects null, and the field has no setter, so invocation never meets a null procedure.
	 */
	public static final class CaptureDeviceIsCapturingChanged {
		private NDMIsCaptureDeviceCapturingChangedProc callback;

		public CaptureDeviceIsCapturingChanged(NDMIsCaptureDeviceCapturingChangedProc callback) {
			if (callback == null) {
				throw new NullPointerException("callback");
			}
			this.callback = callback;
		}

		public void isCapturingChanged(NDMDevice device, Pointer context) {
			// The procedure's int result is discarded.
			callback.invoke(device.getHandle(), context);
		}
	}

	/**
	 * Declared without static, but a class nested in an interface is implicitly static, so it
	 * needs no enclosing instance.
	 */
	public final class CameraStillCaptured {
		private NDMCameraStillCapturedProc callback;

		public CameraStillCaptured(NDMCameraStillCapturedProc callback) {
			if (callback == null) {
				throw new NullPointerException("callback");
			}
			this.callback = callback;
		}

		public void stillCaptured(NDMDevice device, NStream cameraStillStream, NValue previewFrame, NPropertyBag metadata, Pointer context) {
			// cameraStillStream is dereferenced directly, so it must not be null, whereas
			// previewFrame and metadata are converted with NObject.toHandle.
			callback.invoke(device.getHandle(), cameraStillStream.getHandle(), NObject.toHandle(previewFrame), NObject.toHandle(metadata), context);
		}
	}

	public final class FScannerPreview {
		private NDMPreviewFScannerProc callback;

		public FScannerPreview(NDMPreviewFScannerProc callback) {
			if (callback == null) {
				throw new NullPointerException("callback");
			}
			this.callback = callback;
		}

		/**
		 * Convenience overload that wraps the single image in a one-element array, so the
		 * procedure sees a previewImageCount of 1.
		 */
		public NBiometricStatus preview(NDMDevice device, NObject fingerScannerImage, NImage previewImages, NBiometricStatus previewReported, Pointer context) {
			return preview(device, fingerScannerImage, new NImage[]{previewImages}, previewReported, context);
		}

		public NBiometricStatus preview(NDMDevice device, NObject fingerScannerImage, NImage[] previewImages, NBiometricStatus previewReported, Pointer context) {
			// The count passed to the procedure is taken from this NObjectArray, so it always
			// matches the images supplied.
			NObjectArray<NImage> previewImagesAsObjectArray = new NObjectArray<NImage>(NImage.class, previewImages);
			// previewReported must not be null; its numeric value is copied into an int reference
			// that the procedure may overwrite.
			IntByReference previewReportedAsPointer = new IntByReference(previewReported.getValue());
			callback.invoke(device.getHandle(), fingerScannerImage.getHandle(), previewImagesAsObjectArray, previewImagesAsObjectArray.length(), previewReportedAsPointer, context);
			// The procedure's int return is ignored, and the result comes from the possibly
			// updated reference, so if the procedure writes another status code,
			// NBiometricStatus.get maps that code back to a status.
			return NBiometricStatus.get(previewReportedAsPointer.getValue());
		}
	}

	/**
	 * Mirrors FScannerPreview for iris images, with the same in-out status flow.
	 */
	public final class IrisScannerPreview {
		private NDMPreviewIrisScannerProc callback;

		public IrisScannerPreview(NDMPreviewIrisScannerProc callback) {
			if (callback == null) {
				throw new NullPointerException("callback");
			}
			this.callback = callback;
		}

		public NBiometricStatus preview(NDMDevice device, NObject irisScannerImage, NImage previewImages, NBiometricStatus previewReported, Pointer context) {
			// Wraps the single image in a one-element array, giving a previewImageCount of 1.
			return preview(device, irisScannerImage, new NImage[]{previewImages}, previewReported, context);
		}

		public NBiometricStatus preview(NDMDevice device, NObject irisScannerImage, NImage[] previewImages, NBiometricStatus previewReported, Pointer context) {
			NObjectArray<NImage> previewImagesAsObjectArray = new NObjectArray<NImage>(NImage.class, previewImages);
			// The starting value of the reference is the caller's status, so if the procedure
			// leaves it untouched, the same status is returned.
			IntByReference previewReportedAsPointer = new IntByReference(previewReported.getValue());
			callback.invoke(device.getHandle(), irisScannerImage.getHandle(), previewImagesAsObjectArray, previewImagesAsObjectArray.length(), previewReportedAsPointer, context);
			// Reads the reference after invoking rather than using the procedure's int return.
			return NBiometricStatus.get(previewReportedAsPointer.getValue());
		}
	}
}
