/*
 * Fills a UserWorkingDetailsView from a User, passing the view as a User target. fillView first
 * sets a display name of first and last name joined by one space, then copies the user fields
 * across.
 */
package com.pelnenor.ncheck.dataService.attendance.query;

import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;

public class UserUtils {
	
	private static void copyUserFields(User to, User from) {
		to.setUserId(from.getUserId());
		to.setLoginName(from.getLoginName());
		to.setFirstName(from.getFirstName());
		to.setLastName(from.getLastName());
		to.setEmailAddress(from.getEmailAddress());
		// Status and modified date are copied only when present, so a null in the source keeps the
		// view's current value; every other field, null or not, overwrites.
		if (from.getStatus() != null) {
			to.setStatus(from.getStatus());
		}
		to.setCreatedDate(from.getCreatedDate());
		if (from.getModifiedDate() != null) {
			to.setModifiedDate(from.getModifiedDate());
		}
		to.setCustomerId(from.getCustomerId());
		to.setStringField1(from.getStringField1());
		to.setStringField2(from.getStringField2());
		to.setStringField3(from.getStringField3());
		to.setStringField4(from.getStringField4());
		to.setStringField5(from.getStringField5());
		to.setLongField1(from.getLongField1());
		to.setLongField2(from.getLongField2());
		to.setLongField3(from.getLongField3());
		to.setLongField4(from.getLongField4());
		to.setLongField5(from.getLongField5());		
	}

	public static void fillView(UserWorkingDetailsView view, User user) {
		// For example, "Ann" and "Lee" give "Ann Lee"; String.format writes a null part as "null".
		view.setName(String.format("%s %s", user.getFirstName(), user.getLastName()));			
		copyUserFields(view, user);
	}

}
