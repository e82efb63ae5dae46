package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.bo.internal.NCheckCustomerwiseEntity;
import com.pelnenor.ncheck.dataService.bo.util.TaskInstanceStatus;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

/**
 * Unlike Task, this class carries no Simple XML annotations. From and To are kept as ISO strings
 * and converted through DateUtils on every access.
 */
class TaskInstance extends NCheckCustomerwiseEntity {

	private long CustomerId;
	private String From;
	private long LocationId;
	private TaskInstanceStatus Status;
	private long TaskId;
	private String To;
	private long UserId;

	/**
	 * CustomerId
	 * 
	 * @return the customerId
	 */
	public long getCustomerId() {
		return CustomerId;
	}

	/**
	 * From
	 * 
	 * @return the from
	 */
	public Date getFrom() {
		// Each read parses the stored string, so the Date holds only what formatIso kept when it
		// was written.
		return DateUtils.parseIsoDateTime(From);
	}

	/**
	 * LocationId
	 * 
	 * @return the locationId
	 */
	public long getLocationId() {
		return LocationId;
	}

	/**
	 * Status
	 * 
	 * @return the status
	 */
	public TaskInstanceStatus getStatus() {
		return Status;
	}

	/**
	 * TaskId
	 * 
	 * @return the taskId
	 */
	public long getTaskId() {
		return TaskId;
	}

	/**
	 * To
	 * 
	 * @return the to
	 */
	public Date getTo() {
		return DateUtils.parseIsoDateTime(To);
	}

	/**
	 * UserId
	 * 
	 * @return the userId
	 */
	public long getUserId() {
		return UserId;
	}

	/**
	 * CustomerId
	 * 
	 * @param customerId
	 *            the customerId to set
	 */
	public void setCustomerId(long customerId) {
		CustomerId = customerId;
	}

	/**
	 * From
	 * 
	 * @param from
	 *            the from to set
	 */
	public void setFrom(Date from) {
		// Stores the formatted string, not the Date, so later changes to the passed Date do not
		// reach this instance.
		From = DateUtils.formatIso(from);
	}

	/**
	 * LocationId
	 * 
	 * @param locationId
	 *            the locationId to set
	 */
	public void setLocationId(long locationId) {
		LocationId = locationId;
	}

	/**
	 * Status
	 * 
	 * @param status
	 *            the status to set
	 */
	public void setStatus(TaskInstanceStatus status) {
		Status = status;
	}

	/**
	 * TaskId
	 * 
	 * @param taskId
	 *            the taskId to set
	 */
	public void setTaskId(long taskId) {
		TaskId = taskId;
	}

	/**
	 * To
	 * 
	 * @param to
	 *            the to to set
	 */
	public void setTo(Date to) {
		To = DateUtils.formatIso(to);
	}

	/**
	 * UserId
	 * 
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(long userId) {
		UserId = userId;
	}

}
