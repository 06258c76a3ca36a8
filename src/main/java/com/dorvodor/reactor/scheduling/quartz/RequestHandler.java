package com.dorvodor.reactor.scheduling.quartz;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.scheduling.SchedulingRequestException;
import com.dorvodor.reactor.scheduling.SchedulingRequestHandler;
import com.dorvodor.reactor.scheduling.basic.ExpressionFormatException;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Calendar;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Handler for scheduling requests on the Quartz scheduler created by
 * the ThreadManager.  A timer is a trigger of the group
 * TriggerFactory.TRIGGER_GROUP; its name is the timer id.  Every request
 * answers 420 if the scheduler has not been created.
 */
public class RequestHandler implements SchedulingRequestHandler
{
	private static Log log = LogFactory.getLog(RequestHandler.class);

	public RequestHandler()
	{
	}

	/** nothing to configure */
	public void init(String config) throws SchedulingRequestException
	{ }

	/** nothing to do here */
	public void dispose()
	{ }

	/**
	 * Attempts to start the scheduler.
	 */
	public ServiceResponseObj start(ServiceRequestObj request)
	{
		log.info("Starting scheduler..."); //$NON-NLS-1$
		Scheduler s = ThreadManager.getScheduler();
		if (s == null) return notFound();
		try
		{
			s.start();
		}
		catch (SchedulerException e)
		{
			log.error(Localizer.localize("LsBpmErrors", "error.startScheduler.txt"), e); //$NON-NLS-1$ //$NON-NLS-2$
			return new ServiceResponseObj(500, e);
		}

		return new ServiceResponseObj(200);
	}

	/**
	 * Attempts to pause the scheduler: it keeps its timers but fires
	 * none until it is resumed.
	 */
	public ServiceResponseObj pause(ServiceRequestObj request)
	{
		Scheduler s = ThreadManager.getScheduler();
		if (s == null) return notFound();
		try
		{
			s.standby();
		}
		catch (SchedulerException e)
		{
			return new ServiceResponseObj(500, e);
		}

		return new ServiceResponseObj(200);
	}

	/**
	 * Attempts to resume a scheduler that has been paused.
	 */
	public ServiceResponseObj resume(ServiceRequestObj request)
	{
		return start(request);
	}

	/** returns boolean "isStarted" indicating whether the scheduler
	 *  is currently started or paused
	 * @return <code>ServiceResponseObj</code>
	 */
	public ServiceResponseObj isStarted(ServiceRequestObj request)
	{
		Scheduler s = ThreadManager.getScheduler();
		if (s == null) return notFound();
		boolean started = false;
		try
		{
			started = !s.isInStandbyMode();
		}
		catch (SchedulerException e)
		{
			return new ServiceResponseObj(500, e);
		}

		ServiceResponseObj response = new ServiceResponseObj(200);
		response.setReturnValue("isStarted", new Boolean(started)); //$NON-NLS-1$
		return response;
	}

	/**
	 * Add a timer to the scheduler.  The <i>timerSpec</i> parameter
	 * of <i>request</i> must exist and its expressions must be valid.
	 * The id of the timer is returned as <i>timerId</i>.
	 */
	public ServiceResponseObj addTimer(ServiceRequestObj request)
	{
		TimerSpec timer = (TimerSpec)request.getParameter("timerSpec", 
				TimerSpec.class);
		if (timer == null) 
			return new ServiceResponseObj(404, 
					"timerSpec missing from request"); //$NON-NLS-1$

		Scheduler s = ThreadManager.getScheduler();
		if (s == null) return notFound();

		Trigger trigger = null;
		try
		{
			trigger = TriggerFactory.createTrigger(timer, new Date());
		}
		catch (ExpressionFormatException e)
		{
			return new ServiceResponseObj(404, e.getMessage());
		}

		JobDetail job = new JobDetail(trigger.getName(), 
				TriggerFactory.TRIGGER_GROUP, TimerJob.class);
		job.getJobDataMap().put("timerSpec", timer); //$NON-NLS-1$
		try
		{
			s.scheduleJob(job, trigger);
		}
		catch (SchedulerException e)
		{
			Throwable rootCause = e.getUnderlyingException();
			log.error(
                Localizer.localizeWithParams(
                    "LsBpmErrors", 
                    "error.scheduleTimer.fmt", timer, e, (rootCause == null ? e : rootCause)));

			return new ServiceResponseObj(500, "Couldn't schedule event"); //$NON-NLS-1$
		}

		ServiceResponseObj response = new ServiceResponseObj(200);
		response.setReturnValue("timerId", trigger.getName()); //$NON-NLS-1$
		return response;
	}

	/**
	 * Remove the timer with the id given in the <i>timerId</i> parameter.
	 * A timer that has already ended is gone without this request.
	 */
	public ServiceResponseObj removeTimer(ServiceRequestObj request)
	{
		String id = (String)request.getParameter("timerId", String.class); //$NON-NLS-1$
		if (id == null || id.length() == 0)
			return new ServiceResponseObj(404, 
					"timerId missing from request"); //$NON-NLS-1$

		Scheduler s = ThreadManager.getScheduler();
		if (s == null) return notFound();
		try
		{
			s.unscheduleJob(id, TriggerFactory.TRIGGER_GROUP);
		}
		catch (SchedulerException e)
		{
			log.error(
			    Localizer.localize("LsBpmErrors", "error.removeTimer.txt") + id, //$NON-NLS-1$ //$NON-NLS-2$
				e);
			return new ServiceResponseObj(500, "Couldn't remove timer"); //$NON-NLS-1$
		}

		return new ServiceResponseObj(200);
	}

