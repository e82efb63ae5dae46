/*
 * Extends a task with the ids of its linked user groups, for XML through Simple, and can be built
 * by copying an existing Task.
 */
package com.pelnenor.ncheck.dataService.bo.view;

import com.pelnenor.ncheck.dataService.bo.Task;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "TaskWithGroups", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class TaskWithGroups extends Task {

    /**
     * Unannotated, so it never appears in XML; it is set and read only through its accessors.
     */
    private long EndTrimmedToDateInterval;
    @ElementList(inline = false, required = false, type = Long.class)
    @Namespace(reference = "NCheck.Core.Model")
    private List<Long> UserGroupIds;

    public TaskWithGroups() {
    }

    /**
     * Copies the task's values through the inherited setValuse and then starts with an empty group
     * list; the no-argument constructor leaves the list null.
     */
    public TaskWithGroups(Task t) {
        this.setValuse(t);
        this.UserGroupIds = new ArrayList<Long>();
    }

    /**
     * Two instances are equal when their task ids match, whatever their groups.
     */
    @Override
    public boolean equals(Object o) {
        return (o != null && o instanceof TaskWithGroups && ((TaskWithGroups) o).getTaskId() == this.getTaskId());
    }

    public long getEndTrimmedToDateInterval() {
        return EndTrimmedToDateInterval;
    }

    public List<Long> getUserGroups() {
        return this.UserGroupIds;
    }

    public void setEndTrimmedToDateInterval(long endTrimmedToDateInterval) {
        this.EndTrimmedToDateInterval = endTrimmedToDateInterval;
    }

    public void setUserGroups(List<Long> UserGroupIds) {
        this.UserGroupIds = UserGroupIds;
    }

    /**
     * Copies the task's values again but leaves UserGroupIds as it was.
     */
    public void setValues(Task t) {
        this.setValuse(t);
    }

    @Override
    public String toString() {
        return this.getDescription();
    }

}
