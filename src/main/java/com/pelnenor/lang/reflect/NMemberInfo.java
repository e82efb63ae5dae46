/*
 * Base wrapper for native member descriptors, giving every member kind its name, declaring type
 * and attribute set. The static block binds the natives and registers the type with NTypeMap,
 * passing the enum constant, constant, method, property, event and object part info classes after
 * the factory. The three getters are final, so subclasses share exactly this native-backed
 * behaviour. Each getter checks the native status, then converts the result and releases any
 * native handle or string it received.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.EnumSet;

public class NMemberInfo extends NObject {

	static {
		Native.register(NMemberInfo.class, NCore.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pTypeOf) {
				return NMemberInfoTypeOf(pTypeOf);
			}
		}, NMemberInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMemberInfo(handle, false);
			}
		}, NEnumConstantInfo.class, NConstantInfo.class, NMethodInfo.class, NPropertyInfo.class, NEventInfo.class, NObjectPartInfo.class);
	}

	protected NMemberInfo(HNObject handle, boolean ref) {
		super(handle, ref);
	}

	private static native int NMemberInfoGetAttributes(HNObject hType, IntByReference pAttributes);

	private static native int NMemberInfoGetDeclaringType(HNObject hType, HNObjectByReference pDeclaringType);

	private static native int NMemberInfoGetName(HNObject hType, HNStringByReference pName);

	private static native int NMemberInfoTypeOf(HNObjectByReference pTypeOf);

	public static NType nativeTypeOf() {
		final HNObjectByReference pTypeOf = new HNObjectByReference();
		NResult.check(NMemberInfoTypeOf(pTypeOf));
		HNObject hTypeOf = pTypeOf.getValue();
		try {
			final NType typeOf = NObject.fromHandle(hTypeOf, true, true, NType.class);
			// The handle is owned by the wrapper now; release it only if wrapping failed.
			hTypeOf = null;
			return typeOf;
		} finally {
			NObject.unref(hTypeOf);
		}
	}

	/**
	 * The native call writes a single integer, which NAttribute.getSet turns into an EnumSet of
	 * attributes.
	 */
	public final EnumSet<NAttribute> getAttributes() {
		final IntByReference pAttributes = new IntByReference();
		NResult.check(NMemberInfoGetAttributes(getHandle(), pAttributes));
		return NAttribute.getSet(pAttributes.getValue());
	}

	/**
	 * Uses the two-argument fromHandle, unlike nativeTypeOf. Clearing the handle after wrapping
	 * means the finally block unrefs it only if wrapping threw.
	 */
	public final NType getDeclaringType() {
		final HNObjectByReference pDeclaringType = new HNObjectByReference();
		NResult.check(NMemberInfoGetDeclaringType(getHandle(), pDeclaringType));
		HNObject hDeclaringType = pDeclaringType.getValue();
		try {
			final NType declaringType = NObject.fromHandle(hDeclaringType, NType.class);
			hDeclaringType = null;
			return declaringType;
		} finally {
			NObject.unref(hDeclaringType);
		}
	}

	/**
	 * The native string handle is converted to a Java String and then freed in finally, so it is
	 * released even if conversion throws.
	 */
	public final String getName() {
		final HNStringByReference pName = new HNStringByReference();
		NResult.check(NMemberInfoGetName(getHandle(), pName));
		final HNString hName = pName.getValue();
		try {
			return NTypes.toString(hName);
		} finally {
			NTypes.free(hName);
		}
	}
}
