/*
 * Exposes a native library's classification and text lookup for 16-bit smart-card status words to
 * Java, with named constants for individual statuses and status groups. Each public method
 * range-checks an int status, narrows it to a short, and passes it to a JNA-bound native function
 * of nearly the same name. The static initializer binds those functions when the class is first
 * used, so it runs before any call can reach them. Callers build a status from its two bytes with
 * getValue, then test it with the is... predicates, pull out variable parts with the get...Value
 * methods, or fetch text with getMeaning and toString. The only shared state is the native binding
 * itself.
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

/**
 * Everything is static except the two toString overloads, which are instance methods. Callers need
 * an instance for those, made through the implicit public no-argument constructor, since none is
 * declared.
 */
public final class APDUStatus {

	static {
		// JNA direct mapping binds every private static native method below to the library named
		// by NMedia.NATIVE_LIBRARY, matching each by method name. If the library cannot be loaded,
		// this throws during class initialization and every member of the class becomes unusable.
		Native.register(APDUStatus.class, NMedia.NATIVE_LIBRARY);
	}

	/**
	 * Several constants share a value, for example NO_QUALIFICATION and PROPRIETARY_9XXX (both
	 * 0x9000), or ERROR_WRONG_LENGTH, ERROR_WL_NO_INFORMATION and ERROR_PROPRIETARY_67XX (all
	 * 0x6700). A status value cannot show which of these names produced it, and a switch cannot
	 * use two of them as case labels.
	 */
	public static final int NO_QUALIFICATION = 0x9000;

	/**
	 * Constants ending in XX or X hold only the fixed part of a status, with the variable bits
	 * zero. Comparing a status to one of them with == therefore matches only that exact zero
	 * value, for example 0x6100 but not 0x6110. The matching is... predicate takes the whole
	 * status instead.
	 */
	public static final int DATA_STILL_AVAILABLE_XX = 0x6100;
	public static final int PROPRIETARY_9XXX = 0x9000;

	public static final int ERROR_SECURITY_XX = 0x6600;
	public static final int ERROR_PROPRIETARY_6FXX = 0x6F00;

	public static final int ERROR_WL_NO_INFORMATION = 0x6700;
	public static final int ERROR_SRI_NO_INFORMATION = 0x6600;
	public static final int ERROR_SONVMU_TRIGGERING_BY_THE_CARD_START = 0x6402;
	public static final int ERROR_SONVMC_NO_INFORMATION = 0x6500;
	public static final int ERROR_WP1P2_NO_INFORMATION = 0x6A00;
	public static final int ERROR_FICNS_NO_INFORMATION = 0x6800;
	public static final int ERROR_FICNS_XX = 0x6800;

	public static final int ERROR_WRONG_LENGTH = 0x6700;
	public static final int ERROR_CNA_NO_INFORMATION = 0x6900;
	public static final int ERROR_CNA_XX = 0x6900;
	public static final int ERROR_WRONG_LE_XX = 0x6C00;
	public static final int ERROR_INSTRUCTION_NOT_SUPPORTED_OR_INVALID = 0x6D00;
	public static final int ERROR_CLASS_NOT_SUPPORTED = 0x6E00;
	public static final int ERROR_NO_PRECISE_DIAGNOSIS = 0x6F00;

	public static final int WARNING_SONVMU_NO_INFORMATION = 0x6200;
	public static final int WARNING_SONVMU_TRIGGERING_BY_THE_CARD_START = 0x6202;
	public static final int WARNING_SONVMU_TRIGGERING_BY_THE_CARD_END = 0x6280;
	public static final int WARNING_SONVMC_NO_INFORMATION = 0x6300;
	public static final int WARNING_SONVMC_XX = 0x6300;
	public static final int WARNING_SONVMC_COUNTER_X = 0x63C0;

	public static final int ERROR_PROPRIETARY_67XX = 0x6700;
	public static final int ERROR_WL_VALUE_OF_LC_IS_NOT_THE_ONE_EXPECTED = 0x6700;
	public static final int ERROR_WL_COMMAND_APDU_FORMAT_NOT_COMPLIANT_WITH_STANDARD = 0x6701;

	public static final int ERROR_PROPRIETARY_6DXX = 0x6D00;
	public static final int ERROR_PROPRIETARY_6EXX = 0x6E00;
	public static final int ERROR_PROPRIETARY_6BXX = 0x6B00;

