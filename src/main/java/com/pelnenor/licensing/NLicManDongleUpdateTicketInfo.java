package com.pelnenor.licensing;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Date;

/**
 * Wraps native information about a dongle update ticket. Every getter throws through NResult.check
 * on a failing native call.
 */
public final class NLicManDongleUpdateTicketInfo extends NObject {

	static {
		Native.register(NLicManDongleUpdateTicketInfo.class, NLicensing.NATIVE_LIBRARY);

		// The ticket status enum class is registered together with the info type and its factory.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference pTypeHandle) {
				return NLicManDongleUpdateTicketInfoTypeOf(pTypeHandle);
			}
		}, NLicManDongleUpdateTicketInfo.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NLicManDongleUpdateTicketInfo(handle, false);
			}
		}, NLicManDongleUpdateTicketStatus.class);

	}

	/**
	 * Creates new instance of unmanaged Licensing type from pointer and determines whether or not this object is owner of
	 * unmanaged object.
	 */
	private NLicManDongleUpdateTicketInfo(HNObject handle, boolean ownsHandle) {
		super(handle, ownsHandle);
	}

	private static native int NLicManDongleUpdateTicketInfoGetDongleDistributorId(HNObject hSelf, IntByReference pDistributor);

	private static native int NLicManDongleUpdateTicketInfoGetDongleHardwareId(HNObject hSelf, IntByReference pHwId);

	private static native int NLicManDongleUpdateTicketInfoGetIssueDate(HNObject hSelf, LongByReference pIssueDate);

	private static native int NLicManDongleUpdateTicketInfoGetLicenses(HNObject hSelf, PointerByReference ppLicenses, IntByReference pCount);

	private static native int NLicManDongleUpdateTicketInfoGetNumber(HNObject hSelf, HNStringByReference pNumber);

	private static native int NLicManDongleUpdateTicketInfoGetStatus(HNObject hSelf, IntByReference pStatus);

	private static native int NLicManDongleUpdateTicketInfoTypeOf(HNObjectByReference pType);

	/**
	 * Gets the <see cref="NType"/> that represents the structure of this <see cref="NLicManDongleUpdateTicketInfo"/>.
	 *
	 * @return The <see cref="NType"/> that represents the structure of this <see cref="NLicManDongleUpdateTicketInfo"/>.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NLicManDongleUpdateTicketInfoTypeOf(phType));
		HNObject handle = phType.getValue();
		NType type = null;
		try {
			// Uses the same handoff pattern as in the other classes. The handle is cleared after a
			// successful wrap and released otherwise.
			type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
		} finally {
			NObject.unref(handle);
		}
		return type;
	}

	/**
	 * Gets update ticket dongle's distributor ID.
	 *
	 * @return Dongle's distributor ID that this ticket can be used with.
	 */
	public int getDongleDistributorID() {
		IntByReference pDistributor = new IntByReference();
		NResult.check(NLicManDongleUpdateTicketInfoGetDongleDistributorId(getHandle(), pDistributor));
		return pDistributor.getValue();
	}

	/**
	 * Gets update ticket dongle's hardware ID.
	 *
	 * @return Dongle's hardware ID that this ticket can be used with.
	 */
	public int getDongleHardwareID() {
		IntByReference pHwId = new IntByReference();
		NResult.check(NLicManDongleUpdateTicketInfoGetDongleHardwareId(getHandle(), pHwId));
		return pHwId.getValue();
	}

	/**
	 * Gets ticket's issue date.
	 *
	 * @return Ticket's issue date.
	 */
	public Date getIssueDate() {
		LongByReference pIssueDate = new LongByReference();
		NResult.check(NLicManDongleUpdateTicketInfoGetIssueDate(getHandle(), pIssueDate));
		long value = pIssueDate.getValue();
		// The native value arrives as a long and is converted by NTypes.toDate with the flag set
		// to true.
		return NTypes.toDate(value, true);
	}

	/**
	 * Gets array of licenses found in ticket.
	 *
	 * @return Array of licenses.
	 */
	public NLicenseProductInfo[] getLicenses() {
		PointerByReference ppLicenses = new PointerByReference();
		IntByReference pCount = new IntByReference();
		NResult.check(NLicManDongleUpdateTicketInfoGetLicenses(getHandle(), ppLicenses, pCount));
		Pointer pLicenses = ppLicenses.getValue();
		int count = pCount.getValue();
		NLicenseProductInfo[] licenses = null;
		NObjectArray<NLicenseProductInfo> array = null;
		try {
			// If NObjectArray construction fails, every returned handle is unrefed individually.
			// Otherwise dispose releases them after the Java array has been built.
			array = new NObjectArray<>(NLicenseProductInfo.class, pLicenses, count);
			licenses = array.getObjectArray();
		} finally {
			if (array == null) {
				unrefArray(pLicenses, count);
			} else {
				array.dispose();
			}
		}
		return licenses;
	}

	/**
	 * Gets ticket number.
	 *
	 * @return Ticket number.
	 */
	public String getNumber() {
		HNStringByReference pNumber = new HNStringByReference();
		NResult.check(NLicManDongleUpdateTicketInfoGetNumber(getHandle(), pNumber));
		// getValue returns the same string handle each time, and the finally block frees it even
		// if the conversion throws.
		try {
			return NTypes.toString(pNumber.getValue());
		} finally {
			NTypes.free(pNumber.getValue());
		}
	}

	/**
	 * Gets update ticket's status.
	 *
	 * @return Ticket's status.
	 */
	public NLicManDongleUpdateTicketStatus getStatus() {
		IntByReference pStatus = new IntByReference();
		NResult.check(NLicManDongleUpdateTicketInfoGetStatus(getHandle(), pStatus));
		// The raw integer from native code is mapped to the enum through
		// NLicManDongleUpdateTicketStatus.get.
		return NLicManDongleUpdateTicketStatus.get(pStatus.getValue());
	}

}
