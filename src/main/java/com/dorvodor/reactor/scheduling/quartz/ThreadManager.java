package com.dorvodor.reactor.scheduling.quartz;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.scheduling.SchedulingThreadManager;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * This class manages the lifetime of the Quartz scheduler.  On
 * initialization, it creates the scheduler with its thread pool and an
 * in-memory job store; the scheduler stays in standby until it is
 * started by a request.  On destruction, it shuts the scheduler down.
 */
public class ThreadManager implements SchedulingThreadManager
{
	private static Log log = LogFactory.getLog(ThreadManager.class);

	protected Exception initFailed;
	protected static Scheduler scheduler;

	public ThreadManager()
	{
	}

	/** get the scheduler object, or null if none has been created */
	public static Scheduler getScheduler()
	{
		return scheduler;
	}

	/**
	 * Create the Quartz scheduler.  If a scheduler already exists,
	 * nothing is done.
	 */
	public void init()
	{
		if (scheduler != null) return;

		Properties p = new Properties();
		p.setProperty("org.quartz.scheduler.instanceName", "ReactorScheduler"); //$NON-NLS-1$ //$NON-NLS-2$
		p.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool"); //$NON-NLS-1$ //$NON-NLS-2$
		p.setProperty("org.quartz.threadPool.threadCount", "5"); //$NON-NLS-1$ //$NON-NLS-2$
		p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore"); //$NON-NLS-1$ //$NON-NLS-2$
		try
		{
			scheduler = new StdSchedulerFactory(p).getScheduler();
			log.info("Quartz scheduler created"); //$NON-NLS-1$
		}
		catch (SchedulerException e)
		{
			log.error(Localizer.localize("LsBpmErrors", "error.createScheduler.txt"), e); //$NON-NLS-1$ //$NON-NLS-2$
			initFailed = e;
		}
	}

	public boolean failed()
	{
		return initFailed != null;
	}

	public Exception getException()
	{
		return initFailed;
	}

	/**
	 * Shut the scheduler down.
	 */
	public void destroy()
	{
		if (scheduler == null) return;

		try
		{
			scheduler.shutdown();
		}
		catch (SchedulerException e)
		{
			log.error(Localizer.localize("LsBpmErrors", "error.stopScheduler.txt"), e); //$NON-NLS-1$ //$NON-NLS-2$
		}

		scheduler = null;
	}
}
