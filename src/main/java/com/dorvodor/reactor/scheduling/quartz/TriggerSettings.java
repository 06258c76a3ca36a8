package com.dorvodor.reactor.scheduling.quartz;

import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.scheduling.basic.ExpressionFormatException;
import com.dorvodor.reactor.scheduling.basic.ScheduleExpression;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronTrigger;

/**
 * TriggerSettings contains settings that TriggerFactory uses to make
 * a trigger.
 *
 */

public class TriggerSettings {

    public static final int END_DATE = 1;
    public static final int END_EXPRESSION = 2;
    public static final int REPEAT_COUNT = 3;

    public static final int START_DATE = 1;
    public static final int START_EXPRESSION = 2;

    public static final int INVALID=0;

    protected Date startTime=null;
    protected Date endDate=null;
    protected int repeatCount=0;
    protected long repeatInterval=-1;
    protected boolean isCronExpression=false;
    protected boolean isRelativeExpression=true;
    protected String cronExpression="";
    protected String calendar="";
    protected int startType=INVALID;
    protected int endType=INVALID;

    /**
     * Constructor - initialize the settings given the timer spec and the date to compute from
     *
     */
    public TriggerSettings(TimerSpec spec, Date fromTime) throws ExpressionFormatException {
        this.setExpressionType(spec);

        if (false==this.isCronExpression()) {
            startTime=this.computeStartTime(spec,fromTime);
        }

        endDate=this.computeEndTime(spec,fromTime);

        if (spec.getRepeatExpression()!=null&&spec.getRepeatExpression().
                trim().length()>0) {
            repeatInterval=ScheduleExpression.parse(spec.getRepeatExpression());
        }

        if (spec.getCalendar()!=null&&spec.getCalendar().trim().length()>0) {
            calendar=spec.getCalendar();
        }

    }

    /**
     * computes the start date given the TimerSpec and the date to compute from
     *
     */
    private Date computeStartTime(TimerSpec spec, Date fromTime) throws
            ExpressionFormatException {

        if (spec.getScheduleExpression()!=null) {
            startType=START_EXPRESSION;
        } else {
            startType=START_DATE;
        }

        Date firstFire=null;

        if (startType==START_EXPRESSION) {
            firstFire=ScheduleExpression.getDateFromNow(spec.
                    getScheduleExpression(),fromTime);
        } else {
            firstFire=spec.getScheduleDate();
        }

        return firstFire;
    }

    /**
     * Computes the end date based on from date given a TimerSpec
     *
     */
    private Date computeEndTime(TimerSpec spec,
                                Date fromTime) throws ExpressionFormatException {

        if (spec.getEndDate()!=null) {
            endType=END_DATE;
            return spec.getEndDate();
        }

        if (spec.getRepeatCount()>0) {
            endType=REPEAT_COUNT;
            repeatCount=spec.getRepeatCount();
        }

        if (spec.getEndExpression()!=null&&spec.
                getEndExpression().trim().length()>0) {
            endType=END_EXPRESSION;
            return ScheduleExpression.getDateFromNow(spec.getEndExpression(),fromTime);
        }

        return null;
    }

    /**
     * Determines from a given TimerSpec whether the format is
     * a quartz trigger format or a schedule expression format
     *
     */

    private void setExpressionType(TimerSpec spec) throws
            ExpressionFormatException {

        if (spec.getScheduleExpression()==null) {
            isCronExpression=false;

            if (spec.getScheduleDate()!=null) {
                isRelativeExpression=false;
            } else {
                isRelativeExpression=true;
            }

            return;
        }

        try {
            CronTrigger testTrigger=new CronTrigger();
            testTrigger.setCronExpression(spec.getScheduleExpression());
            isCronExpression=true;
            cronExpression=spec.getScheduleExpression();
        } catch (ParseException e) {
            //try the ScheduleExpression format and just let this exception propagate

            ScheduleExpression.parse(spec.getScheduleExpression());
        }

    }

    /**
     * is this timer spec in cron format
     *
     */

    public boolean isCronExpression() {
        return isCronExpression;
    }

    /**
     * is this timer spec a relative expression
     *
     */

    public boolean isRelativeExpression() {
        return isRelativeExpression;
    }

    /**
     * get the start type
     *
     */

    public int getStartType() {
        return startType;
    }

    /**
     * get the end type
     *
     */

    public int getEndType() {
        return endType;
    }

    /**
     * get the start time
     *
     */

    public Date getStartTime() {
        return startTime;
    }

    /**
     * get the repeat count
     *
     */

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * get the end date
     *
     */

    public Date getEndDate() {
        return endDate;
    }

    /**
     * get the repeat interval
     *
     */

    public long getRepeatInterval() {
        return repeatInterval;
    }

    /**
     * get the cron expression (could be "")
     *
     */

    public String getCronExpression() {
        return cronExpression;
    }

    /**
     * gets the calendar that is to be used
     *
     */

    public String getCalendar() {
        return calendar;
    }

}