	public static final int ERROR_SONVMC_XX = 0x6500;
	public static final int ERROR_SONVMC_MEMORY_FAILURE = 0x6581;
	/**
	 * Unlike its neighbours, this constant is typed short. 0x6A8A is 27274, within short's
	 * positive range, so the cast keeps the value and widening back to int yields 0x6A8A again. It
	 * therefore compares equal to an int status built by getValue(0x6A, 0x8A).
	 */
	public static final short ERROR_WP1P2_DF_NAME_ALREADY_EXISTS = (short) 0x6A8A;
	public static final int ERROR_WP1P2_XX = 0x6A00;
	public static final int ERROR_WP1P2_FUNCTION_NOT_SUPPORTED  = 0x6A81;
	public static final int ERROR_WP1P2_INCORRECT_PARAMETERS_IN_THE_COMMAND_DATA_FIELD = 0x6A80;
	public static final int ERROR_WP1P2_NO_QUALIFICATION = 0x6B00;
	public static final int ERROR_WP1P2_FILE_ALREADY_EXISTS = 0x6A89;
	public static final int ERROR_WP1P2_FILE_OR_APPLICATION_NOT_FOUND = 0x6A82;
	public static final int ERROR_WP1P2_RECORD_NOT_FOUND = 0x6A83;
	public static final int ERROR_WP1P2_NOT_ENOUGH_MEMORY_SPACE_IN_THE_FILE = 0x6A84;
	public static final int ERROR_WP1P2_NC_INCONSISTENT_WITH_TLV_STRUCTURE = 0x6A85;
	public static final int ERROR_WP1P2_INCORRECT_PARAMETERS_P1P2 = 0x6A86;
	public static final int ERROR_WP1P2_NC_INCONSISTENT_WITH_PARAMETERS_P1P2 = 0x6A87;
	public static final int ERROR_WP1P2_REFERENCED_DATA_OR_REFERENCE_DATA_NOT_FOUND = 0x6A88;

	public static final int ERROR_CNA_SECURITY_STATUS_NOT_SATISFIED = 0x6982;
	public static final int ERROR_CNA_COMMAND_INCOMPATIBLE_WITH_FILE_STRUCTURE = 0x6981;
	public static final int ERROR_CNA_AUTHENTICATION_METHOD_BLOCKED = 0x6983;
	public static final int ERROR_CNA_REFERENCE_DATA_NOT_USABLE = 0x6984;
	public static final int ERROR_CNA_CONDITIONS_OF_USE_NOT_SATISFIED = 0x6985;
	public static final int ERROR_CNA_COMMAND_NOT_ALLOWED = 0x6986;
	public static final int ERROR_CNA_EXPECTED_SECURE_MESSAGING_DATA_OBJECTS_MISSING = 0x6987;
	public static final int ERROR_CNA_INCORRECT_SECURE_MESSAGING_DATA_OBJECTS = 0x6988;

	public static final int ERROR_FICNS_LAST_COMMAND_OF_THE_CHAIN_EXPECTED = 0x6883;
	public static final int ERROR_FICNS_LOGICAL_CHANNEL_NOT_SUPPORTED = 0x6881;
	public static final int ERROR_FICNS_SECURE_MESSAGING_NOT_SUPPORTED = 0x6882;
	public static final int ERROR_FICNS_COMMAND_CHAINING_NOT_SUPPORTED = 0x6884;
	public static final int ERROR_SONVMU_XX = 0x6400;
	public static final int ERROR_SONVMU_EXECUTION_ERROR = 0x6400;
	public static final int ERROR_SONVMU_IMMEDIATE_RESPONSE_REQUIRED_BY_THE_CARD = 0x6401;
	public static final int ERROR_SONVMU_LOGICAL_CHANNEL_SHARED_ACCESS_DENIED = 0x6481;
	public static final int ERROR_SONVMU_LOGICAL_CHANNEL_OPENING_DENIED = 0x6482;
	public static final int ERROR_SONVMU_TRIGGERING_BY_THE_CARD_END = 0x6480;

