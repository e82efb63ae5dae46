/*
 * Wraps a native biometric subject handle in a Java object. The static initializer binds the
 * private static native functions at the bottom of the class to the biometrics library. It also
 * registers the type so that handles the library returns can be turned back into NSubject objects.
 * Factory methods create or load a subject from a file, memory or a stream, then pass ownership of
 * the returned handle to a new wrapper. Nine nested collection classes route their base class's
 * generic list operations to per-modality native calls on the owning subject's handle. The
 * subject's own methods pass every native status to NResult before reading any out-value.
 */
package com.pelnenor.biometrics;

import com.pelnenor.biometrics.standards.ANTemplate;
import com.pelnenor.biometrics.standards.BDIFStandard;
import com.pelnenor.biometrics.standards.CBEFFRecord;
import com.pelnenor.biometrics.standards.FCRecord;
import com.pelnenor.biometrics.standards.FIRecord;
import com.pelnenor.biometrics.standards.FMCRMinutiaFormat;
import com.pelnenor.biometrics.standards.FMCRecord;
import com.pelnenor.biometrics.standards.FMRecord;
import com.pelnenor.biometrics.standards.IIRecord;
import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NEnumCollection;
import com.pelnenor.util.NExpandableObject;
import com.pelnenor.util.NObjectCollection;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.pelnenor.util.NPropertyBag;
import com.pelnenor.util.NVersion;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class NSubject extends NExpandableObject {

	static {
		// Native.register binds each private static native method of this class to the same-named
		// symbol in the library, so it must run before any of them is called. Placing it in the
		// static initializer ties that binding to class loading.
		Native.register(NSubject.class, NBiometrics.NATIVE_LIBRARY);
		// Registers three things with NTypeMap: how to ask the native side for this type, a
		// factory that wraps an existing handle with forceTracking false, and the two trailing
		// classes, which go into the same registration. This is what lets handles that arrive from
		// native code as subjects be rebuilt as NSubject.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pType) {
				return NSubjectTypeOf(pType);
			}
		}, NSubject.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NSubject(handle, false);
			}
		}, NBiometric.class, NMatchingResult.class);
	}

	/**
	 * Live view of the subject's finger list that keeps no items itself. Each override forwards
	 * one operation of the base collection to the matching native call on the owner's handle.
	 * Range removal, filling a caller-supplied array and remove-by-value throw
	 * UnsupportedOperationException. Bulk reads go through the native out-array path, which
	 * supportsGetAllOut declares available.
	 */
	public final static class FingerCollection extends NObjectCollection<NFinger> {

		/**
		 * Transform handed to the type system so that an NSubject source maps to its finger
		 * collection; the cast throws ClassCastException for any other source object.
		 */
		private static final class ObjectToCollection implements NTypes.TargetTransform {
			@Override
			public Object transform(NObject source) {
				return ((NSubject) source).getFingers();
			}
		}

		/**
		 * Package-private so that only the owning subject builds it. The element class lets the
		 * base collection wrap returned handles as NFinger.
		 */
		FingerCollection(NSubject owner) {
			super(NFinger.class, owner);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			return NSubjectInsertFinger(handle, index, item);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NSubjectClearFingers(handle);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference item) {
			return NSubjectGetFinger(handle, index, item);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			return NSubjectSetFinger(handle, index, item);
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NSubjectRemoveFingerAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			return NSubjectAddFinger(handle, item, index);
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			return NSubjectGetFingers(handle, items, count);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NFinger> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			return NSubjectAddFingersCollectionChanged(handle, onCollectionChanged);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			return NSubjectRemoveFingersCollectionChanged(handle, onCollectionChanged);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return NSubjectGetFingerCapacity(handle, capacity);
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return NSubjectSetFingerCapacity(handle, capacity);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			return NSubjectGetFingerCount(handle, count);
		}

	}

	/**
	 * Face counterpart of FingerCollection, with the same forwarding pattern and the same three
	 * operations unsupported.
	 */
	public final static class FaceCollection extends NObjectCollection<NFace> {

		private static final class ObjectToCollection implements NTypes.TargetTransform {
			@Override
			public Object transform(NObject source) {
				// Maps an NSubject source to its face collection.
				return ((NSubject) source).getFaces();
			}
		}

		FaceCollection(NSubject owner) {
			super(NFace.class, owner);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			return NSubjectInsertFace(handle, index, item);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NSubjectClearFaces(handle);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference item) {
			// Reads the face handle at index from the native list.
			return NSubjectGetFace(handle, index, item);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			return NSubjectSetFace(handle, index, item);
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NSubjectRemoveFaceAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			// Appends a face and returns its new position through index.
			return NSubjectAddFace(handle, item, index);
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			// Bulk read of all face handles with their count.
			return NSubjectGetFaces(handle, items, count);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NFace> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			return NSubjectAddFacesCollectionChanged(handle, onCollectionChanged);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			return NSubjectRemoveFacesCollectionChanged(handle, onCollectionChanged);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return NSubjectGetFaceCapacity(handle, capacity);
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return NSubjectSetFaceCapacity(handle, capacity);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			return NSubjectGetFaceCount(handle, count);
		}

	}

	/**
	 * Iris counterpart of FingerCollection, forwarding each list operation to the iris-specific
	 * native call.
	 */
	public final static class IrisCollection extends NObjectCollection<NIris> {

		private static final class ObjectToCollection implements NTypes.TargetTransform {
			@Override
			public Object transform(NObject source) {
				// Maps an NSubject source to its iris collection.
				return ((NSubject) source).getIrises();
			}
		}

		IrisCollection(NSubject owner) {
			super(NIris.class, owner);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			// Inserts an iris at the given index.
			return NSubjectInsertIris(handle, index, item);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NSubjectClearIrises(handle);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference item) {
			return NSubjectGetIris(handle, index, item);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			return NSubjectSetIris(handle, index, item);
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Removes the iris at index from the native list.
			return NSubjectRemoveIrisAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			// Appends an iris and reports its index.
			return NSubjectAddIris(handle, item, index);
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			return NSubjectGetIrises(handle, items, count);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NIris> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			return NSubjectAddIrisesCollectionChanged(handle, onCollectionChanged);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			return NSubjectRemoveIrisesCollectionChanged(handle, onCollectionChanged);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			// Reads the reserved room of the native iris list, which is not its element count.
			return NSubjectGetIrisCapacity(handle, capacity);
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return NSubjectSetIrisCapacity(handle, capacity);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			return NSubjectGetIrisCount(handle, count);
		}

	}

	/**
	 * Palm counterpart of FingerCollection, with identical structure and the same unsupported
	 * operations.
	 */
	public final static class PalmCollection extends NObjectCollection<NPalm> {

		private static final class ObjectToCollection implements NTypes.TargetTransform {
			@Override
			public Object transform(NObject source) {
				// Maps an NSubject source to its palm collection.
				return ((NSubject) source).getPalms();
			}
		}

		PalmCollection(NSubject owner) {
			super(NPalm.class, owner);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			return NSubjectInsertPalm(handle, index, item);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NSubjectClearPalms(handle);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference item) {
			return NSubjectGetPalm(handle, index, item);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			// Replaces the palm at index with the given handle.
			return NSubjectSetPalm(handle, index, item);
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NSubjectRemovePalmAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			// Appends a palm and returns its position through index.
			return NSubjectAddPalm(handle, item, index);
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			// Bulk read of all palm handles with their count.
			return NSubjectGetPalms(handle, items, count);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NPalm> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			return NSubjectAddPalmsCollectionChanged(handle, onCollectionChanged);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			return NSubjectRemovePalmsCollectionChanged(handle, onCollectionChanged);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return NSubjectGetPalmCapacity(handle, capacity);
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return NSubjectSetPalmCapacity(handle, capacity);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			return NSubjectGetPalmCount(handle, count);
		}

	}

	/**
	 * Voice counterpart of FingerCollection, with identical structure and the same unsupported
	 * operations.
	 */
	public final static class VoiceCollection extends NObjectCollection<NVoice> {

		private static final class ObjectToCollection implements NTypes.TargetTransform {
			@Override
			public Object transform(NObject source) {
				// Maps an NSubject source to its voice collection.
				return ((NSubject) source).getVoices();
			}
		}

		VoiceCollection(NSubject owner) {
			super(NVoice.class, owner);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			// Inserts a voice at the given index.
			return NSubjectInsertVoice(handle, index, item);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NSubjectClearVoices(handle);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference item) {
			return NSubjectGetVoice(handle, index, item);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			return NSubjectSetVoice(handle, index, item);
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NSubjectRemoveVoiceAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			// Appends a voice and returns its position through index.
			return NSubjectAddVoice(handle, item, index);
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			return NSubjectGetVoices(handle, items, count);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NVoice> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			return NSubjectAddVoicesCollectionChanged(handle, onCollectionChanged);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			return NSubjectRemoveVoicesCollectionChanged(handle, onCollectionChanged);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return NSubjectGetVoiceCapacity(handle, capacity);
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			// Sets the reserved room of the native voice list.
			return NSubjectSetVoiceCapacity(handle, capacity);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			return NSubjectGetVoiceCount(handle, count);
		}

	}

	/**
	 * List of finger positions recorded as missing. The native side stores them as int values of
	 * the NFPosition enum rather than as object handles. Unlike the object collections it does not
	 * override supportsCollectionChanged, and both change-notification hooks throw. The
	 * object-to-collection transform throws as well.
	 */
	public final static class MissingFingerCollection extends NEnumCollection<NFPosition> {

		/**
		 * The element enum class given here lets the base collection convert between NFPosition
		 * values and the raw ints that the native calls use.
		 */
		protected MissingFingerCollection(NSubject owner) {
			super(NFPosition.class, owner);
		}

		@Override
		protected int addNative(HNObject handle, int item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, int item) {
			// Inserts the enum's int value at index.
			return NSubjectInsertMissingFinger(handle, index, item);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NSubjectClearMissingFingers(handle);
		}

		@Override
		protected int getNative(HNObject handle, int index, IntByReference item) {
			// Reads the raw int stored at index; it is mapped to NFPosition outside this method.
			return NSubjectGetMissingFinger(handle, index, item);
		}

		@Override
		protected int setNative(HNObject handle, int index, int item) {
			return NSubjectSetMissingFinger(handle, index, item);
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NSubjectRemoveMissingFingerAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, int item, IntByReference index) {
			// Appends an int position value and reports where it landed.
			return NSubjectAddMissingFinger(handle, item, index);
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			// Bulk read of all missing-finger values as a native int array with its count.
			return NSubjectGetMissingFingers(handle, items, count);
		}

		@Override
		protected int getAllNative(HNObject handle, NEnumArray<NFPosition> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, int item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return NSubjectGetMissingFingerCapacity(handle, capacity);
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return NSubjectSetMissingFingerCapacity(handle, capacity);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			return NSubjectGetMissingFingerCount(handle, count);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Missing-eye counterpart of MissingFingerCollection, holding NEPosition values as native
	 * ints. It has the same supported and unsupported operations.
	 */
	public final static class MissingEyeCollection extends NEnumCollection<NEPosition> {

		protected MissingEyeCollection(NSubject owner) {
			super(NEPosition.class, owner);
		}

		@Override
		protected int addNative(HNObject handle, int item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, int item) {
			// Inserts the eye position's int value at index.
			return NSubjectInsertMissingEye(handle, index, item);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NSubjectClearMissingEyes(handle);
		}

		@Override
		protected int getNative(HNObject handle, int index, IntByReference item) {
			return NSubjectGetMissingEye(handle, index, item);
		}

		@Override
		protected int setNative(HNObject handle, int index, int item) {
			return NSubjectSetMissingEye(handle, index, item);
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NSubjectRemoveMissingEyeAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, int item, IntByReference index) {
			// Appends an eye position and reports its index.
			return NSubjectAddMissingEye(handle, item, index);
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			// Bulk read of all missing-eye values with their count.
			return NSubjectGetMissingEyes(handle, items, count);
		}

		@Override
		protected int getAllNative(HNObject handle, NEnumArray<NEPosition> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, int item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return NSubjectGetMissingEyeCapacity(handle, capacity);
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return NSubjectSetMissingEyeCapacity(handle, capacity);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			return NSubjectGetMissingEyeCount(handle, count);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Collection of other NSubject objects linked to this one. Insertion at a given index throws,
	 * so items are added with the append form that reports its index. Get, set, remove-at, clear,
	 * capacity and change notifications map to native calls as in the other object collections.
	 */
	public final static class RelatedSubjectCollection extends NObjectCollection<NSubject> {

		private static final class ObjectToCollection implements NTypes.TargetTransform {
			@Override
			public Object transform(NObject source) {
				// Maps an NSubject source to its related-subject collection.
				return ((NSubject) source).getRelatedSubjects();
			}
		}

		RelatedSubjectCollection(NSubject owner) {
			super(NSubject.class, owner);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NSubjectClearRelatedSubjects(handle);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference item) {
			// Reads the related subject handle at index; the element class NSubject lets the base
			// collection wrap it through the factory registered in the static initializer.
			return NSubjectGetRelatedSubject(handle, index, item);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			return NSubjectSetRelatedSubject(handle, index, item);
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NSubjectRemoveRelatedSubjectAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			// The only supported way to add a related subject; the native side reports the new
			// index.
			return NSubjectAddRelatedSubject(handle, item, index);
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			return NSubjectGetRelatedSubjects(handle, items, count);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NSubject> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			return NSubjectAddRelatedSubjectsCollectionChanged(handle, onCollectionChanged);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			return NSubjectRemoveRelatedSubjectsCollectionChanged(handle, onCollectionChanged);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return NSubjectGetRelatedSubjectCapacity(handle, capacity);
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return NSubjectSetRelatedSubjectCapacity(handle, capacity);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			return NSubjectGetRelatedSubjectCount(handle, count);
		}

	}

	/**
	 * Read-only view of the matching results held by the native subject. Only indexed get, bulk
	 * read and count reach native code. Change notifications and the object transform throw.
	 */
	public final static class MatchingResultCollection extends NObjectReadOnlyCollection<NMatchingResult> {

		protected MatchingResultCollection(NSubject owner) {
			super(NMatchingResult.class, owner);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference item) {
			// Reads the matching result handle at index.
			return NSubjectGetMatchingResult(handle, index, item);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			// Bulk read of all matching result handles with their count.
			return NSubjectGetMatchingResults(handle, items, count);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NMatchingResult> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback onCollectionChanged) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			// Count of results currently held by the native subject.
			return NSubjectGetMatchingResultCount(handle, count);
		}

		@Override
		protected boolean isCache() {
			return false;
		}

	}

	/**
	 * Each collection is built once per subject, with this as owner, and the getters hand out that
	 * same instance, so every caller shares one view of the native lists. These initializers run
	 * after the superclass constructor has stored the handle.
	 */
	private final FingerCollection fingers = new FingerCollection(this);
	private final FaceCollection faces = new FaceCollection(this);
	private final IrisCollection irises = new IrisCollection(this);
	private final PalmCollection palms = new PalmCollection(this);
	private final VoiceCollection voices = new VoiceCollection(this);
	private final MissingFingerCollection missingFingers = new MissingFingerCollection(this);
	private final MissingEyeCollection missingEyes = new MissingEyeCollection(this);
	private final RelatedSubjectCollection relatedSubjects = new RelatedSubjectCollection(this);
	private final MatchingResultCollection matchingResults = new MatchingResultCollection(this);

	/**
	 * Allocates a new empty native subject. NResult.check throws when the status reports failure,
	 * so the out-handle is read only on success.
	 */
	private static HNObject create() {
		HNObjectByReference pSubject = new HNObjectByReference();
		NResult.check(NSubjectCreate(pSubject));
		return pSubject.getValue();
	}

	/**
	 * Loads with options 0.
	 */
	public static NSubject fromFile(String fileName) throws IOException {
		return fromFile(fileName, 0);
	}

	/**
	 * Converts the file name to a native string, asks the library to build a subject from that
	 * file and wraps the resulting handle. The status passes through checkUnchecked, then checkIO,
	 * then checkAll, the chain this class uses wherever it declares IOException. The string
	 * wrapper is disposed in the outer finally on every path, including a failed load.
	 */
	public static NSubject fromFile(String fileName, int options) throws IOException {
		HNObjectByReference pSubject = new HNObjectByReference();
		NStringWrapper sFileName = new NStringWrapper(fileName);
		try {
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NSubjectCreateFromFileN(sFileName.getHandle(),
					options, pSubject))));
			// Read only after all three checks pass; if any of them throws, no handle has been
			// taken and only the file-name wrapper needs cleanup.
			HNObject hObject = pSubject.getValue();
			try {
				NSubject subject = fromHandle(hObject, NSubject.class);
				// the wrapper now owns the handle; it is released here only on failure
				hObject = null;
				return subject;
			} finally {
				unref(hObject);
			}
		} finally {
			sFileName.dispose();
		}
	}

	/**
	 * Same as the four-argument form with options 0.
	 */
	public static NSubject fromFile(String fileName, short formatType, short formatVersion) throws IOException {
		return fromFile(fileName, formatType, formatVersion, 0);
	}

	/**
	 * Like fromFile(String, int), but it also passes a format type and version to the native
	 * loader. It keeps the same check chain, the same handle hand-off and the same disposal of the
	 * file-name string.
	 */
	public static NSubject fromFile(String fileName, short formatType, short formatVersion, int options)
			throws IOException {
		HNObjectByReference pSubject = new HNObjectByReference();
		NStringWrapper sFileName = new NStringWrapper(fileName);
		try {
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NSubjectCreateFromFileWithFormatN(
					sFileName.getHandle(), formatType, formatVersion, options, pSubject))));
			HNObject hObject = pSubject.getValue();
			try {
				NSubject subject = fromHandle(hObject, NSubject.class);
				hObject = null;
				return subject;
			} finally {
				unref(hObject);
			}
		} finally {
			sFileName.dispose();
		}
	}

	/**
	 * Loads with options 0.
	 */
	public static NSubject fromMemory(NBuffer buffer) {
		return fromMemory(buffer, 0);
	}

	/**
	 * Loads from a native buffer wrapper; a null buffer fails fast with NullPointerException
	 * before any native call. Here the status goes through the plain NResult.check, so this
	 * overload does not declare IOException.
	 */
	public static NSubject fromMemory(NBuffer buffer, int options) {
		if (buffer == null)
			throw new NullPointerException("buffer");
		HNObjectByReference pSubject = new HNObjectByReference();
		// The native loader writes the number of bytes it read into pSize.
		NativeSizeByReference pSize = new NativeSizeByReference();
		NResult.check(NSubjectCreateFromMemoryN(buffer.getHandle(), options, pSize, pSubject));
		HNObject hObject = pSubject.getValue();
		try {
			// Same hand-off as in fromFile: nulling hObject after wrapping leaves the finally's
			// unref to act only when fromHandle throws.
			NSubject subject = fromHandle(hObject, NSubject.class);
			hObject = null;
			return subject;
		} finally {
			unref(hObject);
		}
	}

	/**
	 * Loads with options 0 and the given format type and version.
	 */
	public static NSubject fromMemory(NBuffer buffer, short formatType, short formatVersion) {
		return fromMemory(buffer, formatType, formatVersion, 0);
	}

	/**
	 * Format-specific variant of fromMemory(NBuffer, int): it checks for null and hands off the
	 * handle in the same way, and passes formatType and formatVersion through to native code.
	 */
	public static NSubject fromMemory(NBuffer buffer, short formatType, short formatVersion, int options) {
		if (buffer == null)
			throw new NullPointerException("buffer");
		HNObjectByReference pSubject = new HNObjectByReference();
		NativeSizeByReference pSize = new NativeSizeByReference();
		NResult.check(NSubjectCreateFromMemoryWithFormatN(buffer.getHandle(), formatType, formatVersion, options, pSize,
				pSubject));
		HNObject hObject = pSubject.getValue();
		try {
			NSubject subject = fromHandle(hObject, NSubject.class);
			hObject = null;
			return subject;
		} finally {
			unref(hObject);
		}
	}

	/**
	 * Reads the bytes between the buffer's position and its limit, passing remaining() as the
	 * size, then moves the position past the bytes the native loader consumed. Options are fixed
	 * at 0 in this overload.
	 */
	public static NSubject fromMemory(ByteBuffer buffer) {
		if (buffer == null)
			throw new NullPointerException("buffer");
		HNObjectByReference pSubject = new HNObjectByReference();
		// Filled by the native loader with the count of bytes it used; the finally block reads it
		// to advance the buffer position.
		NativeSizeByReference pSize = new NativeSizeByReference();
		// The finally below advances the position whether or not loading succeeds, by whatever
		// count pSize holds at that moment. For example, with position 10 and limit 110, 100 bytes
		// are offered; if the loader reports 40 read, the position becomes 50, where the next
		// record would start. The cast to Buffer calls the base-class position(int), which keeps
		// the call linkable on runtimes where ByteBuffer does not override it with a covariant
		// return type.
		try {
			NResult.check(NSubjectCreateFromMemory(buffer, new NativeSize(buffer.remaining()), 0, pSize, pSubject));
			HNObject hObject = pSubject.getValue();
			try {
				NSubject subject = fromHandle(hObject, NSubject.class);
				hObject = null;
				return subject;
			} finally {
				unref(hObject);
			}
		} finally {
			((Buffer) buffer).position(buffer.position() + pSize.getValue().intValue());
		}
	}

	/**
	 * Same position handling as fromMemory(ByteBuffer), with an explicit format type and version
	 * and options fixed at 0.
	 */
	public static NSubject fromMemory(ByteBuffer buffer, short formatType, short formatVersion) {
		if (buffer == null)
			throw new NullPointerException("buffer");
		HNObjectByReference pSubject = new HNObjectByReference();
		NativeSizeByReference pSize = new NativeSizeByReference();
		try {
			// Passes remaining() as the size so the loader sees only the bytes from the current
			// position to the limit.
			NResult.check(NSubjectCreateFromMemoryWithFormat(buffer, new NativeSize(buffer.remaining()), formatType,
					formatVersion, 0, pSize, pSubject));
			HNObject hObject = pSubject.getValue();
			try {
				NSubject subject = fromHandle(hObject, NSubject.class);
				hObject = null;
				return subject;
			} finally {
				unref(hObject);
			}
		} finally {
			((Buffer) buffer).position(buffer.position() + pSize.getValue().intValue());
		}
	}

	/**
	 * Loads with options 0.
	 */
	public static NSubject fromStream(NStream stream) throws IOException {
		return fromStream(stream, 0);
	}

	/**
	 * Builds a subject from data read out of the stream. A null stream is rejected before any
	 * native call, and failures go through the same I/O-aware check chain as fromFile.
	 */
	public static NSubject fromStream(NStream stream, int options) throws IOException {
		if (stream == null)
			throw new NullPointerException("stream");
		HNObjectByReference pSubject = new HNObjectByReference();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NSubjectCreateFromStream(stream.getHandle(), options,
				pSubject))));
		// Same hand-off as the other factories: once the wrapper exists, nulling the local makes
		// the finally's unref a no-op.
		HNObject hObject = pSubject.getValue();
		try {
			NSubject subject = fromHandle(hObject, NSubject.class);
			hObject = null;
			return subject;
		} finally {
			unref(hObject);
		}
	}

	/**
	 * Loads with options 0 and the given format type and version.
	 */
	public static NSubject fromStream(NStream stream, short formatType, short formatVersion) throws IOException {
		return fromStream(stream, formatType, formatVersion, 0);
	}

	/**
	 * Format-specific variant of fromStream(NStream, int), with the same null check, check chain
	 * and handle hand-off.
	 */
	public static NSubject fromStream(NStream stream, short formatType, short formatVersion, int options)
			throws IOException {
		if (stream == null)
			throw new NullPointerException("stream");
		HNObjectByReference pSubject = new HNObjectByReference();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NSubjectCreateFromStreamWithFormat(stream.getHandle(),
				formatType, formatVersion, options, pSubject))));
		HNObject hObject = pSubject.getValue();
		try {
			NSubject subject = fromHandle(hObject, NSubject.class);
			hObject = null;
			return subject;
		} finally {
			unref(hObject);
		}
	}

	/**
	 * Returns the type object that the native library reports for subjects, from the same
	 * NSubjectTypeOf call registered with NTypeMap in the static initializer. It passes two true
	 * flags to fromHandle that the subject factories do not pass, while handing off the handle in
	 * the same way.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(NSubjectTypeOf(pType));
		HNObject hType = pType.getValue();
		try {
			NType type = fromHandle(hType, true, true, NType.class);
			hType = null;
			return type;
		} finally {
			unref(hType);
		}
	}

	/**
	 * Creates an empty native subject and wraps it with forceTracking true. The private
	 * constructor below is the one the NTypeMap factory uses, with false, for handles the library
	 * returns.
	 */
	public NSubject() {
		this(create(), true);
	}

	/**
	 * Takes over an existing handle; the field initializers then build the nine collection views
	 * against this instance.
	 */
	private NSubject(HNObject handle, boolean forceTracking) {
		super(handle, forceTracking);
	}

	/**
	 * Asks the native side to reset this subject. The Java collection fields are final and are not
	 * replaced, so the same view objects are used afterwards.
	 */
	public void clear() {
		NResult.check(NSubjectClear(getHandle()));
	}

	/**
	 * Fetches the error held by the native subject and converts it with NError.get. The error
	 * handle is unreferenced in the finally on every path, including after a successful
	 * conversion, unlike the getters that hand their handle to a wrapper.
	 */
	public Throwable getError() {
		HNObjectByReference pError = new HNObjectByReference();
		NResult.check(NSubjectGetError(getHandle(), pError));
		HNObject hError = pError.getValue();
		try {
			return NError.get(hError);
		} finally {
			unref(hError);
		}
	}

	/**
	 * Returns the shared face view; it reads and writes the native list directly.
	 */
	public FaceCollection getFaces() {
		return faces;
	}

	public FingerCollection getFingers() {
		return fingers;
	}

	/**
	 * The native side stores gender as an int, which NGender.get maps back to the enum.
	 */
	public NGender getGender() {
		IntByReference gender = new IntByReference();
		NResult.check(NSubjectGetGender(getHandle(), gender));
		return NGender.get(gender.getValue());
	}

	/**
	 * Converts the native string to a Java String, then frees it in the finally, so the native
	 * copy is released even if conversion throws.
	 */
	public String getId() {
		HNStringByReference pId = new HNStringByReference();
		NResult.check(NSubjectGetId(getHandle(), pId));
		try {
			return NTypes.toString(pId.getValue());
		} finally {
			NTypes.free(pId.getValue());
		}
	}

	public IrisCollection getIrises() {
		return irises;
	}

	public MatchingResultCollection getMatchingResults() {
		return matchingResults;
	}

	public MissingEyeCollection getMissingEyes() {
		return missingEyes;
	}

	public MissingFingerCollection getMissingFingers() {
		return missingFingers;
	}

	public PalmCollection getPalms() {
		return palms;
	}

	/**
	 * Same pattern as getId: convert, then free the native string on every path.
	 */
	public String getQueryString() {
		HNStringByReference pString = new HNStringByReference();
		NResult.check(NSubjectGetQueryString(getHandle(), pString));
		HNString hString = pString.getValue();
		try {
			return NTypes.toString(hString);
		} finally {
			NTypes.free(hString);
		}
	}

	public RelatedSubjectCollection getRelatedSubjects() {
		return relatedSubjects;
	}

	/**
	 * Wraps the subject's statistics as an NPropertyBag, passing the same two true flags as
	 * nativeTypeOf. Ownership of the handle moves to the bag once wrapping succeeds.
	 */
	public NPropertyBag getStatistics() {
		HNObjectByReference pStatistics = new HNObjectByReference();
		NResult.check(NSubjectGetStatistics(getHandle(), pStatistics));
		HNObject hStatistics = pStatistics.getValue();
		try {
			NPropertyBag bag = fromHandle(hStatistics, true, true, NPropertyBag.class);
			hStatistics = null;
			return bag;
		} finally {
			unref(hStatistics);
		}
	}

	/**
	 * The native side reports status as an int, which NBiometricStatus.get maps to the enum.
	 */
	public NBiometricStatus getStatus() {
		IntByReference status = new IntByReference();
		NResult.check(NSubjectGetStatus(getHandle(), status));
		return NBiometricStatus.get(status.getValue());
	}

	/**
	 * Returns the subject's template as an NTemplate wrapper. If wrapping throws, the finally
	 * releases the handle; otherwise the wrapper keeps it.
	 */
	public NTemplate getTemplate() {
		HNObjectByReference pTemplate = new HNObjectByReference();
		NResult.check(NSubjectGetTemplate(getHandle(), pTemplate));
		HNObject hTemplate = pTemplate.getValue();
		try {
			NTemplate template = fromHandle(hTemplate, NTemplate.class);
			hTemplate = null;
			return template;
		} finally {
			unref(hTemplate);
		}
	}

	/**
	 * Returns the subject's template as an NBuffer, with the same handle hand-off as getTemplate.
	 */
	public NBuffer getTemplateBuffer() {
		HNObjectByReference pBuffer = new HNObjectByReference();
		NResult.check(NSubjectGetTemplateBuffer(getHandle(), pBuffer));
		HNObject hBuffer = pBuffer.getValue();
		try {
			NBuffer buffer = fromHandle(hBuffer, NBuffer.class);
			hBuffer = null;
			return buffer;
		} finally {
			unref(hBuffer);
		}
	}

	/**
	 * Returns the template as a buffer in the given format type and version. A null version is
	 * rejected first, and version.getValue() supplies the short passed as the native version
	 * argument.
	 */
	public NBuffer getTemplateBuffer(short formatType, short formatVersion, NVersion version) {
		if (version == null)
			throw new NullPointerException("version");
		HNObjectByReference pBuffer = new HNObjectByReference();
		NResult.check(NSubjectGetTemplateBufferWithFormatEx(getHandle(), formatType, formatVersion, version.getValue(),
				pBuffer));
		HNObject hBuffer = pBuffer.getValue();
		try {
			NBuffer buffer = fromHandle(hBuffer, NBuffer.class);
			hBuffer = null;
			return buffer;
		} finally {
			unref(hBuffer);
		}
	}

	public VoiceCollection getVoices() {
		return voices;
	}

	/**
	 * Reads the native multiple-subjects flag through a boolean out-parameter.
	 */
	public boolean isMultipleSubjects() {
		BooleanByReference multipleSubjects = new BooleanByReference();
		NResult.check(NSubjectIsMultipleSubjects(getHandle(), multipleSubjects));
		return multipleSubjects.getValue();
	}

	/**
	 * Rejects null, then passes the enum's int value to the native setter.
	 */
	public void setGender(NGender value) {
		if (value == null)
			throw new NullPointerException("value");
		NResult.check(NSubjectSetGender(getHandle(), value.getValue()));
	}

	/**
	 * Wraps the value as a native string only for the duration of the call and disposes it
	 * afterwards, even if the native call fails. No null check is made here, so null input goes
	 * straight to NStringWrapper.
	 */
	public void setId(String value) {
		NStringWrapper id = new NStringWrapper(value);
		try {
			NResult.check(NSubjectSetIdN(getHandle(), id.getHandle()));
		} finally {
			id.dispose();
		}
	}

	public void setMultipleSubjects(boolean value) {
		NResult.check(NSubjectSetMultipleSubjects(getHandle(), value));
	}

	/**
	 * Same temporary-wrapper pattern as setId, applied to the query string.
	 */
	public void setQueryString(String value) {
		NStringWrapper queryString = new NStringWrapper(value);
		try {
			NResult.check(NSubjectSetQueryStringN(getHandle(), queryString.getHandle()));
		} finally {
			queryString.dispose();
		}
	}

	/**
	 * One of seven setTemplate overloads. Each accepts one template or record type and passes its
	 * handle to the native setter specific to that type, and each rejects null before any native
	 * call.
	 */
	public void setTemplate(NTemplate value) {
		if (value == null)
			throw new NullPointerException("value");
		NResult.check(NSubjectSetTemplate(getHandle(), value.getHandle()));
	}

	public void setTemplate(ANTemplate value) {
		if (value == null)
			throw new NullPointerException("value");
		NResult.check(NSubjectSetTemplateAN(getHandle(), value.getHandle()));
	}

	public void setTemplate(CBEFFRecord value) {
		if (value == null)
			throw new NullPointerException("value");
		NResult.check(NSubjectSetTemplateCbeff(getHandle(), value.getHandle()));
	}

	public void setTemplate(FCRecord value) {
		if (value == null)
			throw new NullPointerException("value");
		NResult.check(NSubjectSetTemplateFC(getHandle(), value.getHandle()));
	}

	public void setTemplate(FIRecord value) {
		if (value == null)
			throw new NullPointerException("value");
		NResult.check(NSubjectSetTemplateFI(getHandle(), value.getHandle()));
	}

	public void setTemplate(FMRecord value) {
		if (value == null)
			throw new NullPointerException("value");
		NResult.check(NSubjectSetTemplateFM(getHandle(), value.getHandle()));
	}

	public void setTemplate(IIRecord value) {
		if (value == null)
			throw new NullPointerException("value");
		NResult.check(NSubjectSetTemplateII(getHandle(), value.getHandle()));
	}

	/**
	 * Sets the template from a raw buffer, leaving its format unspecified; the overload below
	 * names the format type and version explicitly.
	 */
	public void setTemplateBuffer(NBuffer value) {
		if (value == null)
			throw new NullPointerException("value");
		NResult.check(NSubjectSetTemplateBuffer(getHandle(), value.getHandle()));
	}

	public void setTemplateBuffer(NBuffer value, short formatType, short formatVersion) {
		if (value == null)
			throw new NullPointerException("value");
		NResult.check(NSubjectSetTemplateBufferWithFormat(getHandle(), value.getHandle(), formatType, formatVersion));
	}

	/**
	 * Converts the subject into an ANTemplate. The four strings are each wrapped as native strings
	 * in nested try blocks. As a result, every wrapper created so far is disposed, innermost
	 * first, even if a later wrapper's construction or the native call throws. The null check
	 * covers only version.
	 */
	public ANTemplate toANTemplate(NVersion version, String domain, String sourceOriginatingAgencyIdentifier,
			String destinationOriginatingAgencyIdentifier, String test) {
		if (version == null)
			throw new NullPointerException("version");
		HNObjectByReference pSubject = new HNObjectByReference();
		NStringWrapper pDomain = new NStringWrapper(domain);
		try {
			NStringWrapper pSourceOriginatingAgenctIdentifier = new NStringWrapper(sourceOriginatingAgencyIdentifier);
			try {
				NStringWrapper pDestinationOriginatingAgenctIdentifier = new NStringWrapper(
						destinationOriginatingAgencyIdentifier);
				try {
					NStringWrapper pTest = new NStringWrapper(test);
					try {
						NResult.check(NSubjectToANTemplateN(getHandle(), version.getValue(), pDomain.getHandle(),
								pSourceOriginatingAgenctIdentifier.getHandle(),
								pDestinationOriginatingAgenctIdentifier.getHandle(), pTest.getHandle(), pSubject));
						// The new template's handle is taken only after the check passes; nulling
						// it after wrapping leaves the finally to release it only on failure.
						HNObject hSubject = pSubject.getValue();
						try {
							ANTemplate template = fromHandle(hSubject, ANTemplate.class);
							hSubject = null;
							return template;
						} finally {
							unref(hSubject);
						}
					} finally {
						pTest.dispose();
					}
				} finally {
					pDestinationOriginatingAgenctIdentifier.dispose();
				}
			} finally {
				pSourceOriginatingAgenctIdentifier.dispose();
			}
		} finally {
			pDomain.dispose();
		}
	}

	/**
	 * Converts to an FCRecord for the given standard and version. Both arguments are null-checked
	 * before their native values are read.
	 */
	public FCRecord toFCRecord(BDIFStandard standard, NVersion version) {
		if (standard == null)
			throw new NullPointerException("standard");
		if (version == null)
			throw new NullPointerException("version");
		HNObjectByReference pFCRecord = new HNObjectByReference();
		NResult.check(NSubjectToFCRecord(getHandle(), standard.getValue(), version.getValue(), pFCRecord));
		HNObject hFCRecord = pFCRecord.getValue();
		try {
			FCRecord record = fromHandle(hFCRecord, FCRecord.class);
			hFCRecord = null;
			return record;
		} finally {
			unref(hFCRecord);
		}
	}

	/**
	 * Converts to an FIRecord, with the same argument checks and handle hand-off as toFCRecord.
	 */
	public FIRecord toFIRecord(BDIFStandard standard, NVersion version) {
		if (standard == null)
			throw new NullPointerException("standard");
		if (version == null)
			throw new NullPointerException("version");
		HNObjectByReference pFIRecord = new HNObjectByReference();
		NResult.check(NSubjectToFIRecord(getHandle(), standard.getValue(), version.getValue(), pFIRecord));
		HNObject hFIRecord = pFIRecord.getValue();
		try {
			FIRecord record = fromHandle(hFIRecord, FIRecord.class);
			hFIRecord = null;
			return record;
		} finally {
			unref(hFIRecord);
		}
	}

	/**
	 * Converts to an FMCRecord; besides standard and version, it needs a non-null minutia format,
	 * whose value is passed to native code.
	 */
	public FMCRecord toFMCRecord(BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat) {
		if (standard == null)
			throw new NullPointerException("standard");
		if (version == null)
			throw new NullPointerException("version");
		if (minutiaFormat == null)
			throw new NullPointerException("minutiaFormat");
		HNObjectByReference pFMCRecord = new HNObjectByReference();
		NResult.check(NSubjectToFMCRecord(getHandle(), standard.getValue(), version.getValue(),
				minutiaFormat.getValue(), pFMCRecord));
		HNObject hFMCRecord = pFMCRecord.getValue();
		try {
			FMCRecord record = fromHandle(hFMCRecord, FMCRecord.class);
			hFMCRecord = null;
			return record;
		} finally {
			unref(hFMCRecord);
		}
	}

	/**
	 * Same as the three-argument form with keepClasses 0.
	 */
	public FMRecord toFMRecord(BDIFStandard standard, NVersion version) {
		return toFMRecord(standard, version, 0);
	}

	/**
	 * Converts to an FMRecord; keepClasses is passed through to the native converter unchanged.
	 */
	public FMRecord toFMRecord(BDIFStandard standard, NVersion version, int keepClasses) {
		if (standard == null)
			throw new NullPointerException("standard");
		if (version == null)
			throw new NullPointerException("version");
		HNObjectByReference pFMRecord = new HNObjectByReference();
		NResult.check(NSubjectToFMRecordEx(getHandle(), standard.getValue(), version.getValue(), keepClasses,
				pFMRecord));
		HNObject hFMRecord = pFMRecord.getValue();
		try {
			FMRecord record = fromHandle(hFMRecord, FMRecord.class);
			hFMRecord = null;
			return record;
		} finally {
			unref(hFMRecord);
		}
	}

	/**
	 * Converts to an IIRecord, with the same argument checks and handle hand-off as the other
	 * record conversions.
	 */
	public IIRecord toIIRecord(BDIFStandard standard, NVersion version) {
		if (standard == null)
			throw new NullPointerException("standard");
		if (version == null)
			throw new NullPointerException("version");
		HNObjectByReference pIIRecord = new HNObjectByReference();
		NResult.check(NSubjectToIIRecord(getHandle(), standard.getValue(), version.getValue(), pIIRecord));
		HNObject hIIRecord = pIIRecord.getValue();
		try {
			IIRecord record = fromHandle(hIIRecord, IIRecord.class);
			hIIRecord = null;
			return record;
		} finally {
			unref(hIIRecord);
		}
	}

	/**
	 * Native entry points bound by Native.register in the static initializer. Each returns a
	 * status code that its caller in this class checks or returns to a collection base class.
	 * Results come back through the ByReference out-parameters.
	 */
	private static native int NSubjectAddFace(HNObject handle, HNObject item, IntByReference index);

	private static native int NSubjectAddFacesCollectionChanged(HNObject handle, HNCallback onCollectionChanged);

	private static native int NSubjectAddFinger(HNObject handle, HNObject item, IntByReference index);

	private static native int NSubjectAddFingersCollectionChanged(HNObject handle, HNCallback onCollectionChanged);

	private static native int NSubjectAddIris(HNObject handle, HNObject item, IntByReference index);

	private static native int NSubjectAddIrisesCollectionChanged(HNObject handle, HNCallback onCollectionChanged);

	private static native int NSubjectAddMissingEye(HNObject handle, int item, IntByReference index);

	private static native int NSubjectAddMissingFinger(HNObject handle, int item, IntByReference index);

	private static native int NSubjectAddPalm(HNObject handle, HNObject item, IntByReference index);

	private static native int NSubjectAddPalmsCollectionChanged(HNObject handle, HNCallback onCollectionChanged);

	private static native int NSubjectAddRelatedSubject(HNObject handle, HNObject item, IntByReference index);

	private static native int NSubjectAddRelatedSubjectsCollectionChanged(HNObject handle, HNCallback onCollectionChanged);

	private static native int NSubjectAddVoice(HNObject handle, HNObject item, IntByReference index);

	private static native int NSubjectAddVoicesCollectionChanged(HNObject handle, HNCallback onCollectionChanged);

	private static native int NSubjectClear(HNObject handle);

	private static native int NSubjectClearFaces(HNObject handle);

	private static native int NSubjectClearFingers(HNObject handle);

	private static native int NSubjectClearIrises(HNObject handle);

	private static native int NSubjectClearMissingEyes(HNObject handle);

	private static native int NSubjectClearMissingFingers(HNObject handle);

	private static native int NSubjectClearPalms(HNObject handle);

	private static native int NSubjectClearRelatedSubjects(HNObject handle);

	private static native int NSubjectClearVoices(HNObject handle);

	/**
	 * Writes the handle of a newly allocated empty subject into subject; used only by create().
	 */
	private static native int NSubjectCreate(HNObjectByReference subject);

	private static native int NSubjectCreateFromFileN(HNString fileName, int options, HNObjectByReference subject);

	private static native int NSubjectCreateFromFileWithFormatN(HNString fileName, short formatType,
			short formatVersion, int options, HNObjectByReference subject);

	/**
	 * pReaded receives the number of bytes consumed from data. The ByteBuffer overloads of
	 * fromMemory use it to move the buffer position.
	 */
	private static native int NSubjectCreateFromMemory(ByteBuffer data, NativeSize size, int options,
			NativeSizeByReference pReaded, HNObjectByReference subject);

	private static native int NSubjectCreateFromMemoryN(HNObject buffer, int options, NativeSizeByReference pReaded,
			HNObjectByReference subject);

	private static native int NSubjectCreateFromMemoryWithFormat(ByteBuffer data, NativeSize size, short formatType,
			short formatVersion, int options, NativeSizeByReference pReaded, HNObjectByReference subject);

	private static native int NSubjectCreateFromMemoryWithFormatN(HNObject buffer, short formatType,
			short formatVersion, int options, NativeSizeByReference pReaded, HNObjectByReference subject);

	private static native int NSubjectCreateFromStream(HNObject stream, int options, HNObjectByReference subject);

	private static native int NSubjectCreateFromStreamWithFormat(HNObject stream, short formatType, short formatVersion,
			int options, HNObjectByReference subject);

	/**
	 * Writes the subject's error handle; getError releases it after conversion.
	 */
	private static native int NSubjectGetError(HNObject handle, HNObjectByReference error);

	private static native int NSubjectGetFace(HNObject handle, int index, HNObjectByReference item);

	private static native int NSubjectGetFaceCapacity(HNObject handle, IntByReference capacity);

	private static native int NSubjectGetFaceCount(HNObject handle, IntByReference count);

	private static native int NSubjectGetFaces(HNObject handle, PointerByReference items, IntByReference count);

	private static native int NSubjectGetFinger(HNObject handle, int index, HNObjectByReference item);

	private static native int NSubjectGetFingerCapacity(HNObject handle, IntByReference capacity);

	private static native int NSubjectGetFingerCount(HNObject handle, IntByReference count);

	private static native int NSubjectGetFingers(HNObject handle, PointerByReference items, IntByReference count);

	private static native int NSubjectGetGender(HNObject handle, IntByReference value);

	private static native int NSubjectGetId(HNObject handle, HNStringByReference value);

	private static native int NSubjectGetIris(HNObject handle, int index, HNObjectByReference item);

	private static native int NSubjectGetIrisCapacity(HNObject handle, IntByReference capacity);

	private static native int NSubjectGetIrisCount(HNObject handle, IntByReference count);

	private static native int NSubjectGetIrises(HNObject handle, PointerByReference items, IntByReference count);

	private static native int NSubjectGetMatchingResult(HNObject handle, int index, HNObjectByReference item);

	private static native int NSubjectGetMatchingResultCount(HNObject handle, IntByReference count);

	private static native int NSubjectGetMatchingResults(HNObject handle, PointerByReference items, IntByReference count);

	private static native int NSubjectGetMissingEye(HNObject handle, int index, IntByReference item);

	private static native int NSubjectGetMissingEyeCapacity(HNObject handle, IntByReference capacity);

	private static native int NSubjectGetMissingEyeCount(HNObject handle, IntByReference count);

	private static native int NSubjectGetMissingEyes(HNObject handle, PointerByReference items, IntByReference count);

	private static native int NSubjectGetMissingFinger(HNObject handle, int index, IntByReference item);

	private static native int NSubjectGetMissingFingerCapacity(HNObject handle, IntByReference capacity);

	private static native int NSubjectGetMissingFingerCount(HNObject handle, IntByReference count);

	private static native int NSubjectGetMissingFingers(HNObject handle, PointerByReference items, IntByReference count);

	private static native int NSubjectGetPalm(HNObject handle, int index, HNObjectByReference item);

	private static native int NSubjectGetPalmCapacity(HNObject handle, IntByReference capacity);

	private static native int NSubjectGetPalmCount(HNObject handle, IntByReference count);

	private static native int NSubjectGetPalms(HNObject handle, PointerByReference items, IntByReference count);

	private static native int NSubjectGetQueryString(HNObject handle, HNStringByReference value);

	private static native int NSubjectGetRelatedSubject(HNObject handle, int index, HNObjectByReference item);

	private static native int NSubjectGetRelatedSubjectCapacity(HNObject handle, IntByReference capacity);

	private static native int NSubjectGetRelatedSubjectCount(HNObject handle, IntByReference count);

	private static native int NSubjectGetRelatedSubjects(HNObject handle, PointerByReference items, IntByReference count);

	private static native int NSubjectGetStatistics(HNObject handle, HNObjectByReference value);

	private static native int NSubjectGetStatus(HNObject handle, IntByReference value);

	private static native int NSubjectGetTemplate(HNObject handle, HNObjectByReference value);

	private static native int NSubjectGetTemplateBuffer(HNObject handle, HNObjectByReference value);

	/**
	 * version here is the short obtained from NVersion.getValue() in getTemplateBuffer.
	 */
	private static native int NSubjectGetTemplateBufferWithFormatEx(HNObject handle, short formatType,
			short formatVersion, short version, HNObjectByReference value);

	private static native int NSubjectGetVoice(HNObject handle, int index, HNObjectByReference item);

	private static native int NSubjectGetVoiceCapacity(HNObject handle, IntByReference capacity);

	private static native int NSubjectGetVoiceCount(HNObject handle, IntByReference count);

	private static native int NSubjectGetVoices(HNObject handle, PointerByReference items, IntByReference count);

	private static native int NSubjectInsertFace(HNObject handle, int index, HNObject item);

	private static native int NSubjectInsertFinger(HNObject handle, int index, HNObject item);

	private static native int NSubjectInsertIris(HNObject handle, int index, HNObject item);

	private static native int NSubjectInsertMissingEye(HNObject handle, int index, int item);

	private static native int NSubjectInsertMissingFinger(HNObject handle, int index, int item);

	private static native int NSubjectInsertPalm(HNObject handle, int index, HNObject item);

	private static native int NSubjectInsertRelatedSubject(HNObject handle, int index, HNObject item);

	private static native int NSubjectInsertVoice(HNObject handle, int index, HNObject item);

	private static native int NSubjectIsMultipleSubjects(HNObject handle, BooleanByReference value);

	private static native int NSubjectRemoveFaceAt(HNObject handle, int item);

	private static native int NSubjectRemoveFacesCollectionChanged(HNObject handle, HNCallback onCollectionChanged);

	private static native int NSubjectRemoveFingerAt(HNObject handle, int item);

	private static native int NSubjectRemoveFingersCollectionChanged(HNObject handle, HNCallback onCollectionChanged);

	private static native int NSubjectRemoveIrisAt(HNObject handle, int item);

	private static native int NSubjectRemoveIrisesCollectionChanged(HNObject handle, HNCallback onCollectionChanged);

	private static native int NSubjectRemoveMissingEyeAt(HNObject handle, int item);

	private static native int NSubjectRemoveMissingFingerAt(HNObject handle, int item);

	private static native int NSubjectRemovePalmAt(HNObject handle, int item);

	private static native int NSubjectRemovePalmsCollectionChanged(HNObject handle, HNCallback onCollectionChanged);

	private static native int NSubjectRemoveRelatedSubjectAt(HNObject handle, int item);

	private static native int NSubjectRemoveRelatedSubjectsCollectionChanged(HNObject handle,
			HNCallback onCollectionChanged);

	private static native int NSubjectRemoveVoiceAt(HNObject handle, int item);

	private static native int NSubjectRemoveVoicesCollectionChanged(HNObject handle, HNCallback onCollectionChanged);

	private static native int NSubjectSetFace(HNObject handle, int index, HNObject item);

	private static native int NSubjectSetFaceCapacity(HNObject handle, int capacity);

	private static native int NSubjectSetFinger(HNObject handle, int index, HNObject item);

	private static native int NSubjectSetFingerCapacity(HNObject handle, int capacity);

	private static native int NSubjectSetGender(HNObject handle, int value);

	private static native int NSubjectSetIdN(HNObject handle, HNString value);

	private static native int NSubjectSetIris(HNObject handle, int index, HNObject item);

	private static native int NSubjectSetIrisCapacity(HNObject handle, int capacity);

	private static native int NSubjectSetMissingEye(HNObject handle, int index, int item);

	private static native int NSubjectSetMissingEyeCapacity(HNObject handle, int capacity);

	private static native int NSubjectSetMissingFinger(HNObject handle, int index, int item);

	private static native int NSubjectSetMissingFingerCapacity(HNObject handle, int capacity);

	private static native int NSubjectSetMultipleSubjects(HNObject handle, boolean value);

	private static native int NSubjectSetPalm(HNObject handle, int index, HNObject item);

	private static native int NSubjectSetPalmCapacity(HNObject handle, int capacity);

	private static native int NSubjectSetQueryStringN(HNObject handle, HNString value);

	private static native int NSubjectSetRelatedSubject(HNObject handle, int index, HNObject item);

	private static native int NSubjectSetRelatedSubjectCapacity(HNObject handle, int capacity);

	private static native int NSubjectSetTemplate(HNObject handle, HNObject value);

	private static native int NSubjectSetTemplateAN(HNObject handle, HNObject value);

	private static native int NSubjectSetTemplateBuffer(HNObject handle, HNObject value);

	private static native int NSubjectSetTemplateBufferWithFormat(HNObject handle, HNObject value, short formatType,
			short formatVersion);

	private static native int NSubjectSetTemplateCbeff(HNObject handle, HNObject value);

	private static native int NSubjectSetTemplateFC(HNObject handle, HNObject value);

	private static native int NSubjectSetTemplateFI(HNObject handle, HNObject value);

	private static native int NSubjectSetTemplateFM(HNObject handle, HNObject value);

	private static native int NSubjectSetTemplateII(HNObject handle, HNObject value);

	private static native int NSubjectSetVoice(HNObject handle, int index, HNObject item);

	private static native int NSubjectSetVoiceCapacity(HNObject handle, int capacity);

	/**
	 * All four string arguments are native string handles created and disposed by toANTemplate
	 * around this call.
	 */
	private static native int NSubjectToANTemplateN(HNObject handle, short version, HNString domain,
			HNString sourceOriginatingAgencyIdentifier, HNString destinationOriginatingAgencyIdentifier, HNString test,
			HNObjectByReference template);

	private static native int NSubjectToFCRecord(HNObject handle, int standard, short version,
			HNObjectByReference fcRecord);

	private static native int NSubjectToFIRecord(HNObject handle, int standard, short version,
			HNObjectByReference fiRecord);

	private static native int NSubjectToFMCRecord(HNObject handle, int standard, short version, int minutiaFormat,
			HNObjectByReference fmcRecord);

	private static native int NSubjectToFMRecordEx(HNObject handle, int standard, short version, int keepClasses,
			HNObjectByReference fmRecord);

	private static native int NSubjectToIIRecord(HNObject handle, int standard, short version,
			HNObjectByReference iiRecord);

	/**
	 * Writes the native type handle for subjects into type. Both nativeTypeOf and the NTypeMap
	 * registration in the static initializer call it.
	 */
	private static native int NSubjectTypeOf(HNObjectByReference type);

}
