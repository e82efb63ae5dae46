/*
 * Holds APDU instruction byte values as `int` constants and offers static checks plus string
 * formatting, each backed by a native function in `NMedia.NATIVE_LIBRARY`. Callers pass an
 * instruction as an `int` in 0..255. The wrappers reject values outside that range, except
 * `isValid`, which returns false, and narrow the rest to a signed `byte` for the native side.
 * `toString` builds a native format string from the spec, reads the native result into a Java
 * string and frees both native strings in nested `finally` blocks. `nativeTypeOf` hands the native
 * type handle to an `NType` and releases it only if that hand-over fails.
 */
package com.pelnenor.smartcards;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

public final class APDUInstruction {

	/**
	 * Every constant lies in 0x04..0xFE, so any of them can be passed straight to the methods
	 * below without tripping the range check.
	 */
	public static final int SEARCH_BINARY = 0xA0;
	/**
	 * Each `_BER_TLV` constant is its base instruction plus one, giving an odd value next to an
	 * even one; for example `SEARCH_BINARY` 0xA0 pairs with 0xA1 and `READ_BINARY` 0xB0 with 0xB1.
	 */
	public static final int SEARCH_BINARY_BER_TLV = 0xA1;
	public static final int SEARCH_RECORD = 0xA2;
	public static final int SELECT = 0xA4;
	public static final int SELECT_DATA = 0xA5;
	public static final int PERFORM_SCQL_OPERATION = 0x10;
	public static final int PERFORM_TRANSACTION_OPERATION = 0x12;
	public static final int PERFORM_USER_OPERATION = 0x14;
	public static final int VERIFY = 0x20;
	public static final int VERIFY_BER_TLV = 0x21;
	public static final int CHANGE_REFERENCE_DATA = 0x24;
	public static final int CHANGE_REFERENCE_DATA_BER_TLV = 0x25;
	public static final int DISABLE_VERIFICATION_REQUIREMENT = 0x26;
	public static final int ENABLE_VERIFICATION_REQUIREMENT = 0x28;
	public static final int MANAGE_SECURITY_ENVIRONMENT = 0x22;
	public static final int PERFORM_SECURITY_OPERATION = 0x2A;
	public static final int PERFORM_SECURITY_OPERATION_BER_TLV = 0x2B;
	public static final int RESET_RETRY_COUNTER = 0x2C;
	public static final int RESET_RETRY_COUNTER_BER_TLV = 0x2D;
	public static final int PERFORM_BIOMETRIC_OPERATION = 0x2E;
	public static final int PERFORM_BIOMETRIC_OPERATION_BER_TLV = 0x2F;
	public static final int COMPARE = 0x33;
	public static final int GET_ATTRIBUTE = 0x34;
	public static final int GET_ATTRIBUTE_BER_TLV = 0x35;
	public static final int GENERAL_AUTHENTICATE = 0x86;
	public static final int GENERAL_AUTHENTICATE_BER_TLV = 0x87;
	public static final int INTERNAL_AUTHENTICATE = 0x88;
	public static final int EXTERNAL_AUTHENTICATE = 0x82;
	public static final int GET_CHALLENGE = 0x84;
	public static final int APPLICATION_MANAGEMENT_REQUEST = 0x40;
	public static final int APPLICATION_MANAGEMENT_REQUEST_BER_TLV = 0x41;
	public static final int GENERATE_ASYMMETRIC_KEY_PAIR = 0x46;
	public static final int GENERATE_ASYMMETRIC_KEY_PAIR_BER_TLV = 0x47;
	public static final int ACTIVATE_RECORD = 0x08;
	public static final int DEACTIVATE_RECORD = 0x06;
	public static final int ENVELOPE = 0xC2;
	public static final int ENVELOPE_BER_TLV = 0xC3;
	public static final int GET_DATA = 0xCA;
	public static final int GET_DATA_BER_TLV = 0xCB;
	public static final int GET_NEXT_DATA = 0xCC;
	public static final int GET_NEXT_DATA_BER_TLV = 0xCD;
	/**
	 * Narrowed for the native calls, 0xC0 (192) becomes byte -64 with the same bit pattern.
	 */
	public static final int GET_RESPONSE = 0xC0;
	public static final int MANAGE_DATA = 0xCF;
	public static final int PUT_DATA = 0xDA;
	public static final int PUT_DATA_BER_TLV = 0xDB;
	public static final int WRITE_BINARY = 0xD0;
	public static final int WRITE_BINARY_BER_TLV = 0xD1;
	public static final int WRITE_RECORD = 0xD2;
	public static final int ERASE_BINARY = 0x0E;
	public static final int ERASE_BINARY_BER_TLV = 0x0F;
	public static final int ERASE_RECORD = 0x0C;
	public static final int READ_BINARY = 0xB0;
	public static final int READ_BINARY_BER_TLV = 0xB1;
	public static final int READ_RECORD = 0xB2;
	public static final int READ_RECORD_BER_TLV = 0xB3;
	public static final int APPEND_RECORD = 0xE2;
	public static final int CREATE_FILE = 0xE0;
	public static final int DELETE_FILE = 0xE4;
	public static final int LOAD_APPLICATION = 0xEA;
	public static final int LOAD_APPLICATION_BER_TLV = 0xEB;
	public static final int TERMINATE_CARD_USAGE = 0xFE;
	public static final int TERMINATE_DF = 0xE6;
	public static final int TERMINATE_EF = 0xE8;
	public static final int ACTIVATEFILE = 0x44;
	public static final int DEACTIVATE_FILE = 0x04;
	public static final int DELETE_DATA = 0xEE;
	public static final int MANAGE_CHANNEL = 0x70;
	public static final int REMOVE_APPLICATION = 0xEC;
	public static final int REMOVE_APPLICATION_BER_TLV = 0xED;
	public static final int PUT_NEXT_DATA = 0xD8;
	public static final int PUT_NEXT_DATA_BER_TLV = 0xD9;
	public static final int UPDATE_BINARY = 0xD6;
	public static final int UPDATE_BINARY_BER_TLV = 0xD7;
	public static final int UPDATE_RECORD = 0xDC;
	public static final int UPDATE_RECORD_BER_TLV = 0xDD;
	public static final int UPDATE_DATA = 0xDE;
	public static final int UPDATE_DATA_BER_TLV = 0xDF;