	public static final int WARNING_SONVMU_XX = 0x6200;
	public static final int WARNING_SONVMU_PART_OF_RETURNED_DATA_MAY_BE_CORRUPTED = 0x6281;
	public static final int WARNING_SONVMU_END_OF_FILE_OR_RECORD_BEFORE_READING_NE_BYTES = 0x6282;
	public static final int WARNING_SONVMU_SELECTED_FILE_DEACTIVATED = 0x6283;
	public static final int WARNING_SONVMU_FILE_CONTROL_INFORMATION_INCORRECTY_FORMATTED = 0x6284;
	public static final int WARNING_SONVMU_SELECTED_FILE_IN_TERMINATION_STATE = 0x6285;
	public static final int WARNING_SONVMU_NO_INPUT_DATA_AVAILABLE_FROM_A_SENSOR_ON_THE_CARD = 0x6286;
	public static final int WARNING_SONVMU_AT_LEAST_ONE_OF_THE_REFERENCED_RECORDS_IS_DEACTIVATED = 0x6287;

	public static final int WARNING_SONVMC_FILE_FILLED_UP_BY_THE_LAST_WRITE = 0x6381;
	public static final int WARNING_SONVMC_UNSUCCESSFUL_COMPARISON = 0x6340;

	/**
	 * This guard recurs in every public method except getValue, getMeaning and isValid. It admits
	 * 0..0xFFFF and throws for anything else, such as -1 or 0x10000. Values above 0x7FFF become
	 * negative shorts with the same bits: 0x9000 is passed as -28672.
	 */
	public static int getDataStillAvailableValue(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		// The native side receives the 16-bit pattern and computes the int result. Java only
		// validates and narrows.
		return ApduStatusGetDataStillAvailableValue((short) value);
	}

	public static int getErrorSONVMUTriggeringByTheCardValue(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusGetErrorSonvmuTriggeringByTheCardValue((short) value);
	}

	public static int getErrorWrongLeValue(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusGetErrorWrongLeValue((short) value);
	}

	/**
	 * The status is cast with no range check, so only its low 16 bits reach the native call;
	 * 0x19000 is looked up as 0x9000. The language string is wrapped into a native handle first,
	 * and that wrapper is disposed on every path out of the method.
	 */
	public static String getMeaning(int value, String language) {
		NStringWrapper languageWrapper = new NStringWrapper(language);
		try {
			HNStringByReference meaningReference = new HNStringByReference();
			// The native result code goes through NResult.check before the out-parameter is read,
			// so the handle is only fetched after that check has run.
			NResult.check(ApduStatusGetMeaningN((short) value, languageWrapper.getHandle(), meaningReference));
			HNString meaningHandle = meaningReference.getValue();
			try {
				return NTypes.toString(meaningHandle);
			} finally {
				// The native string is freed in a finally block after its text is copied into a
				// Java String, so it is released even if the conversion throws. This runs before
				// the outer finally disposes the language wrapper.
				NTypes.free(meaningHandle);
			}
		} finally {
			languageWrapper.dispose();
		}
	}

	/**
	 * Builds a status from its two bytes, for example sw1 0x6A and sw2 0x82 give 0x6A82, equal to
	 * ERROR_WP1P2_FILE_OR_APPLICATION_NOT_FOUND. Each byte is checked separately, so a full 16-bit
	 * value passed as sw2 is rejected rather than merged.
	 */
	public static int getValue(int sw1, int sw2) {
		if (sw1 < 0 || sw1 > 0xFF) {
			throw new IllegalArgumentException("sw1 must be in range [0..255]");
		}
		if (sw2 < 0 || sw2 > 0xFF) {
			throw new IllegalArgumentException("sw2 must be in range [0..255]");
		}
		// Because sw1 is shifted into the high byte and sw2 stays in the low byte, the OR never
		// overlaps. The result lies in 0..0xFFFF and always passes the range guard of the other
		// methods.
		return (sw1 << 8) | sw2;
	}

