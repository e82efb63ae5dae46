/*
 * Publishes a Java NDMInterfaceV1 implementation to native code as a JNA Structure whose public
 * Pointer fields are callback addresses. Each private callback interface fixes one native
 * signature. Its anonymous implementation forwards the call to intrf, converts Java results into
 * the caller's out-parameters, and returns an int status: most return 0 on success and, on any
 * Throwable, whatever NResult.setLastError returns. The constructor first stores intrf, then turns
 * each callback object into a native pointer, then calls write() so native memory holds the
 * finished table. Callback objects live in instance fields, so they stay reachable as long as this
 * structure does.
 */
package com.pelnenor.devices.impl.jna;

import android.graphics.RectF;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.beans.NPropertyDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMInterfaceV1.CameraStillCaptured;
import com.pelnenor.devices.impl.NDMInterfaceV1.CaptureDeviceIsCapturingChanged;
import com.pelnenor.devices.impl.NDMInterfaceV1.FScannerPreview;
import com.pelnenor.devices.impl.NDMInterfaceV1.IrisScannerPreview;
import com.pelnenor.devices.impl.NDMInterfaceV1.NDMCameraStillCapturedProc;
import com.pelnenor.devices.impl.NDMInterfaceV1.NDMIsCaptureDeviceCapturingChangedProc;
import com.pelnenor.devices.impl.NDMInterfaceV1.NDMPreviewFScannerProc;
import com.pelnenor.devices.impl.NDMInterfaceV1.NDMPreviewIrisScannerProc;
import com.pelnenor.geometry.jna.NRectFData;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.sound.NSoundBuffer;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;

/**
 * The native layout is the public Pointer fields in the order given by getFieldOrder. The private
 * callback fields and intrf are not part of that layout and only back the pointers.
 */
public final class NDMInterfaceV1Data extends Structure {

	/**
	 * The int return is the native status code, and the supported types are written through the
	 * reference instead of being returned.
	 */
	private interface NDMInterfaceGetSupportedDeviceTypes extends NCallback {
		int invoke(IntByReference types);

	}

