package com.dorvodor.reactor.scheduling.quartz;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.services.policyExecution.MessageSender;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The Quartz job of a timer: it sends the event of the TimerSpec held in
 * its job data under <i>timerSpec</i> to the policy execution service.
 */
public class TimerJob implements Job
{
	private static Log log = LogFactory.getLog(TimerJob.class);

	/**
	 * Send the timer's event, if it has one.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		TimerSpec timer = (TimerSpec)context.getJobDetail().getJobDataMap().get("timerSpec"); //$NON-NLS-1$
		ReactorEvent ev = (timer == null ? null : timer.getEvent());
		if (log.isDebugEnabled())
			log.debug("execute(): ReactorEvent = " + ev); //$NON-NLS-1$
		if (ev == null) return;

		try
		{
			MessageSender sender = MessageSender.getMessageSender();
			try
			{
				sender.sendEvent(ev);
			}
			finally
			{
				sender.close();
			}
		}
		catch (Exception e)
		{
			String message = Localizer.localize(
								"LsBpmErrors", //$NON-NLS-1$
								"error.sendTimerExpiration.txt"); //$NON-NLS-1$
			log.error(message, e);
			throw new JobExecutionException(message, e, false);
		}
	}
}
