/*
 * Maps an error task log entry to and from XML with Simple XML, with each element optional and
 * qualified by the NCheck.Core.Model namespace reference. CreatedDate, ModifiedDate and TimeStamp
 * are stored as text and converted by DateUtils in both directions; the other fields pass through
 * unchanged.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "ErrorTaskLog", strict = false)
public class ErrorTaskLog {
	@Element(required = false )
    @Namespace(reference = "NCheck.Core.Model")
	private String CreatedDate;
	/**
	 * Optional primitive elements stay 0 when absent, so a CustomerId, ErrorTaskLogId or TaskId of
	 * 0 may mean the value was not sent.
	 */
	@Element(required = false )
    @Namespace(reference = "NCheck.Core.Model")
	private long CustomerId;
	@Element(required = false )
    @Namespace(reference = "NCheck.Core.Model")
	private String Description;
	@Element(required = false )
    @Namespace(reference = "NCheck.Core.Model")
	private long ErrorTaskLogId;
	@Element(required = false )
    @Namespace(reference = "NCheck.Core.Model")
	private String ModifiedDate;
	@Element(required = false )
    @Namespace(reference = "NCheck.Core.Model")
	private String SystemId;
	@Element(required = false )
    @Namespace(reference = "NCheck.Core.Model")
	private long TaskId;
	@Element(required = false )
    @Namespace(reference = "NCheck.Core.Model")
	private String TimeStamp;

	public Date getCreatedDate() {
		return DateUtils.parseIsoDateTime(CreatedDate);
	}

	public long getCustomerId() {
		return CustomerId;
	}

	public String getDescription() {
		return Description;
	}

	public long getErrorTaskLogId() {
		return ErrorTaskLogId;
	}

	public Date getModifiedDate() {
		return DateUtils.parseIsoDateTime(ModifiedDate);
	}

	
	public String getSystemId() {
		return SystemId;
	}

	public long getTaskId() {
		return TaskId;
	}

	public Date getTimeStamp() {
		return DateUtils.parseIsoDateTime(TimeStamp);
	}

	/**
	 * The Date becomes text at once, so later changes to the passed Date are not seen here.
	 */
	public void setCreatedDate(Date CreatedDate) {
		this.CreatedDate = DateUtils.formatIso(CreatedDate) ;
	}

	public void setCustomerId(long CustomerId) {
		this.CustomerId = CustomerId;
	}

	public void setDescription(String Description) {
		this.Description = Description;
	}

	public void setErrorTaskLogId(long ErrorTaskLogId) {
		this.ErrorTaskLogId = ErrorTaskLogId;
	}

	public void setModifiedDate(Date ModifiedDate) {
		this.ModifiedDate = DateUtils.formatIso(ModifiedDate);
	}
	
	public void setSystemId(String SystemId) {
		this.SystemId = SystemId;
	}

	public void setTaskId(long TaskId) {
		this.TaskId = TaskId;
	}

	public void setTimeStamp(Date TimeStamp) {
		this.TimeStamp = DateUtils.formatIso(TimeStamp) ;
	}

}
