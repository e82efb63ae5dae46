/*
 * Exposes per-phrase voice attributes held by a native object: phrase id, sound level, voice start
 * and duration, a voice-detected flag and a template record. Each getter passes the handle and a
 * by-reference holder to a native function, checks the returned status with NResult.check, and
 * only then reads the holder. Each setter passes its value through in one checked call. The static
 * initializer binds the native functions and registers the type with NTypeMap alongside NVoice,
 * the type that getOwner casts its owner to.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

public final class NSAttributes extends NBiometricAttributes {

	private NSAttributes(HNObject handle, boolean freeOnDispose) {
		super(handle, freeOnDispose);
	}

	/**
	 * Uses the native create variant that takes no phrase id; setPhraseId can assign one later.
	 */
	public NSAttributes() {
		this(create(), true);
	}

	public NSAttributes(int phraseId) {
		this(create(phraseId), true);
	}

	/**
	 * Narrows the base owner to NVoice. A null owner passes through as null, and an owner of any
	 * other type throws ClassCastException.
	 */
	@Override
	public NVoice getOwner() {
		return (NVoice)super.getOwner();
	}

	public int getPhraseId() {
		IntByReference result = new IntByReference();
		NResult.check(NSAttributesGetPhraseId(getHandle(), result));
		return result.getValue();
	}

	public double getSoundLevel() {
		DoubleByReference result = new DoubleByReference();
		NResult.check(NSAttributesGetSoundLevel(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Same as getTemplate(true): the returned record releases its native handle when disposed.
	 */
	public NSRecord getTemplate() {
		return getTemplate(true);
	}

	/**
	 * The native getter returns a handle, which fromHandle wraps as an NSRecord. If wrapping
	 * throws, the handle is unreferenced here before the exception is rethrown, so the reference
	 * taken by the native call is released.
	 */
	public NSRecord getTemplate(boolean freeOnDispose) {
		HNObjectByReference templateReference = new HNObjectByReference();
		NResult.check(NSAttributesGetTemplate(getHandle(), templateReference));
		HNObject valueHNObject = templateReference.getValue();
		NSRecord record = null;
		try {
			record = NObject.fromHandle(valueHNObject, true, freeOnDispose, NSRecord.class);
		} catch (Throwable e) {
			unref(valueHNObject);
			throw e;
		}
		unref(null);
		return record;
	}

	/**
	 * The raw native long is passed through NTypes.toDuration before it is returned; getVoiceStart
	 * does the same.
	 */
	public long getVoiceDuration() {
		LongByReference voiceDuration = new LongByReference();
		NResult.check(NSAttributesGetVoiceDuration(getHandle(), voiceDuration));
		return NTypes.toDuration(voiceDuration.getValue());
	}

	public long getVoiceStart() {
		LongByReference voiceStart = new LongByReference();
		NResult.check(NSAttributesGetVoiceStart(getHandle(), voiceStart));
		return NTypes.toDuration(voiceStart.getValue());
	}

	public boolean isVoiceDetected() {
		BooleanByReference detected = new BooleanByReference();
		NResult.check(NSAttributesIsVoiceDetected(getHandle(), detected));
		return detected.getValue();
	}

	public void setIsVoiceDetected(boolean isVoiceDetected) {
		NResult.check(NSAttributesSetIsVoiceDetected(getHandle(), isVoiceDetected));
	}

	public void setPhraseId(int phraseId) {
		NResult.check(NSAttributesSetPhraseId(getHandle(), phraseId));
	}

	public void setSoundLevel(double soundLevel) {
		NResult.check(NSAttributesSetSoundLevel(getHandle(), soundLevel));
	}

	/**
	 * toHandle turns the record into the native handle that the native setter expects.
	 */
	public void setTemplate(NSRecord value) {
		NResult.check(NSAttributesSetTemplate(getHandle(), toHandle(value)));
	}

	/**
	 * The value goes to the native side as given; no NTypes conversion is applied here.
	 */
	public void setVoiceDuration(long duration) {
		NResult.check(NSAttributesSetVoiceDuration(getHandle(), duration));
	}

	public void setVoiceStart(long voiceStart) {
		NResult.check(NSAttributesSetVoiceStart(getHandle(), voiceStart));
	}

	/*
	 * Native code
	 */

	private static native int NSAttributesCreate(int phraseId, HNObjectByReference sAttributes);

	/**
	 * NResult.check throws on a failing status before the holder is read, so a handle is only
	 * returned after a successful create.
	 */
	private static HNObject create(int phraseId) {
		HNObjectByReference objReference = new HNObjectByReference();
		NResult.check(NSAttributesCreate(phraseId, objReference));
		return objReference.getValue();
	}

	private static native int NSAttributesCreateEx(HNObjectByReference sAttributes);

	private static HNObject create() {
		HNObjectByReference objReference = new HNObjectByReference();
		NResult.check(NSAttributesCreateEx(objReference));
		return objReference.getValue();
	}

	private static native int NSAttributesTypeOf(HNObjectByReference pobjType);

	/**
	 * Asks the native library for this class's type object and wraps it as an NType, unreferencing
	 * the handle if wrapping throws.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pobjType = new HNObjectByReference();
		NResult.check(NSAttributesTypeOf(pobjType));
		HNObject valueHNObject = pobjType.getValue();
		NType type = null;
		try {
			type = NObject.fromHandle(valueHNObject, true, true, NType.class);
		} catch (Throwable e) {
			unref(valueHNObject);
			throw e;
		}
		unref(null);
		return type;
	}


	private static native int NSAttributesGetPhraseId(HNObject sAttributes, IntByReference phraseId);

	private static native int NSAttributesGetSoundLevel(HNObject sAttributes, DoubleByReference soundLevel);

	private static native int NSAttributesGetTemplate(HNObject sAttributes, HNObjectByReference template);

	private static native int NSAttributesGetVoiceDuration(HNObject sAttributes, LongByReference voiceDuration);

	private static native int NSAttributesGetVoiceStart(HNObject sAttributes, LongByReference voiceStart);

	private static native int NSAttributesIsVoiceDetected(HNObject sAttributes, BooleanByReference isVoiceDetected);

	private static native int NSAttributesSetIsVoiceDetected(HNObject sAttributes, boolean isVoiceDetected);

	private static native int NSAttributesSetPhraseId(HNObject sAttributes, int phraseId);

	private static native int NSAttributesSetSoundLevel(HNObject sAttributes, double soundLevel);

	private static native int NSAttributesSetTemplate(HNObject sAttributes, HNObject template);

	private static native int NSAttributesSetVoiceDuration(HNObject sAttributes, long voiceDuration);

	private static native int NSAttributesSetVoiceStart(HNObject sAttributes, long voiceStart);

	static {
		// Native.register binds every native method declared in this class to the biometrics
		// library, and it must run before any of them is called. The NTypeMap entry lets native
		// handles of this type be wrapped as NSAttributes that do not own them.
		Native.register(NSAttributes.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add((pobjType) -> NSAttributesTypeOf(pobjType),
					NSAttributes.class,
					(handle) -> new NSAttributes(handle, false),
					NVoice.class);
	}
}
