/*
 * Adapts a Quartz weekly calendar to this project's calendar type by handing inclusion checks,
 * base-calendar chaining and description to the wrapped Quartz object. The calendar name and the
 * replace-existing flag are kept only in this class.
 */
package com.dorvodor.reactor.scheduling.quartz;

import org.quartz.Calendar;

public class WeeklyCalendar extends QuartzCalendarProxy {
    protected org.quartz.impl.calendar.WeeklyCalendar cal=null;
    protected String name="";
    /**
     * Stays false until setReplaceExistingCalendar is called, so by default a calendar under the
     * same name is not flagged for replacement.
     */
    protected boolean replace=false;

    /**
     * The base calendar is chained into the Quartz calendar, so times it excludes are also
     * excluded here.
     */
    public WeeklyCalendar(String name,Calendar baseCalendar) {
        this.name=name;
        cal=new org.quartz.impl.calendar.WeeklyCalendar(baseCalendar);
    }

    public WeeklyCalendar(String name) {
        cal=new org.quartz.impl.calendar.WeeklyCalendar();
        this.name=name;
    }

    public String getCalendarName() {
        return name;
    }

    public void setReplaceExistingCalendar(boolean replace) {
        this.replace=replace;
    }

    public boolean getReplaceExistingCalendar() {
        return replace;
    }

    public void setBaseCalendar(Calendar baseCalendar) {
        cal.setBaseCalendar(baseCalendar);
    }

    public Calendar getBaseCalendar() {
        return cal.getBaseCalendar();
    }

    public boolean isTimeIncluded(long timeStamp) {
        return cal.isTimeIncluded(timeStamp);
    }

    /**
     * Quartz works out the result, skipping both the excluded weekdays and the base calendar's
     * exclusions.
     */
    public long getNextIncludedTime(long timeStamp) {
        return cal.getNextIncludedTime(timeStamp);
    }

    public String getDescription() {
        return cal.getDescription();
    }

    public void setDescription(String description) {
        cal.setDescription(description);
    }
}
