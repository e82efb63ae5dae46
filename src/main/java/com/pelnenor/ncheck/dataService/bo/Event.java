/*
 * Maps a scheduled event record to and from XML with Simple XML, with every element optional and
 * qualified by the NCheck.Core.Model namespace reference. Times are held as text and converted by
 * DateUtils, so each time getter builds a new Date. Identity rests on EventId alone: equals and
 * hashCode both use only that value, so events match in sets and maps by id whatever their other
 * fields hold. The forcedFirst flag lives only in memory and is not part of the XML.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.internal.NCheckCustomerwiseEntity;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Event", strict = false)
public class Event extends NCheckCustomerwiseEntity {
	
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String CreatedDate;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String Description;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private boolean Editable;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String EndTime;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private long EventId;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField1;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField2;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField3;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField4;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private long LongField5;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String ModifiedDate;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private int Occurrence;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String StartTime;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField1;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField2;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField3;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField4;
	@Element(required = false )
	@Namespace(reference = "NCheck.Core.Model")
	private String StringField5;
	
	private boolean forcedFirst;

	@Override
    public boolean equals(Object o) {
        // Two events are equal when their EventId values match, even if their descriptions or
        // times differ. Events that never received an id all hold 0, so they all count as equal.
        return o != null && (o instanceof Event) && ((Event)o).getEventId() == EventId; 
    }

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int. For EventId 4294967297, EventId >>> 32 is 1, the XOR
		// gives 4294967296, and the cast keeps the low 32 bits, which are 0. For ids from 0 to
		// 2^31 - 1, the hash is the id itself.
		return (int) (EventId ^ (EventId >>> 32));
	}

	public Date getCreatedDate() {
		return DateUtils.parseIsoDateTime(CreatedDate);
	}

	/**
	 * Returns "" in place of null so callers can use the text directly. toString reads the field
	 * itself and prints "null" instead.
	 */
	public final String getDescription() {
		return Description == null ? "" : Description;
	}

	public final Date getEndTime() {
		return DateUtils.parseIsoDateTime(EndTime);
	}

	public final long getEventId() {
		return EventId;
	}

	public final long getLongField1() {
		return LongField1;
	}

	public final long getLongField2() {
		return LongField2;
	}

	public final long getLongField3() {
		return LongField3;
	}

	public final long getLongField4() {
		return LongField4;
	}

	public final long getLongField5() {
		return LongField5;
	}

	public Date getModifiedDate() {
		return DateUtils.parseIsoDateTime(ModifiedDate);
	}

	public final int getOccurrence() {
		return Occurrence;
	}

	public final Date getStartTime() {
		return DateUtils.parseIsoDateTime(StartTime);
	}

	public final String getStringField1() {
		return StringField1;
	}

	public final String getStringField2() {
		return StringField2;
	}

	public final String getStringField3() {
		return StringField3;
	}

	public final String getStringField4() {
		return StringField4;
	}

	public final String getStringField5() {
		return StringField5;
	}

	public final boolean isEditable() {
		return Editable;
	}

	public boolean isForcedFirst() {
		return forcedFirst;
	}

	public void setCreatedDate(Date CreatedDate) {
		this.CreatedDate = DateUtils.formatIso(CreatedDate);
	}

	public final void setDescription(String Description) {
		this.Description = Description;
	}

	public final void setEditable(boolean Editable) {
		this.Editable = Editable;
	}

	public final void setEndTime(Date EndTime) {
		this.EndTime = DateUtils.formatIso(EndTime);
	}

	public final void setEventId(long EventId) {
		this.EventId = EventId;
	}

	public void setForcedFirst(boolean forcedFirst) {
		this.forcedFirst = forcedFirst;
	}

	public final void setLongField1(long LongField1) {
		this.LongField1 = LongField1;
	}

	public final void setLongField2(long LongField2) {
		this.LongField2 = LongField2;
	}

	public final void setLongField3(long LongField3) {
		this.LongField3 = LongField3;
	}

	public final void setLongField4(long LongField4) {
		this.LongField4 = LongField4;
	}

	public final void setLongField5(long LongField5) {
		this.LongField5 = LongField5;
	}

	public void setModifiedDate(Date ModifiedDate) {
		this.ModifiedDate = DateUtils.formatIso(ModifiedDate);
	}

	public final void setOccurrence(int Occurrence) {
		this.Occurrence = Occurrence;
	}

	public final void setStartTime(Date StartTime) {
		this.StartTime = DateUtils.formatIso(StartTime);
	}

	public final void setStringField1(String StringField1) {
		this.StringField1 = StringField1;
	}

	public final void setStringField2(String StringField2) {
		this.StringField2 = StringField2;
	}

	public final void setStringField3(String StringField3) {
		this.StringField3 = StringField3;
	}

	public final void setStringField4(String StringField4) {
		this.StringField4 = StringField4;
	}

	public final void setStringField5(String StringField5) {
		this.StringField5 = StringField5;
	}
	
	@Override
    public String toString() {
        // Uses the raw StartTime text, not a parsed Date, e.g. "EventId: 12 Description: null
        // StartTime: null" for a new event with id 12.
        return "EventId: " + EventId + " Description: " + Description + 
                " StartTime: " + StartTime;
    }

}
