/*
 * Holds one license entry, which is either a serial number or a license file, with a flag saying
 * which of the two the entry uses.
 */
package com.pelnenor.ncheck.ui.activity.licensing;

import java.io.File;

class LicenseItem {

	private File file;
	private String serialNumber;
	private boolean fromSerialNumber;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setFromSerialNumber(boolean fromSerialNumber) {
		this.fromSerialNumber = fromSerialNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public boolean isFromSerialNumber() {
		return fromSerialNumber;
	}
	
	/** Equals 2 serial number items or 2 file items if source is not serial number */
	@Override
	public boolean equals(final Object object) {
		boolean result = false;
		if (object == null) {
			return result;
		}
		if (object instanceof LicenseItem) {
			final LicenseItem other = (LicenseItem) object;
			// Items of different kinds never compare equal; same-kind items compare by serial text
			// or by path string, so one file reached through two different path spellings counts
			// as two items.
			if (other.fromSerialNumber && fromSerialNumber) {
				result = other.getSerialNumber().equals(serialNumber);
			} else if (!other.fromSerialNumber && !fromSerialNumber) {
				result = other.getFile().getPath().equals(file.getPath());
			}
		}
		return result;
	}
	
}
