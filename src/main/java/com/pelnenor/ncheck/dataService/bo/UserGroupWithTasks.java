/*
 * Extends UserGroup with an optional list of task ids, read and written as a wrapped XML list.
 * Instances are built empty, from an id alone, or as a copy of an existing UserGroup that then
 * gains tasks. Equality uses only the group id, and toString returns the group name.
 */
package com.pelnenor.ncheck.dataService.bo;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "NCheck.Core.Model")
@Root(name = "UserGroupWithTasks", strict = false)
public class UserGroupWithTasks extends UserGroup {

    public UserGroupWithTasks() {
        super();
    }
    
    /**
     * Only the id is set; every other field keeps its default, so the result is mainly useful as a
     * key for equals.
     */
    public UserGroupWithTasks(long userGroupId) {
        super();
        setUserGroupId(userGroupId);
    } 
    /**
     * Copies every UserGroup field except the inherited SystemId; the dates pass through a parse
     * and format round trip, and TaskIds starts as null.
     */
    public UserGroupWithTasks(UserGroup group) {
        super();
        setUserGroupId(group.getUserGroupId());
        setName(group.getName());
        setDescription(group.getDescription());
        setRole(group.getRole());
        setCustomerId(group.getCustomerId());
        setCreatedDate(group.getCreatedDate());
        setModifiedDate(group.getModifiedDate());
        setStringField1(group.getStringField1());
        setStringField2(group.getStringField2());
        setStringField3(group.getStringField3());
        setStringField4(group.getStringField4());
        setStringField5(group.getStringField5());
        setLongField1(group.getLongField1());
        setLongField2(group.getLongField2());
        setLongField3(group.getLongField3());
        setLongField4(group.getLongField4());
        setLongField5(group.getLongField5());
    }
    /**
     * inline=false wraps the entries in a TaskIds element, and each entry is read as a Long; the
     * list stays null when the element is absent.
     */
    @ElementList(inline=false,required=false,type = Long.class)
    @Namespace(reference = "NCheck.Core.Model")
    private List<Long> TaskIds;

    @Override
    public boolean equals(Object o) {
        // Compares group ids only, so a copy made by the UserGroup constructor equals a group
        // built from the id alone.
        return o != null && o instanceof UserGroupWithTasks && ((UserGroupWithTasks) o).getUserGroupId() == getUserGroupId();
    }

    public List<Long> getTaskIds() {
        return TaskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.TaskIds = taskIds;
    }
    
    @Override
    public String toString() {
        // Returns the name alone, so it is null when no name has been set.
        return getName();
    }
}
