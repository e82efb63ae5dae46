/*
 * Wraps a native type descriptor so Java code can look up native types by name, create instances,
 * read and write properties, invoke methods, hook events and enumerate declared members. Nearly
 * every method follows one pattern: wrap Java strings in NStringWrapper, call a private native
 * function with this type's handle, pass the returned status code to NResult.check, then take over
 * any handle written to an out-parameter and release whatever was not handed on in finally blocks.
 * The static toClass and toNativeType translate between native type codes and Java classes, using
 * fixed tables for simple types and NTypeMap registrations for the rest. Eight read-only
 * collection views, built in the constructor, expose declared members through index, count and
 * bulk native calls. The static initializer binds the native functions and registers the class
 * with NTypeMap before any of them can run.
 */
package com.pelnenor.lang;

import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.reflect.NConstantInfo;
import com.pelnenor.lang.reflect.NEnumConstantInfo;
import com.pelnenor.lang.reflect.NEventInfo;
import com.pelnenor.lang.reflect.NMethodInfo;
import com.pelnenor.lang.reflect.NObjectPartInfo;
import com.pelnenor.lang.reflect.NPropertyInfo;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.UUID;

public final class NType extends NObject {

	/**
	 * Each of the eight collections is created once per NType and keeps a reference to it. Every
	 * collection returns false from isCache, and each reaches native code through the index, count
	 * and bulk functions declared further down.
	 */
	private final DeclaredEnumConstantCollection declaredEnumConstants;
	private final DeclaredFieldCollection declaredFields;
	private final DeclaredConstantCollection declaredConstants;
	private final DeclaredConstructorCollection declaredConstructors;
	private final DeclaredMethodCollection declaredMethods;
	private final DeclaredPropertyCollection declaredProperties;
	private final DeclaredEventCollection declaredEvents;
	private final DeclaredPartCollection declaredParts;

	/**
	 * Package-private, so wrappers come from fromHandle, for example through the factory in the
	 * static initializer, which passes ownsHandle false. The collections are created only after
	 * super(...) has returned, so each receives a fully initialised NObject base.
	 */
	NType(HNObject handle, boolean ownsHandle) {
		super(handle, ownsHandle);

		declaredEnumConstants = new DeclaredEnumConstantCollection(this);
		declaredFields = new DeclaredFieldCollection(this);
		declaredConstants = new DeclaredConstantCollection(this);
		declaredConstructors = new DeclaredConstructorCollection(this);
		declaredMethods = new DeclaredMethodCollection(this);
		declaredProperties = new DeclaredPropertyCollection(this);
		declaredEvents = new DeclaredEventCollection(this);
		declaredParts = new DeclaredPartCollection(this);
	}