	/** Remove every timer. */
	public ServiceResponseObj removeAllTimers(ServiceRequestObj request)
	{
		Scheduler s = ThreadManager.getScheduler();
		if (s == null) return notFound();
		try
		{
			String[] ids = s.getTriggerNames(TriggerFactory.TRIGGER_GROUP);
			for (int i = 0; i < ids.length; i++)
				s.unscheduleJob(ids[i], TriggerFactory.TRIGGER_GROUP);
		}
		catch (SchedulerException e)
		{
			return new ServiceResponseObj(500, e);
		}

		return new ServiceResponseObj(200);
	}

	/**
	 * Pause the timer with the id given in the <i>timerId</i> parameter:
	 * it does not fire until it is resumed.
	 */
	public ServiceResponseObj pauseTimer(ServiceRequestObj request)
	{
		String id = (String)request.getParameter("timerId", String.class); //$NON-NLS-1$
		if (id == null || id.length() == 0)
			return new ServiceResponseObj(404, 
					"timerId missing from request"); //$NON-NLS-1$

		Scheduler s = ThreadManager.getScheduler();
		if (s == null) return notFound();
		try
		{
			s.pauseTrigger(id, TriggerFactory.TRIGGER_GROUP);
		}
		catch (SchedulerException e)
		{
			return new ServiceResponseObj(500, e);
		}

		return new ServiceResponseObj(200);
	}

	/**
	 * Resume the paused timer with the id given in the <i>timerId</i>
	 * parameter.
	 */
	public ServiceResponseObj resumeTimer(ServiceRequestObj request)
	{
		String id = (String)request.getParameter("timerId", String.class); //$NON-NLS-1$
		if (id == null || id.length() == 0)
			return new ServiceResponseObj(404, 
					"timerId missing from request"); //$NON-NLS-1$

		Scheduler s = ThreadManager.getScheduler();
		if (s == null) return notFound();
		try
		{
			s.resumeTrigger(id, TriggerFactory.TRIGGER_GROUP);
		}
		catch (SchedulerException e)
		{
			return new ServiceResponseObj(500, e);
		}

		return new ServiceResponseObj(200);
	}

	/** 
	 * handles ping requests: 200 if the scheduler exists and has not
	 * been shut down.
	 */
	public ServiceResponseObj ping(ServiceRequestObj request)
	{
		Scheduler s = ThreadManager.getScheduler();
		if (s == null) return notFound();
		try
		{
			if (s.isShutdown())
				return new ServiceResponseObj(500);
		}
		catch (SchedulerException e)
		{
			return new ServiceResponseObj(500, e);
		}

		return new ServiceResponseObj(200);
	}

	/**
	 * Add the QuartzCalendarProxy given in the <i>calendar</i> parameter
	 * under its calendar name, replacing one of that name if the proxy
	 * says so.  Timers name the calendar in their TimerSpec.
	 */
	public ServiceResponseObj addCalendar(ServiceRequestObj request)
	{
		QuartzCalendarProxy calendar = (QuartzCalendarProxy)request.getParameter(
				"calendar", QuartzCalendarProxy.class); //$NON-NLS-1$
		if (calendar == null)
			return new ServiceResponseObj(404, 
					"calendar missing from request"); //$NON-NLS-1$

		Scheduler s = ThreadManager.getScheduler();
		if (s == null) return notFound();
		try
		{
			s.addCalendar(calendar.getCalendarName(), calendar, 
					calendar.getReplaceExistingCalendar(), true);
		}
		catch (SchedulerException e)
		{
			return new ServiceResponseObj(500, e);
		}

		return new ServiceResponseObj(200);
	}

	/**
	 * Return as <i>calendar</i> the calendar named in the
	 * <i>calendarName</i> parameter; 420 if there is none.
	 */
	public ServiceResponseObj getCalendar(ServiceRequestObj request)
	{
		String name = (String)request.getParameter("calendarName", String.class); //$NON-NLS-1$
		if (name == null)
			return new ServiceResponseObj(404, 
					"calendarName missing from request"); //$NON-NLS-1$

		Scheduler s = ThreadManager.getScheduler();
		if (s == null) return notFound();
		Calendar calendar = null;
		try
		{
			calendar = s.getCalendar(name);
		}
		catch (SchedulerException e)
		{
			return new ServiceResponseObj(500, e);
		}
		if (calendar == null)
			return new ServiceResponseObj(420, "No calendar " + name); //$NON-NLS-1$

		ServiceResponseObj response = new ServiceResponseObj(200);
		response.setReturnValue("calendar", calendar); //$NON-NLS-1$
		return response;
	}

	/**
	 * Remove the calendar named in the <i>calendarName</i> parameter;
	 * 420 if there is none, 500 while a timer uses it.
	 */
	public ServiceResponseObj removeCalendar(ServiceRequestObj request)
	{
		String name = (String)request.getParameter("calendarName", String.class); //$NON-NLS-1$
		if (name == null)
			return new ServiceResponseObj(404, 
					"calendarName missing from request"); //$NON-NLS-1$

		Scheduler s = ThreadManager.getScheduler();
		if (s == null) return notFound();
		try
		{
			if (!s.deleteCalendar(name))
				return new ServiceResponseObj(420, "No calendar " + name); //$NON-NLS-1$
		}
		catch (SchedulerException e)
		{
			return new ServiceResponseObj(500, e);
		}

		return new ServiceResponseObj(200);
	}

	private ServiceResponseObj notFound()
	{
		return new ServiceResponseObj(420, 
				"The Quartz scheduler has not been created"); //$NON-NLS-1$
	}
}
