package com.dorvodor.reactor.scheduling.basic;

import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.util.UniqueId;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This class implements a scheduler model for scheduling events.  It uses
 * an underlying storage medium for storing events internally (a
 * SchedulerStorage).  When events are scheduled through the scheduler, it
 * uses an AlarmClock to keep track of when the event should run.  When
 * the AlarmClock wakes up, it runs an AlarmClockAction, which is responsible
 * for firing off the event and taking care of any rescheduling that needs
 * to be done.
 * <p>
 * clients should talk to the Scheduler through a RequestHandler.
 * 
 */
public class Scheduler implements Serializable
{
	private static Log log = LogFactory.getLog(Scheduler.class);

	protected boolean started = false;
	protected ScheduledEvent pendingEvent;
	protected ScheduledEventAction action = new ScheduledEventAction();
	protected AlarmClock alarmClock = new AlarmClock();

	// will be set by objects that use the scheduler via setStorage 
	protected transient SchedulerStorage storage = null; 

	public Scheduler()
	{
		action.setScheduler(this);
	}

	/** 
	 * Start the scheduler.  When the scheduler is started, it schedules
	 * the next event from the storage medium and waits for events.
	 * @throws SchedulerException if the storage medium is not initialized
	 */
	public void start() throws SchedulerException
	{
		if (storage == null)
		{
			throw new SchedulerException("Scheduler storage not initialized"); //$NON-NLS-1$
		}
		
		started = true;
		schedule(storage.next());
		
		log.info("Scheduler started"); //$NON-NLS-1$
	}

	/**
	 * Stop the scheduler.  The events are not lost, but the alarm clock is
	 * halted.  Use start() to start it back up again.
	 * @throws SchedulerException
	 */
	public void stop() throws SchedulerException
	{
		alarmClock.unset();
		started = false;
		
		log.info("Scheduler stopped"); //$NON-NLS-1$
	}

	public boolean isStarted()
	{
		return started;
	}

	/** used to tell if the scheduler is alive */
	public boolean ping()
	{
		return true;
	}
    
	/**
	 * Add a timer to the scheduler and return the timer ID.  If this timer
	 * is the next event, the timer is set.
	 * @param time The time the event will fire.
	 * @param timer The timer object that will be scheduled.
	 * @return the timer object's timerId
	 */
	public String add(long time, TimerSpec timer) throws SchedulerException
	{
		String id = UniqueId.getId();
		if (log.isDebugEnabled())
			log.debug("Adding event " + id); //$NON-NLS-1$
		
		ScheduledEvent se = new ScheduledEvent(id, time, timer);
		storage.add(se);

		// if this is the first timer or it's the new min timer,
		// then set the alarm clock.
		if (pendingEvent == null || time < pendingEvent.getTime())
			schedule(se);

		return id;
	}

	/** returns the next pending event */
	public ScheduledEvent next() throws SchedulerException
	{
		return pendingEvent;
	}

	/**
	 * Remove the event with the specified id.  If id is null, nothing
	 * happens.
	 * @param id the id of the event to remove
	 */
	public void remove(String id) throws SchedulerException
	{
		// just in case
		if (id == null)
			return;

		if (log.isDebugEnabled())
		{
			log.debug("Removing event " + id); //$NON-NLS-1$
		}

		storage.remove(id);
		// if this is the pending event, schedule the next event
		if (pendingEvent != null && id.equals(pendingEvent.getId()))
		    schedule(storage.next());
	}

	/** set the alarm clock with the given event */
	protected void schedule(ScheduledEvent event)
	{
		pendingEvent = event;

		if (event == null || !started) { alarmClock.unset(); return; }
		if (log.isDebugEnabled())
		    log.debug("Scheduling event " + event.getId()); //$NON-NLS-1$
			
		action.setEvent(event);
		alarmClock.set(event.getTime(), action);
	}

	/** set storage medium */
	public void setStorage(SchedulerStorage storage)
	{
		this.storage = storage;
	}

	/** get at storage medium */
	public SchedulerStorage getStorage()
	{
		return storage;
	}
}
