package com.dorvodor.reactor.scheduling.basic;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.services.policyExecution.MessageSender;

import java.io.Serializable;
import java.util.Date;

import javax.jms.JMSException;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This AlarmClockAction is used internally by the scheduling service to
 * run actions.  If the AlarmClockAction encounters an exception during the 
 * running of an event, it logs the error.
 * 
 */
public class ScheduledEventAction
    implements AlarmClockAction, Serializable
{
    private static Log log = LogFactory.getLog(ScheduledEventAction.class);
    
    /**
     * Both scheduler and event must be set before run, which uses them unchecked.
     */
    protected Scheduler scheduler;
    protected ScheduledEvent event;
    
    /** set the scheduler to which the scheduled event belongs */
    public void setScheduler(Scheduler scheduler)
    {
        this.scheduler = scheduler;
    }
    
    /** set the scheduled event to run */
    public void setEvent(ScheduledEvent event)
    {
        this.event = event;
    }
    
    /** run the event and make any necessary reschedules */
    public void run()
    {        
        // A SchedulerException from any step, including the final remove, is logged and not
        // rethrown.
        try
        {
            if (log.isDebugEnabled())
                log.debug("Running job " + event.getId() + " Thread: " + Thread.currentThread().getName());
            
            // The finally block removes the fired event by its own id even when notification or
            // rescheduling throws. The next occurrence has already been added by then.
            try
            {
                // send the event notification
                sendEventNotification();
            
                if (log.isDebugEnabled())
                    log.debug("Removing job " + event.getId() + " Thread: " + Thread.currentThread().getName());
                                 
                // Taken after the notification, so the next occurrence is computed from when
                // sending finished.
                Date now = new Date();
    
                // reschedule this event if that's what we're supposed to do
                if (hasNextEvent(event, now))
                {
                    scheduleNextEvent(event, now);
                }
            }
            finally
            {
                // remove the event that just ran from the scheduler, also when
                // its notification or its rescheduling failed
                scheduler.remove(event.getId());
            }
        }
        catch (SchedulerException e)
        {
            log.error(
                Localizer.localizeWithParams(
                    "LsBpmErrors", 
                    "error.eventHandling.fmt", 
                    event, 
                    e.getMessage()), 
                    e);
        }
	}
	
    protected void sendEventNotification() throws SchedulerException
    {
		// get the reactor event to fire
		try
		{
			TimerSpec timer = event.getTimerSpec();
			// A missing TimerSpec or ReactorEvent sends nothing and isn't treated as an error
			// here.
			ReactorEvent ev = (timer == null ? null : timer.getEvent());
			if (log.isDebugEnabled())
			    log.debug("sendEventNotification(): ReactorEvent = " + ev);
			
			if (ev != null)
			{
			    MessageSender sender = MessageSender.getMessageSender();
				try
				{
					sender.sendEvent(ev);
				}
				finally
				{
					// The sender is closed whether or not the send succeeds.
					sender.close();
				}
			}
		}
		catch (JMSException e)
		{			
			String message = Localizer.localize(
								"LsBpmErrors", //$NON-NLS-1$
								"error.sendTimerExpiration.txt"); //$NON-NLS-1$
			log.error(message, e);
			// JMS and naming failures are wrapped so that run's single catch handles them.
			throw new SchedulerException(message, e);
		}
		catch (NamingException e)
		{
			String message = Localizer.localize(
								"LsBpmErrors", //$NON-NLS-1$
								"error.sendTimerExpiration.txt"); //$NON-NLS-1$
			log.error(message, e);
			throw new SchedulerException(message, e);			
		}
    }
	
    /** 
     * determine if we should add another event onto the queue.  This
     * is determined by the TimerSpec object embedded in the 
     * ScheduledEvent.
     */
	protected boolean hasNextEvent(ScheduledEvent event, Date now) 
		throws SchedulerException
	{
		// get the next schedule
		TimerSpec spec = event.getTimerSpec();
		if (spec == null)
		{
		    log.error(
                Localizer.localize(
                    "LsBpmErrors", 
                    "error.nullTimerSpec.txt")); //$NON-NLS-1$ //$NON-NLS-2$
			// A null spec means there is no next run.
			return false;
		}
		
		
		Date endDate = spec.getEndDate();
		// An end date takes precedence: when one is set, the repeat count isn't checked here.
		if (endDate != null)
		{
			// if the end date is already past, then we're finished
			if (endDate.getTime() <= now.getTime())
				return false;
		}
		// nope, we use a repeat count.  check it.
		else if (spec.getRepeatCount() <= 1)
			return false;

		// Reached with a future end date or a repeat count above 1. A count of 3 runs three times:
		// 3, then 2, then 1, which stops.
		return true;
	}

    /** 
     * create the next scheduled event.  this can be determined by 
     * either a constant repeat expression or by the scheduled
     * expression
     */
	protected void scheduleNextEvent(ScheduledEvent event, Date now)
		throws SchedulerException
	{		
		TimerSpec spec = event.getTimerSpec();
		
		// if we use a repeat count, decrement it for rescheduling.
		int repeatCount = spec.getRepeatCount();
		// The count is decremented on the same spec object that is re-added, so it carries over to
		// the next event. A count of 1 or less is left unchanged.
		if (repeatCount > 1)
			spec.setRepeatCount(repeatCount - 1);

		// see if we're using a repeat expression or the original
		// event expression over again.
		String expr = spec.getRepeatExpression();
		// With no repeat expression, the schedule expression is reused.
		if (expr == null || expr.equals("")) //$NON-NLS-1$
			expr = spec.getScheduleExpression();
		
		// if none -- this is bad
		if (expr == null || expr.equals("")) //$NON-NLS-1$
		{
			throw new SchedulerException(
				"Tried to repeat an event without a schedule expression or a repeat expression"); //$NON-NLS-1$
		}
			
		Date date = null;
		try
		{
			// Computed from now rather than from the planned fire time, so any lateness carries
			// into the next run.
			date = ScheduleExpression.getDateFromNow(expr, now);
		}
		catch (ExpressionFormatException e)
		{
			throw new SchedulerException("Couldn't reschedule event", e); //$NON-NLS-1$
		}

		// if no more events, close up shop
		if (date == null) return;

		// if event goes after the end time, forget it
		Date endDate = spec.getEndDate();
		// An occurrence exactly at the end date is still scheduled, because the comparison is
		// strict.
		if (endDate != null && endDate.getTime() < date.getTime()) return;

		// now schedule the event -- must use the scheduler,
		// so that the next timer is added to the collection of timers
		scheduler.add(date.getTime(), spec);
	}
}
