/*
 * Maps the native collection-change codes 0 to 4 onto Java constants. At class load it registers
 * the enum's native type query with NTypeMap. It also fills a lookup map so that get can turn a
 * code back into its constant.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public enum NCollectionChangedAction implements NEnum {
	ADD(0),
	REMOVE(1),
	REPLACE(2),
	MOVE(3),
	RESET(4);

	static {
		Native.register(NCollectionChangedAction.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NCollectionChangedActionTypeOf(hType);
			}
		}, NCollectionChangedAction.class);
	}

	/**
	 * Static initializers run in textual order after the constants exist, so the loop below fills
	 * this map before any outside call to get; for example get(2) finds REPLACE.
	 */
	private static final Map<Integer, NCollectionChangedAction> lookup = NTypes.getEnumMap(NCollectionChangedAction.class);
	static {
		for (NCollectionChangedAction type : EnumSet.allOf(NCollectionChangedAction.class)) lookup.put(type.getValue(), type);
	}

	private int value;

	NCollectionChangedAction(int value) {
		this.value = value;
	}

	private static native int NCollectionChangedActionTypeOf(HNObjectByReference hType);

	public static NCollectionChangedAction get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * If wrapping the native type handle throws, the finally block still unrefs it; once the NType
	 * holds it the local is cleared, so unref no longer receives that handle.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NCollectionChangedActionTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	@Override
	public int getValue() {
		return value;
	}
}
