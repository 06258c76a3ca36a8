package com.dorvodor.reactor.scheduling.basic;

import com.dorvodor.reactor.processMediation.TimerSpec;

import java.util.Date;

/**
 * Checks a TimerSpec before it is scheduled and computes its first firing
 * date: from the schedule expression if there is one, otherwise the schedule
 * date.  A timer that repeats (a repeat count above 1, an end date or an end
 * expression) needs a repeat or schedule expression of more than "now", which
 * ScheduledEventAction uses to reschedule it.
 */
public class TimerParameters
{
	private Date date = null;

	private String error = null;

	/**
	 * Checks the timer.
	 * @param timer the timer to schedule
	 * @param now the time relative expressions are computed from
	 */
	public TimerParameters(TimerSpec timer, Date now)
	{
		String schedule = timer.getScheduleExpression();
		String repeat = timer.getRepeatExpression();
		if (isEmpty(repeat))
			repeat = schedule;
		boolean repeats = timer.getRepeatCount() > 1 || timer.getEndDate() != null
			|| !isEmpty(timer.getEndExpression());

		try
		{
			if (!isEmpty(schedule))
				date = ScheduleExpression.getDateFromNow(schedule, now);
			else
				date = timer.getScheduleDate();

			long interval = isEmpty(repeat) ? 0 : ScheduleExpression.parse(repeat);

			if (date == null)
				error = "timerSpec has neither a schedule date nor a schedule expression"; //$NON-NLS-1$
			else if (repeats && interval <= 0)
				error = "timerSpec repeats but has no repeat or schedule expression longer than 'now'"; //$NON-NLS-1$
		}
		catch (ExpressionFormatException e)
		{
			error = e.getMessage();
		}

		if (error != null)
			date = null;
	}

	/**
	 * @return true if the timer can be scheduled
	 */
	public boolean isValid()
	{
		return error == null;
	}

	/**
	 * @return why the timer cannot be scheduled, or null if it can
	 */
	public String getError()
	{
		return error;
	}

	/**
	 * @return the first firing date, or null if the timer is not valid
	 */
	public Date getDate()
	{
		return date;
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.equals(""); //$NON-NLS-1$
	}
}
