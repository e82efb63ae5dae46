/*
 * Summarises one calendar day for a task: the start of the day as ISO text, a list of instance
 * statuses and a count of occurrences, bound to XML through Simple.
 */
package com.pelnenor.ncheck.dataService.bo.view;

import com.pelnenor.ncheck.dataService.bo.util.TaskInstanceStatus;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Only the root element carries the namespace; the fields declare none of their own.
 */
@Root(name = "TaskInstanceCalenderDayView", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class TaskInstanceCalenderDayView {

    // <editor-fold defaultstate="collapsed" desc="Fields">
    @Element(name = "DayBegin")
    private String DayBegin;
    /**
     * DayBegin, StatusList and TotalTaskOccurences are required, so reading fails when any of them
     * is absent.
     */
    @ElementList(inline = false, name = "StatusList", type = TaskInstanceStatus.class)
    private List<TaskInstanceStatus> StatusList;
    /**
     * This field has no Simple annotation, so the serializer neither writes nor reads it; it
     * changes only through setTaskId.
     */
    private long TaskId;
    @Element(name = "TotalTaskOccurences")
    private int TotalTaskOccurences;
    // </editor-fold>

    public TaskInstanceCalenderDayView() {
    }

    /**
     * Parses DayBegin on every call; setDayBegin stores text from formatIso, so a value passes
     * through both conversions.
     */
    public Date getDayBegin() {
        return DateUtils.parseIsoDateTime(DayBegin);
    }

    public List<TaskInstanceStatus> getStatusList() {
        return StatusList;
    }

    public long getTaskId() {
        return TaskId;
    }

    public int getTotalTaskOccurences() {
        return TotalTaskOccurences;
    }

    public void setDayBegin(Date DayBegin) {
        this.DayBegin = DateUtils.formatIso(DayBegin);
    }

    public void setStatusList(List<TaskInstanceStatus> StatusList) {
        this.StatusList = StatusList;
    }

    public void setTaskId(long TaskId) {
        this.TaskId = TaskId;
    }

    public void setTotalTaskOccurences(int totalTaskOccurences) {
        this.TotalTaskOccurences = totalTaskOccurences;
    }
}
