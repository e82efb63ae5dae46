package com.pelnenor.licensing;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Wraps a native license dongle. Every getter and update method throws through NResult.check when
 * the native call fails.
 */
public final class NLicManDongle extends NObject {

	static {
		// Binds the native methods to the licensing library and registers the factory. Wrappers
		// made by the factory have ownsHandle set to false.
		Native.register(NLicManDongle.class, NLicensing.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference pTypeHandle) {
				return NLicManDongleTypeOf(pTypeHandle);
			}
		}, NLicManDongle.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NLicManDongle(handle, false);
			}
		});
	}

	/**
	 * Creates new instance of unmanaged Licensing type from pointer and determines whether or not this object is owner of
	 * unmanaged object.
	 */
	private NLicManDongle(HNObject handle, boolean ownsHandle) {
		super(handle, ownsHandle);
	}

	private static native int NLicManDongleDumpN(HNObject hSelf, HNObjectByReference phDump);

	private static native int NLicManDongleGetDistributorId(HNObject hSelf, IntByReference pDistributorId);

	private static native int NLicManDongleGetHardwareId(HNObject hSelf, IntByReference pHardwareId);

	private static native int NLicManDongleGetLicenses(HNObject hSelf, PointerByReference ppLicenses, IntByReference pCount);

	private static native int NLicManDongleTypeOf(HNObjectByReference pType);

	private static native int NLicManDongleUpdateN(HNObject hSelf, HNObject hUpdate);

	private static native int NLicManDongleUpdateOnline(HNObject hSelf, HNObject hUpdateInfo);

	private static native int NLicManDongleUpdateOnlineWithDumpN(HNObject hSelf, HNObject hUpdateInfo, HNObject hUpdate);

	/**
	 * Gets the <see cref="NType"/> that represents the structure of this <see cref="NLicManDongle"/>.
	 *
	 * @return The <see cref="NType"/> that represents the structure of this <see cref="NLicManDongle"/>.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NLicManDongleTypeOf(phType));
		HNObject handle = phType.getValue();
		NType type = null;
		try {
			// The handle is cleared only after fromHandle succeeds, so a failure still unrefs it
			// in the finally block.
			type = fromHandle(handle, true, true, NType.class);
			handle = null;
		} finally {
			unref(handle);
		}
		return type;
	}

	/**
	 * Creates terminal state dump.
	 *
	 * @return Terminal state dump of attached dongle
	 */
	public NBuffer dump() {
		HNObjectByReference phDump = new HNObjectByReference();
		NResult.check(NLicManDongleDumpN(getHandle(), phDump));
		HNObject handle = phDump.getValue();
		NBuffer buffer = null;
		try {
			// The same handoff applies. Once wrapped, the NBuffer holds the dump handle and the
			// local reference is dropped.
			buffer = fromHandle(handle, NBuffer.class);
			handle = null;
		} finally {
			unref(handle);
		}
		return buffer;
	}

	/**
	 * Returns dongle distributor ID.
	 *
	 * @return Distributor ID of attached dongle
	 */
	public int getDistributorID() {
		IntByReference pDistributorId = new IntByReference();
		NResult.check(NLicManDongleGetDistributorId(getHandle(), pDistributorId));
		return pDistributorId.getValue();
	}

	/**
	 * Returns dongle hardware ID.
	 *
	 * @return Hardware ID of attached dongle
	 */
	public int getHardwareID() {
		IntByReference pHardwareId = new IntByReference();
		NResult.check(NLicManDongleGetHardwareId(getHandle(), pHardwareId));
		return pHardwareId.getValue();
	}

	/**
	 * Returns a list of licenses stored in dongle.
	 *
	 * @return List of licenses stored in dongle.
	 */
	public NLicenseProductInfo[] getLicenses() {
		PointerByReference ppLicenses = new PointerByReference();
		IntByReference pCount = new IntByReference();
		NResult.check(NLicManDongleGetLicenses(getHandle(), ppLicenses, pCount));
		Pointer pLicenses = ppLicenses.getValue();
		int count = pCount.getValue();
		NLicenseProductInfo[] licenses = null;
		NObjectArray<NLicenseProductInfo> array = null;
		try {
			// The native call returns a pointer to count object handles. If building the
			// NObjectArray throws, unrefArray releases all count handles directly, for example
			// three references when count is 3. Otherwise dispose releases the array after
			// getObjectArray has produced the Java objects.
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
	 * Updates dongle.
	 *
	 * @param update Dongle update data.
	 */
	public void update(NBuffer update) {
		// Null is rejected before any native call. The exception message names "buffer", not the
		// parameter name.
		if (update == null) {
			throw new NullPointerException("buffer");
		}
		NResult.check(NLicManDongleUpdateN(getHandle(), update.getHandle()));
	}

	/**
	 * Updates dongle online using an update ticket.
	 *
	 * @param updateTicket Update ticket info.
	 */
	public void updateOnline(NLicManDongleUpdateTicketInfo updateTicket) {
		// Checked here so that a null ticket throws NullPointerException instead of reaching
		// native code.
		if (updateTicket == null) {
			throw new NullPointerException("ticketInfo");
		}
		NResult.check(NLicManDongleUpdateOnline(getHandle(), updateTicket.getHandle()));
	}

	/**
	 * Updates dongle online using an update ticket and terminal state dump.
	 *
	 * @param updateTicket Update ticket info.
	 * @param dump Buffer with dongle's terminal state dump.
	 */
	public void updateOnline(NLicManDongleUpdateTicketInfo updateTicket, NBuffer dump) {
		// Both arguments are checked before the native call, so no native work starts with a
		// missing argument.
		if (updateTicket == null) {
			throw new NullPointerException("ticketInfo");
		}
		if (dump == null) {
			throw new NullPointerException("dump");
		}
		NResult.check(NLicManDongleUpdateOnlineWithDumpN(getHandle(), updateTicket.getHandle(), dump.getHandle()));
	}

}