	/**
	 * Same as the two-argument form with an empty attribute set.
	 */
	public static Object createInstance(String namespaceTypeName) {
		return createInstance(namespaceTypeName, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * The native call creates the instance and hands back a value handle. That handle is wrapped
	 * in an NValue, converted to a plain Java object with NValue.toObject, and the NValue is then
	 * disposed. The name wrapper is disposed on every path, including when an argument check or
	 * the native call throws.
	 */
	public static Object createInstance(String namespaceTypeName, EnumSet<NAttribute> attributes) {
		NStringWrapper nNamespaceTypeName = new NStringWrapper(namespaceTypeName);
		try {
			// The null check is inside the try block, so the string wrapper created just above is
			// still disposed when it throws.
			if (attributes == null) {
				throw new NullPointerException("attributes");
			}
			HNObjectByReference phResultValue = new HNObjectByReference();
			// NTypes.getValue turns the attribute set into the int the native function expects.
			// NResult.check turns a failing status into an exception before the out-parameter is
			// read.
			NResult.check(NTypeCreateInstanceWithNameN(nNamespaceTypeName.getHandle(), NTypes.getValue(attributes), phResultValue));
			HNObject hResultValue = phResultValue.getValue();
			try {
				NValue resultValue = fromHandle(hResultValue, NValue.class);
				// Clearing the local after fromHandle moves ownership of the reference to
				// resultValue. From then on the finally's unref gets null, so it releases the raw
				// handle only when wrapping it failed.
				hResultValue = null;
				try {
					return NValue.toObject(resultValue);
				} finally {
					resultValue.dispose();
				}
			} finally {
				unref(hResultValue);
			}
		} finally {
			nNamespaceTypeName.dispose();
		}
	}

	/**
	 * Same as getType(name, false).
	 */
	public static NType getType(String namespaceTypeName) {
		return getType(namespaceTypeName, false);
	}

	/**
	 * The silent flag goes unchanged to the native lookup; the Java side adds no extra handling
	 * for a missing type. The result uses the same fromHandle overload with two true flags that
	 * every NType and NModule result in this class uses, and the clear-then-unref steps follow the
	 * ownership pattern described in createInstance.
	 */
	public static NType getType(String namespaceTypeName, boolean silent) {
		NStringWrapper nNamespaceTypeName = new NStringWrapper(namespaceTypeName);
		try {
			HNObjectByReference phResult = new HNObjectByReference();
			NResult.check(NTypeGetTypeWithNameN(nNamespaceTypeName.getHandle(), silent, phResult));
			HNObject hResult = phResult.getValue();
			try {
				NType result = fromHandle(hResult, true, true, NType.class);
				hResult = null;
				return result;
			} finally {
				unref(hResult);
			}
		} finally {
			nNamespaceTypeName.dispose();
		}
	}

	/**
	 * Two wrappers are nested so each is disposed in reverse order of creation, even if the inner
	 * one or the native call fails. The native function returns a new HNString. It is copied into
	 * a Java String before NTypes.free releases it in the finally, so the returned String is still
	 * valid after the free.
	 */
	public static String identifierToString(String declaringTypeName, String unqualifiedName) {
		NStringWrapper nDeclaringTypeName = new NStringWrapper(declaringTypeName);
		try {
			NStringWrapper nUnqualifiedName = new NStringWrapper(unqualifiedName);
			try {
				HNStringByReference phIdentifier = new HNStringByReference();
				NResult.check(NTypeIdentifierToStringN(nDeclaringTypeName.getHandle(), nUnqualifiedName.getHandle(), phIdentifier));
				HNString hIdentifier = phIdentifier.getValue();
				try {
					return NTypes.toString(hIdentifier);
				} finally {
					NTypes.free(hIdentifier);
				}
			} finally {
				nUnqualifiedName.dispose();
			}
		} finally {
			nDeclaringTypeName.dispose();
		}
	}

	/**
	 * Returns the NType that describes NType itself. It uses the same NTypeTypeOf call that the
	 * static initializer registers with NTypeMap.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phHandle = new HNObjectByReference();
		NResult.check(NTypeTypeOf(phHandle));
		HNObject hHandle = phHandle.getValue();
		try {
			NType result = fromHandle(hHandle, true, true, NType.class);
			hHandle = null;
			return result;
		} finally {
			unref(hHandle);
		}
	}

	/**
	 * Works in three stages: an optional shortcut to Object, a table for simple type codes, and
	 * then a lookup of the NTypeMap registration. The ARRAY attribute is applied last. Example: a
	 * UINT_32 type with attributes {NULLABLE} gets no SIGN_NEUTRAL, so it maps to Long.class;
	 * adding ARRAY gives Long[].class. A null type gives null, and a null attribute set means
	 * neither nullable, sign-neutral nor array.
	 */
	public static Class<?> toClass(NType type, EnumSet<NAttribute> attributes, boolean useObjectClass) {
		Class<?> cls = null;
		if (type != null) {
			if (useObjectClass) {
				// With useObjectClass, ARRAY and OBJECT codes map straight to Object.class, and
				// the later stages are skipped because cls is no longer null.
				switch (type.getTypeCode()) {
					case ARRAY:
					case OBJECT:
						cls = Object.class;
						break;
					default:
						break;
				}
			}
			// The table runs only for types NTypeMap reports as simple. Nullable types get the
			// boxed class and the rest get primitives, so with null attributes every numeric,
			// boolean or char code maps to a primitive. Codes this switch does not list leave cls
			// null and fall through to the registration lookup.
			if ((cls == null) && NTypeMap.isSimple(type)) {
				final boolean signNeutral = attributes != null && attributes.contains(NAttribute.SIGN_NEUTRAL);
				final boolean nullable = attributes != null && attributes.contains(NAttribute.NULLABLE);
				switch (type.getTypeCode()) {
					case BOOLEAN:
						if (nullable) {
							cls = Boolean.class;
						} else {
							cls = Boolean.TYPE;
						}
						break;
					// BYTE has a separate SBYTE counterpart. Without SIGN_NEUTRAL it is widened to
					// short so that 0..255 fits; for example 200 cannot be held in a Java byte,
					// which stops at 127. With SIGN_NEUTRAL the same 8-bit width is kept as byte.
					case BYTE:
						if (signNeutral) {
							if (nullable) {
								cls = Byte.class;
							} else {
								cls = Byte.TYPE;
							}
						} else {
							if (nullable) {
								cls = Short.class;
							} else {
								cls = Short.TYPE;
							}
						}
						break;
					// DATE_TIME, COMPLEX, GUID, POINTER, RATIONAL, URATIONAL, STRING and the two
					// size codes always map to reference classes, so NULLABLE does not affect
					// them.
					case DATE_TIME:
						cls = Date.class;
						break;
					case DOUBLE:
						if (nullable) cls = Double.class;
						else cls = Double.TYPE;
						break;
					case COMPLEX:
						cls = NComplex.class;
						break;
					case GUID:
						cls = UUID.class;
						break;
					case INT_16:
						if (nullable) cls = Short.class;
						else cls = Short.TYPE;
						break;
					case INT_32:
						if (nullable) cls = Integer.class;
						else cls = Integer.TYPE;
						break;
					case INT_64:
						if (nullable) cls = Long.class;
						else cls = Long.TYPE;
						break;
					// TIME_SPAN is carried as a 64-bit long, the same as INT_64.
					case TIME_SPAN:
						if (nullable) cls = Long.class;
						else cls = Long.TYPE;
						break;
					case POINTER:
						cls = Pointer.class;
						break;
					case RATIONAL:
					case URATIONAL:
						cls = NRational.class;
						break;
					case SBYTE:
						if (nullable) cls = Byte.class;
						else cls = Byte.TYPE;
						break;
					case STRING:
						cls = String.class;
						break;
					case SINGLE:
						if (nullable) cls = Float.class;
						else cls = Float.TYPE;
						break;
					// RESULT maps to int, the same width as the status codes returned by the
					// native functions in this class.
					case RESULT:
						if (nullable) cls = Integer.class;
						else cls = Integer.TYPE;
						break;
					case SIZE_TYPE:
					case SSIZE_TYPE:
						cls = NativeSize.class;
						break;
					case ACHAR:
					// ACHAR and WCHAR both map to Java char, whatever the native character width.
					case WCHAR:
						if (nullable) cls = Character.class;
						else cls = Character.TYPE;
						break;
					// UINT_16 and UINT_32 follow the same rule as BYTE: widened to int and to long
					// unless SIGN_NEUTRAL keeps the native width as short and int.
					case UINT_16:
						if (signNeutral) {
							if (nullable) {
								cls = Short.class;
							} else {
								cls = Short.TYPE;
							}
						} else {
							if (nullable) {
								cls = Integer.class;
							} else {
								cls = Integer.TYPE;
							}
						}
						break;
					case UINT_32:
						if (signNeutral) {
							if (nullable) {
								cls = Integer.class;
							} else {
								cls = Integer.TYPE;
							}
						} else {
							if (nullable) {
								cls = Long.class;
							} else {
								cls = Long.TYPE;
							}
						}
						break;
					// UINT_64 stays long whether or not SIGN_NEUTRAL is set, because Java has no
					// wider primitive.
					case UINT_64:
						if (nullable) {
							cls = Long.class;
						} else {
							cls = Long.TYPE;
						}
						break;
				}

			}
			// Used when neither earlier stage produced a class. The registration is looked up by
			// the raw pointer of this type's handle. If nothing is registered, the result is
			// Object only when useObjectClass is set, and null otherwise.
			if (cls == null) {
				NTypeReg reg = NTypeMap.get(type.getHandle().getPointer(), null);
				if (reg != null) {
					cls = reg.getCls();
				} else {
					if (useObjectClass) cls = Object.class;
				}
			}
		}
		// Array.newInstance with length 0 is used only to obtain the array class; for example
		// Integer.TYPE becomes int[].class. A null cls skips this step, so an unknown type with
		// ARRAY still returns null.
		if (cls != null && attributes != null && attributes.contains(NAttribute.ARRAY)) cls = Array.newInstance(cls, 0).getClass();
		return cls;
	}

	/**
	 * Maps the other way, from a Java class to a native type. Checks happen in order: the Object
	 * special case, the simple-class table, then the NTypeMap registration. A null class returns
	 * null straight away.
	 */
	public static NType toNativeType(Class<?> cls, EnumSet<NAttribute> attributes, boolean useNValueType) {
		NType type = null;
		if (cls == null) {
			return null;
		}
		// When useNValueType is set, Object.class maps to the generic NValue native type.
		if (useNValueType && (cls == Object.class)) {
			if (cls.isArray()) {
				type = NArray.nativeTypeOf();
			} else {
				type = NValue.nativeTypeOf();
			}
		} else if (NTypeMap.isSimple(cls)) {
			// Each primitive and its boxed class map to the same signed native type, and no
			// unsigned type is chosen here. For example, both long and Long become the Int64 type,
			// so a round trip through toClass for UINT_32 with {NULLABLE} (Long.class) comes back
			// as Int64. NativeSize maps to the signed size type.
			if ((cls == Byte.TYPE) || (cls == Byte.class)) {
				type = NTypes.nInt8NativeTypeOf();
			} else if ((cls == Short.TYPE) || (cls == Short.class)) {
				type = NTypes.nInt16NativeTypeOf();
			} else if ((cls == Integer.TYPE) || (cls == Integer.class)) {
				type = NTypes.nInt32NativeTypeOf();
			} else if ((cls == Long.TYPE) || (cls == Long.class)) {
				type = NTypes.nInt64NativeTypeOf();
			} else if ((cls == Float.TYPE) || (cls == Float.class)) {
				type = NTypes.nSingleNativeTypeOf();
			} else if ((cls == Double.TYPE) || (cls == Double.class)) {
				type = NTypes.nDoubleNativeTypeOf();
			} else if ((cls == Boolean.TYPE) || (cls == Boolean.class)) {
				type = NTypes.nBooleanNativeTypeOf();
			} else if ((cls == Character.TYPE) || (cls == Character.class)) {
				type = NTypes.nCharNativeTypeOf();
			} else if (cls == String.class) {
				type = NTypes.nStringNativeTypeOf();
			} else if (cls == NativeSize.class) {
				type = NTypes.nSSizeTypeNativeTypeOf();
			} else if (cls == Pointer.class) {
				type = NTypes.nPointerNativeTypeOf();
			} else if (cls == Date.class) {
				type = NTypes.nDateTimeNativeTypeOf();
			} else if (cls == UUID.class) {
				type = NTypes.nGuidNativeTypeOf();
			} else if (cls == NRational.class) {
				type = NRational.nativeTypeOf();
			} else if (cls == NComplex.class) {
				type = NComplex.nativeTypeOf();
			}
		}
		// Classes outside the table need an NTypeMap registration, which supplies the stored type
		// handle. An unregistered class gives the NValue type only when useNValueType is set, and
		// null otherwise.
		if (type == null) {
			NTypeReg reg = NTypeMap.get(cls);
			if (reg == null) {
				if (useNValueType) type = NValue.nativeTypeOf();
			} else {
				type = fromHandle(reg.getTypeHandle(), false, true, NType.class);
			}
		}
		return type;
	}

	/**
	 * Registers the value listener of this NType with the source object.
	 * 
	 * @param source The object to add an event listener to.
	 * @param eventName The String containing the name of the event to listen for.
	 * @param eventListener The event listener. Must not be <code>null</code>.
	 */
	public void addEventListener(NObject source, String eventName, EventListener eventListener) {
		// The listener is wrapped in a temporary NValue bound to source. Its handle is passed to
		// the native call, and the wrapper is disposed in the finally whether or not the call
		// succeeds. The name wrapper is disposed last.
		NStringWrapper nEventName = new NStringWrapper(eventName);
		try {
			NValue nEventListener = NValue.fromListener(eventListener, source);
			try {
				NResult.check(NTypeAddEventHandlerN(getHandle(), toHandle(source), nEventName.getHandle(), toHandle(nEventListener)));
			} finally {
				nEventListener.dispose();
			}
		} finally {
			nEventName.dispose();
		}
	}

	/**
	 * Captures to the propertyBag the current values of the properties or fields of the given object that are of the NType of the propertyBag.
	 * 
	 * @param obj The object to capture values. Can be <code>null</code>.
	 * @param propertyBag The propertyBag to capture. Must not be <code>null</code>.
	 */
	public void capturePropertyValues(NObject obj, NPropertyBag propertyBag) {
		// Only propertyBag is checked here. obj may be null and goes through toHandle before the
		// native call, which fills the bag.
		if (propertyBag == null) {
			throw new NullPointerException("properties");
		}
		NResult.check(NTypeCapturePropertyValues(getHandle(), toHandle(obj), propertyBag.getHandle()));
	}

	/**
	 * Both objects are required and are checked before any native call. Going by the native
	 * parameter names, values flow from srcObj into dstObj.
	 */
	public void copyPropertyValues(NObject dstObj, NObject srcObj) {
		if (dstObj == null) {
			throw new NullPointerException("dstObject");
		}
		if (srcObj == null) {
			throw new NullPointerException("srcObject");
		}
		NResult.check(NTypeCopyPropertyValues(getHandle(), dstObj.getHandle(), srcObj.getHandle()));
	}

	/**
	 * Same as createInstance with an empty attribute set.
	 */
	public Object createInstance() {
		return createInstance(EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Works like the static createInstance by name, but uses this type's handle. The null check
	 * comes before any native work, so there is nothing to clean up when it throws.
	 */
	public Object createInstance(EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference phResultValue = new HNObjectByReference();
		NResult.check(NTypeCreateInstance(getHandle(), NTypes.getValue(attributes), phResultValue));
		HNObject hResultValue = phResultValue.getValue();
		try {
			NValue resultValue = fromHandle(hResultValue, NValue.class);
			hResultValue = null;
			try {
				return NValue.toObject(resultValue);
			} finally {
				resultValue.dispose();
			}
		} finally {
			unref(hResultValue);
		}
	}

	/**
	 * equals and hashCode both delegate unchanged to NObject, so the pair stays consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	/**
	 * The native call returns the attributes as one int, and NAttribute.getSet unpacks it into an
	 * EnumSet.
	 */
	public EnumSet<NAttribute> getAttributes() {
		IntByReference pValue = new IntByReference();
		NResult.check(NTypeGetAttributes(getHandle(), pValue));
		return NAttribute.getSet(pValue.getValue());
	}

	/**
	 * Returns a newly wrapped NType. The local is cleared once fromHandle succeeds, so the
	 * finally's unref frees the reference only if wrapping failed. getEnumAlternative,
	 * getOwnerType, getRootType, getUseInsteadType and getModule repeat this exact sequence with
	 * their own native function.
	 */
	public NType getBaseType() {
		HNObjectByReference phBaseType = new HNObjectByReference();
		NResult.check(NTypeGetBaseType(getHandle(), phBaseType));
		HNObject hBaseType = phBaseType.getValue();
		try {
			NType result = fromHandle(hBaseType, true, true, NType.class);
			hBaseType = null;
			return result;
		} finally {
			unref(hBaseType);
		}
	}

	/**
	 * Looks up a single constant by name. Member-info results use the fromHandle overload with
	 * only a class argument, unlike NType results. The handle is released only if wrapping fails,
	 * and the name wrapper is always disposed.
	 */
	public NConstantInfo getDeclaredConstant(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			HNObjectByReference phConstantInfo = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredConstantWithNameN(getHandle(), nName.getHandle(), phConstantInfo));
			HNObject hConstantInfo = phConstantInfo.getValue();
			try {
				NConstantInfo result = fromHandle(hConstantInfo, NConstantInfo.class);
				hConstantInfo = null;
				return result;
			} finally {
				unref(hConstantInfo);
			}
		} finally {
			nName.dispose();
		}
	}

	/**
	 * The collection getters return the views built in the constructor, so repeated calls return
	 * the same object.
	 */
	public DeclaredConstantCollection getDeclaredConstants() {
		return declaredConstants;
	}

	public DeclaredConstructorCollection getDeclaredConstructors() {
		return declaredConstructors;
	}

	/**
	 * Same name-lookup sequence as getDeclaredConstant, using the enum-constant native function.
	 */
	public NEnumConstantInfo getDeclaredEnumConstant(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			HNObjectByReference phEnumConstantInfo = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredEnumConstantWithNameN(getHandle(), nName.getHandle(), phEnumConstantInfo));
			HNObject hEnumConstantInfo = phEnumConstantInfo.getValue();
			try {
				NEnumConstantInfo result = fromHandle(hEnumConstantInfo, NEnumConstantInfo.class);
				hEnumConstantInfo = null;
				return result;
			} finally {
				unref(hEnumConstantInfo);
			}
		} finally {
			nName.dispose();
		}
	}

