/*
 * Wraps a native face-attributes object and exposes its fields through JNA direct-mapped native
 * functions. Each getter allocates a by-reference holder or native structure, calls the matching
 * native function with getHandle(), and passes the returned code to NResult.check before
 * converting the output to a Java value. Each setter works the other way: it converts the Java
 * value, calls the native setter and checks the result. Feature points are reached through a
 * FeaturePointCollection owned by the instance, which sends collection operations to native
 * functions on the same handle. Native objects handed out (type, template, thumbnail) follow one
 * ownership pattern: the raw handle is released in finally unless wrapping succeeded.
 */
package com.pelnenor.biometrics;

import android.graphics.Rect;

import com.pelnenor.biometrics.jna.NLFeaturePointData;
import com.pelnenor.geometry.jna.NRectData;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NStructureCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.EnumSet;

public final class NLAttributes extends NBiometricAttributes {

	static {
		// Binds every static native method declared at the end of the class to the library named
		// by NBiometrics.NATIVE_LIBRARY. Because it runs in the static initializer on class load,
		// it happens before any native call below can run.
		Native.register(NLAttributes.class, NBiometrics.NATIVE_LIBRARY);
		// Registers this class with the type map so that native handles of this type are wrapped
		// as NLAttributes. Wrapping goes through the private constructor with claimHandle false, unlike
		// the public constructor, which passes true.
		NTypeMap.add(new NCore.NativeTypeOf() {
			// Delegates to the same native type query that nativeTypeOf uses, so the type map and
			// the public type accessor see one type handle source.
			public int typeOf(HNObjectByReference ref) {
				return NLAttributesTypeOf(ref);
			}
		}, NLAttributes.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NLAttributes(handle, false);
			}
		}, NFace.class);
	}

	/**
	 * NResult.check throws on a failing code before ref.getValue() is read, so a handle is
	 * returned only after successful native creation.
	 */
	private static HNObject create() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NLAttributesCreate(ref));
		return ref.getValue();
	}

	/**
	 * Fetches the native type handle and wraps it as an NType. Clearing _ptr after fromHandle
	 * succeeds makes the finally block pass null to unref instead of the handle, so the reference
	 * is released only when wrapping throws and is not released twice on success.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NLAttributesTypeOf(ref));
		HNObject _ptr = ref.getValue();
		try {
			NType type = fromHandle(_ptr, true, true, NType.class);
			_ptr = null;
			return type;
		} finally {
			unref(_ptr);
		}
	}

	/**
	 * Created once per instance and bound to this owner, so getFeaturePoints always returns the
	 * same collection. Field initializers run after the super constructor returns, so the field is
	 * still null while NBiometricAttributes is being constructed.
	 */
	private final FeaturePointCollection featurePoints = new FeaturePointCollection(this);

	/**
	 * Creates a new native object and wraps it with claimHandle true.
	 */
	public NLAttributes() {
		this(create(), true);
	}

	/**
	 * Shared by the public constructor and the type-map factory, which differ only in the claimHandle
	 * flag passed to the base class.
	 */
	private NLAttributes(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Adapts the generic structure collection to the native feature-point functions, with
	 * NLFeaturePointData as the native structure and NLFeaturePoint as the Java element. Only some
	 * hooks have native backing: insert at index, append with an out index, clear, get all out,
	 * capacity, get, set, remove at index and count. The rest throw UnsupportedOperationException,
	 * and the two supports flags return true to match the backed variants.
	 */
	public static final class FeaturePointCollection extends
		NStructureCollection<NLFeaturePoint, NLFeaturePointData> {

		FeaturePointCollection(NLAttributes owner) {
			super(NLFeaturePoint.class, NLFeaturePointData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject arg0, HNCallback arg1) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject arg0, int arg1, NLFeaturePointData arg2) {
			return NLAttributesInsertFeaturePoint(arg0, arg1, arg2);
		}

		@Override
		protected int addNative(HNObject arg0, NLFeaturePointData arg1) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject arg0, NLFeaturePointData arg1, IntByReference arg2) {
			return NLAttributesAddFeaturePoint(arg0, arg1, arg2);
		}

		@Override
		protected int clearNative(HNObject arg0) {
			return NLAttributesClearFeaturePoints(arg0);
		}

		@Override
		protected int getAllNative(HNObject arg0, NStructureArray<NLFeaturePoint, NLFeaturePointData> arg1, int arg2) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject arg0, PointerByReference arg1, IntByReference arg2) {
			return NLAttributesGetFeaturePoints(arg0, arg1, arg2);
		}

		@Override
		protected int getCapacityNative(HNObject arg0, IntByReference arg1) {
			return NLAttributesGetFeaturePointCapacity(arg0, arg1);
		}

		@Override
		protected int getNative(HNObject arg0, int arg1, NLFeaturePointData arg2) {
			return NLAttributesGetFeaturePoint(arg0, arg1, arg2);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject arg0, HNCallback arg1) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject arg0, int arg1) {
			return NLAttributesRemoveFeaturePointAt(arg0, arg1);
		}

		@Override
		protected int removeRangeNative(HNObject arg0, int arg1, int arg2) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject arg0, int arg1) {
			return NLAttributesSetFeaturePointCapacity(arg0, arg1);
		}

		@Override
		protected int setNative(HNObject arg0, int arg1, NLFeaturePointData arg2) {
			return NLAttributesSetFeaturePoint(arg0, arg1, arg2);
		}

		@Override
		protected int sizeNative(HNObject arg0, IntByReference arg1) {
			return NLAttributesGetFeaturePointCount(arg0, arg1);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * The native value is an unsigned byte, and the 0xFF mask turns the signed Java byte into
	 * 0..255. For example, a stored 200 arrives as byte -56, and -56 & 0xFF gives 200.
	 */
	public int getAge() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetAge(getHandle(), value));
		return value.getValue() & 0xFF;
	}

	/**
	 * Unlike getAge, this and the other byte getters return the raw signed byte without masking,
	 * so stored values above 127 come back negative (200 reads as -56). Callers needing 0..255
	 * must apply & 0xFF themselves.
	 */
	public byte getBackgroundUniformity() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetBackgroundUniformity(getHandle(), value));
		return value.getValue();
	}

	public int getBaseFrameIndex() {
		IntByReference value = new IntByReference();
		NResult.check(NLAttributesGetBaseFrameIndex(getHandle(), value));
		return value.getValue();
	}

	public byte getBeardConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetBeardConfidence(getHandle(), value));
		return value.getValue();
	}

	public byte getBlinkConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetBlinkConfidence(getHandle(), value));
		return value.getValue();
	}

	/**
	 * The native function fills an NRectData structure that getObject converts to a Rect. dispose
	 * runs in finally whether or not NResult.check throws, so the structure is released on both
	 * paths.
	 */
	public Rect getBoundingRect() {
		NRectData value = new NRectData();
		try {
			NResult.check(NLAttributesGetBoundingRect(getHandle(), value));
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	public byte getDarkGlassesConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetDarkGlassesConfidence(getHandle(), value));
		return value.getValue();
	}

	public byte getEmotionAngerConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetEmotionAngerConfidence(getHandle(), value));
		return value.getValue();
	}

	public byte getEmotionDisgustConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetEmotionDisgustConfidence(getHandle(), value));
		return value.getValue();
	}

	public byte getEmotionFearConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetEmotionFearConfidence(getHandle(), value));
		return value.getValue();
	}

	public byte getEmotionHappinessConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetEmotionHappinessConfidence(getHandle(), value));
		return value.getValue();
	}

	public byte getEmotionNeutralConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetEmotionNeutralConfidence(getHandle(), value));
		return value.getValue();
	}

	public byte getEmotionSadnessConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetEmotionSadnessConfidence(getHandle(), value));
		return value.getValue();
	}

	public byte getEmotionSurpriseConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetEmotionSurpriseConfidence(getHandle(), value));
		return value.getValue();
	}

	/**
	 * The native int code is mapped to the enum constant through NLExpression.get.
	 */
	public NLExpression getExpression() {
		IntByReference value = new IntByReference();
		NResult.check(NLAttributesGetExpression(getHandle(), value));
		return NLExpression.get(value.getValue());
	}

	public byte getExpressionConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetExpressionConfidence(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Unlike the neighbouring getters, this reads through the generic property lookup by name as a
	 * Short. byteValue keeps only the low 8 bits, so 200 becomes -56. A null result would throw
	 * NullPointerException at byteValue.
	 */
	public byte getFaceDarknessConfidence() {
		return getProperty("FaceDarknessConfidence", Short.class).byteValue();
	}

	/**
	 * Returns the shared collection rather than a copy, so edits through it change the native
	 * object directly.
	 */
	public FeaturePointCollection getFeaturePoints() {
		return featurePoints;
	}

	public NGender getGender() {
		IntByReference value = new IntByReference();
		NResult.check(NLAttributesGetGender(getHandle(), value));
		return NGender.get(value.getValue());
	}

	public byte getGenderConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetGenderConfidence(getHandle(), value));
		return value.getValue();
	}

	public byte getGlassesConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetGlassesConfidence(getHandle(), value));
		return value.getValue();
	}

	public byte getGlassesReflectionConfidence() {
		return getProperty("GlassesReflectionConfidence", Short.class).byteValue();
	}

	public byte getGrayscaleDensity() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetGrayscaleDensity(getHandle(), value));
		return value.getValue();
	}

	public byte getHatConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetHatConfidence(getHandle(), value));
		return value.getValue();
	}

	/**
	 * The native int is a bit set that NICAOWarning.getSet decodes into an EnumSet, so several
	 * warnings can be reported at once.
	 */
	public EnumSet<NICAOWarning> getIcaoWarnings() {
		IntByReference value = new IntByReference();
		NResult.check(NLAttributesGetIcaoWarnings(getHandle(), value));
		return NICAOWarning.getSet(value.getValue());
	}

	/**
	 * The native function fills a feature-point structure that getObject converts to
	 * NLFeaturePoint. The structure is disposed in finally as in getBoundingRect.
	 */
	public NLFeaturePoint getLeftEyeCenter() {
		NLFeaturePointData value = new NLFeaturePointData();
		try {
			NResult.check(NLAttributesGetLeftEyeCenter(getHandle(), value));
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	/**
	 * Decoded from a native int bit set like getIcaoWarnings, so several liveness actions can be
	 * returned together.
	 */
	public EnumSet<NLivenessAction> getLivenessAction() {
		IntByReference value = new IntByReference();
		NResult.check(NLAttributesGetLivenessAction(getHandle(), value));
		return NLivenessAction.getSet(value.getValue());
	}

	/**
	 * Raw signed byte, so scores above 127 read as negative unless masked.
	 */
	public byte getLivenessScore() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetLivenessScore(getHandle(), value));
		return value.getValue();
	}

	public float getLivenessTargetYaw() {
		FloatByReference value = new FloatByReference();
		NResult.check(NLAttributesGetLivenessTargetYaw(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Read through the named property as a Short and truncated to its low 8 bits, as in
	 * getFaceDarknessConfidence.
	 */
	public byte getLookingAwayConfidence() {
		return getProperty("LookingAwayConfidence", Short.class).byteValue();
	}

	public NLFeaturePoint getMouthCenter() {
		NLFeaturePointData value = new NLFeaturePointData();
		try {
			NResult.check(NLAttributesGetMouthCenter(getHandle(), value));
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	public byte getMouthOpenConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetMouthOpenConfidence(getHandle(), value));
		return value.getValue();
	}

	public byte getMustacheConfidence() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetMustacheConfidence(getHandle(), value));
		return value.getValue();
	}

	public NLFeaturePoint getNoseTip() {
		NLFeaturePointData value = new NLFeaturePointData();
		try {
			NResult.check(NLAttributesGetNoseTip(getHandle(), value));
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	/**
	 * Narrows the base owner to NFace. A null owner passes through the cast as null, while an
	 * owner of another type would throw ClassCastException.
	 */
	@Override
	public NFace getOwner() {
		return (NFace) super.getOwner();
	}

	public float getPitch() {
		FloatByReference value = new FloatByReference();
		NResult.check(NLAttributesGetPitch(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Named-property read truncated to a byte, like the other getProperty-based confidences.
	 */
	public byte getPixelationConfidence() {
		return getProperty("PixelationConfidence", Short.class).byteValue();
	}

	/**
	 * The native int bit set is decoded by NLProperty.getSet, the reverse of NTypes.getValue used
	 * in setProperties.
	 */
	public EnumSet<NLProperty> getProperties() {
		IntByReference value = new IntByReference();
		NResult.check(NLAttributesGetProperties(getHandle(), value));
		return NLProperty.getSet(value.getValue());
	}

	public byte getRedEyeConfidence() {
		return getProperty("RedEyeConfidence", Short.class).byteValue();
	}

	public NLFeaturePoint getRightEyeCenter() {
		NLFeaturePointData value = new NLFeaturePointData();
		try {
			NResult.check(NLAttributesGetRightEyeCenter(getHandle(), value));
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	public float getRoll() {
		FloatByReference value = new FloatByReference();
		NResult.check(NLAttributesGetRoll(getHandle(), value));
		return value.getValue();
	}

	public byte getSaturation() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetSaturation(getHandle(), value));
		return value.getValue();
	}

	public byte getSharpness() {
		ByteByReference value = new ByteByReference();
		NResult.check(NLAttributesGetSharpness(getHandle(), value));
		return value.getValue();
	}

	public byte getSkinReflectionConfidence() {
		return getProperty("SkinReflectionConfidence", Short.class).byteValue();
	}

	/**
	 * Delegates with duplicate set to true.
	 */
	public NLTemplate getTemplate() {
		return this.getTemplate(true);
	}

	/**
	 * The duplicate flag is forwarded as the third argument to NLTemplate.fromHandle. The _ptr
	 * cleared-after-wrap pattern ensures the raw handle is unref'd only if wrapping throws.
	 */
	public NLTemplate getTemplate(boolean duplicate) {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NLAttributesGetTemplate(getHandle(), value));
		HNObject _ptr = value.getValue();
		try {
			NLTemplate template = NLTemplate.fromHandle(_ptr, true, duplicate, NLTemplate.class);
			_ptr = null;
			return template;
		} finally {
			unref(_ptr);
		}
	}

	/**
	 * Delegates with duplicate set to true, matching getTemplate.
	 */
	public NImage getThumbnail() {
		return this.getThumbnail(true);
	}

	/**
	 * Same ownership pattern as getTemplate: on success the wrapped image keeps the reference, and
	 * on failure the finally block releases it.
	 */
	public NImage getThumbnail(boolean duplicate) {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NLAttributesGetThumbnail(getHandle(), value));
		HNObject _ptr = value.getValue();
		try {
			NImage image = NImage.fromHandle(_ptr, true, duplicate, NImage.class);
			_ptr = null;
			return image;
		} finally {
			unref(_ptr);
		}
	}

	/**
	 * Same structure round trip as getBoundingRect, with the NRectData disposed in finally.
	 */
	public Rect getTokenImageRect() {
		NRectData value = new NRectData();
		try {
			NResult.check(NLAttributesGetTokenImageRect(getHandle(), value));
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	/**
	 * Named-property read truncated to its low 8 bits, as in getFaceDarknessConfidence.
	 */
	public byte getUnnaturalSkinToneConfidence() {
		return getProperty("UnnaturalSkinToneConfidence", Short.class).byteValue();
	}

	public byte getWashedOutConfidence() {
		return getProperty("WashedOutConfidence", Short.class).byteValue();
	}

	public float getYaw() {
		FloatByReference value = new FloatByReference();
		NResult.check(NLAttributesGetYaw(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Values above 255 are rejected before any native call. The cast keeps the low 8 bits, so 200
	 * is sent as byte -56 and getAge reads it back as 200 through its mask.
	 */
	public void setAge(int value) {
		if (value > 0xFF) {
			throw new IllegalArgumentException("value must be in range [0..255].");
		}
		NResult.check(NLAttributesSetAge(getHandle(), (byte) value));
	}

	/**
	 * The native function is declared with an int parameter, so the byte is widened with sign
	 * extension: byte -56 arrives as int -56.
	 */
	public void setBackgroundUniformity(byte value) {
		NResult.check(NLAttributesSetBackgroundUniformity(getHandle(), value));
	}

	public void setBaseFrameIndex(int value) {
		NResult.check(NLAttributesSetBaseFrameIndex(getHandle(), value));
	}

	public void setBeardConfidence(byte value) {
		NResult.check(NLAttributesSetBeardConfidence(getHandle(), value));
	}

	public void setBlinkConfidence(byte value) {
		NResult.check(NLAttributesSetBlinkConfidence(getHandle(), value));
	}

	/**
	 * Copies the Rect into a temporary native structure and passes it to the native setter.
	 * dispose in finally releases the structure even when setObject or the check throws.
	 */
	public void setBoundingRect(Rect value) {
		NRectData boundingRect = new NRectData();
		try {
			boundingRect.setObject(value);
			NResult.check(NLAttributesSetBoundingRect(getHandle(), boundingRect));
		} finally {
			boundingRect.dispose();
		}
	}

	public void setDarkGlassesConfidence(byte value) {
		NResult.check(NLAttributesSetDarkGlassesConfidence(getHandle(), value));
	}

	public void setEmotionAngerConfidence(byte value) {
		NResult.check(NLAttributesSetEmotionAngerConfidence(getHandle(), value));
	}

	public void setEmotionDisgustConfidence(byte value) {
		NResult.check(NLAttributesSetEmotionDisgustConfidence(getHandle(), value));
	}

	public void setEmotionFearConfidence(byte value) {
		NResult.check(NLAttributesSetEmotionFearConfidence(getHandle(), value));
	}

	public void setEmotionHappinessConfidence(byte value) {
		NResult.check(NLAttributesSetEmotionHappinessConfidence(getHandle(), value));
	}

	public void setEmotionNeutralConfidence(byte value) {
		NResult.check(NLAttributesSetEmotionNeutralConfidence(getHandle(), value));
	}

	public void setEmotionSadnessConfidence(byte value) {
		NResult.check(NLAttributesSetEmotionSadnessConfidence(getHandle(), value));
	}

	public void setEmotionSurpriseConfidence(byte value) {
		NResult.check(NLAttributesSetEmotionSurpriseConfidence(getHandle(), value));
	}

	/**
	 * A null enum is rejected with NullPointerException before the native call. Its getValue
	 * supplies the int code the native side stores.
	 */
	public void setExpression(NLExpression value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(NLAttributesSetExpression(getHandle(), value.getValue()));
	}

	public void setExpressionConfidence(byte value) {
		NResult.check(NLAttributesSetExpressionConfidence(getHandle(), value));
	}

	/**
	 * Same null guard as setExpression. The enum's int code is what getGender later maps back
	 * through NGender.get.
	 */
	public void setGender(NGender value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(NLAttributesSetGender(getHandle(), value.getValue()));
	}

	public void setGenderConfidence(byte value) {
		NResult.check(NLAttributesSetGenderConfidence(getHandle(), value));
	}

	public void setGlassesConfidence(byte value) {
		NResult.check(NLAttributesSetGlassesConfidence(getHandle(), value));
	}

	public void setGrayscaleDensity(byte value) {
		NResult.check(NLAttributesSetGrayscaleDensity(getHandle(), value));
	}

	public void setHatConfidence(byte value) {
		NResult.check(NLAttributesSetHatConfidence(getHandle(), value));
	}

	/**
	 * NTypes.getValue packs the EnumSet into the int bit set that getIcaoWarnings decodes.
	 */
	public void setIcaoWarnings(EnumSet<NICAOWarning> value) {
		NResult.check(NLAttributesSetIcaoWarnings(getHandle(), NTypes.getValue(value)));
	}

	/**
	 * Builds a temporary feature-point structure from the value, sends it, and disposes it in
	 * finally.
	 */
	public void setLeftEyeCenter(NLFeaturePoint value) {
		NLFeaturePointData leftEyeCenter = new NLFeaturePointData();
		try {
			leftEyeCenter.setObject(value);
			NResult.check(NLAttributesSetLeftEyeCenter(getHandle(), leftEyeCenter));
		} finally {
			leftEyeCenter.dispose();
		}
	}

	public void setMouthCenter(NLFeaturePoint value) {
		NLFeaturePointData mouthCenter = new NLFeaturePointData();
		try {
			mouthCenter.setObject(value);
			NResult.check(NLAttributesSetMouthCenter(getHandle(), mouthCenter));
		} finally {
			mouthCenter.dispose();
		}
	}

	public void setMouthOpenConfidence(byte value) {
		NResult.check(NLAttributesSetMouthOpenConfidence(getHandle(), value));
	}

	public void setMustacheConfidence(byte value) {
		NResult.check(NLAttributesSetMustacheConfidence(getHandle(), value));
	}

	public void setNoseTip(NLFeaturePoint value) {
		NLFeaturePointData noseTip = new NLFeaturePointData();
		try {
			noseTip.setObject(value);
			NResult.check(NLAttributesSetNoseTip(getHandle(), noseTip));
		} finally {
			noseTip.dispose();
		}
	}

	/**
	 * Stored as a float, the same type getPitch reads back.
	 */
	public void setPitch(float value) {
		NResult.check(NLAttributesSetPitch(getHandle(), value));
	}

	/**
	 * A null set is rejected before conversion. An empty set is still passed on and converted by
	 * NTypes.getValue.
	 */
	public void setProperties(EnumSet<NLProperty> value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(NLAttributesSetProperties(getHandle(), NTypes.getValue(value)));
	}

	public void setRightEyeCenter(NLFeaturePoint value) {
		NLFeaturePointData rightEyeCenter = new NLFeaturePointData();
		try {
			rightEyeCenter.setObject(value);
			NResult.check(NLAttributesSetRightEyeCenter(getHandle(), rightEyeCenter));
		} finally {
			rightEyeCenter.dispose();
		}
	}

	public void setRoll(float value) {
		NResult.check(NLAttributesSetRoll(getHandle(), value));
	}

	public void setSaturation(byte value) {
		NResult.check(NLAttributesSetSaturation(getHandle(), value));
	}

	public void setSharpness(byte value) {
		NResult.check(NLAttributesSetSharpness(getHandle(), value));
	}

	/**
	 * toHandle turns the wrapper into its native handle for the native setter.
	 */
	public void setTemplate(NLTemplate value) {
		NResult.check(NLAttributesSetTemplate(getHandle(), toHandle(value)));
	}

	/**
	 * Passes the image's native handle in the same way as setTemplate.
	 */
	public void setThumbnail(NImage value) {
		NResult.check(NLAttributesSetThumbnail(getHandle(), toHandle(value)));
	}

	public void setTokenImageRect(Rect value) {
		NRectData tokenImageRect = new NRectData();
		try {
			tokenImageRect.setObject(value);
			NResult.check(NLAttributesSetTokenImageRect(getHandle(), tokenImageRect));
		} finally {
			tokenImageRect.dispose();
		}
	}

	public void setYaw(float value) {
		NResult.check(NLAttributesSetYaw(getHandle(), value));
	}

	/**
	 * Each native function returns a result code that callers pass to NResult.check, and outputs
	 * come back through by-reference or structure arguments. With direct mapping via
	 * Native.register, these Java parameter types define how arguments are marshalled, so they
	 * must match the native signatures.
	 */
	private static native int NLAttributesAddFeaturePoint(HNObject attributes, NLFeaturePointData featurePoint,
			IntByReference index);

	private static native int NLAttributesClearFeaturePoints(HNObject attributes);

	private static native int NLAttributesCreate(HNObjectByReference attributes);

	private static native int NLAttributesGetAge(HNObject attributes, ByteByReference age);

	private static native int NLAttributesGetBackgroundUniformity(HNObject attributes, ByteByReference backgroundUniformity);

	private static native int NLAttributesGetBaseFrameIndex(HNObject attributes, IntByReference value);

	private static native int NLAttributesGetBeardConfidence(HNObject attributes, ByteByReference beardConfidence);

	private static native int NLAttributesGetBlinkConfidence(HNObject attributes, ByteByReference blinkConfidence);

	private static native int NLAttributesGetBoundingRect(HNObject attributes, NRectData boundingRect);

	private static native int NLAttributesGetDarkGlassesConfidence(HNObject attributes, ByteByReference darkGlassesConfidence);

	private static native int NLAttributesGetEmotionAngerConfidence(HNObject attributes, ByteByReference confidence);

	private static native int NLAttributesGetEmotionDisgustConfidence(HNObject attributes, ByteByReference confidence);

	private static native int NLAttributesGetEmotionFearConfidence(HNObject attributes, ByteByReference confidence);

	private static native int NLAttributesGetEmotionHappinessConfidence(HNObject attributes, ByteByReference confidence);

	private static native int NLAttributesGetEmotionNeutralConfidence(HNObject attributes, ByteByReference confidence);

	private static native int NLAttributesGetEmotionSadnessConfidence(HNObject attributes, ByteByReference confidence);

	private static native int NLAttributesGetEmotionSurpriseConfidence(HNObject attributes, ByteByReference confidence);

	private static native int NLAttributesGetExpression(HNObject attributes, IntByReference expressions);

	private static native int NLAttributesGetExpressionConfidence(HNObject attributes, ByteByReference expressionsConfidence);

	private static native int NLAttributesGetFeaturePoint(HNObject attributes, int index, NLFeaturePointData featurePoint);

	private static native int NLAttributesGetFeaturePointCapacity(HNObject attributes, IntByReference value);

	private static native int NLAttributesGetFeaturePointCount(HNObject attributes, IntByReference count);

	private static native int NLAttributesGetFeaturePoints(HNObject attributes, PointerByReference items, IntByReference length);

	private static native int NLAttributesGetGender(HNObject attributes, IntByReference gender);

	private static native int NLAttributesGetGenderConfidence(HNObject attributes, ByteByReference genderConfidence);

	private static native int NLAttributesGetGlassesConfidence(HNObject attributes, ByteByReference glassesConfidence);

	private static native int NLAttributesGetGrayscaleDensity(HNObject attributes, ByteByReference grayscaleDensity);

	private static native int NLAttributesGetHatConfidence(HNObject attributes, ByteByReference hatConfidence);

	private static native int NLAttributesGetIcaoWarnings(HNObject attributes, IntByReference icaoWarnings);

	private static native int NLAttributesGetLeftEyeCenter(HNObject attributes, NLFeaturePointData leftEye);

	private static native int NLAttributesGetLivenessAction(HNObject attributes, IntByReference livenessAction);

	private static native int NLAttributesGetLivenessScore(HNObject attributes, ByteByReference livenessScore);

	private static native int NLAttributesGetLivenessTargetYaw(HNObject attributes, FloatByReference livenessTargetYaw);

	private static native int NLAttributesGetMouthCenter(HNObject attributes, NLFeaturePointData mouth);

	private static native int NLAttributesGetMouthOpenConfidence(HNObject attributes, ByteByReference mouthOpenConfidence);

	private static native int NLAttributesGetMustacheConfidence(HNObject attributes, ByteByReference mustacheConfidence);

	private static native int NLAttributesGetNoseTip(HNObject attributes, NLFeaturePointData noseTip);

	private static native int NLAttributesGetPitch(HNObject attributes, FloatByReference pitch);

	private static native int NLAttributesGetProperties(HNObject attributes, IntByReference properties);

	private static native int NLAttributesGetRightEyeCenter(HNObject attributes, NLFeaturePointData rightEye);

	private static native int NLAttributesGetRoll(HNObject attributes, FloatByReference roll);

	private static native int NLAttributesGetSaturation(HNObject attributes, ByteByReference saturation);

	private static native int NLAttributesGetSharpness(HNObject attributes, ByteByReference value);

	private static native int NLAttributesGetTemplate(HNObject attributes, HNObjectByReference template);

	private static native int NLAttributesGetThumbnail(HNObject attributes, HNObjectByReference thumbnail);

	private static native int NLAttributesGetTokenImageRect(HNObject attributes, NRectData tokenImageRect);

	private static native int NLAttributesGetYaw(HNObject attributes, FloatByReference yaw);

	private static native int NLAttributesInsertFeaturePoint(HNObject attributes, int index, NLFeaturePointData featurePoint);

	private static native int NLAttributesRemoveFeaturePointAt(HNObject attributes, int index);

	private static native int NLAttributesSetAge(HNObject attributes, byte age);

	/**
	 * Declared with an int parameter while the matching public setter takes a byte, which Java
	 * widens with sign extension. The grayscale density and sharpness setters are declared the
	 * same way.
	 */
	private static native int NLAttributesSetBackgroundUniformity(HNObject attributes, int backgroundUniformity);

	private static native int NLAttributesSetBaseFrameIndex(HNObject attributes, int value);

	private static native int NLAttributesSetBeardConfidence(HNObject attributes, byte beardConfidence);

	private static native int NLAttributesSetBlinkConfidence(HNObject attributes, byte blinkConfidence);

	private static native int NLAttributesSetBoundingRect(HNObject attributes, NRectData boundingRect);

	private static native int NLAttributesSetDarkGlassesConfidence(HNObject attributes, byte darkGlassesConfidence);

	private static native int NLAttributesSetEmotionAngerConfidence(HNObject attributes, byte confidence);

	private static native int NLAttributesSetEmotionDisgustConfidence(HNObject attributes, byte confidence);

	private static native int NLAttributesSetEmotionFearConfidence(HNObject attributes, byte confidence);

	private static native int NLAttributesSetEmotionHappinessConfidence(HNObject attributes, byte confidence);

	private static native int NLAttributesSetEmotionNeutralConfidence(HNObject attributes, byte confidence);

	private static native int NLAttributesSetEmotionSadnessConfidence(HNObject attributes, byte confidence);

	private static native int NLAttributesSetEmotionSurpriseConfidence(HNObject attributes, byte confidence);

	private static native int NLAttributesSetExpression(HNObject attributes, int value);

	private static native int NLAttributesSetExpressionConfidence(HNObject attributes, byte value);

	private static native int NLAttributesSetFeaturePoint(HNObject attributes, int index, NLFeaturePointData featurePoint);

	private static native int NLAttributesSetFeaturePointCapacity(HNObject attributes, int value);

	private static native int NLAttributesSetGender(HNObject attributes, int gender);

	private static native int NLAttributesSetGenderConfidence(HNObject attributes, byte genderConfidence);

	private static native int NLAttributesSetGlassesConfidence(HNObject attributes, byte glassesConfidence);

	private static native int NLAttributesSetGrayscaleDensity(HNObject attributes, int grayscaleDensity);

	private static native int NLAttributesSetHatConfidence(HNObject attributes, byte hatConfidence);

	private static native int NLAttributesSetIcaoWarnings(HNObject attributes, int icaoWarning);

	private static native int NLAttributesSetLeftEyeCenter(HNObject attributes, NLFeaturePointData leftEyeCenter);

	private static native int NLAttributesSetMouthCenter(HNObject attributes, NLFeaturePointData mouthCenter);

	private static native int NLAttributesSetMouthOpenConfidence(HNObject attributes, byte mouthOpenConfidence);

	private static native int NLAttributesSetMustacheConfidence(HNObject attributes, byte mustacheConfidence);

	private static native int NLAttributesSetNoseTip(HNObject attributes, NLFeaturePointData noseTip);

	private static native int NLAttributesSetPitch(HNObject attributes, float pitch);

	private static native int NLAttributesSetProperties(HNObject attributes, int properties);

	private static native int NLAttributesSetRightEyeCenter(HNObject attributes, NLFeaturePointData rightEyeCenter);

	private static native int NLAttributesSetRoll(HNObject attributes, float roll);

	private static native int NLAttributesSetSaturation(HNObject attributes, byte saturation);

	private static native int NLAttributesSetSharpness(HNObject attributes, int value);

	private static native int NLAttributesSetTemplate(HNObject attributes, HNObject template);

	private static native int NLAttributesSetThumbnail(HNObject attributes, HNObject thumbnail);

	private static native int NLAttributesSetTokenImageRect(HNObject attributes, NRectData tokenImageRect);

	private static native int NLAttributesSetYaw(HNObject attributes, float yaw);

	/**
	 * Shared by the type-map registration in the static block and by nativeTypeOf.
	 */
	private static native int NLAttributesTypeOf(HNObjectByReference type);
}