	/**
	 * Like the other get...Value methods, this returns whatever int the native function derives
	 * from the status. The only Java logic is the range guard and the cast.
	 */
	public static int getWarningSONVMCCounterValue(int value) {
		if (value < 0 || value > 0xFFFF) {
				throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusGetWarningSonvmcCounterValue((short) value);
	}

	public static int getWarningSONVMUTriggeringByTheCardValue(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusGetWarningSonvmuTriggeringByTheCardValue((short) value);
	}

	/**
	 * The is... predicates throw for out-of-range input rather than answering false. isValid is
	 * the one exception, so call it first when a value may fall outside 16 bits.
	 */
	public static boolean isCheckingError(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsCheckingError((short) value);
	}

	public static boolean isDataStillAvailable(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsDataStillAvailable((short) value);
	}

	public static boolean isErrorCNA(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorCna((short) value);
	}

	public static boolean isErrorFICNS(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorFicns((short) value);
	}

	public static boolean isErrorProprietary67XX(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorProprietary67XX((short) value);
	}

	public static boolean isErrorProprietary6BXX(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorProprietary6BXX((short) value);
	}

	public static boolean isErrorProprietary6DXX(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorProprietary6DXX((short) value);
	}

	public static boolean isErrorProprietary6EXX(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorProprietary6EXX((short) value);
	}

	public static boolean isErrorProprietary6FXX(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorProprietary6FXX((short) value);
	}

	public static boolean isErrorSONVMC(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorSonvmc((short) value);
	}

	public static boolean isErrorSONVMU(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorSonvmu((short) value);
	}

	public static boolean isErrorSONVMUTriggeringByTheCard(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorSonvmuTriggeringByTheCard((short) value);
	}

	public static boolean isErrorSecurity(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorSecurity((short) value);
	}

	public static boolean isErrorWP1P2(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorWP1P2((short) value);
	}

	public static boolean isErrorWrongLe(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsErrorWrongLe((short) value);
	}

	public static boolean isExecutionError(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsExecutionError((short) value);
	}

	/**
	 * The interindustry and proprietary tests are both delegated to native code. Nothing in Java
	 * enforces that the two answers are complementary.
	 */
	public static boolean isInterindustry(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsInterindustry((short) value);
	}

	/**
	 * Group predicates such as this one, isWarningProcessing and the execution and checking error
	 * tests are separate native calls. A caller testing several groups pays one call per test.
	 */
	public static boolean isNormalProcessing(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsNormalProcessing((short) value);
	}

	public static boolean isProcessAborted(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsProcessAborted((short) value);
	}

	public static boolean isProcessComplete(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsProcessComplete((short) value);
	}

	public static boolean isProprietary(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsProprietary((short) value);
	}

	public static boolean isProprietary9XXX(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsProprietary9XXX((short) value);
	}

	public static boolean isStateOfNonVolatileMemoryChanged(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsStateOfNonVolatileMemoryChanged((short) value);
	}

	public static boolean isStateOfNonVolatileMemoryUnchanged(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsStateOfNonVolatileMemoryUnchanged((short) value);
	}

	/**
	 * Out-of-range input is the one case where an is... method answers false instead of throwing.
	 * Only values within 0..0xFFFF reach the native check.
	 */
	public static boolean isValid(int value) {
		if (value < 0 || value > 0xFFFF) {
			return false;
		}
		return ApduStatusIsValid((short) value);
	}

	public static boolean isWarningProcessing(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsWarningProcessing((short) value);
	}

	public static boolean isWarningSONVMC(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsWarningSonvmc((short) value);
	}

	public static boolean isWarningSONVMCCounter(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsWarningSonvmcCounter((short) value);
	}

	public static boolean isWarningSONVMU(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsWarningSonvmu((short) value);
	}

	public static boolean isWarningSONVMUTriggeringByTheCard(int value) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		return ApduStatusIsWarningSonvmuTriggeringByTheCard((short) value);
	}

	/**
	 * Fetches the native type object for this status type and wraps it as an NType. The out-handle
	 * is read only after NResult.check has run on the native result code.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference typeReference = new HNObjectByReference();
		NResult.check(ApduStatusTypeOf(typeReference));
		HNObject typeHandle = typeReference.getValue();
		boolean success = false;
		try {
			// The success flag is set only after wrapping returns. An exception thrown by
			// fromHandle leaves it false, so the finally block passes the raw handle to unref.
			NType type = NObject.fromHandle(typeHandle, true, true, NType.class);
			success = true;
			return type;
		} finally {
			// The handle is owned by the returned type once wrapping succeeds
			NObject.unref(success ? null : typeHandle);
		}
	}

	/**
	 * Delegates with a null language, leaving the choice of language to the native side.
	 */
	public String toString(int value) {
		return toString(value, null);
	}

