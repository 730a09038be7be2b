/*
 * Holds a plan's id, its start string and separate start day, month and year fields.
 */
package com.bralaza.runlogcom.transferobjects;

public class PlanData {
    public long id;
    public String start;

    public int startDay;
    public int startMonth;
    public int startYear;
}