	static {
		Native.register(APDUInstruction.class, NMedia.NATIVE_LIBRARY);
	}

	private static native boolean ApduInstructionIsDataBerTlvEncoded(byte instruction);

	/**
	 * The instruction's BER-TLV status is decided natively; the Java side only guards the range
	 * and narrows the value.
	 */
	public static boolean isDataBERTLVEncoded(int instruction) {
		// Values such as -1 or 256 would otherwise wrap when cast to `byte` and query an unrelated
		// instruction, so they are rejected first.
		if (instruction < 0 || instruction > 0xFF) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		return ApduInstructionIsDataBerTlvEncoded((byte) instruction);
	}

	private static native boolean ApduInstructionIsValid(byte instruction);

	/**
	 * An out-of-range value returns false before any native call, so this is usable as a filter on
	 * untrusted integers without catching exceptions.
	 */
	public static boolean isValid(int instruction) {
		if (instruction < 0 || instruction > 0xFF) {
			return false;
		}
		return ApduInstructionIsValid((byte) instruction);
	}

	private static native int ApduInstructionToStringN(byte instruction, HNString str, HNStringByReference pResult);

	/**
	 * Same as the two-argument form with a null spec.
	 */
	public String toString(int instruction) {
		return toString(instruction, null);
	}

	public String toString(int instruction, String spec) {
		if (instruction < 0 || instruction > 0xFF) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		// The spec wrapper must outlive the native call because its handle is passed in, so it is
		// disposed only in the outer `finally`.
		NStringWrapper str = new NStringWrapper(spec);
		try {
			HNStringByReference pResult = new HNStringByReference();
			NResult.check(ApduInstructionToStringN((byte) instruction, str.getHandle(), pResult));
			// The native call returns a new string handle through `pResult`, and the inner `try`
			// frees it once its text has been copied into a Java string.
			HNString hResult = pResult.getValue();
			try {
				return NTypes.toString(hResult);
			} finally {
				NTypes.free(hResult);
			}
		} finally {
			str.dispose();
		}
	}

	private static native int ApduInstructionTypeOf(HNObjectByReference phType);

	/**
	 * The type handle arrives through the by-reference parameter after `NResult.check` has
	 * accepted the status.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(ApduInstructionTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			// After `fromHandle` succeeds, the handle belongs to the returned `NType` and `hType`
			// is set to null, so the `finally` block does not unreference it.
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// The handle is now owned by the returned object
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}
}
