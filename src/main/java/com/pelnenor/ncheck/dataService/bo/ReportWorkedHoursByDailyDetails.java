/*
 * Package-private Simple XML bean for one row read from a ReportWorkedHoursByDailyDetails element,
 * whose five children are all required. Date and WorkedHours are stored as text and converted in
 * their accessors.
 */
package com.pelnenor.ncheck.dataService.bo;

import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "ReportWorkedHoursByDailyDetails", strict = false)
@Order(elements = { "EmployeeCode", "Date", "Name", "WorkedHours", "WorkedHoursDecimal" })
@Namespace(reference = "NCheck.Core.Model")
class ReportWorkedHoursByDailyDetails {
	// The field Date has the same name as java.util.Date: where a type is expected the name means
	// the class, and in expressions it means this field.
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String Date;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String EmployeeCode;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String Name;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private String WorkedHours;
	@Element
	@Namespace(reference = "NCheck.Core.Model")
	private double WorkedHoursDecimal;

	public Date getDate() {
		return DateUtils.parseIsoDateTime(Date);
	}

	public String getEmployeeCode() {
		return EmployeeCode;
	}

	public String getName() {
		return Name;
	}

	// Long.parseLong accepts only whole numbers, so a stored value such as "7.5", or null, throws
	// NumberFormatException. setWorkedHours always writes text that parses.
	public Long getWorkedHours() {
		return Long.parseLong(WorkedHours);
	}

	public double getWorkedHoursDecimal() {
		return WorkedHoursDecimal;
	}

	public void setDate(Date value) {
		Date = DateUtils.formatIso(value);
	}

	public void setEmployeeCode(String value) {
		EmployeeCode = value;
	}

	public void setName(String value) {
		Name = value;
	}

	public void setWorkedHours(long value) {
		WorkedHours = String.valueOf(value);
	}

	public void setWorkedHoursDecimal(double value) {
		WorkedHoursDecimal = value;
	}
}
