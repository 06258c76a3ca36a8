package com.dorvodor.reactor.scheduling.basic;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.ReactorProperties;
import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.scheduling.SchedulingRequestException;
import com.dorvodor.reactor.scheduling.SchedulingRequestHandler;
import com.dorvodor.reactor.scheduling.SchedulingServlet;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import java.util.Date;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler for scheduling requests.  Timer, calendar and scheduler
 * control requests are passed on to the Scheduler.
 */
public class RequestHandler implements SchedulingRequestHandler
{
	private static Log log = LogFactory.getLog(RequestHandler.class);

	/**
	 * Set only by init. When true, getScheduler and ping take the Scheduler from the servlet's
	 * ThreadManager instead of looking it up under "lsbpm/Scheduler".
	 */
	private boolean workaround = false;
	/**
	 * Filled by the first successful getScheduler call and reused afterwards, so later changes to
	 * workaround don't affect the cached instance.
	 */
	protected Scheduler scheduler;

	public RequestHandler()
	{
	}

	/** 
	 * Initialize the request handler.  It attempts to read the file
	 * TimerService.properties, and look for a property named
	 * <i>use.websphere.workaround</i>.  If the value is "true" or "yes",
	 * the handler will obtain the Scheduler from the ThreadManager service,
	 * instead of by performing a JNDI lookup for the scheduler.
	 */
	public void init(String config) throws SchedulingRequestException
	{
		Properties p = ReactorProperties.getProperties("TimerService.properties");
		// Without the properties file the handler keeps the JNDI lookup.
		if (p == null) return;

		String useStatic = p.getProperty("use.websphere.workaround");
		// Case-insensitive match. A missing property (null) or any other value leaves workaround
		// false.
		if ("true".equalsIgnoreCase(useStatic) ||
		    "yes".equalsIgnoreCase(useStatic))
			workaround = true;
	}

	/** nothing to do here */
	public void dispose()
	{ }

	/**
	 * Attempts to start the scheduler.  Returns 420 if the Scheduler
	 * can't be found inside the application server.
	 */
	public ServiceResponseObj start(ServiceRequestObj request)
	{
		log.info("Starting scheduler..."); //$NON-NLS-1$
		try {
			// 420 means the scheduler could not be located; 500 means it was found but refused to
			// start.
			Scheduler s = getScheduler();
			s.start();
		} catch (NamingException e) {
			log.error(Localizer.localize("LsBpmErrors", "error.startScheduler.txt"), e); //$NON-NLS-1$ //$NON-NLS-2$
			return new ServiceResponseObj(420, e);
		} catch (SchedulerException e) {
			log.error(Localizer.localize("LsBpmErrors", "error.startScheduler.txt"), e); //$NON-NLS-1$ //$NON-NLS-2$
			return new ServiceResponseObj(500, e);
		}

		return new ServiceResponseObj(200);
	}

	/**
	 * Attempts to pause the scheduler.  Returns 420 if the Scheduler
	 * can't be found inside the application server.
	 */
	public ServiceResponseObj pause(ServiceRequestObj request)
	{
		try
		{
			Scheduler s = getScheduler();
			// Pausing is a plain stop. Resume calls start just as start() does.
			s.stop();
		}
		catch (NamingException e)
		{
			return new ServiceResponseObj(420, e);
		}
		catch (SchedulerException e)
		{
			return new ServiceResponseObj(500, e);
		}

		return new ServiceResponseObj(200);
	}

	/**
	 * Attempts to resume a scheduler that has been paused or stopped.
	 * Returns 420 if the Scheduler can't be found inside the application
	 * server.
	 */
	public ServiceResponseObj resume(ServiceRequestObj request)
	{
		try
		{
			Scheduler s = getScheduler();
			s.start();
		}
		catch (NamingException e)
		{
			return new ServiceResponseObj(420, e);
		}
		catch (SchedulerException e)
		{
			return new ServiceResponseObj(500, e);
		}

		return new ServiceResponseObj(200);
	}
	
	/** returns boolean "isStarted" indicating whether the scheduler
	 *  is currently started or stopped
	 * @return <code>ServiceResponseObj</code>
	 */
	public ServiceResponseObj isStarted(ServiceRequestObj request)
	{
		boolean started = false;
		try
		{
			Scheduler s = getScheduler();
			// Only a lookup failure is turned into an error response here.
			started = s.isStarted();
		}
		catch (NamingException e)
		{
			return new ServiceResponseObj(420, e);
		}

		ServiceResponseObj response = new ServiceResponseObj(200);
		response.setReturnValue("isStarted", new Boolean(started));
		return response;
	}