	public DeclaredEnumConstantCollection getDeclaredEnumConstants() {
		return declaredEnumConstants;
	}

	/**
	 * Same name-lookup sequence, returning event metadata.
	 */
	public NEventInfo getDeclaredEvent(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			HNObjectByReference phEventInfo = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredEventWithNameN(getHandle(), nName.getHandle(), phEventInfo));
			HNObject hEventInfo = phEventInfo.getValue();
			try {
				NEventInfo result = fromHandle(hEventInfo, NEventInfo.class);
				hEventInfo = null;
				return result;
			} finally {
				unref(hEventInfo);
			}
		} finally {
			nName.dispose();
		}
	}

	public DeclaredEventCollection getDeclaredEvents() {
		return declaredEvents;
	}

	/**
	 * Fields come back as NPropertyInfo, the same type getDeclaredProperty returns; only the
	 * native function differs.
	 */
	public NPropertyInfo getDeclaredField(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			HNObjectByReference phPropertyInfo = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredFieldWithNameN(getHandle(), nName.getHandle(), phPropertyInfo));
			HNObject hPropertyInfo = phPropertyInfo.getValue();
			try {
				NPropertyInfo result = fromHandle(hPropertyInfo, NPropertyInfo.class);
				hPropertyInfo = null;
				return result;
			} finally {
				unref(hPropertyInfo);
			}
		} finally {
			nName.dispose();
		}
	}

	public DeclaredFieldCollection getDeclaredFields() {
		return declaredFields;
	}

	/**
	 * Returns one method by name. The overload that takes a String and returns an array returns
	 * every method with that name.
	 */
	public NMethodInfo getDeclaredMethod(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			HNObjectByReference phMethodInfo = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredMethodWithNameN(getHandle(), nName.getHandle(), phMethodInfo));
			HNObject hMethodInfo = phMethodInfo.getValue();
			try {
				NMethodInfo result = fromHandle(hMethodInfo, NMethodInfo.class);
				hMethodInfo = null;
				return result;
			} finally {
				unref(hMethodInfo);
			}
		} finally {
			nName.dispose();
		}
	}

	public DeclaredMethodCollection getDeclaredMethods() {
		return declaredMethods;
	}

	/**
	 * The native call returns a pointer to a block of handles and a count. NObjectArray takes them
	 * over, after which pHandles and count are reset to null and 0, so the finally's unrefArray
	 * releases the handles only if building the array failed. getObjectArray produces the Java
	 * array and the NObjectArray is then disposed. The cast relies on NObjectArray building its
	 * array with the NMethodInfo class it was given.
	 */
	public NMethodInfo[] getDeclaredMethods(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			PointerByReference ppHandles = new PointerByReference();
			IntByReference pCount = new IntByReference();
			NResult.check(NTypeGetDeclaredMethodsWithNameN(getHandle(), nName.getHandle(), ppHandles, pCount));
			Pointer pHandles = ppHandles.getValue();
			int count = pCount.getValue();
			try {
				final NObjectArray<NMethodInfo> array = new NObjectArray<>(NMethodInfo.class, pHandles, count);
				pHandles = null;
				count = 0;
				try {
					return (NMethodInfo[]) array.getObjectArray();
				} finally {
					array.dispose();
				}
			} finally {
				unrefArray(pHandles, count);
			}
		} finally {
			nName.dispose();
		}
	}

	/**
	 * Same name-lookup sequence, returning part metadata.
	 */
	public NObjectPartInfo getDeclaredPart(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			HNObjectByReference phObjectPartInfo = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredPartWithNameN(getHandle(), nName.getHandle(), phObjectPartInfo));
			HNObject hObjectPartInfo = phObjectPartInfo.getValue();
			try {
				NObjectPartInfo result = fromHandle(hObjectPartInfo, NObjectPartInfo.class);
				hObjectPartInfo = null;
				return result;
			} finally {
				unref(hObjectPartInfo);
			}
		} finally {
			nName.dispose();
		}
	}

	public DeclaredPartCollection getDeclaredParts() {
		return declaredParts;
	}

	public DeclaredPropertyCollection getDeclaredProperties() {
		return declaredProperties;
	}

	/**
	 * Same name-lookup sequence as getDeclaredField, but uses the property native function.
	 */
	public NPropertyInfo getDeclaredProperty(String name) {
		NStringWrapper nName = new NStringWrapper(name);
		try {
			HNObjectByReference phPropertyInfo = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredPropertyWithNameN(getHandle(), nName.getHandle(), phPropertyInfo));
			HNObject hPropertyInfo = phPropertyInfo.getValue();
			try {
				NPropertyInfo result = fromHandle(hPropertyInfo, NPropertyInfo.class);
				hPropertyInfo = null;
				return result;
			} finally {
				unref(hPropertyInfo);
			}
		} finally {
			nName.dispose();
		}
	}

	public NType getEnumAlternative() {
		HNObjectByReference phHandle = new HNObjectByReference();
		NResult.check(NTypeGetEnumAlternative(getHandle(), phHandle));
		HNObject hHandle = phHandle.getValue();
		try {
			NType result = fromHandle(hHandle, true, true, NType.class);
			hHandle = null;
			return result;
		} finally {
			unref(hHandle);
		}
	}

	public NModule getModule() {
		HNObjectByReference phModule = new HNObjectByReference();
		NResult.check(NTypeGetModule(getHandle(), phModule));
		HNObject hModule = phModule.getValue();
		try {
			NModule result = fromHandle(hModule, true, true, NModule.class);
			hModule = null;
			return result;
		} finally {
			unref(hModule);
		}
	}

	/**
	 * The native function returns a new HNString. It is converted to a Java String before
	 * NTypes.free releases it in the finally, so the returned value is unaffected by the free.
	 */
	public String getName() {
		HNStringByReference phResult = new HNStringByReference();
		NResult.check(NTypeGetNameN(getHandle(), phResult));
		try {
			return NTypes.toString(phResult.getValue());
		} finally {
			NTypes.free(phResult.getValue());
		}
	}

	public NType getOwnerType() {
		HNObjectByReference phOwnerType = new HNObjectByReference();
		NResult.check(NTypeGetOwnerType(getHandle(), phOwnerType));
		HNObject hOwnerType = phOwnerType.getValue();
		try {
			NType result = fromHandle(hOwnerType, true, true, NType.class);
			hOwnerType = null;
			return result;
		} finally {
			unref(hOwnerType);
		}
	}

	/**
	 * obj may be null and goes through toHandle. The value comes back as a handle, is wrapped in
	 * an NValue, converted with NValue.toObject and then disposed. The null check before dispose
	 * allows for fromHandle yielding no NValue.
	 */
	public Object getPropertyValue(NObject obj, String propertyName) {
		NStringWrapper nPropertyName = new NStringWrapper(propertyName);
		try {
			HNObjectByReference phResultValue = new HNObjectByReference();
			NResult.check(NTypeGetPropertyValueN(getHandle(), toHandle(obj), nPropertyName.getHandle(), phResultValue));
			HNObject hResultValue = phResultValue.getValue();
			try {
				NValue resultValue = fromHandle(hResultValue, NValue.class);
				hResultValue = null;
				try {
					return NValue.toObject(resultValue);
				} finally {
					if (resultValue != null) {
						resultValue.dispose();
					}
				}
			} finally {
				unref(hResultValue);
			}
		} finally {
			nPropertyName.dispose();
		}
	}

	@SuppressWarnings("unchecked")
	public <E> E getPropertyValue(NObject obj, String propertyName, Class<E> cls) {
		NStringWrapper nPropertyName = new NStringWrapper(propertyName);
		try {
			HNObjectByReference phResultValue = new HNObjectByReference();
			NResult.check(NTypeGetPropertyValueN(getHandle(), toHandle(obj), nPropertyName.getHandle(), phResultValue));
			HNObject hResultValue = phResultValue.getValue();
			try {
				NValue resultValue = fromHandle(hResultValue, NValue.class);
				hResultValue = null;
				try {
					return resultValue == null ? null : (E) resultValue.toClass(cls);
				} finally {
					if (resultValue != null) {
						resultValue.dispose();
					}
				}
			} finally {
				unref(hResultValue);
			}
		} finally {
			nPropertyName.dispose();
		}
	}

	public NType getRootType() {
		HNObjectByReference phRootType = new HNObjectByReference();
		NResult.check(NTypeGetRootType(getHandle(), phRootType));
		HNObject hRootType = phRootType.getValue();
		try {
			NType result = fromHandle(hRootType, true, true, NType.class);
			hRootType = null;
			return result;
		} finally {
			unref(hRootType);
		}
	}

	/**
	 * getRootTypeCode and getTypeCode both read an int code and map it with NTypeCode.get. toClass
	 * switches on getTypeCode.
	 */
	public NTypeCode getRootTypeCode() {
		IntByReference pValue = new IntByReference();
		NResult.check(NTypeGetRootTypeCode(getHandle(), pValue));
		return NTypeCode.get(pValue.getValue());
	}

	public NTypeCode getTypeCode() {
		IntByReference pTypeCode = new IntByReference();
		NResult.check(NTypeGetTypeCode(getHandle(), pTypeCode));
		return NTypeCode.get(pTypeCode.getValue());
	}

	public NType getUseInsteadType() {
		HNObjectByReference phUseInsteadType = new HNObjectByReference();
		NResult.check(NTypeGetUseInsteadType(getHandle(), phUseInsteadType));
		HNObject hUseInsteadType = phUseInsteadType.getValue();
		try {
			NType result = fromHandle(hUseInsteadType, true, true, NType.class);
			hUseInsteadType = null;
			return result;
		} finally {
			unref(hUseInsteadType);
		}
	}

	/**
	 * The native size is read as a NativeSize and narrowed to int with intValue.
	 */
	public int getValueSize() {
		NativeSizeByReference pValueSize = new NativeSizeByReference();
		NResult.check(NTypeGetValueSize(getHandle(), pValueSize));
		return pValueSize.getValue().intValue();
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * parameters is checked before the method-name wrapper is created, so a null bag throws with
	 * nothing to dispose. obj may be null and goes through toHandle. The result follows the same
	 * NValue wrap, convert and dispose sequence as getPropertyValue.
	 */
	public Object invokeMethod(NObject obj, String methodName, NPropertyBag parameters) {
		if (parameters == null) {
			throw new NullPointerException("parameters");
		}
		NStringWrapper nMethodName = new NStringWrapper(methodName);
		try {
			HNObjectByReference phResultValue = new HNObjectByReference();
			NResult.check(NTypeInvokeMethodWithPropertyBagN(getHandle(), toHandle(obj), nMethodName.getHandle(), parameters.getHandle(), phResultValue));
			HNObject hResultValue = phResultValue.getValue();
			try {
				NValue resultValue = fromHandle(hResultValue, NValue.class);
				hResultValue = null;
				try {
					return NValue.toObject(resultValue);
				} finally {
					if (resultValue != null) {
						resultValue.dispose();
					}
				}
			} finally {
				unref(hResultValue);
			}
		} finally {
			nMethodName.dispose();
		}
	}

	/**
	 * The arguments are passed as one string. Both string wrappers are nested so each is disposed
	 * in reverse order whatever the native call does.
	 */
	public Object invokeMethod(NObject obj, String methodName, String parameterString) {
		NStringWrapper nMethodName = new NStringWrapper(methodName);
		try {
			NStringWrapper nParameterString = new NStringWrapper(parameterString);
			try {
				HNObjectByReference phResultValue = new HNObjectByReference();
				NResult.check(NTypeInvokeMethodWithStringN(getHandle(), toHandle(obj), nMethodName.getHandle(), nParameterString.getHandle(), phResultValue));
				HNObject hResultValue = phResultValue.getValue();
				try {
					NValue resultValue = fromHandle(hResultValue, NValue.class);
					hResultValue = null;
					try {
						return NValue.toObject(resultValue);
					} finally {
						if (resultValue != null) {
							resultValue.dispose();
						}
					}
				} finally {
					unref(hResultValue);
				}
			} finally {
				nParameterString.dispose();
			}
		} finally {
			nMethodName.dispose();
		}
	}

	/**
	 * ObjectArray marshals parameterValues for the native call, and its own length() is passed as
	 * the count so the two always agree. It is disposed after the call, before the method-name
	 * wrapper.
	 */
	public Object invokeMethod(NObject obj, String methodName, Object[] parameterValues) {
		NStringWrapper nMethodName = new NStringWrapper(methodName);
		try {
			ObjectArray objectArray = new ObjectArray(parameterValues);
			try {
				HNObjectByReference phResultValue = new HNObjectByReference();
				NResult.check(NTypeInvokeMethodN(getHandle(), toHandle(obj), nMethodName.getHandle(), objectArray, objectArray.length(), phResultValue));
				HNObject hResultValue = phResultValue.getValue();
				try {
					NValue resultValue = fromHandle(hResultValue, NValue.class);
					hResultValue = null;
					try {
						return NValue.toObject(resultValue);
					} finally {
						if (resultValue != null) {
							resultValue.dispose();
						}
					}
				} finally {
					unref(hResultValue);
				}
			} finally {
				objectArray.dispose();
			}
		} finally {
			nMethodName.dispose();
		}
	}

	public boolean isAbstract() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsAbstract(getHandle(), pValue));
		return pValue.getValue();
	}

	/**
	 * type is dereferenced for its handle before the native call, so a null argument throws
	 * NullPointerException on the Java side. isSubclassOf works the same way.
	 */
	public boolean isAssignableFrom(NType type) {
		BooleanByReference pIsAssignableFrom = new BooleanByReference();
		NResult.check(NTypeIsAssignableFrom(getHandle(), type.getHandle(), pIsAssignableFrom));
		return pIsAssignableFrom.getValue();
	}

	public boolean isBasic() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsBasic(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isCallback() {
		BooleanByReference pIsCallback = new BooleanByReference();
		NResult.check(NTypeIsCallback(getHandle(), pIsCallback));
		return pIsCallback.getValue();
	}

	public boolean isCloneable() {
		BooleanByReference pIsCloneable = new BooleanByReference();
		NResult.check(NTypeIsCloneable(getHandle(), pIsCloneable));
		return pIsCloneable.getValue();
	}

	public boolean isComparable() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsComparable(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isDeprecared() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsDeprecated(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isDisposable() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsDisposable(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isEnum() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsEnum(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isEquatable() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsEquatable(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isFlagsEnum() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsFlagsEnum(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isHandle() {
		BooleanByReference pIsCloneable = new BooleanByReference();
		NResult.check(NTypeIsHandle(getHandle(), pIsCloneable));
		return pIsCloneable.getValue();
	}

	/**
	 * A null handle, or a handle whose pointer is null, is rejected before the native call.
	 */
	public boolean isInstanceOfType(HNObject hValue) {
		if ((hValue == null) || (hValue.getPointer() == null)) {
			throw new NullPointerException("hObject");
		}
		BooleanByReference pIsInstanceOfType = new BooleanByReference();
		NResult.check(NTypeIsInstanceOfType(getHandle(), hValue, pIsInstanceOfType));
		return pIsInstanceOfType.getValue();
	}

	/**
	 * Throws IllegalArgumentException for a null object, then delegates to the handle overload,
	 * which applies its own pointer check.
	 */
	public boolean isInstanceOfType(NObject value) {
		if (value == null) {
			throw new IllegalArgumentException("object is null");
		}
		return isInstanceOfType(value.getHandle());
	}

	public boolean isMemorySerializable() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsMemorySerializable(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isObject() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsObject(getHandle(), pValue));
		return pValue.getValue();
	}

	/**
	 * Returns the result of NTypeHasOwnerType. getOwnerType fetches that owner.
	 */
	public boolean isOwnerType() {
		BooleanByReference phasOwnerType = new BooleanByReference();
		NResult.check(NTypeHasOwnerType(getHandle(), phasOwnerType));
		return phasOwnerType.getValue();
	}

	public boolean isParsable() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsParsable(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isPrimitive() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsPrimitive(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isPublic() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsPublic(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isSealed() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsSealed(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isSerializable() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsSerializable(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isSignNeutral() {
		BooleanByReference pIsCloneable = new BooleanByReference();
		NResult.check(NTypeIsSignNeutral(getHandle(), pIsCloneable));
		return pIsCloneable.getValue();
	}

	public boolean isStatic() {
		BooleanByReference pIsStatic = new BooleanByReference();
		NResult.check(NTypeIsStatic(getHandle(), pIsStatic));
		return pIsStatic.getValue();
	}

	public boolean isStruct() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(NTypeIsStruct(getHandle(), pValue));
		return pValue.getValue();
	}

	public boolean isSubclassOf(NType type) {
		BooleanByReference pIsSubclassOf = new BooleanByReference();
		NResult.check(NTypeIsSubclassOf(getHandle(), type.getHandle(), pIsSubclassOf));
		return pIsSubclassOf.getValue();
	}

	/**
	 * Removes the value listener of this NType with the source object.
	 * 
	 * @param source The object to remove an event listener from.
	 * @param eventName The String containing the name of the event.
	 * @param eventListener The event listener previously added to the NType.
	 */
	public void removeEventListener(NObject source, String eventName, EventListener eventListener) {
		// Builds a new NValue from the same listener and source, passes it to the native remove
		// call, and disposes it afterwards, mirroring addEventListener.
		NStringWrapper nEventName = new NStringWrapper(eventName);
		try {
			NValue nEventListener = NValue.fromListener(eventListener, source);
			try {
				NResult.check(NTypeRemoveEventHandlerN(getHandle(), toHandle(source), nEventName.getHandle(), toHandle(nEventListener)));
			} finally {
				nEventListener.dispose();
			}
		} finally {
			nEventName.dispose();
		}
	}

	/**
	 * Resets resettable propertis ov given object implementing the NType.
	 * 
	 * @param obj The object to reset. Must not be <code>null</code>. Must implement the NType.
	 */
	public void reset(NObject obj) {
		// obj must be non-null, and its handle is passed directly rather than through toHandle.
		if (obj == null) {
			throw new NullPointerException("obj");
		}
		NResult.check(NTypeReset(getHandle(), obj.getHandle()));
	}

	/**
	 * Resets the given property to its default value for the given object or resets the property value of a component part.
	 * 
	 * @param obj The object that has the specified property or has a component part that has the specified property.
	 * @param propertyName The String that contains the name of a property or a component part and a property separated with '.' or '\' character.
	 */
	public void resetPropertyValue(NObject obj, String propertyName) {
		// obj may be null and goes through toHandle. Only the name wrapper needs cleanup.
		NStringWrapper nPropertyName = new NStringWrapper(propertyName);
		try {
			NResult.check(NTypeResetPropertyValueN(getHandle(), toHandle(obj), nPropertyName.getHandle()));
		} finally {
			nPropertyName.dispose();
		}
	}

	/**
	 * Sets the value of the specified property for the given object or the value of a property in a component part.
	 * 
	 * @param obj The object to set the specified property value. Can be <code>null</code> for static properties.
	 * @param propertyName The String that contains the name of a property or a component part and a property separated with '.' or '\' character.
	 * @param targetClass The class of the property value.
	 * @param propertyValue The value to give the specified property. Can be <code>null</code>.
	 */
	public <E> void setPropertyValue(NObject obj, String propertyName, Class<E> targetClass, E propertyValue) {
		// NValue.fromClass picks the conversion from targetClass, while the overload below goes by
		// NValue.fromObject. The null check in the finally allows for a conversion that yields no
		// NValue, in which case toHandle receives null.
		NStringWrapper nPropertyName = new NStringWrapper(propertyName);
		try {
			NValue nPropertyValue = NValue.fromClass(targetClass, propertyValue);
			try {
				NResult.check(NTypeSetPropertyValueN(getHandle(), toHandle(obj), nPropertyName.getHandle(), toHandle(nPropertyValue)));
			} finally {
				if (nPropertyValue != null) {
					nPropertyValue.dispose();
				}
			}
		} finally {
			nPropertyName.dispose();
		}
	}

	/**
	 * Sets the value of the specified property for the given object or the value of a property in a component part.
	 * 
	 * @param obj The object to set the specified property value. Can be <code>null</code> for static properties.
	 * @param propertyName The String that contains the name of a property or a component part and a property separated with '.' or '\' character.
	 * @param propertyValue The {@link Object} to give the specified property. Can be <code>null</code>.
	 */
	public void setPropertyValue(NObject obj, String propertyName, Object propertyValue) {
		NStringWrapper nPropertyName = new NStringWrapper(propertyName);
		try {
			// The conversion goes by the value itself through NValue.fromObject. The rest matches
			// the typed overload.
			NValue nPropertyValue = NValue.fromObject(propertyValue);
			try {
				NResult.check(NTypeSetPropertyValueN(getHandle(), toHandle(obj), nPropertyName.getHandle(), toHandle(nPropertyValue)));
			} finally {
				if (nPropertyValue != null) {
					nPropertyValue.dispose();
				}
			}
		} finally {
			nPropertyName.dispose();
		}
	}

	/**
	 * Uses false, so ARRAY and OBJECT codes are not turned into Object and unregistered types give
	 * null.
	 */
	public Class<?> toClass() {
		return toClass(false);
	}

	public Class<?> toClass(boolean useNValueType) {
		// Passes null attributes, so simple numeric types come back as primitives, unsigned codes
		// are widened, and no array class is produced. The argument is used as toClass's
		// useObjectClass flag.
		return toClass(this, null, useNValueType);
	}

	static {
		// Native.register binds each private static native method below to the library named by
		// NCore.NATIVE_LIBRARY, matching by method name. It runs when the class initialises,
		// before any of those methods can be called. NTypeMap.add then records how to get this
		// type's native descriptor, the Java class, a factory for wrappers, and the trailing list
		// of classes.
		Native.register(NType.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phHandle) {
				return NTypeTypeOf(phHandle);
			}
		}, NType.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// The factory wraps handles with ownsHandle false.
				return new NType(handle, false);
			}
		}, NTypes.class, NTypeCode.class, NModule.class, NBuffer.class, NStream.class, NValue.class, NObjectPart.class);
	}

	/**
	 * Every native function returns an int status code, which callers pass to NResult.check.
	 * Handles written to HNObjectByReference out-parameters are references the Java caller must
	 * release or hand to a wrapper.
	 */
	private static native int NTypeCreateInstance(HNObject hType, int attributes, HNObjectByReference phResultValue);

	private static native int NTypeCreateInstanceWithNameN(HNString hNamespaceTypeName, int attributes, HNObjectByReference phResultValue);

	private static native int NTypeGetBaseType(HNObject hType, HNObjectByReference phBaseType);

	/**
	 * Each member kind has an index getter, a count and a bulk getter. These three back the
	 * matching collection class, and the WithNameN variant serves the by-name lookup.
	 */
	private static native int NTypeGetDeclaredConstant(HNObject hType, int index, HNObjectByReference phConstantInfo);

	private static native int NTypeGetDeclaredConstantCount(HNObject hType, IntByReference pCount);

	private static native int NTypeGetDeclaredConstantWithNameN(HNObject hType, HNString hName, HNObjectByReference phConstantInfo);

	private static native int NTypeGetDeclaredConstants(HNObject hType, PointerByReference ppArray, IntByReference pCount);

	private static native int NTypeGetDeclaredConstructor(HNObject hType, int index, HNObjectByReference phConstructorInfo);

	private static native int NTypeGetDeclaredConstructorCount(HNObject hType, IntByReference pCount);

	private static native int NTypeGetDeclaredConstructors(HNObject hType, PointerByReference ppArray, IntByReference pCount);

	private static native int NTypeGetDeclaredEnumConstant(HNObject hType, int index, HNObjectByReference phEnumConstantInfo);

	private static native int NTypeGetDeclaredEnumConstantCount(HNObject hType, IntByReference pCount);

	private static native int NTypeGetDeclaredEnumConstantWithNameN(HNObject hType, HNString hName, HNObjectByReference phEnumConstantInfo);

	private static native int NTypeGetDeclaredEnumConstants(HNObject hType, PointerByReference ppArray, IntByReference pCount);

	private static native int NTypeGetDeclaredEvent(HNObject hType, int index, HNObjectByReference phEventInfo);

	private static native int NTypeGetDeclaredEventCount(HNObject hType, IntByReference pCount);

	private static native int NTypeGetDeclaredEventWithNameN(HNObject hType, HNString hName, HNObjectByReference phEventInfo);

	private static native int NTypeGetDeclaredEvents(HNObject hType, PointerByReference ppArray, IntByReference pCount);

	private static native int NTypeGetDeclaredField(HNObject hType, int index, HNObjectByReference phPropertyInfo);

	private static native int NTypeGetDeclaredFieldCount(HNObject hType, IntByReference pCount);

	private static native int NTypeGetDeclaredFieldWithNameN(HNObject hType, HNString hName, HNObjectByReference phPropertyInfo);

	private static native int NTypeGetDeclaredFields(HNObject hType, PointerByReference ppArray, IntByReference pCount);

	private static native int NTypeGetDeclaredMethod(HNObject hType, int index, HNObjectByReference phMethodInfo);

	private static native int NTypeGetDeclaredMethodCount(HNObject hType, IntByReference pCount);

	private static native int NTypeGetDeclaredMethodWithNameN(HNObject hType, HNString hName, HNObjectByReference phMethodInfo);

	private static native int NTypeGetDeclaredMethods(HNObject hType, PointerByReference ppArray, IntByReference pCount);

	/**
	 * Returns an array pointer and a count, which getDeclaredMethods(String) hands to NObjectArray
	 * and, on failure, to unrefArray.
	 */
	private static native int NTypeGetDeclaredMethodsWithNameN(HNObject hType, HNString hName, PointerByReference ppArray, IntByReference pCount);

	private static native int NTypeGetDeclaredPart(HNObject hType, int index, HNObjectByReference phObjectPartInfo);

	private static native int NTypeGetDeclaredPartCount(HNObject hType, IntByReference pCount);

	private static native int NTypeGetDeclaredPartWithNameN(HNObject hType, HNString hName, HNObjectByReference phObjectPartInfo);

	private static native int NTypeGetDeclaredParts(HNObject hType, PointerByReference ppArray, IntByReference pCount);

	private static native int NTypeGetDeclaredProperties(HNObject hType, PointerByReference ppArray, IntByReference pCount);

	private static native int NTypeGetDeclaredProperty(HNObject hType, int index, HNObjectByReference phPropertyInfo);

	private static native int NTypeGetDeclaredPropertyCount(HNObject hType, IntByReference pCount);

	private static native int NTypeGetDeclaredPropertyWithNameN(HNObject hType, HNString hName, HNObjectByReference phPropertyInfo);

	private static native int NTypeGetEnumAlternative(HNObject hType, HNObjectByReference phHandle);

	private static native int NTypeGetModule(HNObject hType, HNObjectByReference phModule);

	/**
	 * Writes a new HNString that the caller frees with NTypes.free.
	 */
	private static native int NTypeGetNameN(HNObject hType, HNStringByReference phResult);

	private static native int NTypeGetOwnerType(HNObject hType, HNObjectByReference phOwnerType);

	private static native int NTypeGetPropertyValueN(HNObject hType, HNObject hObject, HNString hPropertyName, HNObjectByReference phResultValue);

	private static native int NTypeGetRootType(HNObject hType, HNObjectByReference phRootType);

	private static native int NTypeGetTypeCode(HNObject handle, IntByReference pTypeCode);

	/**
	 * The Java boolean silent is passed straight through by JNA.
	 */
	private static native int NTypeGetTypeWithNameN(HNString hNamespaceTypeName, boolean silent, HNObjectByReference phResult);

	private static native int NTypeGetUseInsteadType(HNObject hType, HNObjectByReference phUseInsteadType);

	private static native int NTypeIdentifierToStringN(HNString hDeclaringTypeName, HNString hUnqualifiedName, HNStringByReference phIdentifier);

	/**
	 * objectArray carries the marshalled arguments, and objectArrayLength must equal its element
	 * count; invokeMethod guarantees this by passing objectArray.length().
	 */
	private static native int NTypeInvokeMethodN(HNObject hType, HNObject hObject, HNString hMethodName, ObjectArray objectArray, int objectArrayLength, HNObjectByReference phResultValue);

	private static native int NTypeIsAbstract(HNObject hType, BooleanByReference pValue);

	private static native int NTypeIsAssignableFrom(HNObject hType1, HNObject hType2, BooleanByReference pIsAssignableFrom);

	private static native int NTypeIsBasic(HNObject hType, BooleanByReference pValue);

	private static native int NTypeIsCallback(HNObject hType, BooleanByReference pIsCallback);

	private static native int NTypeIsCloneable(HNObject hType, BooleanByReference pIsCloneable);

	private static native int NTypeIsComparable(HNObject handle, BooleanByReference pValue);

	private static native int NTypeIsDeprecated(HNObject handle, BooleanByReference pValue);

	private static native int NTypeIsDisposable(HNObject hType, BooleanByReference pValue);

	private static native int NTypeIsEnum(HNObject handle, BooleanByReference pValue);

	private static native int NTypeIsEquatable(HNObject handle, BooleanByReference pValue);

	private static native int NTypeIsFlagsEnum(HNObject hType, BooleanByReference pValue);

	private static native int NTypeIsHandle(HNObject hType, BooleanByReference pIsCloneable);

	private static native int NTypeIsInstanceOfType(HNObject hType, HNObject hValue, BooleanByReference pIsInstanceOfType);

	private static native int NTypeIsMemorySerializable(HNObject handle, BooleanByReference pValue);

	private static native int NTypeIsObject(HNObject handle, BooleanByReference pValue);

	private static native int NTypeIsParsable(HNObject hType, BooleanByReference pValue);

	private static native int NTypeIsPrimitive(HNObject hType, BooleanByReference pValue);

	private static native int NTypeIsPublic(HNObject handle, BooleanByReference pValue);

	private static native int NTypeIsSealed(HNObject handle, BooleanByReference pValue);

	private static native int NTypeIsSerializable(HNObject handle, BooleanByReference pValue);

	private static native int NTypeIsSignNeutral(HNObject hType, BooleanByReference pIsCloneable);

	private static native int NTypeIsStatic(HNObject handle, BooleanByReference phasOwnerType);

	private static native int NTypeIsStruct(HNObject hType, BooleanByReference pValue);

	private static native int NTypeIsSubclassOf(HNObject hType1, HNObject hType2, BooleanByReference pIsSubclassOf);

	private static native int NTypeGetAttributes(HNObject handle, IntByReference pValue);

	private static native int NTypeGetRootTypeCode(HNObject handle, IntByReference pValue);

	private static native int NTypeGetValueSize(HNObject hType, NativeSizeByReference pValueSize);

	private static native int NTypeHasOwnerType(HNObject handle, BooleanByReference phasOwnerType);

	private static native int NTypeInvokeMethodWithPropertyBagN(HNObject hType, HNObject hObject, HNString hMethodName, HNObject hParameters, HNObjectByReference phResultValue);

	private static native int NTypeInvokeMethodWithStringN(HNObject hType, HNObject hObject, HNString hMethodName, HNString hParameterString, HNObjectByReference phResultValue);

	private static native int NTypeTypeOf(HNObjectByReference phResult);

	private static native int NTypeAddEventHandlerN(HNObject hType, HNObject hObject, HNString hEventName, HNObject hEventListener);

	// ===========================================================
	// Native Functions
	// ===========================================================
	private static native int NTypeCapturePropertyValues(HNObject hType, HNObject hObject, HNObject hPropertyBag);

	private static native int NTypeCopyPropertyValues(HNObject hType, HNObject hDestObject, HNObject hSrcObject);

	private static native int NTypeRemoveEventHandlerN(HNObject hType, HNObject hObject, HNString hEventName, HNObject hEventListener);

	private static native int NTypeReset(HNObject hType, HNObject hObject);

	private static native int NTypeResetPropertyValueN(HNObject hType, HNObject hObject, HNString hPropertyName);

	private static native int NTypeSetPropertyValueN(HNObject hType, HNObject hObject, HNString hPropertyName, HNObject hPropertyValue);

	/**
	 * Read-only view of declared constants. Items come from the index and count functions, or in
	 * one bulk call through getAllOutNative. The change-notification hooks, the caller-filled bulk
	 * read and getObjectToCollection all throw UnsupportedOperationException. supportsGetAllOut
	 * returns true, matching getAllOutNative being the only bulk hook that does not throw.
	 */
	public static final class DeclaredConstantCollection extends NObjectReadOnlyCollection<NConstantInfo> {

		DeclaredConstantCollection(NType type) {
			// Passes the element class and the owning type; the type supplies the handle the
			// native hooks receive.
			super(NConstantInfo.class, type);
		}

		@Override
		protected int addCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject pHandle, com.pelnenor.jna.NObjectArray<NConstantInfo> objectArray, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject pHandle, PointerByReference ppArray, IntByReference pCount) {
			// Returns the whole set in one call as an array pointer plus a count.
			return NTypeGetDeclaredConstants(pHandle, ppArray, pCount);
		}

		@Override
		protected int getNative(HNObject pHandle, int index, HNObjectByReference phObject) {
			// index is passed to native unchanged; this method does no range check.
			return NTypeGetDeclaredConstant(pHandle, index, phObject);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected int removeCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject pHandle, IntByReference pCount) {
			return NTypeGetDeclaredConstantCount(pHandle, pCount);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Read-only view of constructors as NMethodInfo, the same element type as
	 * DeclaredMethodCollection, but backed by the constructor native functions. Its supported and
	 * unsupported hooks match DeclaredConstantCollection.
	 */
	public static final class DeclaredConstructorCollection extends NObjectReadOnlyCollection<NMethodInfo> {

		DeclaredConstructorCollection(NType type) {
			super(NMethodInfo.class, type);
		}

		@Override
		protected int addCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject pHandle, com.pelnenor.jna.NObjectArray<NMethodInfo> objectArray, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject pHandle, PointerByReference ppArray, IntByReference pCount) {
			// Returns all constructors in one call as an array pointer plus a count.
			return NTypeGetDeclaredConstructors(pHandle, ppArray, pCount);
		}

		@Override
		protected int getNative(HNObject pHandle, int index, HNObjectByReference phObject) {
			return NTypeGetDeclaredConstructor(pHandle, index, phObject);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected int removeCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject pHandle, IntByReference pCount) {
			return NTypeGetDeclaredConstructorCount(pHandle, pCount);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Read-only view of enum constants through the enum-constant index, count and bulk functions.
	 * The other hooks throw, as in DeclaredConstantCollection.
	 */
	public static final class DeclaredEnumConstantCollection extends NObjectReadOnlyCollection<NEnumConstantInfo> {

		DeclaredEnumConstantCollection(NType type) {
			super(NEnumConstantInfo.class, type);
		}

		@Override
		protected int addCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject pHandle, com.pelnenor.jna.NObjectArray<NEnumConstantInfo> objectArray, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject pHandle, PointerByReference ppArray, IntByReference pCount) {
			// Returns all enum constants in one call as an array pointer plus a count.
			return NTypeGetDeclaredEnumConstants(pHandle, ppArray, pCount);
		}

		@Override
		protected int getNative(HNObject pHandle, int index, HNObjectByReference phObject) {
			return NTypeGetDeclaredEnumConstant(pHandle, index, phObject);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected int removeCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject pHandle, IntByReference pCount) {
			return NTypeGetDeclaredEnumConstantCount(pHandle, pCount);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Read-only view of declared events. Only the bulk, index and count hooks reach native code;
	 * the rest throw.
	 */
	public static final class DeclaredEventCollection extends NObjectReadOnlyCollection<NEventInfo> {

		DeclaredEventCollection(NType type) {
			super(NEventInfo.class, type);
		}

		@Override
		protected int addCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject pHandle, com.pelnenor.jna.NObjectArray<NEventInfo> objectArray, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject pHandle, PointerByReference ppArray, IntByReference pCount) {
			// Returns all events in one call as an array pointer plus a count.
			return NTypeGetDeclaredEvents(pHandle, ppArray, pCount);
		}

		@Override
		protected int getNative(HNObject pHandle, int index, HNObjectByReference phObject) {
			return NTypeGetDeclaredEvent(pHandle, index, phObject);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected int removeCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject pHandle, IntByReference pCount) {
			return NTypeGetDeclaredEventCount(pHandle, pCount);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Read-only view of fields as NPropertyInfo, the same element type as
	 * DeclaredPropertyCollection but backed by the field native functions. The other hooks throw,
	 * as in the other collections.
	 */
	public static final class DeclaredFieldCollection extends NObjectReadOnlyCollection<NPropertyInfo> {

		DeclaredFieldCollection(NType type) {
			super(NPropertyInfo.class, type);
		}

		@Override
		protected int addCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject pHandle, com.pelnenor.jna.NObjectArray<NPropertyInfo> objectArray, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject pHandle, PointerByReference ppArray, IntByReference pCount) {
			// Returns all fields in one call as an array pointer plus a count.
			return NTypeGetDeclaredFields(pHandle, ppArray, pCount);
		}

		@Override
		protected int getNative(HNObject pHandle, int index, HNObjectByReference phObject) {
			return NTypeGetDeclaredField(pHandle, index, phObject);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected int removeCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject pHandle, IntByReference pCount) {
			return NTypeGetDeclaredFieldCount(pHandle, pCount);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Read-only view of every declared method, overloads included, backed by the method index,
	 * count and bulk functions. The other hooks throw.
	 */
	public static final class DeclaredMethodCollection extends NObjectReadOnlyCollection<NMethodInfo> {

		DeclaredMethodCollection(NType type) {
			super(NMethodInfo.class, type);
		}

		@Override
		protected int addCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject pHandle, com.pelnenor.jna.NObjectArray<NMethodInfo> objectArray, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject pHandle, PointerByReference ppArray, IntByReference pCount) {
			// Returns all methods in one call as an array pointer plus a count.
			return NTypeGetDeclaredMethods(pHandle, ppArray, pCount);
		}

		@Override
		protected int getNative(HNObject pHandle, int index, HNObjectByReference phObject) {
			return NTypeGetDeclaredMethod(pHandle, index, phObject);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected int removeCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject pHandle, IntByReference pCount) {
			return NTypeGetDeclaredMethodCount(pHandle, pCount);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Read-only view of declared parts as NObjectPartInfo, backed by the part native functions.
	 * The other hooks throw, as in the other collections.
	 */
	public static final class DeclaredPartCollection extends NObjectReadOnlyCollection<NObjectPartInfo> {

		DeclaredPartCollection(NType type) {
			super(NObjectPartInfo.class, type);
		}

		@Override
		protected int addCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject pHandle, com.pelnenor.jna.NObjectArray<NObjectPartInfo> objectArray, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject pHandle, PointerByReference ppArray, IntByReference pCount) {
			// Returns all parts in one call as an array pointer plus a count.
			return NTypeGetDeclaredParts(pHandle, ppArray, pCount);
		}

		@Override
		protected int getNative(HNObject pHandle, int index, HNObjectByReference phObject) {
			return NTypeGetDeclaredPart(pHandle, index, phObject);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected int removeCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject pHandle, IntByReference pCount) {
			return NTypeGetDeclaredPartCount(pHandle, pCount);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Read-only view of declared properties as NPropertyInfo, backed by the property index, count
	 * and bulk functions. The other hooks throw.
	 */
	public static final class DeclaredPropertyCollection extends NObjectReadOnlyCollection<NPropertyInfo> {

		DeclaredPropertyCollection(NType type) {
			super(NPropertyInfo.class, type);
		}

		@Override
		protected int addCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject pHandle, com.pelnenor.jna.NObjectArray<NPropertyInfo> objectArray, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject pHandle, PointerByReference ppArray, IntByReference pCount) {
			// Returns all properties in one call as an array pointer plus a count.
			return NTypeGetDeclaredProperties(pHandle, ppArray, pCount);
		}

		@Override
		protected int getNative(HNObject pHandle, int index, HNObjectByReference phObject) {
			return NTypeGetDeclaredProperty(pHandle, index, phObject);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected int removeCollectionChangedNative(HNObject pHandle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject pHandle, IntByReference pCount) {
			return NTypeGetDeclaredPropertyCount(pHandle, pCount);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

}
