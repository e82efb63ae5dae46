/*
 * Wraps a native biometric engine object and exposes its operations and settings to Java through
 * JNA direct-mapped native functions. Each public operation calls a private native function that
 * returns an int result code, passes that code to NResult.check, and only then reads the
 * out-parameter: a status int, a count, an object handle or an array pointer. Most operations come
 * in three forms. The first is a blocking call, the second starts a native operation and hands it
 * to a CompletionHandler with an attachment, and the third wraps the same operation in an
 * NAsyncOperation. Engine settings are not stored in Java fields; every getter and setter reads or
 * writes a named native property through getProperty and setProperty with a string key and a boxed
 * value type.
 */
package com.pelnenor.biometrics;

import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.concurrent.CompletionHandler;
import com.pelnenor.util.concurrent.NAsyncOperation;
import com.pelnenor.util.concurrent.NCompletionHandler;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.EnumSet;

/**
 * The class keeps no fields of its own, so all engine state lives behind the handle held by
 * NObject. Every method works through getHandle, and the static initializer below must have run
 * before any native method is reached.
 */
public class NBiometricEngine extends NObject {

	static {
		// JNA direct mapping binds each private native static method in this class to the export
		// of the same name in NBiometrics.NATIVE_LIBRARY. Because this sits in the static
		// initializer, the binding happens on class load, before any constructor or static method
		// can call a native function.
		Native.register(NBiometricEngine.class, NBiometrics.NATIVE_LIBRARY);
		// Registers this class with NTypeMap together with three things: a callback that reports
		// the native type, a factory that wraps raw handles, and the three classes passed as
		// trailing arguments. NSubject, NBiometricTask and NBiometricEngineTypes are handed over
		// here without further use in this class.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference handle) {
				// Uses the same native type query as nativeTypeOf, but returns the raw result code
				// instead of checking it.
				return NBiometricEngineTypeOf(handle);
			}
		}, NBiometricEngine.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Handles that arrive through the type map are wrapped with claimHandle false,
				// whereas the public constructor passes true for the handle it creates itself.
				return new NBiometricEngine(handle, false);
			}
		}, NSubject.class, NBiometricTask.class, NBiometricEngineTypes.class);
	}

	/**
	 * Creates a fresh native engine and wraps it with claimHandle true. This differs from the
	 * type-map factory, which wraps handles it did not create.
	 */
	public NBiometricEngine() {
		// create() runs before the superclass constructor. If native creation fails, the exception
		// from NResult.check escapes and no Java object is ever built around a bad handle.
		this(create(), true);
	}

	/**
	 * Used by subclasses and by the type-map factory. claimHandle is passed through to NObject
	 * unchanged.
	 */
	protected NBiometricEngine(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private native static int NBiometricEngineCreate(HNObjectByReference handle);

	/**
	 * Allocates an out-parameter, lets the native function fill it, and returns the handle only
	 * after the result code has passed NResult.check.
	 */
	private static HNObject create() {
		HNObjectByReference handle = new HNObjectByReference();
		NResult.check(NBiometricEngineCreate(handle));
		return handle.getValue();
	}

	private native static int NBiometricEngineClear(HNObject handle, IntByReference status);

	/**
	 * Blocking clear. The native call writes a status int, which NBiometricStatus.get maps to the
	 * enum returned to the caller.
	 */
	public final NBiometricStatus clear() {
		IntByReference status = new IntByReference();
		NResult.check(NBiometricEngineClear(getHandle(), status));
		return NBiometricStatus.get(status.getValue());
	}

	private native static int NBiometricEngineClearAsync(HNObject handle, HNObjectByReference operation);

	/**
	 * Callback form of clear. It starts the native operation and then registers the handler and
	 * attachment on the returned operation handle. If registration throws, the handle is released
	 * and the exception is rethrown unchanged.
	 */
	public final <A> void clear(A attachment, CompletionHandler<NBiometricStatus, ? super A> handler) {
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineClearAsync(getHandle(), operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			// On this failure path nothing else holds the operation handle, so the reference is
			// released here before the exception propagates.
			unref(handle);
			throw e;
		}
		unref(null);
	}

	/**
	 * Starts the same native operation as the callback overload but returns it wrapped as an
	 * NAsyncOperation. The caller then waits on or chains the result.
	 */
	public final NAsyncOperation<NBiometricStatus> clearAsync() {
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineClearAsync(getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<NBiometricStatus> result;
		try {
			// If wrapping throws, the catch below releases the raw operation handle so that the
			// failed wrap does not keep it referenced.
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	/**
	 * Two-subject overload with otherSubject set to null, which NObject.toHandle passes on to the
	 * native call.
	 */
	public final NBiometricTask createTask(EnumSet<NBiometricOperation> operations, NSubject subject) {
		return createTask(operations, subject, null);
	}

	private native static int NBiometricEngineCreateTask(HNObject handle, int operations, HNObject subjectHandle, HNObject otherSubjectHandle, HNObjectByReference task);

	/**
	 * Only operations is null-checked. Both subjects go through NObject.toHandle instead of
	 * getHandle, so either one may be null when it reaches the native call.
	 */
	public final NBiometricTask createTask(EnumSet<NBiometricOperation> operations, NSubject subject, NSubject otherSubject) {
		if (operations == null) throw new NullPointerException("operations");
		HNObjectByReference task = new HNObjectByReference();
		// NTypes.getValue folds the EnumSet into the single int the native function takes. The set
		// can hold several operations, and the native function receives them all in that one int.
		NResult.check(NBiometricEngineCreateTask(getHandle(), NTypes.getValue(operations), NObject.toHandle(subject), NObject.toHandle(otherSubject), task));
		HNObject handle = task.getValue();
		NBiometricTask result;
		try {
			// Wraps the native task handle as an NBiometricTask. If wrapping throws, the handle is
			// released in the catch below.
			result = fromHandle(handle, NBiometricTask.class);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	private native static int NBiometricEngineCreateTemplate(HNObject handle, HNObject subjectHandle, IntByReference status);

	/**
	 * Blocking template creation for one subject. The subject is required and its handle is passed
	 * straight through; the outcome is reported only through the status.
	 */
	public final NBiometricStatus createTemplate(NSubject subject) {
		if (subject == null) throw new NullPointerException("subject");
		IntByReference status = new IntByReference();
		NResult.check(NBiometricEngineCreateTemplate(getHandle(), subject.getHandle(), status));
		return NBiometricStatus.get(status.getValue());
	}

	private native static int NBiometricEngineCreateTemplateAsync(HNObject handle, HNObject subjectHandle, HNObjectByReference operation);

	/**
	 * Callback variant of createTemplate. It null-checks the subject before any native work, so a
	 * null argument never starts an operation.
	 */
	public final <A> void createTemplate(NSubject subject, A attachment, CompletionHandler<NBiometricStatus, ? super A> handler) {
		if (subject == null) throw new NullPointerException("subject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineCreateTemplateAsync(getHandle(), subject.getHandle(), operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
	}

	/**
	 * Returns the template-creation operation as an NAsyncOperation yielding an NBiometricStatus.
	 * It uses the same native entry point as the callback overload.
	 */
	public final NAsyncOperation<NBiometricStatus> createTemplateAsync(NSubject subject) {
		if (subject == null) throw new NullPointerException("subject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineCreateTemplateAsync(getHandle(), subject.getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<NBiometricStatus> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	private native static int NBiometricEngineDelete(HNObject handle, HNString subjectId, IntByReference status);

	/**
	 * Blocking delete by subject id. The id is wrapped in an NStringWrapper for the duration of
	 * the native call, and the status is mapped before the finally block runs.
	 */
	public final NBiometricStatus delete(String subjectId) {
		IntByReference status = new IntByReference();
		NStringWrapper subjectIdWrapper = new NStringWrapper(subjectId);
		try {
			NResult.check(NBiometricEngineDelete(getHandle(), subjectIdWrapper.getHandle(), status));
			return NBiometricStatus.get(status.getValue());
		} finally {
			// Runs in finally, so the wrapper is disposed whether NResult.check passes or throws.
			subjectIdWrapper.dispose();
		}
	}

	private native static int NBiometricEngineDeleteAsync(HNObject handle, HNString subjectId, HNObjectByReference operation);

	public final <A> void delete(String subjectId, A attachment, CompletionHandler<NBiometricStatus, ? super A> handler) {
		// Checked before the wrapper is built, so a null id never reaches NStringWrapper or the
		// native call in this overload.
		if (subjectId == null) throw new NullPointerException("subjectId");
		NStringWrapper subjectIdWrapper = new NStringWrapper(subjectId);
		// The nesting has an order. The inner catch releases the operation handle if registration
		// fails, and the outer finally then disposes the string wrapper on every path, after
		// registration has returned.
		try {
			HNObjectByReference operation = new HNObjectByReference();
			NResult.check(NBiometricEngineDeleteAsync(getHandle(), subjectIdWrapper.getHandle(), operation));
			HNObject handle = operation.getValue();
			try {
				NCompletionHandler.register(handle, attachment, handler);
			} catch (Throwable e) {
				unref(handle);
				throw e;
			}
			unref(null);
		} finally {
			subjectIdWrapper.dispose();
		}
	}

	public final NAsyncOperation<NBiometricStatus> deleteAsync(String subjectId) {
		if (subjectId == null) throw new NullPointerException("subjectId");
		NStringWrapper subjectIdWrapper = new NStringWrapper(subjectId);
		// Declared outside the try so that the value can be returned after the finally block has
		// disposed the string wrapper.
		NAsyncOperation<NBiometricStatus> result;
		try {
			HNObjectByReference operation = new HNObjectByReference();
			NResult.check(NBiometricEngineDeleteAsync(getHandle(), subjectIdWrapper.getHandle(), operation));
			HNObject handle = operation.getValue();
			try {
				result = NAsyncOperation.fromHandle(handle);
			} catch (Throwable e) {
				unref(handle);
				throw e;
			}
			unref(null);
		} finally {
			subjectIdWrapper.dispose();
		}
		return result;
	}

	private native static int NBiometricEngineDetectFaces(HNObject handle, HNObject imageHandle, HNObjectByReference face);

	/**
	 * Runs face detection on the image and wraps the returned native handle as an NFace. The image
	 * is required and is passed by handle only.
	 */
	public final NFace detectFaces(NImage image) {
		if (image == null) throw new NullPointerException("image");
		HNObjectByReference face = new HNObjectByReference();
		NResult.check(NBiometricEngineDetectFaces(getHandle(), image.getHandle(), face));
		HNObject handle = face.getValue();
		NFace result;
		try {
			// The out-handle is wrapped as NFace. A failure here releases the handle before
			// rethrowing.
			result = fromHandle(handle, NFace.class);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	private native static int NBiometricEngineDetectFacesAsync(HNObject handle, HNObject imageHandle, HNObjectByReference operation);

	/**
	 * Callback form of face detection. The handler is typed for NFace, unlike the status-returning
	 * operations around it.
	 */
	public final <A> void detectFaces(NImage image, A attachment, CompletionHandler<NFace, ? super A> handler) {
		if (image == null) throw new NullPointerException("image");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineDetectFacesAsync(getHandle(), image.getHandle(), operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
	}

	/**
	 * NAsyncOperation form of face detection, yielding an NFace when the native operation
	 * completes.
	 */
	public final NAsyncOperation<NFace> detectFacesAsync(NImage image) {
		if (image == null) throw new NullPointerException("image");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineDetectFacesAsync(getHandle(), image.getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<NFace> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	/**
	 * Shortcut for enroll with asyncMode false.
	 */
	public final NBiometricStatus enroll(NSubject subject) {
		return enroll(subject, false);
	}

	private native static int NBiometricEngineEnroll(HNObject handle, HNObject subjectHandle, boolean asyncMode, IntByReference status);

	/**
	 * asyncMode is passed unchanged to the native function. Java does nothing else with it, so its
	 * effect is decided entirely on the native side.
	 */
	public final NBiometricStatus enroll(NSubject subject, boolean asyncMode) {
		if (subject == null) throw new NullPointerException("subject");
		IntByReference status = new IntByReference();
		NResult.check(NBiometricEngineEnroll(getHandle(), subject.getHandle(), asyncMode, status));
		return NBiometricStatus.get(status.getValue());
	}

	/**
	 * Callback enroll with asyncMode false, delegating to the four-argument overload.
	 */
	public final <A> void enroll(NSubject subject, A attachment, CompletionHandler<NBiometricStatus, ? super A> handler) {
		enroll(subject, false, attachment, handler);
	}

	private native static int NBiometricEngineEnrollAsync(HNObject handle, HNObject subjectHandle, boolean asyncMode, HNObjectByReference operation);

	/**
	 * Starts the native enroll operation with the given asyncMode and registers the handler on it,
	 * releasing the operation handle if registration throws.
	 */
	public final <A> void enroll(NSubject subject, boolean asyncMode, A attachment, CompletionHandler<NBiometricStatus, ? super A> handler) {
		if (subject == null) throw new NullPointerException("subject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineEnrollAsync(getHandle(), subject.getHandle(), asyncMode, operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
	}

	/**
	 * NAsyncOperation form with asyncMode false.
	 */
	public final NAsyncOperation<NBiometricStatus> enrollAsync(NSubject subject) {
		return enrollAsync(subject, false);
	}

	/**
	 * Same native entry point as the callback overload, wrapped as NAsyncOperation instead of a
	 * registered handler.
	 */
	public final NAsyncOperation<NBiometricStatus> enrollAsync(NSubject subject, boolean asyncMode) {
		if (subject == null) throw new NullPointerException("subject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineEnrollAsync(getHandle(), subject.getHandle(), asyncMode, operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<NBiometricStatus> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	private native static int NBiometricEngineGet(HNObject handle, HNObject subjectHandle, IntByReference status);

	/**
	 * Blocking get for one subject. The result seen in Java is only the status mapped from the
	 * native int.
	 */
	public final NBiometricStatus get(NSubject subject) {
		if (subject == null) throw new NullPointerException("subject");
		IntByReference status = new IntByReference();
		NResult.check(NBiometricEngineGet(getHandle(), subject.getHandle(), status));
		return NBiometricStatus.get(status.getValue());
	}

	private native static int NBiometricEngineGetAsync(HNObject handle, HNObject subjectHandle, HNObjectByReference operation);

	/**
	 * Callback form of get. It follows the same start, register and release-on-failure sequence as
	 * the other callback operations.
	 */
	public final <A> void get(NSubject subject, A attachment, CompletionHandler<NBiometricStatus, ? super A> handler) {
		if (subject == null) throw new NullPointerException("subject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineGetAsync(getHandle(), subject.getHandle(), operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
	}

	/**
	 * NAsyncOperation form of get, yielding the status.
	 */
	public final NAsyncOperation<NBiometricStatus> getAsync(NSubject subject) {
		if (subject == null) throw new NullPointerException("subject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineGetAsync(getHandle(), subject.getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<NBiometricStatus> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	/**
	 * Reads the BiographicDataSchema property as a typed object. The matching setter writes the
	 * same key.
	 */
	public final NBiographicDataSchema getBiographicDataSchema() {
		return getProperty("BiographicDataSchema", NBiographicDataSchema.class);
	}

	/**
	 * Reads the engine-wide BiometricTemplateFormat key. The setFingersTemplateSize overload that
	 * takes a BiometricTemplateFormat writes this same key.
	 */
	public final BiometricTemplateFormat getBiometricTemplateFormat() {
		return getProperty("BiometricTemplateFormat", BiometricTemplateFormat.class);
	}

	private native static int NBiometricEngineGetCount(HNObject handle, IntByReference count);

	/**
	 * Returns the count the native call writes into the IntByReference. This is a single read with
	 * no Java-side caching.
	 */
	public final int getCount() {
		IntByReference count = new IntByReference();
		NResult.check(NBiometricEngineGetCount(getHandle(), count));
		return count.getValue();
	}

	private native static int NBiometricEngineGetCountAsync(HNObject handle, HNObjectByReference operation);

	/**
	 * The handler receives a boxed Integer, because the generic CompletionHandler cannot carry an
	 * int.
	 */
	public final <A> void getCount(A attachment, CompletionHandler<Integer, ? super A> handler) {
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineGetCountAsync(getHandle(), operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
	}

	/**
	 * NAsyncOperation form of getCount, also typed with boxed Integer.
	 */
	public final NAsyncOperation<Integer> getCountAsync() {
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineGetCountAsync(getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<Integer> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	/**
	 * getProperty returns a boxed Byte that is unboxed to byte on return. A null property value
	 * would therefore throw NullPointerException here instead of reaching the caller.
	 */
	public final byte getFacesConfidenceThreshold() {
		return getProperty("Faces.ConfidenceThreshold", Byte.class);
	}

	/**
	 * Integer-valued property, unboxed to int on return like the byte getters.
	 */
	public final int getFacesLivenessBlinkTimeout() {
		return getProperty("Faces.LivenessBlinkTimeout", Integer.class);
	}

	/**
	 * Enum-valued properties such as this one are returned as the object getProperty gives back,
	 * with no unboxing step.
	 */
	public final NLivenessMode getFacesLivenessMode() {
		return getProperty("Faces.LivenessMode", NLivenessMode.class);
	}

	public final byte getFacesLivenessThreshold() {
		return getProperty("Faces.LivenessThreshold", Byte.class);
	}

	public final NMatchingSpeed getFacesMatchingSpeed() {
		return getProperty("Faces.MatchingSpeed", NMatchingSpeed.class);
	}

	/**
	 * Float-valued property, unboxed to float on return.
	 */
	public final float getFacesMaximalRoll() {
		return getProperty("Faces.MaximalRoll", Float.class);
	}

	public final float getFacesMaximalYaw() {
		return getProperty("Faces.MaximalYaw", Float.class);
	}

	/**
	 * Key is "Faces.MinimalInterOcularDistance". Getter and setter must keep the identical string,
	 * or they would address different properties.
	 */
	public final int getFacesMinimalInterOcularDistance() {
		return getProperty("Faces.MinimalInterOcularDistance", Integer.class);
	}

	public final byte getFacesQualityThreshold() {
		return getProperty("Faces.QualityThreshold", Byte.class);
	}

	public final NTemplateSize getFacesTemplateSize() {
		return getProperty("Faces.TemplateSize", NTemplateSize.class);
	}

	public final int getFacesThumbnailImageWidth() {
		return getProperty("Faces.ThumbnailImageWidth", Integer.class);
	}

	public final int getFacesTokenImageWidth() {
		return getProperty("Faces.TokenImageWidth", Integer.class);
	}

	public final byte getFacesTokenQualityThreshold() {
		return getProperty("Faces.TokenQualityThreshold", Byte.class);
	}

	/**
	 * The Faces, Fingers, Irises and Palms groups each have their own MatchingSpeed key, so a
	 * change to one modality does not touch the others.
	 */
	public final NMatchingSpeed getFingersMatchingSpeed() {
		return getProperty("Fingers.MatchingSpeed", NMatchingSpeed.class);
	}

	public final float getFingersMaximalRotation() {
		return getProperty("Fingers.MaximalRotation", Float.class);
	}

	public final int getFingersMinimalMinutiaCount() {
		return getProperty("Fingers.MinimalMinutiaCount", Integer.class);
	}

	public final byte getFingersQualityThreshold() {
		return getProperty("Fingers.QualityThreshold", Byte.class);
	}

	/**
	 * Reads the Fingers.TemplateSize key. Only the NTemplateSize overload of
	 * setFingersTemplateSize writes this key.
	 */
	public final NTemplateSize getFingersTemplateSize() {
		return getProperty("Fingers.TemplateSize", NTemplateSize.class);
	}

	public final NMatchingSpeed getIrisesMatchingSpeed() {
		return getProperty("Irises.MatchingSpeed", NMatchingSpeed.class);
	}

	public final float getIrisesMaximalRotation() {
		return getProperty("Irises.MaximalRotation", Float.class);
	}

	public final byte getIrisesQualityThreshold() {
		return getProperty("Irises.QualityThreshold", Byte.class);
	}

	public final NTemplateSize getIrisesTemplateSize() {
		return getProperty("Irises.TemplateSize", NTemplateSize.class);
	}

	/**
	 * Reads Matching.MaximalResultCount, unboxed to int.
	 */
	public final int getMatchingMaximalResultCount() {
		return getProperty("Matching.MaximalResultCount", Integer.class);
	}

	public final int getMatchingThreshold() {
		return getProperty("Matching.Threshold", Integer.class);
	}

	/**
	 * Top-level key with no modality prefix, like SelectedGalleryId, Timeout and
	 * BiometricTemplateFormat.
	 */
	public final int getMaximalThreadCount() {
		return getProperty("MaximalThreadCount", Integer.class);
	}

	public final NMatchingSpeed getPalmsMatchingSpeed() {
		return getProperty("Palms.MatchingSpeed", NMatchingSpeed.class);
	}

	public final float getPalmsMaximalRotation() {
		return getProperty("Palms.MaximalRotation", Float.class);
	}

	public final byte getPalmsQualityThreshold() {
		return getProperty("Palms.QualityThreshold", Byte.class);
	}

	public final NTemplateSize getPalmsTemplateSize() {
		return getProperty("Palms.TemplateSize", NTemplateSize.class);
	}

	/**
	 * String property returned as-is. The setter passes its String value through without
	 * conversion.
	 */
	public final String getSelectedGalleryId() {
		return getProperty("SelectedGalleryId", String.class);
	}

	/**
	 * The stored native value is read as a Long and converted by NTypes.toDuration. setTimeout
	 * applies the paired NTypes.toNativeDuration before writing, so both directions go through the
	 * two NTypes conversions.
	 */
	public final long getTimeout() {
		return NTypes.toDuration(getProperty("Timeout", Long.class));
	}

	/**
	 * Long-valued property, unboxed to long with no duration conversion, unlike getTimeout.
	 */
	public final long getVoicesMaximalLoadedFileSize() {
		return getProperty("Voices.MaximalLoadedFileSize", Long.class);
	}

	private native static int NBiometricEngineIdentify(HNObject handle, HNObject subjectHandle, IntByReference status);

	/**
	 * Blocking identify for one subject, reporting only a mapped status.
	 */
	public final NBiometricStatus identify(NSubject subject) {
		if (subject == null) throw new NullPointerException("subject");
		IntByReference status = new IntByReference();
		NResult.check(NBiometricEngineIdentify(getHandle(), subject.getHandle(), status));
		return NBiometricStatus.get(status.getValue());
	}

	private native static int NBiometricEngineIdentifyAsync(HNObject handle, HNObject subjectHandle, HNObjectByReference operation);

	/**
	 * Callback form of identify. The subject is checked for null before the operation starts.
	 */
	public final <A> void identify(NSubject subject, A attachment, CompletionHandler<NBiometricStatus, ? super A> handler) {
		if (subject == null) throw new NullPointerException("subject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineIdentifyAsync(getHandle(), subject.getHandle(), operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
	}

	/**
	 * NAsyncOperation form of identify.
	 */
	public final NAsyncOperation<NBiometricStatus> identifyAsync(NSubject subject) {
		if (subject == null) throw new NullPointerException("subject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineIdentifyAsync(getHandle(), subject.getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<NBiometricStatus> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	private native static int NBiometricEngineInitialize(HNObject handle);

	/**
	 * Native initialization with no out-parameter, so the only outcome Java sees is whether
	 * NResult.check passes.
	 */
	public final void initialize() {
		NResult.check(NBiometricEngineInitialize(getHandle()));
	}

	private native static int NBiometricEngineInitializeAsync(HNObject handle, HNObjectByReference operation);

	/**
	 * Initialization has only this NAsyncOperation form besides the blocking call; there is no
	 * CompletionHandler overload. The wrapper is typed Void because the operation yields no value.
	 */
	public final NAsyncOperation<Void> initializeAsync() {
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineInitializeAsync(getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<Void> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	/**
	 * Boolean properties are read as a boxed Boolean and unboxed on return, so a null value would
	 * throw NullPointerException.
	 */
	public final boolean isFacesCheckIcaoCompliance() {
		return getProperty("Faces.CheckIcaoCompliance", Boolean.class);
	}

	public final boolean isFacesCreateThumbnailImage() {
		return getProperty("Faces.CreateThumbnailImage", Boolean.class);
	}

	public final boolean isFacesDetectAllFeaturePoints() {
		return getProperty("Faces.DetectAllFeaturePoints", Boolean.class);
	}

	public final boolean isFacesDetectBaseFeaturePoints() {
		return getProperty("Faces.DetectBaseFeaturePoints", Boolean.class);
	}

	public final boolean isFacesDetectProperties() {
		return getProperty("Faces.DetectProperties", Boolean.class);
	}

	public final boolean isFacesDetermineAge() {
		return getProperty("Faces.DetermineAge", Boolean.class);
	}

	public final boolean isFacesDetermineGender() {
		return getProperty("Faces.DetermineGender", Boolean.class);
	}

	public final boolean isFacesRecognizeEmotion() {
		return getProperty("Faces.RecognizeEmotion", Boolean.class);
	}

	public final boolean isFacesRecognizeExpression() {
		return getProperty("Faces.RecognizeExpression", Boolean.class);
	}

	/**
	 * The key is spelled "Fingers.CalculateNfiq" even though the method name uses NFIQ. The setter
	 * uses the same spelling, and that string is what addresses the property.
	 */
	public final boolean isFingersCalculateNFIQ() {
		return getProperty("Fingers.CalculateNfiq", Boolean.class);
	}

	public final boolean isFingersDeterminePatternClass() {
		return getProperty("Fingers.DeterminePatternClass", Boolean.class);
	}

	public final boolean isFingersFastExtraction() {
		return getProperty("Fingers.FastExtraction", Boolean.class);
	}

	public final boolean isFingersReturnBinarizedImage() {
		return getProperty("Fingers.ReturnBinarizedImage", Boolean.class);
	}

	public final boolean isFingersReturnRidgeSkeletonImage() {
		return getProperty("Fingers.ReturnRidgeSkeletonImage", Boolean.class);
	}

	public final boolean isIrisesFastExtraction() {
		return getProperty("Irises.FastExtraction", Boolean.class);
	}

	/**
	 * Reads Matching.FirstResultOnly, which is stored separately from Matching.MaximalResultCount.
	 */
	public final boolean isMatchingFirstResultOnly() {
		return getProperty("Matching.FirstResultOnly", Boolean.class);
	}

	public final boolean isMatchingWithDetails() {
		return getProperty("Matching.WithDetails", Boolean.class);
	}

	public final boolean isPalmsReturnBinarizedImage() {
		return getProperty("Palms.ReturnBinarizedImage", Boolean.class);
	}

	public final boolean isPalmsReturnRidgeSkeletonImage() {
		return getProperty("Palms.ReturnRidgeSkeletonImage", Boolean.class);
	}

	public final boolean isVoicesExtractTextDependentFeatures() {
		return getProperty("Voices.ExtractTextDependentFeatures", Boolean.class);
	}

	public final boolean isVoicesExtractTextIndependentFeatures() {
		return getProperty("Voices.ExtractTextIndependentFeatures", Boolean.class);
	}

	public final boolean isVoicesUniquePhrasesOnly() {
		return getProperty("Voices.UniquePhrasesOnly", Boolean.class);
	}

	private native static int NBiometricEngineList(HNObject handle, PointerByReference subjects, IntByReference count);

	/**
	 * Native code returns a pointer to an array of subject handles plus a count. Both are copied
	 * into locals so that the outer finally can tell whether ownership has already moved to
	 * NObjectArray.
	 */
	public final NSubject[] list() {
		PointerByReference subjects = new PointerByReference();
		IntByReference count = new IntByReference();
		NResult.check(NBiometricEngineList(getHandle(), subjects, count));
		Pointer subjectsPointer = subjects.getValue();
		int subjectsCount = count.getValue();
		try {
			// If this constructor throws, the locals still hold the original pointer and count,
			// and the outer finally releases them through unrefArray.
			NObjectArray<NSubject> array = new NObjectArray<NSubject>(NSubject.class, subjectsPointer, subjectsCount);
			// the array now owns the native memory
			subjectsPointer = null;
			// Clearing both locals means that, once the array is built, the outer finally passes
			// null and 0 to unrefArray instead of the memory the array now holds.
			subjectsCount = 0;
			try {
				// getObjectArray builds the Java NSubject[] that is returned. The inner finally
				// then disposes the NObjectArray after the Java array exists and before the outer
				// finally runs.
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			// Runs on every exit. It receives the original pointer and count only if NObjectArray
			// was never constructed.
			unrefArray(subjectsPointer, subjectsCount);
		}
	}

	private native static int NBiometricEngineListAsync(HNObject handle, HNObjectByReference operation);

	/**
	 * Callback form of list. The handler is typed for NSubject[], so the array is delivered when
	 * the native operation completes.
	 */
	public final <A> void list(A attachment, CompletionHandler<NSubject[], ? super A> handler) {
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineListAsync(getHandle(), operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
	}

	/**
	 * NAsyncOperation form of list, yielding NSubject[].
	 */
	public final NAsyncOperation<NSubject[]> listAsync() {
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineListAsync(getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<NSubject[]> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	private native static int NBiometricEngineListIds(HNObject handle, PointerByReference subjects, IntByReference count);

	/**
	 * Same ownership hand-off as list, but over native strings. StringArray takes the pointer, and
	 * NTypes.freeStringArray is the fallback release instead of unrefArray.
	 */
	public final String[] listIds() {
		PointerByReference subjects = new PointerByReference();
		IntByReference count = new IntByReference();
		NResult.check(NBiometricEngineListIds(getHandle(), subjects, count));
		Pointer subjectsPointer = subjects.getValue();
		int subjectsCount = count.getValue();
		try {
			// Constructed from the raw pointer and count. Until this succeeds, the outer finally
			// still frees the original pointer through freeStringArray.
			StringArray array = new StringArray(subjectsPointer, subjectsCount, true, true);
			// the array now owns the native memory
			subjectsPointer = null;
			// Nulling the pointer and zeroing the count leaves freeStringArray in the finally with
			// nothing to release once StringArray holds the memory.
			subjectsCount = 0;
			try {
				// getObjectArray yields the String[] returned to the caller, and the inner finally
				// disposes the StringArray afterwards.
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NTypes.freeStringArray(subjectsPointer, subjectsCount);
		}
	}

	private native static int NBiometricEngineListIdsAsync(HNObject handle, HNObjectByReference operation);

	/**
	 * Callback form of listIds, delivering String[].
	 */
	public final <A> void listIds(A attachment, CompletionHandler<String[], ? super A> handler) {
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineListIdsAsync(getHandle(), operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
	}

	/**
	 * NAsyncOperation form of listIds.
	 */
	public final NAsyncOperation<String[]> listIdsAsync() {
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineListIdsAsync(getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<String[]> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	private native static int NBiometricEnginePerformTask(HNObject handle, HNObject biometricTaskHandle);

	/**
	 * Runs a task built by createTask. The call returns nothing, so any results have to be read
	 * back from the task object itself.
	 */
	public final void performTask(NBiometricTask biometricTask) {
		if (biometricTask == null) throw new NullPointerException("biometricTask");
		NResult.check(NBiometricEnginePerformTask(getHandle(), biometricTask.getHandle()));
	}

	private native static int NBiometricEnginePerformTaskAsync(HNObject handle, HNObject biometricTaskHandle, HNObjectByReference operation);

	/**
	 * On completion, the handler receives an NBiometricTask instead of a status.
	 */
	public final <A> void performTask(NBiometricTask biometricTask, A attachment, CompletionHandler<NBiometricTask, ? super A> handler) {
		if (biometricTask == null) throw new NullPointerException("biometricTask");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEnginePerformTaskAsync(getHandle(), biometricTask.getHandle(), operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
	}

	/**
	 * NAsyncOperation form of performTask, yielding an NBiometricTask.
	 */
	public final NAsyncOperation<NBiometricTask> performTaskAsync(NBiometricTask biometricTask) {
		if (biometricTask == null) throw new NullPointerException("biometricTask");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEnginePerformTaskAsync(getHandle(), biometricTask.getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<NBiometricTask> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	/**
	 * Setters mirror the getters: each writes one named property with the boxed type given as the
	 * second argument. Primitive arguments are autoboxed to that type.
	 */
	public final void setBiographicDataSchema(NBiographicDataSchema value) {
		setProperty("BiographicDataSchema", NBiographicDataSchema.class, value);
	}

	public final void setFacesCheckIcaoCompliance(boolean value) {
		setProperty("Faces.CheckIcaoCompliance", Boolean.class, value);
	}

	/**
	 * The byte argument is autoboxed to Byte, matching the type the getter reads back.
	 */
	public final void setFacesConfidenceThreshold(byte value) {
		setProperty("Faces.ConfidenceThreshold", Byte.class, value);
	}

	public final void setFacesCreateThumbnailImage(boolean value) {
		setProperty("Faces.CreateThumbnailImage", Boolean.class, value);
	}

	public final void setFacesDetectAllFeaturePoints(boolean value) {
		setProperty("Faces.DetectAllFeaturePoints", Boolean.class, value);
	}

	public final void setFacesDetectBaseFeaturePoints(boolean value) {
		setProperty("Faces.DetectBaseFeaturePoints", Boolean.class, value);
	}

	public final void setFacesDetectProperties(boolean value) {
		setProperty("Faces.DetectProperties", Boolean.class, value);
	}

	public final void setFacesDetermineAge(boolean value) {
		setProperty("Faces.DetermineAge", Boolean.class, value);
	}

	public final void setFacesDetermineGender(boolean value) {
		setProperty("Faces.DetermineGender", Boolean.class, value);
	}

	public final void setFacesLivenessBlinkTimeout(int value) {
		setProperty("Faces.LivenessBlinkTimeout", Integer.class, value);
	}

	/**
	 * Enum value passed as-is under the Faces.LivenessMode key.
	 */
	public final void setFacesLivenessMode(NLivenessMode value) {
		setProperty("Faces.LivenessMode", NLivenessMode.class, value);
	}

	public final void setFacesLivenessThreshold(byte value) {
		setProperty("Faces.LivenessThreshold", Byte.class, value);
	}

	public final void setFacesMatchingSpeed(NMatchingSpeed value) {
		setProperty("Faces.MatchingSpeed", NMatchingSpeed.class, value);
	}

	public final void setFacesMaximalRoll(float value) {
		setProperty("Faces.MaximalRoll", Float.class, value);
	}

	public final void setFacesMaximalYaw(float value) {
		setProperty("Faces.MaximalYaw", Float.class, value);
	}

	public final void setFacesMinimalInterOcularDistance(int value) {
		setProperty("Faces.MinimalInterOcularDistance", Integer.class, value);
	}

	public final void setFacesQualityThreshold(byte value) {
		setProperty("Faces.QualityThreshold", Byte.class, value);
	}

	public final void setFacesRecognizeEmotion(boolean value) {
		setProperty("Faces.RecognizeEmotion", Boolean.class, value);
	}

	public final void setFacesRecognizeExpression(boolean value) {
		setProperty("Faces.RecognizeExpression", Boolean.class, value);
	}

	public final void setFacesTemplateSize(NTemplateSize value) {
		setProperty("Faces.TemplateSize", NTemplateSize.class, value);
	}

	public final void setFacesThumbnailImageWidth(int value) {
		setProperty("Faces.ThumbnailImageWidth", Integer.class, value);
	}

	public final void setFacesTokenImageWidth(int value) {
		setProperty("Faces.TokenImageWidth", Integer.class, value);
	}

	public final void setFacesTokenQualityThreshold(byte value) {
		setProperty("Faces.TokenQualityThreshold", Byte.class, value);
	}

	/**
	 * Uses the same "Fingers.CalculateNfiq" spelling as the getter.
	 */
	public final void setFingersCalculateNFIQ(boolean value) {
		setProperty("Fingers.CalculateNfiq", Boolean.class, value);
	}

	public final void setFingersDeterminePatternClass(boolean value) {
		setProperty("Fingers.DeterminePatternClass", Boolean.class, value);
	}

	public final void setFingersFastExtraction(boolean value) {
		setProperty("Fingers.FastExtraction", Boolean.class, value);
	}

	public final void setFingersMatchingSpeed(NMatchingSpeed value) {
		setProperty("Fingers.MatchingSpeed", NMatchingSpeed.class, value);
	}

	public final void setFingersMaximalRotation(float value) {
		setProperty("Fingers.MaximalRotation", Float.class, value);
	}

	public final void setFingersMinimalMinutiaCount(int value) {
		setProperty("Fingers.MinimalMinutiaCount", Integer.class, value);
	}

	public final void setFingersQualityThreshold(byte value) {
		setProperty("Fingers.QualityThreshold", Byte.class, value);
	}

	public final void setFingersReturnBinarizedImage(boolean value) {
		setProperty("Fingers.ReturnBinarizedImage", Boolean.class, value);
	}

	public final void setFingersReturnRidgeSkeletonImage(boolean value) {
		setProperty("Fingers.ReturnRidgeSkeletonImage", Boolean.class, value);
	}

	/**
	 * Despite its name, this overload writes the engine-wide BiometricTemplateFormat key read by
	 * getBiometricTemplateFormat, not a Fingers key. Java picks between this and the next overload
	 * by the static type of the argument.
	 */
	public final void setFingersTemplateSize(BiometricTemplateFormat value) {
		setProperty("BiometricTemplateFormat", BiometricTemplateFormat.class, value);
	}

	/**
	 * This overload writes Fingers.TemplateSize, the key that getFingersTemplateSize reads.
	 */
	public final void setFingersTemplateSize(NTemplateSize value) {
		setProperty("Fingers.TemplateSize", NTemplateSize.class, value);
	}

	public final void setIrisesFastExtraction(boolean value) {
		setProperty("Irises.FastExtraction", Boolean.class, value);
	}

	public final void setIrisesMatchingSpeed(NMatchingSpeed value) {
		setProperty("Irises.MatchingSpeed", NMatchingSpeed.class, value);
	}

	public final void setIrisesMaximalRotation(float value) {
		setProperty("Irises.MaximalRotation", Float.class, value);
	}

	public final void setIrisesQualityThreshold(byte value) {
		setProperty("Irises.QualityThreshold", Byte.class, value);
	}

	public final void setIrisesTemplateSize(NTemplateSize value) {
		setProperty("Irises.TemplateSize", NTemplateSize.class, value);
	}

	public final void setMatchingFirstResultOnly(boolean value) {
		setProperty("Matching.FirstResultOnly", Boolean.class, value);
	}

	/**
	 * Written as a boxed Integer under Matching.MaximalResultCount.
	 */
	public final void setMatchingMaximalResultCount(int value) {
		setProperty("Matching.MaximalResultCount", Integer.class, value);
	}

	public final void setMatchingThreshold(int value) {
		setProperty("Matching.Threshold", Integer.class, value);
	}

	public final void setMatchingWithDetails(boolean value) {
		setProperty("Matching.WithDetails", Boolean.class, value);
	}

	/**
	 * Top-level MaximalThreadCount key, written as a boxed Integer.
	 */
	public final void setMaximalThreadCount(int value) {
		setProperty("MaximalThreadCount", Integer.class, value);
	}

	public final void setPalmsMatchingSpeed(NMatchingSpeed value) {
		setProperty("Palms.MatchingSpeed", NMatchingSpeed.class, value);
	}

	public final void setPalmsMaximalRotation(float value) {
		setProperty("Palms.MaximalRotation", Float.class, value);
	}

	public final void setPalmsQualityThreshold(byte value) {
		setProperty("Palms.QualityThreshold", Byte.class, value);
	}

	public final void setPalmsReturnBinarizedImage(boolean value) {
		setProperty("Palms.ReturnBinarizedImage", Boolean.class, value);
	}

	public final void setPalmsReturnRidgeSkeletonImage(boolean value) {
		setProperty("Palms.ReturnRidgeSkeletonImage", Boolean.class, value);
	}

	public final void setPalmsTemplateSize(NTemplateSize value) {
		setProperty("Palms.TemplateSize", NTemplateSize.class, value);
	}

	/**
	 * The string is handed to setProperty unchanged under SelectedGalleryId.
	 */
	public final void setSelectedGalleryId(String value) {
		setProperty("SelectedGalleryId", String.class, value);
	}

	/**
	 * The value is converted with NTypes.toNativeDuration before it is stored as a Long, the
	 * counterpart of the toDuration call in getTimeout.
	 */
	public final void setTimeout(long value) {
		setProperty("Timeout", Long.class, NTypes.toNativeDuration(value));
	}

	public final void setVoicesExtractTextDependentFeatures(boolean value) {
		setProperty("Voices.ExtractTextDependentFeatures", Boolean.class, value);
	}

	public final void setVoicesExtractTextIndependentFeatures(boolean value) {
		setProperty("Voices.ExtractTextIndependentFeatures", Boolean.class, value);
	}

	/**
	 * Stored as a plain Long with no duration conversion.
	 */
	public final void setVoicesMaximalLoadedFileSize(long value) {
		setProperty("Voices.MaximalLoadedFileSize", Long.class, value);
	}

	public final void setVoicesUniquePhrasesOnly(boolean value) {
		setProperty("Voices.UniquePhrasesOnly", Boolean.class, value);
	}

	private native static int NBiometricEngineUpdate(HNObject handle, HNObject subjectHandle, IntByReference status);

	/**
	 * Blocking update for one subject, returning the mapped status.
	 */
	public final NBiometricStatus update(NSubject subject) {
		if (subject == null) throw new NullPointerException("subject");
		IntByReference status = new IntByReference();
		NResult.check(NBiometricEngineUpdate(getHandle(), subject.getHandle(), status));
		return NBiometricStatus.get(status.getValue());
	}

	private native static int NBiometricEngineUpdateAsync(HNObject handle, HNObject subjectHandle, HNObjectByReference operation);

	/**
	 * Callback form of update, following the start, register and release-on-failure pattern.
	 */
	public final <A> void update(NSubject subject, A attachment, CompletionHandler<NBiometricStatus, ? super A> handler) {
		if (subject == null) throw new NullPointerException("subject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineUpdateAsync(getHandle(), subject.getHandle(), operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
	}

	/**
	 * NAsyncOperation form of update.
	 */
	public final NAsyncOperation<NBiometricStatus> updateAsync(NSubject subject) {
		if (subject == null) throw new NullPointerException("subject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineUpdateAsync(getHandle(), subject.getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<NBiometricStatus> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	private native static int NBiometricEngineVerify(HNObject handle, HNObject subjectHandle, IntByReference status);

	/**
	 * Single-subject verify, which uses the NBiometricEngineVerify native function.
	 */
	public final NBiometricStatus verify(NSubject subject) {
		if (subject == null) throw new NullPointerException("subject");
		IntByReference status = new IntByReference();
		NResult.check(NBiometricEngineVerify(getHandle(), subject.getHandle(), status));
		return NBiometricStatus.get(status.getValue());
	}

	/**
	 * Two-subject verify routes to NBiometricEngineVerifyOffline, not NBiometricEngineVerify, and
	 * requires both subjects to be non-null.
	 */
	public final NBiometricStatus verify(NSubject subject, NSubject otherSubject) {
		if (subject == null) throw new NullPointerException("subject");
		if (otherSubject == null) throw new NullPointerException("otherSubject");
		IntByReference status = new IntByReference();
		NResult.check(NBiometricEngineVerifyOffline(getHandle(), subject.getHandle(), otherSubject.getHandle(), status));
		return NBiometricStatus.get(status.getValue());
	}

	private native static int NBiometricEngineVerifyOffline(HNObject handle, HNObject subjectHandle, HNObject otherSubjectHandle, IntByReference status);

	/**
	 * Callback form of the two-subject verify. It calls the Offline async native function with
	 * both handles.
	 */
	public final <A> void verify(NSubject subject, NSubject otherSubject, A attachment, CompletionHandler<NBiometricStatus, ? super A> handler) {
		if (subject == null) throw new NullPointerException("subject");
		if (otherSubject == null) throw new NullPointerException("otherSubject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineVerifyOfflineAsync(getHandle(), subject.getHandle(), otherSubject.getHandle(), operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
	}

	private native static int NBiometricEngineVerifyOfflineAsync(HNObject handle, HNObject subjectHandle, HNObject otherSubjectHandle, HNObjectByReference operation);

	/**
	 * Single-subject callback verify. It calls NBiometricEngineVerifyAsync, which is declared
	 * further down; Java allows that regardless of declaration order.
	 */
	public final <A> void verify(NSubject subject, A attachment, CompletionHandler<NBiometricStatus, ? super A> handler) {
		if (subject == null) throw new NullPointerException("subject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineVerifyAsync(getHandle(), subject.getHandle(), operation));
		HNObject handle = operation.getValue();
		try {
			NCompletionHandler.register(handle, attachment, handler);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
	}

	/**
	 * NAsyncOperation form of single-subject verify.
	 */
	public final NAsyncOperation<NBiometricStatus> verifyAsync(NSubject subject) {
		if (subject == null) throw new NullPointerException("subject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineVerifyAsync(getHandle(), subject.getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<NBiometricStatus> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	private native static int NBiometricEngineVerifyAsync(HNObject handle, HNObject subjectHandle, HNObjectByReference operation);

	/**
	 * NAsyncOperation form of two-subject verify, using the Offline async native function like the
	 * callback overload.
	 */
	public final NAsyncOperation<NBiometricStatus> verifyAsync(NSubject subject, NSubject otherSubject) {
		if (subject == null) throw new NullPointerException("subject");
		if (otherSubject == null) throw new NullPointerException("otherSubject");
		HNObjectByReference operation = new HNObjectByReference();
		NResult.check(NBiometricEngineVerifyOfflineAsync(getHandle(), subject.getHandle(), otherSubject.getHandle(), operation));
		HNObject handle = operation.getValue();
		NAsyncOperation<NBiometricStatus> result;
		try {
			result = NAsyncOperation.fromHandle(handle);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return result;
	}

	private native static int NBiometricEngineTypeOf(HNObjectByReference handle);

	/**
	 * Returns the native type object for this class. The raw type handle is wrapped as NType, and
	 * it is released if wrapping throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference handle = new HNObjectByReference();
		NResult.check(NBiometricEngineTypeOf(handle));
		HNObject type = handle.getValue();
		NType result;
		try {
			// This call passes two extra boolean flags and NType.class, a different fromHandle
			// overload from the one used for tasks and faces.
			result = fromHandle(type, true, true, NType.class);
		} catch (Throwable e) {
			unref(type);
			throw e;
		}
		unref(null);
		return result;
	}
}
