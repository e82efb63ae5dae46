/*
 * Holds one identification capture: its type, subject id, template bytes and matched user, plus
 * the moment it was built. All fields are set once in the constructor and afterwards only read,
 * through the getters or by isRecent, which measures age from the construction time.
 */
package com.pelnenor.ncheck.ui.activity.util;

import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;

import java.util.Date;

@SuppressWarnings("unused")
public class CaptureResult {
    private IdentificationType type;
    private byte[] template;

    /**
     * No getter exposes this; only isRecent reads it.
     */
    private Date createdAt;
    private String subjectId;
    private User user;

    public CaptureResult(IdentificationType type, String subjectId, byte[] template, User user) {
        // The template array is stored by reference.
        this.template = template;
        this.type = type;
        this.subjectId = subjectId;
        // The creation time set here is the reference point for isRecent.
        this.createdAt = new Date();
        this.user = user;
    }



    public byte[] getTemplate() {
        return template;
    }

    public User getUser() {
        return user;
    }

    public IdentificationType getType()  {
        return type;
    }

    public String getSubjectId() {
        return subjectId;
    }

    /**
     * True for 10 seconds (10 * 1000 ms) after construction. It uses the wall clock, so clock
     * changes shift the result.
     */
    public boolean isRecent() {
        // Example: built at t=1000 ms, a call at t=10999 gives 9999 < 10000, so true; at t=11000
        // the difference is 10000, so false.
        return System.currentTimeMillis() - createdAt.getTime() < 10 * 1000;
    }

}