	/**
	 * Add a timer to the scheduler.  The <i>timerSpec</i> parameter
	 * of <i>request</i> must exist and its parameters must be valid.
	 * An end expression, if given, must be properly formatted.
	 */
	public ServiceResponseObj addTimer(ServiceRequestObj request)
	{
		// check for the proper arguments
		TimerSpec timer = (TimerSpec)request.getParameter("timerSpec", 
				TimerSpec.class);
		if (timer == null) 
			return new ServiceResponseObj(404, 
					"timerSpec missing from request"); //$NON-NLS-1$

		// make sure the timer parameters are valid
		Date now = new Date();
		// The same "now" is used for the end expression below, so both are relative to one
		// instant.
		TimerParameters params = new TimerParameters(timer, now);
		// All request-validation failures in this handler are answered with 404.
		if (!params.isValid()) 
			return new ServiceResponseObj(404, params.getError());

		// first check the value of the end expression, if any.  if it's 
		// not null, make sure we can parse the value and set the end
		// date.
		String endExpr = timer.getEndExpression();
		// An empty end expression is treated like an absent one, and no end date is set.
		if (endExpr != null && !endExpr.equals("")) //$NON-NLS-1$
		{
			// parse the expression
			try
			{
				Date d = ScheduleExpression.getDateFromNow(endExpr, now);
				// This changes the TimerSpec taken from the request. It stays changed even if the
				// scheduler lookup below fails.
				timer.setEndDate(d);
			}
			catch (ExpressionFormatException e)
			{
				return new ServiceResponseObj(404, 
						"timerSpec had bad format for end expression", e); //$NON-NLS-1$
			}
		}

		Scheduler s = null;
		try
		{
			s = getScheduler();
		}
		catch (NamingException e)
		{
			return new ServiceResponseObj(420, e);
		}
		
		String id = null;
		Date date = params.getDate();
		try
		{
			// The id returned here is passed back as "timerId"; removeTimer expects this same
			// value.
			id = s.add(date.getTime(), timer);
		}
		catch (SchedulerException e)
		{
			// The root cause is logged when there is one; otherwise the exception itself is
			// logged.
			Throwable rootCause = e.getRootCause();
			log.error(
                Localizer.localizeWithParams(
                    "LsBpmErrors", 
                    "error.scheduleTimer.fmt", timer, e, (rootCause == null ? e : rootCause)));
			
			return new ServiceResponseObj(500, "Couldn't schedule event"); //$NON-NLS-1$
		}

		ServiceResponseObj response = new ServiceResponseObj(200);
		response.setReturnValue("timerId", id); //$NON-NLS-1$
		return response;
	}

	/**
	 * Remove the timer with the specified id.  The id must be specified
	 * in the <i>timerId</i> parameter of the request.
	 */
	public ServiceResponseObj removeTimer(ServiceRequestObj request)
	{
		// check for the proper arguments
		String id = (String)request.getParameter("timerId", String.class); //$NON-NLS-1$
		if (id == null)
			return new ServiceResponseObj(404, 
					"timerId missing from request"); //$NON-NLS-1$
		// An empty id gets its own message, separate from a missing one.
		if (id.length() == 0) 
			return new ServiceResponseObj(404, "empty timerId in request"); //$NON-NLS-1$

		Scheduler s = null;
		try
		{
			s = getScheduler();
		}
		catch (NamingException e)
		{
			return new ServiceResponseObj(420, e);
		}
		
		try
		{
			s.remove(id);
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

	/** not supported */
	public ServiceResponseObj removeAllTimers(ServiceRequestObj request)
	{
		return new ServiceResponseObj(501);
	}

	/** not supported */
	public ServiceResponseObj pauseTimer(ServiceRequestObj request)
	{
		return new ServiceResponseObj(501);
	}

	/** not supported */
	public ServiceResponseObj resumeTimer(ServiceRequestObj request)
	{
		return new ServiceResponseObj(501);
	}

	/** 
	 * handles ping requests.  in this implementation, the request handler
	 * delves into the scheduler to see if it is responsive.
	 */
	public ServiceResponseObj ping(ServiceRequestObj request)
	{
		try
		{
			if (log.isDebugEnabled())
				log.debug("RequestHandler classloader is: " + getClass().getClassLoader()); //$NON-NLS-1$
			Scheduler s = null;
			// This repeats the lookup of getScheduler instead of calling it. It neither uses nor
			// fills the cached scheduler and doesn't attach storage.
			if (workaround)
			{
				s =
					((ThreadManager)SchedulingServlet.getThreadManager()).
					getScheduler();
			}
			else
			{
				InitialContext context = new InitialContext();
				s = (Scheduler)context.lookup("lsbpm/Scheduler"); //$NON-NLS-1$
			}

			// An unresponsive scheduler gives 500 with no exception; a failed lookup gives 420.
			if (!s.ping())
				return new ServiceResponseObj(500);
		}
		catch (NamingException e)
		{
			return new ServiceResponseObj(420, e);
		}

		return new ServiceResponseObj(200);
	}

	/**
	 * Returns the cached scheduler when there is one. On the first call it locates the scheduler,
	 * makes sure it has storage, and caches it.
	 */
	protected Scheduler getScheduler() throws NamingException
	{
		if (scheduler != null) return scheduler;

		Scheduler s = null;
		
		// with the workaround enabled
		if (workaround)
		{
			// just take the one out of the ThreadManager
			s =
				((ThreadManager)SchedulingServlet.getThreadManager()).
				getScheduler();
		}
		else
		{
			// do a jndi lookup
			InitialContext context = new InitialContext();
			s = (Scheduler)context.lookup("lsbpm/Scheduler"); //$NON-NLS-1$
		}
		
		// A scheduler without storage gets a DatabaseSchedulerStorage before it is cached; storage
		// that is already set is kept.
		if (s.getStorage() == null)
			s.setStorage(new DatabaseSchedulerStorage());
			
		scheduler = s; 
		return scheduler;
	}

	/** not supported */
	public ServiceResponseObj addCalendar(ServiceRequestObj request)
	{
		return new ServiceResponseObj(501);
	}

	/** not supported */
	public ServiceResponseObj getCalendar(ServiceRequestObj request)
	{
		return new ServiceResponseObj(501);
	}

	/** not supported */
	public ServiceResponseObj removeCalendar(ServiceRequestObj request)
	{
		return new ServiceResponseObj(501);
	}
}
