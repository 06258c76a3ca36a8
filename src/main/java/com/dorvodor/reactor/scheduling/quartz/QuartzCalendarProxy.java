package com.dorvodor.reactor.scheduling.quartz;

import org.quartz.Calendar;

/**
 * A Quartz Calendar that carries the name it is registered under, and
 * whether it replaces a calendar already registered under that name.
 */
public abstract class QuartzCalendarProxy implements Calendar {

    /**
     * @return The name the calendar is registered under.
     */
    public abstract String getCalendarName();

    /**
     * Set whether the calendar replaces one registered under the same name.
     *
     * @param replace true to replace.
     */
    public abstract void setReplaceExistingCalendar(boolean replace);

    /**
     * @return true if the calendar replaces one registered under the same name.
     */
    public abstract boolean getReplaceExistingCalendar();
}
