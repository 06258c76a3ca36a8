package com.dorvodor.reactor.processMediation;

import com.dorvodor.reactor.ReactorEvent;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Describes a timer: when it first fires (a date, or an expression such as
 * <code>+1h</code> or a cron expression), how it repeats and ends, and the
 * event it raises.  The scheduler updates repeatCount and endDate in place.
 */
public class TimerSpec implements Serializable {

    private Date scheduleDate;
    private String scheduleExpression;
    private String repeatExpression;
    private int repeatCount;
    private Date endDate;
    private String endExpression;
    private String calendar;
    private String description;
    private ReactorEvent event;

    /** @return the first fire date, used when there is no schedule expression */
    public Date getScheduleDate() {
        return scheduleDate;
    }

    /** @param scheduleDate the first fire date */
    public void setScheduleDate(Date scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    /** @return the schedule expression (relative or cron) */
    public String getScheduleExpression() {
        return scheduleExpression;
    }

    /** @param scheduleExpression the schedule expression (relative or cron) */
    public void setScheduleExpression(String scheduleExpression) {
        this.scheduleExpression = scheduleExpression;
    }

    /** @return the repeat interval expression */
    public String getRepeatExpression() {
        return repeatExpression;
    }

    /** @param repeatExpression the repeat interval expression */
    public void setRepeatExpression(String repeatExpression) {
        this.repeatExpression = repeatExpression;
    }

    /** @return how many more times the timer fires */
    public int getRepeatCount() {
        return repeatCount;
    }

    /** @param repeatCount how many times the timer fires */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /** @return the date after which it no longer fires */
    public Date getEndDate() {
        return endDate;
    }

    /** @param endDate the date after which it no longer fires */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** @return the end as an expression relative to the start */
    public String getEndExpression() {
        return endExpression;
    }

    /** @param endExpression the end as an expression relative to the start */
    public void setEndExpression(String endExpression) {
        this.endExpression = endExpression;
    }

    /** @return the name of the calendar that excludes times */
    public String getCalendar() {
        return calendar;
    }

    /** @param calendar the name of the calendar that excludes times */
    public void setCalendar(String calendar) {
        this.calendar = calendar;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }

    /** @param description the description */
    public void setDescription(String description) {
        this.description = description;
    }

    /** @return the event raised when the timer fires */
    public ReactorEvent getEvent() {
        return event;
    }

    /** @param event the event raised when the timer fires */
    public void setEvent(ReactorEvent event) {
        this.event = event;
    }

    /**
     * Compares every field with that of another spec.  Dates compare by
     * their time in milliseconds; events compare by name, source, scope and
     * attributes, attribute values by their string form.
     *
     * @param that the other spec; null is never the same
     * @return true if all fields are the same
     */
    public boolean sameAs(TimerSpec that) {
        if (that == null)
            return false;
        return same(scheduleDate, that.scheduleDate)
            && same(scheduleExpression, that.scheduleExpression)
            && same(repeatExpression, that.repeatExpression)
            && repeatCount == that.repeatCount
            && same(endDate, that.endDate)
            && same(endExpression, that.endExpression)
            && same(calendar, that.calendar)
            && same(description, that.description)
            && sameEvent(event, that.event);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null)
            return a == b;
        if (a instanceof Date && b instanceof Date)
            return ((Date) a).getTime() == ((Date) b).getTime();
        return a.toString().equals(b.toString());
    }

    private static boolean sameEvent(ReactorEvent a, ReactorEvent b) {
        if (a == null || b == null)
            return a == b;
        if (!same(a.getEventName(), b.getEventName())
                || !same(a.getEventSource(), b.getEventSource())
                || !same(a.getScopeNodeId(), b.getScopeNodeId()))
            return false;
        Map x = a.getEventAttributes();
        Map y = b.getEventAttributes();
        int xSize = (x == null) ? 0 : x.size();
        int ySize = (y == null) ? 0 : y.size();
        if (xSize != ySize)
            return false;
        if (xSize == 0)
            return true;
        for (Iterator i = x.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            if (!y.containsKey(key) || !same(x.get(key), y.get(key)))
                return false;
        }
        return true;
    }

    public String toString() {
        return "TimerSpec[scheduleDate=" + scheduleDate + ", scheduleExpression=" + scheduleExpression
            + ", repeatExpression=" + repeatExpression + ", repeatCount=" + repeatCount
            + ", endDate=" + endDate + ", endExpression=" + endExpression
            + ", calendar=" + calendar + ", description=" + description + ", event=" + event + "]";
    }
}