	/**
	 * Asks intrf for the supported device types and stores the int form that NTypes.getValue
	 * produces from them.
	 */
	private NDMInterfaceGetSupportedDeviceTypes getSupportedDeviceTypesProc = new NDMInterfaceGetSupportedDeviceTypes() {

		@Override
		public int invoke(IntByReference types) {
			try {
				types.setValue(NTypes.getValue(intrf.getSupportedDeviceTypes()));
				return 0;
			} catch (Throwable th) {
				// Any Throwable, including a runtime exception raised inside intrf, is recorded by
				// NResult.setLastError, and its result becomes the status code. Nothing is thrown
				// back across the native boundary here.
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceUpdateDeviceList extends NCallback {
		int invoke();
	}

	/**
	 * Takes no arguments and produces no output. Native code sees only whether
	 * intrf.updateDeviceList completed (0) or threw (an error code).
	 */
	private NDMInterfaceUpdateDeviceList updateDeviceListProc = new NDMInterfaceUpdateDeviceList() {
		@Override
		public int invoke() {
			try {
				intrf.updateDeviceList();
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceCanUse extends NCallback {
		int invoke(Pointer device, BooleanByReference canUse);

	}

	private NDMInterfaceCanUse canUseProc = new NDMInterfaceCanUse() {

		@Override
		public int invoke(Pointer device, BooleanByReference canUse) {
			try {
				// The boolean answer for this native device handle goes into the out-parameter. If
				// canUse throws, the out-parameter is left untouched and an error code is
				// returned.
				canUse.setValue(intrf.canUse(device));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceDeviceAdded extends NCallback {
		int invoke(Pointer device, Pointer deviceInfo, Pointer deviceContext);

	}

	/**
	 * Device notification: the native device handle, its info block and its context are passed to
	 * intrf as raw pointers, unconverted. The proc's address is only published when the
	 * constructor's pDeviceListenersUsed flag is true.
	 */
	private NDMInterfaceDeviceAdded deviceAddedProc = new NDMInterfaceDeviceAdded() {

		@Override
		public int invoke(Pointer device, Pointer deviceInfo, Pointer deviceContext) {
			try {
				intrf.deviceAdded(device, deviceInfo, deviceContext);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceDeviceLost extends NCallback {
		int invoke(Pointer device, Pointer deviceInfo, Pointer deviceContext);
	}

	/**
	 * Same pass-through shape as the added notification, but routed to intrf.deviceLost. It is
	 * registered under the same pDeviceListenersUsed flag.
	 */
	private NDMInterfaceDeviceLost deviceLostProc = new NDMInterfaceDeviceLost() {

		@Override
		public int invoke(Pointer device, Pointer deviceInfo, Pointer deviceContext) {
			try {
				intrf.deviceLost(device, deviceInfo, deviceContext);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceDeviceRemoved extends NCallback {
		int invoke(Pointer device, Pointer deviceInfo, Pointer deviceContext);

	}

	/**
	 * Routed to intrf.deviceRemoved with the three raw pointers unchanged. It shares the
	 * pDeviceListenersUsed gate with the added and lost callbacks.
	 */
	private NDMInterfaceDeviceRemoved deviceRemovedProc = new NDMInterfaceDeviceRemoved() {

		@Override
		public int invoke(Pointer device, Pointer deviceInfo, Pointer deviceContext) {
			try {
				intrf.deviceRemoved(device, deviceInfo, deviceContext);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetDeviceType extends NCallback {
		int invoke(Pointer device, IntByReference deviceType);

	}

	private NDMInterfaceGetDeviceType getDeviceTypeProc = new NDMInterfaceGetDeviceType() {

		@Override
		public int invoke(Pointer device, IntByReference deviceType) {
			try {
				// The Java device type value is converted to its int code through NTypes.getValue
				// before it reaches the native caller.
				deviceType.setValue(NTypes.getValue(intrf.getDeviceType(device)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetDeviceParent extends NCallback {
		int invoke(Pointer device, PointerByReference parent, PointerByReference parentContext);

	}

	private NDMInterfaceGetDeviceParent getDeviceParentProc = new NDMInterfaceGetDeviceParent() {
		@Override
		public int invoke(Pointer device, PointerByReference parent, PointerByReference parentContext) {
			try {
				// intrf returns the parent as a pair whose key is the parent device pointer and
				// whose value is that parent's context pointer.
				AbstractMap.SimpleEntry<Pointer, Pointer> p = intrf.getDeviceParent(device);
				// A null pair means no parent, so both out-parameters are set to null rather than
				// left holding whatever the caller put there.
				parent.setValue(p == null ? null : p.getKey());
				parentContext.setValue(p == null ? null : p.getValue());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetDeviceId extends NCallback {
		int invoke(Pointer device, HNStringByReference id);
	}

	/**
	 * Returns the device id as a newly created native string that the caller takes over.
	 */
	private NDMInterfaceGetDeviceId getDeviceIdProc = new NDMInterfaceGetDeviceId() {
		@Override
		public int invoke(Pointer device, HNStringByReference id) {

			// The Java id is converted to a native string handle first. A failure in getDeviceId
			// or in the conversion happens before any cleanup is needed.
			HNString nStr = NTypes.toNativeString(intrf.getDeviceId(device));
			try {
				// Once setValue succeeds, clearing the local marks the string as owned by the
				// caller. If setValue throws first, the local still holds the handle and the
				// finally block frees it.
				id.setValue(nStr);
				// the caller owns the string now
				nStr = null;
			} finally {
				NTypes.free(nStr);
			}
			return 0;
		}
	};

	private interface NDMInterfaceGetDeviceDisplayName extends NCallback {
		int invoke(Pointer device, HNStringByReference deviceDisplayName);

	}

	/**
	 * Same ownership hand-off as the id callback, but the conversion also sits inside the catch,
	 * so a failure there becomes an error code instead of escaping.
	 */
	private NDMInterfaceGetDeviceDisplayName getDeviceDisplayNameProc = new NDMInterfaceGetDeviceDisplayName() {
		@Override
		public int invoke(Pointer device, HNStringByReference deviceDisplayName) {
			try {
				// The display name from intrf is turned into a native string, which this method
				// owns until it is stored in the out-parameter.
				HNString nStr = NTypes.toNativeString(intrf.getDeviceDisplayName(device));
				try {
					deviceDisplayName.setValue(nStr);
					// the caller owns the string now
					nStr = null;
				} finally {
					NTypes.free(nStr);
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetDeviceMake extends NCallback {
		int invoke(Pointer device, HNStringByReference deviceMake);
	}

	private NDMInterfaceGetDeviceMake getDeviceMakeProc = new NDMInterfaceGetDeviceMake() {
		@Override
		public int invoke(Pointer device, HNStringByReference deviceMake) {
			// The make string follows the same create, store, clear, free-in-finally sequence, so
			// exactly one owner holds the native string at any time.
			HNString nStr = NTypes.toNativeString(intrf.getDeviceMake(device));
			try {
				deviceMake.setValue(nStr);
				// the caller owns the string now
				nStr = null;
			} finally {
				NTypes.free(nStr);
			}
			return 0;
		}
	};

	private interface NDMInterfaceGetDeviceModel extends NCallback {
		int invoke(Pointer device, HNStringByReference deviceModel);
	}

	private NDMInterfaceGetDeviceModel getDeviceModelProc = new NDMInterfaceGetDeviceModel() {

		@Override
		public int invoke(Pointer device, HNStringByReference deviceModel) {
			// The model string uses the same hand-off. Setting nStr to null after setValue is what
			// stops the finally block from freeing a string the caller now holds.
			HNString nStr = NTypes.toNativeString(intrf.getDeviceModel(device));
			try {
				deviceModel.setValue(nStr);
				// the caller owns the string now
				nStr = null;
			} finally {
				NTypes.free(nStr);
			}
			return 0;
		}
	};

	private interface NDMInterfaceGetDeviceSerialNumber extends NCallback {
		int invoke(Pointer device, HNStringByReference deviceSerialNumber);
	}

	private NDMInterfaceGetDeviceSerialNumber getDeviceSerialNumberProc = new NDMInterfaceGetDeviceSerialNumber() {
		@Override
		public int invoke(Pointer device, HNStringByReference deviceSerialNumber) {
			// The serial number is converted and handed over in the same way as the other device
			// strings.
			HNString nStr = NTypes.toNativeString(intrf.getDeviceSerialNumber(device));
			try {
				deviceSerialNumber.setValue(nStr);
				// the caller owns the string now
				nStr = null;
			} finally {
				NTypes.free(nStr);
			}
			return 0;
		}
	};

	/*
	 * Camera
	 */

	private interface NDMInterfaceStartCaptureDeviceCapturing extends NCallback {
		/**
		 * The native caller supplies a function pointer that reports capture-state changes,
		 * together with an opaque context that is passed back unchanged.
		 */
		int invoke(Pointer device, NDMIsCaptureDeviceCapturingChangedProc isCaptureDeviceCapturingChangedProc,
				Pointer context);

	}

	private NDMInterfaceStartCaptureDeviceCapturing startCaptureDeviceCapturingProc = new NDMInterfaceStartCaptureDeviceCapturing() {
		@Override
		public int invoke(Pointer device, NDMIsCaptureDeviceCapturingChangedProc isCaptureDeviceCapturingChangedProc,
				Pointer context) {
			try {
				// The raw native proc is wrapped in CaptureDeviceIsCapturingChanged so the Java
				// implementation can raise state changes through an ordinary object. The context
				// pointer is forwarded untouched.
				intrf.startCaptureDeviceCapturing(device,
						new CaptureDeviceIsCapturingChanged(isCaptureDeviceCapturingChangedProc), context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCameraFrame extends NCallback {
		int invoke(Pointer device, HNObjectByReference frame, Pointer data);
	}

	/**
	 * Returns the next frame as an object handle carrying its own reference for the caller. The
	 * Java-side image is released before returning.
	 */
	private NDMInterfaceGetCameraFrame getCameraFrameProc = new NDMInterfaceGetCameraFrame() {
		@Override
		public int invoke(Pointer device, HNObjectByReference frame, Pointer param) {
			try {
				// The NImage comes back owned by this method, so it must be disposed in every
				// path, including when getHandle or the reference handling fails.
				NImage img = intrf.getCameraFrame(device, param);
				try {
					HNObject other = img == null ? null : img.getHandle();
					// An extra reference is taken on the handle for the caller before the Java
					// wrapper is disposed. Without it, disposing img could drop the last reference
					// and leave the caller with a released object.
					if(img != null) NObject.ref(other);
					try{
						// After the out-parameter holds the handle, other is nulled so the finally
						// block does not undo the caller's reference. If setValue throws, unref
						// balances the ref taken just above.
						frame.setValue(other);
						// the caller owns the reference now
						other = null;
					} finally {
						NObject.unref(other);
					}
				} finally {
					// The Java wrapper is released last. Trace: the frame holds one reference from
					// intrf; ref adds one for the caller; dispose removes the Java one, leaving
					// the caller's single reference.
					if(img != null) img.dispose();
				}
				
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceStopCaptureDeviceCapturing extends NCallback {
		int invoke(Pointer device, Pointer context);

	}

	private NDMInterfaceStopCaptureDeviceCapturing stopCaptureDeviceCapturingProc = new NDMInterfaceStopCaptureDeviceCapturing() {
		@Override
		public int invoke(Pointer device, Pointer context) {
			try {
				// Stops capturing for the device; the context is the same opaque pointer native
				// code passes on every per-device call.
				intrf.stopCaptureDeviceCapturing(device, context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceIsCaptureDeviceCapturing extends NCallback {
		int invoke(Pointer device, BooleanByReference isCapturing, Pointer context);

	}

	private NDMInterfaceIsCaptureDeviceCapturing isCaptureDeviceCapturingProc = new NDMInterfaceIsCaptureDeviceCapturing() {
		@Override
		public int invoke(Pointer device, BooleanByReference isCapturing, Pointer context) {
			try {
				// The current capturing state for the device and context is written into the
				// boolean out-parameter.
				isCapturing.setValue(intrf.isCaptureDeviceCapturing(device, context));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/*
	 * Biometrics
	 */
	private interface NDMInterfaceGetBiometricDeviceBiometricType extends NCallback {
		int invoke(Pointer device, IntByReference biometricType);

	}

	private NDMInterfaceGetBiometricDeviceBiometricType getBiometricDeviceBiometricTypeProc = new NDMInterfaceGetBiometricDeviceBiometricType() {
		@Override
		public int invoke(Pointer device, IntByReference biometricType) {
			try {
				// The biometric type enum from intrf is reduced to its int code with
				// NTypes.getValue.
				biometricType.setValue(NTypes.getValue(intrf.getBiometricDeviceBiometricType(device)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetBiometricDeviceVendorId extends NCallback {
		int invoke(Pointer device, IntByReference vendorId);

	}

	private NDMInterfaceGetBiometricDeviceVendorId getBiometricDeviceVendorIdProc = new NDMInterfaceGetBiometricDeviceVendorId() {
		@Override
		public int invoke(Pointer device, IntByReference vendorId) {
			try {
				// The vendor id is already an int, so it is stored as returned, with no
				// conversion.
				vendorId.setValue(intrf.getBiometricDeviceVendorId(device));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetBiometricDeviceProductId extends NCallback {
		int invoke(Pointer device, IntByReference productId);
	}

	/**
	 * The product id callback uses the field name getBiometricDeviceDeviceProductIdProc, and the
	 * published pointer and field-order entry use the matching name.
	 */
	private NDMInterfaceGetBiometricDeviceProductId getBiometricDeviceDeviceProductIdProc = new NDMInterfaceGetBiometricDeviceProductId() {
		@Override
		public int invoke(Pointer device, IntByReference productId) {
			try {
				// Stores the int product id from intrf directly into the out-parameter.
				productId.setValue(intrf.getBiometricDeviceProductId(device));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceIsBiometricDeviceSpoofDetectionSupported extends NCallback {
		int invoke(Pointer device, BooleanByReference spoofDetectionSupported);

	}

	private NDMInterfaceIsBiometricDeviceSpoofDetectionSupported isBiometricDeviceSpoofDetectionSupportedProc = new NDMInterfaceIsBiometricDeviceSpoofDetectionSupported() {
		@Override
		public int invoke(Pointer device, BooleanByReference spoofDetectionSupported) {
			try {
				// Reports whether the device can perform spoof detection at all, separately from
				// whether it is currently switched on.
				spoofDetectionSupported.setValue(intrf.isBiometricDeviceSpoofDetectionSupported(device));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetBiometricDeviceSpoofDetection extends NCallback {
		int invoke(Pointer device, BooleanByReference spoofDetection);

	}

	private NDMInterfaceGetBiometricDeviceSpoofDetection getBiometricDeviceSpoofDetectionProc = new NDMInterfaceGetBiometricDeviceSpoofDetection() {
		@Override
		public int invoke(Pointer device, BooleanByReference spoofDetection) {
			try {
				// Reports the current spoof detection setting for the device.
				spoofDetection.setValue(intrf.getBiometricDeviceSpoofDetection(device));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceSetBiometricDeviceSpoofDetection extends NCallback {
		int invoke(Pointer device, boolean enabled, Pointer context);

	}

	private NDMInterfaceSetBiometricDeviceSpoofDetection setBiometricDeviceSpoofDetectionProc = new NDMInterfaceSetBiometricDeviceSpoofDetection() {
		@Override
		public int invoke(Pointer device, boolean enabled, Pointer context) {
			try {
				// The new enabled flag arrives as a plain boolean and is forwarded with the
				// caller's context.
				intrf.setBiometricDeviceSpoofDetection(device, enabled, context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceCancelBiometricDevice extends NCallback {
		int invoke(Pointer device, Pointer context);

	}

	private NDMInterfaceCancelBiometricDevice cancelBiometricDeviceProc = new NDMInterfaceCancelBiometricDevice() {
		@Override
		public int invoke(Pointer device, Pointer context) {
			try {
				// Asks intrf to cancel the device's current operation for this context. Any
				// failure becomes an error code.
				intrf.cancelBiometricDevice(device, context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/*
	 * Scanners
	 */

	private interface NDMInterfaceGetFScannerSupportedImpressionTypes extends NCallback {
		/**
		 * The native caller supplies a buffer and its capacity, impressionTypesCount, which this
		 * callback fills with the scanner's impression types.
		 */
		int invoke(Pointer device, Pointer arhImpressionTypes, int impressionTypesCount);

	}

	private NDMInterfaceGetFScannerSupportedImpressionTypes getFScannerSupportedImpressionTypesProc = new NDMInterfaceGetFScannerSupportedImpressionTypes() {

		@Override
		public int invoke(Pointer device, Pointer arhImpressionTypes, int impressionTypesCount) {
			try {
				// The enum array is laid over the caller's buffer with the given count, so values
				// written through it land directly in native memory.
				NEnumArray<NFImpressionType> array = new NEnumArray<NFImpressionType>(NFImpressionType.class,
						arhImpressionTypes, impressionTypesCount, false);
				try {
					// Unlike most callbacks here, the status returned is whatever setObjectArray
					// returns after copying intrf's impression types into the buffer, not a fixed
					// 0.
					return array.setObjectArray(intrf.getFScannerSupportedImpressionTypes(device));
				} finally {
					// The wrapper over the caller's buffer is disposed whether the copy succeeds
					// or throws.
					array.dispose();
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetFScannerSupportedPositions extends NCallback {
		int invoke(Pointer device, Pointer arhPositions, int positionsCount);

	}

	private NDMInterfaceGetFScannerSupportedPositions getFScannerSupportedPositionsProc = new NDMInterfaceGetFScannerSupportedPositions() {

		@Override
		public int invoke(Pointer device, Pointer arhPositions, int positionsCount) {
			try {
				// Same buffer-filling shape as the impression types callback, with NFPosition
				// values and the caller's positionsCount as capacity.
				NEnumArray<NFPosition> array = new NEnumArray<NFPosition>(NFPosition.class, arhPositions, positionsCount,
						false);
				try {
					return array.setObjectArray(intrf.getFScannerSupportedPositions(device));
				} finally {
					array.dispose();
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceCaptureFScanner extends NCallback {

		/**
		 * A full fingerprint capture call: requested impression and position codes, an optional
		 * list of allowed positions, capture options, caller buffers for attributes and images
		 * with their capacities, status out-parameters, and a preview proc.
		 */
		int invoke(Pointer device, HNObject biometricClient, int impressionType, int position,
				Pointer arhSupportedPositions, int positionsCount, boolean autoCapture, int timeout, Pointer arhAttributes,
				int attributesCount, Pointer arhImages, int imagesCount, IntByReference pCount, IntByReference pStatus,
				NDMPreviewFScannerProc previewFScannerProc, Pointer context);
	}

	private NDMInterfaceCaptureFScanner captureFScannerProc = new NDMInterfaceCaptureFScanner() {

		@Override
		public int invoke(Pointer device, HNObject biometricClient, int impressionType, int position,
				Pointer arhSupportedPositions, int numberOfSupportedPositions, boolean useBodyDetection, int timeout,
				Pointer arhAttributes, int maxNumberOfAttributes, Pointer arhImages, int maxNumberOfImages, IntByReference pCount,
				IntByReference pStatus, NDMPreviewFScannerProc previewFScannerProc, Pointer context) {
			// Precondition: the caller must provide an image buffer pointer.
			if (arhImages == null) {
				throw new NullPointerException("pArhImages");
			}
			// Precondition: the image buffer must have room for at least one entry. For example, a
			// capacity of 0 is refused with IllegalArgumentException.
			if (maxNumberOfImages < 1) {
				throw new IllegalArgumentException("imagesLength < 1");
			}
			try {
				// Wraps the biometric client handle in an NObject for intrf. The wrapper is
				// disposed in the outermost finally, after everything built from it.
				NObject client = NObject.fromHandle(biometricClient, false, false, NObject.class);
				try {
					// Lays an object array over the caller's attributes buffer, sized by
					// maxNumberOfAttributes, so existing attribute objects can be read out.
					NObjectArray<NFAttributes> attributesArray = new NObjectArray<NFAttributes>(NFAttributes.class, arhAttributes,
							maxNumberOfAttributes, false, false, false);
					try {
						// Lays an object array over the caller's image buffer, maxNumberOfImages
						// slots long. The same wrapper later writes the captured images back.
						NObjectArray<NImage> nImagesArray = new NObjectArray<NImage>(NImage.class, arhImages, maxNumberOfImages, false,
								false, false);
						try {
							// Reads the caller's attribute objects into Java wrappers that intrf
							// receives. They are disposed in their own finally after the capture.
							NFAttributes[] attributes = attributesArray.getObjectArray();
							try {
								// The Java image array starts as the current contents of the
								// caller's buffer. intrf fills it during capture, and it is
								// written back afterwards.
								NImage[] resultArrhImages = nImagesArray.getObjectArray();
								// Wraps the supported positions pointer and its count. It is
								// disposed in the innermost finally together with the result
								// images.
								NEnumArray<NFPosition> tmp = new NEnumArray<NFPosition>(NFPosition.class, arhSupportedPositions,
										numberOfSupportedPositions);
								try {
									// A null pointer means no position list, so intrf receives
									// null instead of an empty array.
									NFPosition[] supportedPositions = arhSupportedPositions == null ? null : (NFPosition[]) tmp.getObjectArray();
									// The native preview proc is wrapped so intrf can send
									// previews during capture without handling the raw function
									// pointer.
									FScannerPreview preview = new FScannerPreview(previewFScannerProc);
									// The impression and position codes are converted back to
									// enums before the call. The returned NBiometricStatus is
									// written to pStatus rather than being the callback's return
									// value.
									NBiometricStatus res = intrf.captureFScanner(device, client, NFImpressionType.get(impressionType),
											NFPosition.get(position), supportedPositions, useBodyDetection, timeout,
											attributes, resultArrhImages, maxNumberOfImages, preview, context);
									// Copies the images intrf placed in the Java array back into
									// the caller's native buffer. This must happen before the Java
									// wrappers are disposed.
									nImagesArray.setObjectArray(resultArrhImages);
									pStatus.setValue(res.getValue());
								} finally {
									// The Java wrappers for the result images and the position
									// array are released once their handles have been written
									// back.
									NObject.disposeArray(resultArrhImages);
									tmp.dispose();
								}
							} finally {
								// The attribute wrappers read from the caller's buffer are
								// disposed after the capture, whether it succeeded or threw.
								NObject.disposeArray(attributes);
							}
						} finally {
							// Wrappers are torn down in reverse order of creation: image buffer,
							// then attributes buffer, then the client. That way no wrapper
							// outlives one it was built from.
							nImagesArray.dispose();
						}
					} finally {
						attributesArray.dispose();
					}
				} finally {
					client.dispose();
				}
				// Reaching here means the capture ran and pStatus holds its result. Capture
				// failures that intrf reports as a status still return 0.
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetIrisScannerSupportedPositions extends NCallback {
		int invoke(Pointer nDevice, Pointer arhPositions, int numberOfPositions);

	}

	private NDMInterfaceGetIrisScannerSupportedPositions getIrisScannerSupportedPositionsProc = new NDMInterfaceGetIrisScannerSupportedPositions() {

		@Override
		public int invoke(Pointer device, Pointer arhPositions, int positionsCount) {
			try {
				// Fills the caller's buffer of positionsCount entries with the iris positions from
				// intrf. The status is again taken from setObjectArray.
				NEnumArray<NEPosition> array = new NEnumArray<NEPosition>(NEPosition.class, arhPositions, positionsCount, false);
				try {
					return array.setObjectArray(intrf.getIrisScannerSupportedPositions(device));
				} finally {
					array.dispose();
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceCaptureIrisScanner extends NCallback {

		/**
		 * An iris capture call shaped like the fingerprint one but with no impression type;
		 * positions are NEPosition codes.
		 */
		int invoke(Pointer device, HNObject biometricClient, int position, Pointer arhSupportedPositions,
				int numberOfSupportedPositions, boolean useBodyDetection, int timeout, Pointer arhAttributes,
				int maxNumberOfAttributes, Pointer pArhImages, int maxNumberOfImages, IntByReference pCount,
				IntByReference pStatus, NDMPreviewIrisScannerProc previewIrisScannerProc, Pointer context);
	}

	private NDMInterfaceCaptureIrisScanner captureIrisScannerProc = new NDMInterfaceCaptureIrisScanner() {

		@Override
		public int invoke(Pointer device, HNObject biometricClient, int position, Pointer arhSupportedPositions,
				int numberOfSupportedPositions, boolean useBodyDetection, int timeout, Pointer arhAttributes,
				int maxNumberOfAttributes, Pointer pArhImages, int maxNumberOfImages, IntByReference pCount,
				IntByReference pStatus, NDMPreviewIrisScannerProc previewIrisScannerProc, Pointer context) {
			// Same preconditions as the fingerprint capture: a non-null image buffer with at least
			// one slot.
			if (pArhImages == null) {
				throw new NullPointerException("pArhImages");
			}
			if (maxNumberOfImages < 1) {
				throw new IllegalArgumentException("imagesLength < 1");
			}
			try {
				// Client, attribute and image wrappers are built in the same nested order as for
				// the fingerprint capture and released in reverse.
				NObject client = NObject.fromHandle(biometricClient, false, false, NObject.class);
				try {
					NObjectArray<NEAttributes> attributesArray = new NObjectArray<NEAttributes>(NEAttributes.class, arhAttributes,
							maxNumberOfAttributes, false, false, false);
					try {
						NObjectArray<NImage> nImagesArray = new NObjectArray<NImage>(NImage.class, pArhImages, maxNumberOfImages, false, false,
								false);
						try {
							NEAttributes[] attributes = attributesArray.getObjectArray();
							try {
								NImage[] resultArrhImages = nImagesArray.getObjectArray();
								NEnumArray<NEPosition> tmp = new NEnumArray<NEPosition>(NEPosition.class, arhSupportedPositions,
										numberOfSupportedPositions);
								try {
									NEPosition[] supportedPositions = arhSupportedPositions == null ? null : (NEPosition[]) tmp.getObjectArray();
									IrisScannerPreview preview = new IrisScannerPreview(previewIrisScannerProc);
									// Here pCount is passed to intrf together with the image
									// capacity, so the implementation can report how many images
									// it produced through that reference.
									NBiometricStatus res = intrf.captureIrisScanner(device, client, NEPosition.get(position),
											supportedPositions, useBodyDetection, timeout, attributes, resultArrhImages, maxNumberOfImages,
											pCount, preview, context);
									// The filled image array is copied back into the caller's
									// buffer before the Java image wrappers are disposed in the
									// finally below.
									nImagesArray.setObjectArray(resultArrhImages);
									pStatus.setValue(res.getValue());
								} finally {
									NObject.disposeArray(resultArrhImages);
									tmp.dispose();
								}
							} finally {
								NObject.disposeArray(attributes);
							}
						} finally {
							nImagesArray.dispose();
						}
					} finally {
						attributesArray.dispose();
					}
				} finally {
					client.dispose();
				}
				// A 0 return means only that the call completed; the capture outcome is the value
				// written to pStatus.
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/*
	 * Capture Device
	 */

	private interface NDMInterfaceGetCaptureDeviceMediaType extends NCallback {
		int invoke(Pointer device, IntByReference mediaType);
	}

	private NDMInterfaceGetCaptureDeviceMediaType getCaptureDeviceMediaTypeProc = new NDMInterfaceGetCaptureDeviceMediaType() {
		@Override
		public int invoke(Pointer device, IntByReference mediaType) {
			try {
				// The media type enum's int value is stored. If intrf returns null, the getValue
				// call throws, which the catch turns into an error code.
				mediaType.setValue(intrf.getCaptureDeviceMediaType(device).getValue());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCaptureDeviceFormats extends NCallback {
		int invoke(Pointer device, PointerByReference pArrayOfFormatObjS, IntByReference formatsCount);

	}

	private NDMInterfaceGetCaptureDeviceFormats getCaptureDeviceFormatsProc = new NDMInterfaceGetCaptureDeviceFormats() {
		@Override
		public int invoke(Pointer device, PointerByReference pArrayOfFormatObjS, IntByReference formatsCount) {
			try {
				// The Java format array is wrapped in an NObjectArray so it can be handed over as
				// a native array.
				NObjectArray<NMediaFormat> arr = new NObjectArray<NMediaFormat>(NMediaFormat.class, intrf.getCaptureDeviceFormats(device));
				try {
					// detach writes the native array pointer into the first out-parameter and its
					// length into the count. dispose then releases this Java wrapper.
					arr.detach(pArrayOfFormatObjS, formatsCount);
				} finally {
					arr.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCaptureDeviceCurrentFormat extends NCallback {
		int invoke(Pointer device, HNObjectByReference pMediaFormatObj);

	}

	private NDMInterfaceGetCaptureDeviceCurrentFormat getCaptureDeviceCurrentFormatProc = new NDMInterfaceGetCaptureDeviceCurrentFormat() {
		@Override
		public int invoke(Pointer device, HNObjectByReference pMediaFormatObj) {
			try {
				// Returns the current format using the same ref-then-dispose hand-off as frames:
				// the caller receives its own reference, and the Java wrapper is released.
				NMediaFormat mediaFormat = intrf.getCaptureDeviceCurrentFormat(device);
				try {
					HNObject other = mediaFormat == null ? null : mediaFormat.getHandle();
					// The reference is added only for a non-null format. A null result simply
					// leaves the out-parameter null.
					if(mediaFormat != null) NObject.ref(other);
					try{
						// After the caller holds the handle, other is cleared so the unref in
						// finally applies only if setValue failed.
						pMediaFormatObj.setValue(other);
						// the caller owns the reference now
						other = null;
					} finally{
						NObject.unref(other);
					}
				} finally {
					if(mediaFormat != null) mediaFormat.dispose();
				}
				
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	private interface NDMInterfaceSetCaptureDeviceCurrentFormat extends NCallback {
		int invoke(Pointer device, HNObject mediaFormatObj, Pointer context);

	}

	private NDMInterfaceSetCaptureDeviceCurrentFormat setCaptureDeviceCurrentFormatProc = new NDMInterfaceSetCaptureDeviceCurrentFormat() {
		@Override
		public int invoke(Pointer device, HNObject mediaFormatObj, Pointer context) {
			try {
				// Wraps the incoming format handle as an NMediaFormat for intrf, using the same
				// fromHandle flags as the other incoming handles.
				NMediaFormat format = NObject.fromHandle(mediaFormatObj, false, false, NMediaFormat.class);
				intrf.setCaptureDeviceCurrentFormat(device, format, context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/*
	 * Audio
	 */

	private interface NDMInterfaceGetMicrophoneSoundSample extends NCallback {
		int invoke(Pointer device, HNObjectByReference pSoundBufferObj, Pointer context);

	}

	private NDMInterfaceGetMicrophoneSoundSample getMicrophoneSoundSampleProc = new NDMInterfaceGetMicrophoneSoundSample() {
		@Override
		public int invoke(Pointer device, HNObjectByReference pSoundBufferObj, Pointer context) {
			try {
				// The sound buffer follows the frame pattern: an extra reference for the caller,
				// then the Java wrapper is disposed, leaving the caller one reference.
				NSoundBuffer buffer = intrf.getMicrophoneSoundSample(device, context);
				try {
					HNObject other = buffer == null ? null : buffer.getHandle();
					if(buffer != null) NObject.ref(other);
					try{
						pSoundBufferObj.setValue(other);
						// the caller owns the reference now
						other = null;
					} finally {
						NObject.unref(other);
					}
				} finally{
					if(buffer != null) buffer.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/*
	 * Sequence
	 */
	private interface NDMInterfaceStartBiometricDeviceSequence extends NCallback {
		int invoke(Pointer device, Pointer context);

	}

	private NDMInterfaceStartBiometricDeviceSequence startBiometricDeviceSequenceProc = new NDMInterfaceStartBiometricDeviceSequence() {
		@Override
		public int invoke(Pointer device, Pointer context) {
			try {
				// Opens a sequence on the device for this context;
				// intrf.endBiometricDeviceSequence closes it.
				intrf.startBiometricDeviceSequence(device, context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceEndBiometricDeviceSequence extends NCallback {
		int invoke(Pointer device, Pointer context);

	}

	private NDMInterfaceEndBiometricDeviceSequence endBiometricDeviceSequenceProc = new NDMInterfaceEndBiometricDeviceSequence() {
		@Override
		public int invoke(Pointer device, Pointer context) {
			try {
				// Closes the sequence started through startBiometricDeviceSequence, with the same
				// context pointer forwarded.
				intrf.endBiometricDeviceSequence(device, context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/*
	 * Devices
	 */
	private interface NDMInterfaceIsConnectToDeviceSupported extends NCallback {
		int invoke(BooleanByReference isSupported);

	}

	private NDMInterfaceIsConnectToDeviceSupported isConnectToDeviceSupportedProc = new NDMInterfaceIsConnectToDeviceSupported() {
		@Override
		public int invoke(BooleanByReference isSupported) {
			try {
				// Reports whether devices can be connected on demand rather than only discovered.
				// No device argument is involved.
				isSupported.setValue(intrf.isConnectToDeviceSupported());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetConnectToDeviceParameters extends NCallback {
		int invoke(PointerByReference arrhParameters, IntByReference parametersCount);
	}

	private NDMInterfaceGetConnectToDeviceParameters getConnectToDeviceParametersProc = new NDMInterfaceGetConnectToDeviceParameters() {
		@Override
		public int invoke(PointerByReference arrhParameters, IntByReference parametersCount) {
			try {
				// The parameter descriptors are wrapped and detached into the caller's array
				// pointer and count, the same way as the capture formats.
				NObjectArray<NParameterDescriptor> arr = new NObjectArray<NParameterDescriptor>(NParameterDescriptor.class,
						intrf.getConnectToDeviceParameters());
				try {
					arr.detach(arrhParameters, parametersCount);
				} finally {
					arr.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceConnectToDevice extends NCallback {
		int invoke(HNObject nParameterBag, PointerByReference pDevice, Pointer context);

	}

	private NDMInterfaceConnectToDevice connectToDeviceProc = new NDMInterfaceConnectToDevice() {
		@Override
		public int invoke(HNObject nParameterBag, PointerByReference pDevice, Pointer context) {
			try {
				// The incoming parameter bag handle is wrapped as an NPropertyBag and disposed in
				// the finally once intrf has read it.
				NPropertyBag parameterBag = NObject.fromHandle(nParameterBag, false, false, NPropertyBag.class);
				try {
					NDMDevice coreDevice = intrf.connectToDevice(parameterBag, context);
					// The out-parameter gets the connected device's handle, or null when intrf
					// returns no device.
					pDevice.setValue(coreDevice == null ? null : coreDevice.getHandle());
				} finally {
					if(parameterBag != null) parameterBag.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceDisconnectFromDevice extends NCallback {
		int invoke(Pointer device, Pointer context);

	}

	private NDMInterfaceDisconnectFromDevice disconnectFromDeviceProc = new NDMInterfaceDisconnectFromDevice() {
		@Override
		public int invoke(Pointer device, Pointer context) {
			try {
				// Disconnects the native device handle for this context through intrf.
				intrf.disconnectFromDevice(device, context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/*
	 * Properties
	 */

	private interface NDMInterfaceGetDeviceProperties extends NCallback {
		int invoke(Pointer device, PointerByReference properties, IntByReference propertiesCount);

	}

	private NDMInterfaceGetDeviceProperties getDevicePropertiesProc = new NDMInterfaceGetDeviceProperties() {
		@Override
		public int invoke(Pointer device, PointerByReference properties, IntByReference propertiesCount) {
			try {
				// The property descriptors are returned through the same detach hand-off: array
				// pointer and count go to the caller, and the Java wrapper is disposed.
				NObjectArray<NPropertyDescriptor> arr = new NObjectArray<NPropertyDescriptor>(NPropertyDescriptor.class,
						intrf.getDeviceProperties(device));
				try {
					arr.detach(properties, propertiesCount);
				} finally {
					arr.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceDevicePropertyChanged extends NCallback {
		int invoke(Pointer device, Pointer key, HNString propertyName, Pointer context);

	}

	private NDMInterfaceDevicePropertyChanged devicePropertyChangedProc = new NDMInterfaceDevicePropertyChanged() {

		@Override
		public int invoke(Pointer device, Pointer key, HNString propertyName, Pointer context) {
			try {
				// The native property name is converted to a Java String with NTypes.toString. The
				// key and context pointers are forwarded unchanged. This proc is published only
				// when the devicePropertyChanged flag is set.
				intrf.devicePropertyChanged(device, key, NTypes.toString(propertyName), context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/*
	 * Camera Focus
	 */

	private interface NDMInterfaceIsCameraFocusSupported extends NCallback {
		int invoke(Pointer device, BooleanByReference supported);

	}

	private NDMInterfaceIsCameraFocusSupported isCameraFocusSupportedProc = new NDMInterfaceIsCameraFocusSupported() {
		@Override
		public int invoke(Pointer device, BooleanByReference supported) {
			try {
				// Reports whether the camera supports focusing at all.
				supported.setValue(intrf.isCameraFocusSupported(device));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceIsCameraFocusRegionSupported extends NCallback {
		int invoke(Pointer device, BooleanByReference supported);

	}

	private NDMInterfaceIsCameraFocusRegionSupported isCameraFocusRegionSupportedProc = new NDMInterfaceIsCameraFocusRegionSupported() {
		@Override
		public int invoke(Pointer device, BooleanByReference supported) {
			try {
				// Reports whether a focus region can be set, which is separate from focus support
				// in general.
				supported.setValue(intrf.isCameraFocusRegionSupported(device));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCameraFocusRegion extends NCallback {
		int invoke(Pointer device, NRectFData rect, BooleanByReference hasRegion);

	}

	private NDMInterfaceGetCameraFocusRegion getCameraFocusRegionProc = new NDMInterfaceGetCameraFocusRegion() {
		@Override
		public int invoke(Pointer device, NRectFData rect, BooleanByReference hasRegion) {
			try {
				// A null region from intrf means there is no focus region.
				RectF region = intrf.getCameraFocusRegion(device);
				// hasRegion is set from the null test before the rectangle is filled, so a caller
				// can tell an absent region apart from a real rectangle.
				hasRegion.setValue(region != null);
				// The caller-supplied rectangle structure is filled from the Java RectF.
				rect.setObject(region);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceSetCameraFocusRegion extends NCallback {
		int invoke(Pointer device, NRectFData rect, Pointer context);

	}

	private NDMInterfaceSetCameraFocusRegion setCameraFocusRegionProc = new NDMInterfaceSetCameraFocusRegion() {
		@Override
		public int invoke(Pointer device, NRectFData rect, Pointer context) {
			try {
				// The native rectangle is converted to a RectF with getObject before it is passed
				// to intrf with the context.
				intrf.setCameraFocusRegion(device, rect.getObject(), context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceResetCameraFocus extends NCallback {
		int invoke(Pointer device, Pointer context);

	}

	private NDMInterfaceResetCameraFocus resetCameraFocusProc = new NDMInterfaceResetCameraFocus() {
		@Override
		public int invoke(Pointer device, Pointer context) {
			try {
				// Resets the camera focus for the device and context.
				intrf.resetCameraFocus(device, context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceFocusCamera extends NCallback {
		int invoke(Pointer device, IntByReference autoZoom, Pointer context);

	}

	private NDMInterfaceFocusCamera focusCameraProc = new NDMInterfaceFocusCamera() {
		@Override
		public int invoke(Pointer device, IntByReference autoZoom, Pointer context) {
			try {
				// Only the device and context are passed to intrf.focusCamera.
				intrf.focusCamera(device, context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/*
	 * Camera Still
	 */
	private interface NDMInterfaceIsCameraStillCaptureSupported extends NCallback {
		int invoke(Pointer device, BooleanByReference supported);

	}

	private NDMInterfaceIsCameraStillCaptureSupported isCameraStillCaptureSupportedProc = new NDMInterfaceIsCameraStillCaptureSupported() {
		@Override
		public int invoke(Pointer device, BooleanByReference supported) {
			try {
				// Reports whether the camera can take still captures.
				supported.setValue(intrf.isCameraStillCaptureSupported(device));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCameraStillFormats extends NCallback {
		int invoke(Pointer device, PointerByReference formats, IntByReference formatsCount);

	}

	private NDMInterfaceGetCameraStillFormats getCameraStillFormatsProc = new NDMInterfaceGetCameraStillFormats() {
		@Override
		public int invoke(Pointer device, PointerByReference formats, IntByReference formatsCount) {
			try {
				// The still formats are handed over through detach, exactly as the capture formats
				// are.
				NObjectArray<NVideoFormat> arr = new NObjectArray<NVideoFormat>(NVideoFormat.class, intrf.getCameraStillFormats(device));
				try {
					arr.detach(formats, formatsCount);
				} finally {
					arr.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCameraCurrentStillFormat extends NCallback {
		int invoke(Pointer device, HNObjectByReference videoFormatObj);

	}

	private NDMInterfaceGetCameraCurrentStillFormat getCameraCurrentStillFormatProc = new NDMInterfaceGetCameraCurrentStillFormat() {
		@Override
		public int invoke(Pointer device, HNObjectByReference videoFormatObj) {
			try {
				// The current still format is returned with its own reference for the caller,
				// following the ref-then-dispose pattern used for frames.
				NVideoFormat videoFormat = intrf.getCameraCurrentStillFormat(device);
				try {
					HNObject other = videoFormat == null ? null : videoFormat.getHandle();
					if(videoFormat != null) NObject.ref(other);
					try{
						videoFormatObj.setValue(other);
						// the caller owns the reference now
						other = null;
					} finally {
						NObject.unref(other);
					}
				} finally{
					if(videoFormat != null) videoFormat.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceSetCameraCurrentStillFormat extends NCallback {
		int invoke(Pointer device, HNObject videoFormatObj, Pointer context);

	}

	private NDMInterfaceSetCameraCurrentStillFormat setCameraCurrentStillFormatProc = new NDMInterfaceSetCameraCurrentStillFormat() {
		@Override
		public int invoke(Pointer device, HNObject videoFormatObj, Pointer context) {
			try {
				// Wraps the incoming video format handle as an NVideoFormat for intrf.
				NVideoFormat format = NObject.fromHandle(videoFormatObj, false, false, NVideoFormat.class);
				intrf.setCameraCurrentStillFormat(device, format, context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceStartCameraCapturing extends NCallback {
		int invoke(Pointer device, NDMIsCaptureDeviceCapturingChangedProc nisCameraCapturingChangedCallback,
				NDMCameraStillCapturedProc nCameraStillCapturedCallback, Pointer context);

	}

	private NDMInterfaceStartCameraCapturing startCameraCapturingProc = new NDMInterfaceStartCameraCapturing() {
		@Override
		public int invoke(Pointer device, NDMIsCaptureDeviceCapturingChangedProc nisCameraCapturingChangedCallback,
				NDMCameraStillCapturedProc nCameraStillCapturedCallback, Pointer context) {
			try {
				// Both native procs are wrapped: one reports capturing-state changes, the other
				// delivers captured stills. Both are passed to intrf with the context.
				intrf.startCameraCapturing(device,
						new CaptureDeviceIsCapturingChanged(nisCameraCapturingChangedCallback),
						new CameraStillCaptured(nCameraStillCapturedCallback), context);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceCaptureCameraStill extends NCallback {
		int invoke(Pointer device, IntByReference status, Pointer context);

	}

	private NDMInterfaceCaptureCameraStill captureCameraStillProc = new NDMInterfaceCaptureCameraStill() {

		@Override
		public int invoke(Pointer device, IntByReference status, Pointer context) {
			try {
				// The still capture status enum is reduced to its int value. A null status would
				// throw and come back as an error code.
				status.setValue(intrf.captureCameraStill(device, context).getValue());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	// FUNCTION POINTERS
	public Pointer pGetSupportedDeviceTypesProc = Pointer.NULL;
	/**
	 * Each public Pointer field starts as Pointer.NULL and is replaced by a callback address in
	 * the constructor. The field names and their order must match the getFieldOrder list.
	 */
	public Pointer pUpdateDeviceListProc = Pointer.NULL;
	public Pointer pCanUseProc = Pointer.NULL;
	/**
	 * Left at Pointer.NULL unless the constructor is given pDeviceListenersUsed, as are the lost
	 * and removed pointers below.
	 */
	public Pointer pDeviceAddedProc = Pointer.NULL;
	public Pointer pDeviceLostProc = Pointer.NULL;
	public Pointer pDeviceRemovedProc = Pointer.NULL;
	public Pointer pGetDeviceTypeProc = Pointer.NULL;
	public Pointer pGetDeviceParentProc = Pointer.NULL;
	public Pointer pGetDeviceIdProc = Pointer.NULL;
	public Pointer pGetDeviceDisplayNameProc = Pointer.NULL;
	public Pointer pGetDeviceMakeProc = Pointer.NULL;
	public Pointer pGetDeviceModelProc = Pointer.NULL;
	public Pointer pGetDeviceSerialNumberProc = Pointer.NULL;
	public Pointer pStartCaptureDeviceCapturingProc = Pointer.NULL;
	public Pointer pGetCameraFrameProc = Pointer.NULL;
	public Pointer pStopCaptureDeviceCapturingProc = Pointer.NULL;
	public Pointer pIsCaptureDeviceCapturingProc = Pointer.NULL;
	public Pointer pGetBiometricDeviceBiometricTypeProc = Pointer.NULL;
	public Pointer pGetBiometricDeviceVendorIdProc = Pointer.NULL;
	public Pointer pGetBiometricDeviceDeviceProductIdProc = Pointer.NULL;
	public Pointer pIsBiometricDeviceSpoofDetectionSupportedProc = Pointer.NULL;
	public Pointer pGetBiometricDeviceSpoofDetectionProc = Pointer.NULL;
	public Pointer pSetBiometricDeviceSpoofDetectionProc = Pointer.NULL;
	public Pointer pCancelBiometricDeviceProc = Pointer.NULL;
	public Pointer pGetFScannerSupportedImpressionTypesProc = Pointer.NULL;
	public Pointer pGetFScannerSupportedPositionsProc = Pointer.NULL;
	public Pointer pCaptureFScannerProc = Pointer.NULL;
	public Pointer pGetIrisScannerSupportedPositionsProc = Pointer.NULL;
	public Pointer pCaptureIrisScannerProc = Pointer.NULL;
	public Pointer pGetCaptureDeviceMediaType = Pointer.NULL;
	public Pointer pGetCaptureDeviceFormats = Pointer.NULL;
	public Pointer pGetCaptureDeviceCurrentFormat = Pointer.NULL;
	public Pointer pSetCaptureDeviceCurrentFormat = Pointer.NULL;
	public Pointer pGetMicrophoneSoundSample = Pointer.NULL;
	public Pointer pStartBiometricDeviceSequence = Pointer.NULL;
	public Pointer pEndBiometricDeviceSequence = Pointer.NULL;
	public Pointer pIsConnectToDeviceSupported = Pointer.NULL;
	public Pointer pGetConnectToDeviceParameters = Pointer.NULL;
	public Pointer pConnectToDevice = Pointer.NULL;
	public Pointer pDisconnectFromDevice = Pointer.NULL;
	public Pointer pGetDeviceProperties = Pointer.NULL;
	/**
	 * Left at Pointer.NULL unless the constructor's devicePropertyChanged flag is true.
	 */
	public Pointer pDevicePropertyChanged = Pointer.NULL;
	public Pointer pIsCameraFocusSupported = Pointer.NULL;
	public Pointer pIsCameraFocusRegionSupported = Pointer.NULL;
	public Pointer pGetCameraFocusRegion = Pointer.NULL;
	public Pointer pSetCameraFocusRegion = Pointer.NULL;
	public Pointer pResetCameraFocus = Pointer.NULL;
	public Pointer pFocusCamera = Pointer.NULL;
	public Pointer pIsCameraStillCaptureSupported = Pointer.NULL;
	public Pointer pGetCameraStillFormats = Pointer.NULL;
	public Pointer pGetCameraCurrentStillFormat = Pointer.NULL;
	public Pointer pSetCameraCurrentStillFormat = Pointer.NULL;
	public Pointer pStartCameraCapturing = Pointer.NULL;
	public Pointer pCaptureCameraStill = Pointer.NULL;

	/**
	 * Target of every forwarding call. It is set first in the constructor, because a callback
	 * invoked before then would find it null.
	 */
	private NDMInterfaceV1 intrf;

	/**
	 * The two flags decide whether the device listener procs and the property-changed proc are
	 * published. Their pointers otherwise stay Pointer.NULL.
	 */
	public NDMInterfaceV1Data(NDMInterfaceV1 intrf, boolean pDeviceListenersUsed, boolean devicePropertyChanged) {
		this.intrf = intrf;
		// NTypes.getPointerForCallback turns each callback object into the address stored in the
		// matching field. The callback objects stay referenced by this instance's fields.
		pGetSupportedDeviceTypesProc = NTypes.getPointerForCallback(getSupportedDeviceTypesProc);
		pUpdateDeviceListProc = NTypes.getPointerForCallback(updateDeviceListProc);
		pCanUseProc = NTypes.getPointerForCallback(canUseProc);
		// Added, lost and removed are published together or not at all.
		if (pDeviceListenersUsed) {
			pDeviceAddedProc = NTypes.getPointerForCallback(deviceAddedProc);
			pDeviceLostProc = NTypes.getPointerForCallback(deviceLostProc);
			pDeviceRemovedProc = NTypes.getPointerForCallback(deviceRemovedProc);
		}
		pGetDeviceTypeProc = NTypes.getPointerForCallback(getDeviceTypeProc);
		pGetDeviceParentProc = NTypes.getPointerForCallback(getDeviceParentProc);
		pGetDeviceIdProc = NTypes.getPointerForCallback(getDeviceIdProc);
		pGetDeviceDisplayNameProc = NTypes.getPointerForCallback(getDeviceDisplayNameProc);
		pGetDeviceMakeProc = NTypes.getPointerForCallback(getDeviceMakeProc);
		pGetDeviceModelProc = NTypes.getPointerForCallback(getDeviceModelProc);
		pGetDeviceSerialNumberProc = NTypes.getPointerForCallback(getDeviceSerialNumberProc);
		pStartCaptureDeviceCapturingProc = NTypes.getPointerForCallback(startCaptureDeviceCapturingProc);
		pGetCameraFrameProc = NTypes.getPointerForCallback(getCameraFrameProc);
		pStopCaptureDeviceCapturingProc = NTypes.getPointerForCallback(stopCaptureDeviceCapturingProc);
		pIsCaptureDeviceCapturingProc = NTypes.getPointerForCallback(isCaptureDeviceCapturingProc);
		pGetBiometricDeviceBiometricTypeProc = NTypes.getPointerForCallback(getBiometricDeviceBiometricTypeProc);
		pGetBiometricDeviceVendorIdProc = NTypes.getPointerForCallback(getBiometricDeviceVendorIdProc);
		pGetBiometricDeviceDeviceProductIdProc = NTypes.getPointerForCallback(getBiometricDeviceDeviceProductIdProc);
		pIsBiometricDeviceSpoofDetectionSupportedProc = NTypes.getPointerForCallback(isBiometricDeviceSpoofDetectionSupportedProc);
		pGetBiometricDeviceSpoofDetectionProc = NTypes.getPointerForCallback(getBiometricDeviceSpoofDetectionProc);
		pSetBiometricDeviceSpoofDetectionProc = NTypes.getPointerForCallback(setBiometricDeviceSpoofDetectionProc);
		pCancelBiometricDeviceProc = NTypes.getPointerForCallback(cancelBiometricDeviceProc);
		pGetFScannerSupportedImpressionTypesProc = NTypes.getPointerForCallback(getFScannerSupportedImpressionTypesProc);
		pGetFScannerSupportedPositionsProc = NTypes.getPointerForCallback(getFScannerSupportedPositionsProc);
		pCaptureFScannerProc = NTypes.getPointerForCallback(captureFScannerProc);
		pGetIrisScannerSupportedPositionsProc = NTypes.getPointerForCallback(getIrisScannerSupportedPositionsProc);
		pCaptureIrisScannerProc = NTypes.getPointerForCallback(captureIrisScannerProc);
		pGetCaptureDeviceMediaType = NTypes.getPointerForCallback(getCaptureDeviceMediaTypeProc);
		pGetCaptureDeviceFormats = NTypes.getPointerForCallback(getCaptureDeviceFormatsProc);
		pGetCaptureDeviceCurrentFormat = NTypes.getPointerForCallback(getCaptureDeviceCurrentFormatProc);
		pSetCaptureDeviceCurrentFormat = NTypes.getPointerForCallback(setCaptureDeviceCurrentFormatProc);
		pGetMicrophoneSoundSample = NTypes.getPointerForCallback(getMicrophoneSoundSampleProc);
		pStartBiometricDeviceSequence = NTypes.getPointerForCallback(startBiometricDeviceSequenceProc);
		pEndBiometricDeviceSequence = NTypes.getPointerForCallback(endBiometricDeviceSequenceProc);
		pIsConnectToDeviceSupported = NTypes.getPointerForCallback(isConnectToDeviceSupportedProc);
		pGetConnectToDeviceParameters = NTypes.getPointerForCallback(getConnectToDeviceParametersProc);
		pConnectToDevice = NTypes.getPointerForCallback(connectToDeviceProc);
		pDisconnectFromDevice = NTypes.getPointerForCallback(disconnectFromDeviceProc);
		pGetDeviceProperties = NTypes.getPointerForCallback(getDevicePropertiesProc);
		// Only this callback depends on the devicePropertyChanged flag.
		if (devicePropertyChanged) {
			pDevicePropertyChanged = NTypes.getPointerForCallback(devicePropertyChangedProc);
		}
		pIsCameraFocusSupported = NTypes.getPointerForCallback(isCameraFocusSupportedProc);
		pIsCameraFocusRegionSupported = NTypes.getPointerForCallback(isCameraFocusRegionSupportedProc);
		pGetCameraFocusRegion = NTypes.getPointerForCallback(getCameraFocusRegionProc);
		pSetCameraFocusRegion = NTypes.getPointerForCallback(setCameraFocusRegionProc);
		pResetCameraFocus = NTypes.getPointerForCallback(resetCameraFocusProc);
		pFocusCamera = NTypes.getPointerForCallback(focusCameraProc);
		pIsCameraStillCaptureSupported = NTypes.getPointerForCallback(isCameraStillCaptureSupportedProc);
		pGetCameraStillFormats = NTypes.getPointerForCallback(getCameraStillFormatsProc);
		pGetCameraCurrentStillFormat = NTypes.getPointerForCallback(getCameraCurrentStillFormatProc);
		pSetCameraCurrentStillFormat = NTypes.getPointerForCallback(setCameraCurrentStillFormatProc);
		pStartCameraCapturing = NTypes.getPointerForCallback(startCameraCapturingProc);
		pCaptureCameraStill = NTypes.getPointerForCallback(captureCameraStillProc);
		// Copies the assigned Java field values into the structure's native memory. Without this
		// call, native code would read the fields' initial contents instead of the callback
		// addresses, so it must come after every assignment.
		this.write();
	}

	/**
	 * JNA lays out the native structure in this order. A new Pointer field must be added here at
	 * the same position as in the native table, or every later pointer would shift by one slot.
	 */
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("pGetSupportedDeviceTypesProc", "pUpdateDeviceListProc", "pCanUseProc", "pDeviceAddedProc", "pDeviceLostProc",
				"pDeviceRemovedProc", "pGetDeviceTypeProc", "pGetDeviceParentProc", "pGetDeviceIdProc", "pGetDeviceDisplayNameProc",
				"pGetDeviceMakeProc", "pGetDeviceModelProc", "pGetDeviceSerialNumberProc", "pStartCaptureDeviceCapturingProc",
				"pGetCameraFrameProc", "pStopCaptureDeviceCapturingProc", "pIsCaptureDeviceCapturingProc",
				"pGetBiometricDeviceBiometricTypeProc", "pGetBiometricDeviceVendorIdProc", "pGetBiometricDeviceDeviceProductIdProc",
				"pIsBiometricDeviceSpoofDetectionSupportedProc", "pGetBiometricDeviceSpoofDetectionProc",
				"pSetBiometricDeviceSpoofDetectionProc", "pCancelBiometricDeviceProc", "pGetFScannerSupportedImpressionTypesProc",
				"pGetFScannerSupportedPositionsProc", "pCaptureFScannerProc", "pGetIrisScannerSupportedPositionsProc", "pCaptureIrisScannerProc",
				"pGetCaptureDeviceMediaType", "pGetCaptureDeviceFormats", "pGetCaptureDeviceCurrentFormat", "pSetCaptureDeviceCurrentFormat",
				"pGetMicrophoneSoundSample", "pStartBiometricDeviceSequence", "pEndBiometricDeviceSequence", "pIsConnectToDeviceSupported",
				"pGetConnectToDeviceParameters", "pConnectToDevice", "pDisconnectFromDevice", "pGetDeviceProperties", "pDevicePropertyChanged",
				"pIsCameraFocusSupported", "pIsCameraFocusRegionSupported", "pGetCameraFocusRegion", "pSetCameraFocusRegion",
				"pResetCameraFocus", "pFocusCamera", "pIsCameraStillCaptureSupported", "pGetCameraStillFormats",
				"pGetCameraCurrentStillFormat", "pSetCameraCurrentStillFormat", "pStartCameraCapturing", "pCaptureCameraStill");
	}
	
	@Override
	protected void finalize() throws Throwable {
		// The superclass finalizer runs first, and then intrf and each pointer field are checked
		// in layout order.
		super.finalize();
		// Each check throws a NullPointerException carrying the name of the first null field
		// found. The checks stop at that field.
		if (intrf == null) throw new NullPointerException("intrf");
		if (pGetSupportedDeviceTypesProc == null) throw new NullPointerException("pGetSupportedDeviceTypesProc");
		if (pUpdateDeviceListProc == null) throw new NullPointerException("pUpdateDeviceListProc");
		if (pCanUseProc == null) throw new NullPointerException("pCanUseProc");
		if (pDeviceAddedProc == null) throw new NullPointerException("pDeviceAddedProc");
		if (pDeviceLostProc == null) throw new NullPointerException("pDeviceLostProc");
		if (pDeviceRemovedProc == null) throw new NullPointerException("pDeviceRemovedProc");
		if (pGetDeviceTypeProc == null) throw new NullPointerException("pGetDeviceTypeProc");
		if (pGetDeviceParentProc == null) throw new NullPointerException("pGetDeviceParentProc");
		if (pGetDeviceIdProc == null) throw new NullPointerException("pGetDeviceIdProc");
		if (pGetDeviceDisplayNameProc == null) throw new NullPointerException("pGetDeviceDisplayNameProc");
		if (pGetDeviceMakeProc == null) throw new NullPointerException("pGetDeviceMakeProc");
		if (pGetDeviceModelProc == null) throw new NullPointerException("pGetDeviceModelProc");
		if (pGetDeviceSerialNumberProc == null) throw new NullPointerException("pGetDeviceSerialNumberProc");
		if (pStartCaptureDeviceCapturingProc == null) throw new NullPointerException("pStartCaptureDeviceCapturingProc");
		if (pGetCameraFrameProc == null) throw new NullPointerException("pGetCameraFrameProc");
		if (pStopCaptureDeviceCapturingProc == null) throw new NullPointerException("pStopCaptureDeviceCapturingProc");
		if (pIsCaptureDeviceCapturingProc == null) throw new NullPointerException("pIsCaptureDeviceCapturingProc");
		if (pGetBiometricDeviceBiometricTypeProc == null) throw new NullPointerException("pGetBiometricDeviceBiometricTypeProc");
		if (pGetBiometricDeviceVendorIdProc == null) throw new NullPointerException("pGetBiometricDeviceVendorIdProc");
		if (pGetBiometricDeviceDeviceProductIdProc == null) throw new NullPointerException("pGetBiometricDeviceDeviceProductIdProc");
		if (pIsBiometricDeviceSpoofDetectionSupportedProc == null) throw new NullPointerException("pIsBiometricDeviceSpoofDetectionSupportedProc");
		if (pGetBiometricDeviceSpoofDetectionProc == null) throw new NullPointerException("pGetBiometricDeviceSpoofDetectionProc");
		if (pSetBiometricDeviceSpoofDetectionProc == null) throw new NullPointerException("pSetBiometricDeviceSpoofDetectionProc");
		if (pCancelBiometricDeviceProc == null) throw new NullPointerException("pCancelBiometricDeviceProc");
		if (pGetFScannerSupportedImpressionTypesProc == null) throw new NullPointerException("pGetFScannerSupportedImpressionTypesProc");
		if (pGetFScannerSupportedPositionsProc == null) throw new NullPointerException("pGetFScannerSupportedPositionsProc");
		if (pCaptureFScannerProc == null) throw new NullPointerException("pCaptureFScannerProc");
		if (pGetIrisScannerSupportedPositionsProc == null) throw new NullPointerException("pGetIrisScannerSupportedPositionsProc");
		if (pCaptureIrisScannerProc == null) throw new NullPointerException("pCaptureIrisScannerProc");
		if (pGetCaptureDeviceMediaType == null) throw new NullPointerException("pGetCaptureDeviceMediaType");
		if (pGetCaptureDeviceFormats == null) throw new NullPointerException("pGetCaptureDeviceFormats");
		if (pGetCaptureDeviceCurrentFormat == null) throw new NullPointerException("pGetCaptureDeviceCurrentFormat");
		if (pSetCaptureDeviceCurrentFormat == null) throw new NullPointerException("pSetCaptureDeviceCurrentFormat");
		if (pGetMicrophoneSoundSample == null) throw new NullPointerException("pGetMicrophoneSoundSample");
		if (pStartBiometricDeviceSequence == null) throw new NullPointerException("pStartBiometricDeviceSequence");
		if (pEndBiometricDeviceSequence == null) throw new NullPointerException("pEndBiometricDeviceSequence");
		if (pIsConnectToDeviceSupported == null) throw new NullPointerException("pIsConnectToDeviceSupported");
		if (pGetConnectToDeviceParameters == null) throw new NullPointerException("pGetConnectToDeviceParameters");
		if (pConnectToDevice == null) throw new NullPointerException("pConnectToDevice");
		if (pDisconnectFromDevice == null) throw new NullPointerException("pDisconnectFromDevice");
		if (pGetDeviceProperties == null) throw new NullPointerException("pGetDeviceProperties");
		if (pDevicePropertyChanged == null) throw new NullPointerException("pDevicePropertyChanged");
		if (pIsCameraFocusSupported == null) throw new NullPointerException("pIsCameraFocusSupported");
		if (pIsCameraFocusRegionSupported == null) throw new NullPointerException("pIsCameraFocusRegionSupported");
		if (pGetCameraFocusRegion == null) throw new NullPointerException("pGetCameraFocusRegion");
		if (pSetCameraFocusRegion == null) throw new NullPointerException("pSetCameraFocusRegion");
		if (pResetCameraFocus == null) throw new NullPointerException("pResetCameraFocus");
		if (pFocusCamera == null) throw new NullPointerException("pFocusCamera");
		if (pIsCameraStillCaptureSupported == null) throw new NullPointerException("pIsCameraStillCaptureSupported");
		if (pGetCameraStillFormats == null) throw new NullPointerException("pGetCameraStillFormats");
		if (pGetCameraCurrentStillFormat == null) throw new NullPointerException("pGetCameraCurrentStillFormat");
		if (pSetCameraCurrentStillFormat == null) throw new NullPointerException("pSetCameraCurrentStillFormat");
		if (pStartCameraCapturing == null) throw new NullPointerException("pStartCameraCapturing");
		if (pCaptureCameraStill == null) throw new NullPointerException("pCaptureCameraStill");
	}
}
