/*
 * Maps a MediaFormat XML element in the NCheck.Core.Model namespace onto a bean through Simple XML
 * annotations. Each private field is read and written as a child element of the same name, in the
 * sequence the Order annotation gives. All four elements are required, while strict=false lets
 * reading skip elements it does not know.
 */
package com.pelnenor.ncheck.dataService.bo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "MediaFormat", strict = false)
@Order(elements = { "Description", "MediaFormatId", "MediaFormatIndex", "PeripheralId" })
@Namespace(reference = "NCheck.Core.Model")
public class MediaFormat {
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String Description;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long MediaFormatId;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private int MediaFormatIndex;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private long PeripheralId;

	public final String getDescription() {
		return Description;
	}

	public final long getMediaFormatId() {
		return MediaFormatId;
	}

	public final int getMediaFormatIndex() {
		return MediaFormatIndex;
	}

	public final long getPeripheralId() {
		return PeripheralId;
	}

	public final void setDescription(String value) {
		Description = value;
	}

	public final void setMediaFormatId(long value) {
		MediaFormatId = value;
	}

	public final void setMediaFormatIndex(int value) {
		MediaFormatIndex = value;
	}

	public final void setPeripheralId(long value) {
		PeripheralId = value;
	}

	// Only Description and PeripheralId are shown; MediaFormatId and MediaFormatIndex are left
	// out.
	@Override
	public String toString() {
		return "Description: " + Description + " PeripheralId: " + PeripheralId;
	}
}
