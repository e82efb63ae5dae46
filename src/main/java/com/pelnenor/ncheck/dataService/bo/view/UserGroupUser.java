/*
 * Binds a user to the ids of the user groups that user belongs to, for XML through Simple.
 */
package com.pelnenor.ncheck.dataService.bo.view;

import com.pelnenor.ncheck.dataService.bo.User;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "UserGroupUser", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class UserGroupUser extends User {

    @ElementList(inline = false, required = false, type = Long.class)
    @Namespace(reference = "NCheck.Core.Model")
    private List<Long> UserGroupIds;
    /**
     * The element name defaults to the field name. This field gives the class its own id storage,
     * and the overridden getUserId and setUserId below read and write it instead of the
     * superclass's state.
     */
    @Element(required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private long UserId;

    public UserGroupUser() {
    }

    public List<Long> getUserGroupIds() {
        return UserGroupIds;
    }

    @Override
    public long getUserId() {
        return UserId;
    }

    public void setUserGroupIds(List<Long> UserGroupIds) {
        this.UserGroupIds = UserGroupIds;
    }

    @Override
    public void setUserId(long UserId) {
        this.UserId = UserId;
    }
}
