/*
 * Maps the numeric status codes of a dongle update ticket to enum constants, with get finding a
 * constant through a map built once. The static initialiser builds the map and binds the native
 * type query to the licensing library rather than the core one. It then registers the enum with
 * NTypeMap, which asks for the type handle at once, so the binding must come first.
 */
package com.pelnenor.licensing;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * State of a dongle update ticket.
 */
public enum NLicManDongleUpdateTicketStatus implements NEnum {

	NONE(0),
	VALID(1),
	USED(2),
	INVALID(3);

	private static final Map<Integer, NLicManDongleUpdateTicketStatus> lookup;
	private final int value;

	static {
		lookup = NTypes.getEnumMap(NLicManDongleUpdateTicketStatus.class);
		Native.register(NLicManDongleUpdateTicketStatus.class, NLicensing.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NLicManDongleUpdateTicketStatusTypeOf(phType);
			}
		}, NLicManDongleUpdateTicketStatus.class);
	}

	private NLicManDongleUpdateTicketStatus(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static NLicManDongleUpdateTicketStatus get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private static native int NLicManDongleUpdateTicketStatusTypeOf(HNObjectByReference phType);
}
