package com.dorvodor.reactor.scheduling.quartz;

import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.scheduling.basic.ExpressionFormatException;
import com.dorvodor.util.UniqueId;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * TriggerFactory is responsible for creating quartz triggers when asked.
 *
 */
class TriggerFactory {
    private static Log log = LogFactory.getLog( TriggerFactory.class );

    /**
     *  The quartz group we're putting our triggers under
     */

    public static final String TRIGGER_GROUP = "REACTOR_TRIGGERS";

    /**
     * Creates a quartz trigger based on the TimerSpec given.  After the trigger is
     * created it will be ready to be scheduled.  A cron schedule expression yields a
     * CronTrigger, anything else a SimpleTrigger.
     */

    public static Trigger createTrigger( TimerSpec spec, Date fromDate )
            throws ExpressionFormatException {
        // Settings are derived from the spec and the start date; whether the spec holds a cron
        // expression decides the trigger type.
        TriggerSettings settings = new TriggerSettings( spec, fromDate );
        Trigger aTrigger = null;

        if ( settings.isCronExpression() ) {
            aTrigger = createCronTrigger( settings, fromDate );
        } else {
            aTrigger = createSimpleTrigger( settings, fromDate );
        }

        return aTrigger;

    }

    /**
     * <p>creates a SimpleTrigger</p>
     * <p>This method assumes that the settings are correct for creating a SimpleTrigger</p>
     *
     * @return a SimpleTrigger
     *
     */

    private static SimpleTrigger createSimpleTrigger( TriggerSettings settings, Date fromDate ) {
        // A fresh unique id is used as the trigger name, so every call yields a distinct group and
        // name key within TRIGGER_GROUP.
        String id = UniqueId.getId();

        SimpleTrigger trigger = new SimpleTrigger();
        trigger.setDescription( "LegaSuite BPM Timer Event" );

        trigger.setStartTime( settings.getStartTime() );

        trigger.setGroup( TRIGGER_GROUP );
        // If a firing is missed, the trigger fires at once and keeps its existing repeat count.
        trigger.setMisfireInstruction( SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT );
        trigger.setName( id );
        // Non-volatile, so a persistent job store keeps the trigger across scheduler restarts.
        trigger.setVolatility( false );

        // INVALID leaves both end time and repeat count at their defaults. END_DATE,
        // END_EXPRESSION and any unknown end type set an end time.
        switch ( settings.getEndType() ) {
        case( TriggerSettings.INVALID ):
            {
                break;
            }

        case( TriggerSettings.REPEAT_COUNT ):
            {
                trigger.setRepeatCount( settings.getRepeatCount() );
                break;
            }

        case( TriggerSettings.END_DATE ):
        case( TriggerSettings.END_EXPRESSION ):
        default:
            {
                trigger.setEndTime( settings.getEndDate() );

                break;
            }
        }

        // A repeat interval of -1 means no interval, so the repeat count set above stays as it is.
        if ( settings.getRepeatInterval() != -1 ) {
            trigger.setRepeatInterval( settings.getRepeatInterval() );

            // With an end date or end expression, the trigger repeats indefinitely, so the end
            // time is what stops it.
            if ( ( settings.getEndType() == TriggerSettings.END_EXPRESSION ) ||
                ( settings.getEndType() == TriggerSettings.END_DATE ) ) {
                trigger.setRepeatCount( SimpleTrigger.REPEAT_INDEFINITELY );
            }
        }

        String calendar = settings.getCalendar();

        // A null, empty or whitespace-only calendar name is ignored, so no calendar constrains the
        // firings.
        if ( ( calendar != null ) && ( calendar.trim().length() > 0 ) ) {
            trigger.setCalendarName( calendar );
        }

        return trigger;
    }

    /**
     * create an enterprise CRON trigger
     *
     */

    private static CronTrigger createCronTrigger( TriggerSettings settings, Date fromDate ) {
        String id = UniqueId.getId();
        CronTrigger trigger = new CronTrigger();

        trigger.setGroup( TRIGGER_GROUP );
        trigger.setName( id );
        // A cron trigger starts from the given date, not from the start time in the settings.
        trigger.setStartTime( fromDate );

        try {
            // A ParseException here is logged, and the trigger is still returned.
            trigger.setCronExpression( settings.getCronExpression() );
        } catch ( ParseException shouldNeverHappen ) {
            log.error( shouldNeverHappen );
        }

        // With no end date, the cron trigger has no end time.
        if ( settings.getEndDate() != null ) {
            trigger.setEndTime( settings.getEndDate() );
        }

        trigger.setVolatility( false );

        String calendar = settings.getCalendar();

        if ( ( calendar != null ) && ( calendar.trim().length() > 0 ) ) {
            trigger.setCalendarName( calendar );
        }

        return trigger;
    }

}
