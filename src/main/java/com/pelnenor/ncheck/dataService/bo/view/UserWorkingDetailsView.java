/*
 * Report row mapped from XML by Simple XML. Fields match elements in the NCheck.Core.Model
 * namespace, and strict = false lets unknown elements be ignored. Dates are kept as the raw
 * strings received and are converted only in the getters and setters, through DateUtils.
 */
package com.pelnenor.ncheck.dataService.bo.view;

import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.util.DateUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/** A user's worked hours over one period (a day, week or month) of the working-hours report. */
@Root(name = "UserWorkingDetailsView", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class UserWorkingDetailsView extends User {

    @Element(name = "EndDate", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String EndDate;
    @Element(name = "Name", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String Name;
    @Element(name = "StartDate", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private String StartDate;
    /**
     * Optional numeric element: when it is absent, the field keeps its default of 0.0.
     */
    @Element(name = "WorkingHoursDecimal", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private double WorkingHoursDecimal;
    @Element(name = "WorkingHoursOverTimeDecimal", required = false)
    @Namespace(reference = "NCheck.Core.Model")
    private double WorkingHoursOverTimeDecimal;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    /**
     * Parses the stored string on every call; the field itself never holds a Date.
     */
    public Date getStartDate() {
        return DateUtils.parseIsoDateTime(StartDate);
    }

    /**
     * Stores the formatted string, which is the form written back to XML.
     */
    public void setStartDate(Date startDate) {
        StartDate = DateUtils.formatIso(startDate);
    }

    public Date getEndDate() {
        return DateUtils.parseIsoDateTime(EndDate);
    }

    public void setEndDate(Date endDate) {
        EndDate = DateUtils.formatIso(endDate);
    }

    public double getWorkingHoursDecimal() {
        return WorkingHoursDecimal;
    }

    public void setWorkingHoursDecimal(double workingHoursDecimal) {
        WorkingHoursDecimal = workingHoursDecimal;
    }

    public double getWorkingHoursOverTimeDecimal() {
        return WorkingHoursOverTimeDecimal;
    }

    public void setWorkingHoursOverTimeDecimal(double workingHoursOverTimeDecimal) {
        WorkingHoursOverTimeDecimal = workingHoursOverTimeDecimal;
    }
}
