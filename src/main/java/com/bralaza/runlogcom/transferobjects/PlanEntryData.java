/*
 * Carries a plan entry's fields and derives a Calendar from start, overwriting startYear,
 * startMonth and startDay.
 */
package com.bralaza.runlogcom.transferobjects;

import java.util.Calendar;

public class PlanEntryData {
    public long id;
    public long planId;
    public String start;

    public int startDay;
    public int startMonth;
    public int startYear;
    public long duration;
    public float distance;
    public float speed;
    public int effort;
    public String title;
    public String description;
    public int position;
    public int color;

    public Calendar getDate()
    {
        // Needs start to begin with yyyy-MM-dd; the year, month and day parts are parsed in that
        // order.
        String[] started_at_parts = start.substring(0, 10).split("-");
        startYear = Integer.parseInt(started_at_parts[0]);
        // Calendar months are zero-based, so a month part of 03 becomes 2.
        startMonth = Integer.parseInt(started_at_parts[1]) - 1;
        startDay = Integer.parseInt(started_at_parts[2]);


        Calendar c = Calendar.getInstance();
        // Only the date is set; the time of day keeps the current clock value.
        c.set(startYear, startMonth, startDay);
        return c;
    }
}