	/**
	 * Same structure as getMeaning, but with the range guard applied first. An invalid status
	 * therefore throws before any native string wrapper is created.
	 */
	public String toString(int value, String language) {
		if (value < 0 || value > 0xFFFF) {
			throw new IllegalArgumentException("value must be in range [0..65535]");
		}
		String text;
		// The wrapper is created outside the try, so if its construction fails there is nothing to
		// dispose and the finally block is not entered.
		NStringWrapper languageWrapper = new NStringWrapper(language);
		try {
			HNStringByReference textReference = new HNStringByReference();
			NResult.check(ApduStatusToStringN((short) value, languageWrapper.getHandle(), textReference));
			HNString textHandle = textReference.getValue();
			try {
				text = NTypes.toString(textHandle);
			} finally {
				NTypes.free(textHandle);
			}
		} finally {
			languageWrapper.dispose();
		}
		// The text is returned only after both finally blocks have run, so the native string and
		// the language handle are already released when the caller receives it.
		return text;
	}

	/**
	 * These declarations must keep names and parameter types matching the exported native symbols,
	 * because Native.register binds by name. Every status is passed as a short, carrying the
	 * 16-bit pattern checked above.
	 */
	private static native int ApduStatusGetDataStillAvailableValue(short value);
	private static native int ApduStatusGetErrorSonvmuTriggeringByTheCardValue(short value);
	private static native int ApduStatusGetErrorWrongLeValue(short value);
	private static native int ApduStatusGetMeaningN(short value, HNString language, HNStringByReference meaning);
	private static native int ApduStatusGetWarningSonvmcCounterValue(short value);
	private static native int ApduStatusGetWarningSonvmuTriggeringByTheCardValue(short value);
	private static native boolean ApduStatusIsCheckingError(short value);
	private static native boolean ApduStatusIsDataStillAvailable(short value);
	private static native boolean ApduStatusIsErrorCna(short value);
	private static native boolean ApduStatusIsErrorFicns(short value);
	private static native boolean ApduStatusIsErrorProprietary67XX(short value);
	private static native boolean ApduStatusIsErrorProprietary6BXX(short value);
	private static native boolean ApduStatusIsErrorProprietary6DXX(short value);
	private static native boolean ApduStatusIsErrorProprietary6EXX(short value);
	private static native boolean ApduStatusIsErrorProprietary6FXX(short value);
	private static native boolean ApduStatusIsErrorSecurity(short value);
	private static native boolean ApduStatusIsErrorSonvmc(short value);
	private static native boolean ApduStatusIsErrorSonvmu(short value);
	private static native boolean ApduStatusIsErrorSonvmuTriggeringByTheCard(short value);
	private static native boolean ApduStatusIsErrorWP1P2(short value);
	private static native boolean ApduStatusIsErrorWrongLe(short value);
	private static native boolean ApduStatusIsExecutionError(short value);
	private static native boolean ApduStatusIsInterindustry(short value);
	private static native boolean ApduStatusIsNormalProcessing(short value);
	private static native boolean ApduStatusIsProcessAborted(short value);
	private static native boolean ApduStatusIsProcessComplete(short value);
	private static native boolean ApduStatusIsProprietary(short value);
	private static native boolean ApduStatusIsProprietary9XXX(short value);
	private static native boolean ApduStatusIsStateOfNonVolatileMemoryChanged(short value);
	private static native boolean ApduStatusIsStateOfNonVolatileMemoryUnchanged(short value);
	private static native boolean ApduStatusIsValid(short value);
	private static native boolean ApduStatusIsWarningProcessing(short value);
	private static native boolean ApduStatusIsWarningSonvmc(short value);
	private static native boolean ApduStatusIsWarningSonvmcCounter(short value);
	private static native boolean ApduStatusIsWarningSonvmu(short value);
	private static native boolean ApduStatusIsWarningSonvmuTriggeringByTheCard(short value);
	/**
	 * Like ApduStatusGetMeaningN, this returns a result code and writes a native string through
	 * the reference. The caller must free that string, which toString does in its finally block.
	 */
	private static native int ApduStatusToStringN(short value, HNString language, HNStringByReference text);
	/**
	 * Writes a native object handle through the reference. nativeTypeOf either hands the handle to
	 * the NType wrapper or passes it to unref.
	 */
	private static native int ApduStatusTypeOf(HNObjectByReference type);
}
