package com.dorvodor.reactor.scheduling.basic;

import java.util.Date;

 /**
  * This class represents a relative schedule.  Expressions take the
  * following form: "now", (+ d)+ where d is a <i>Duration</i>, a number
  * followed by one of the following forms:
  * <ul>
  * <li> s S - seconds
  * <li> m M - minutes
  * <li> h H - hours
  * <li> d D - days
  * <li> w W - weeks
  * </ul>
  * You can use multiple durations, e.g. <code>+1h+5m+30s</code> to
  * specify 1hr, 5min, and 30s from now
  */
public class ScheduleExpression
{
	public static final String NOW = "now"; //$NON-NLS-1$
	
	// states
	protected static final int GET_PLUS = 1;
	protected static final int START_NUMBER = 2;
	protected static final int GET_NUMBER_OR_UNIT = 3;
	protected static final int END = 4;

	// character tokens
	protected static final char SECONDS = 's';
	protected static final char MINUTES = 'm';
	protected static final char HOURS = 'h';
	protected static final char HOURS_CAPITAL = 'H';
	protected static final char SECONDS_CAPITAL = 'S';
	protected static final char MINUTES_CAPITAL = 'M';
	protected static final char DAYS = 'd';
	protected static final char DAYS_CAPITAL = 'D';
	protected static final char WEEKS = 'w';
	protected static final char WEEKS_CAPITAL = 'W';

	// time values

	protected static final long MSECS_PER_SECOND = 1000;
	protected static final long MSECS_PER_MINUTE = 1000 * 60;
	protected static final long MSECS_PER_HOUR = 1000 * 60 * 60;
	protected static final long MSECS_PER_DAY = 1000 * 60 * 60 * 24;
	protected static final long MSECS_PER_WEEK = 1000 * 60 * 60 * 24 * 7;

	/**
	 * This method takes a schedule expression and returns the corresponding
	 * time value.  The value of "now" is the zero value since the method
	 * is intended to be relative, i.e. 1 hour from now is represented by
	 * 60*60*1000, which is added to the current time by the caller.
	 *
	 * @param string the expression
	 * @return zero if the string is "now", or the time value represented
	 * by the schedule expression in string.
	 * @throws ExpressionFormatException the expression is malformed
	 */
	public static long parse(String string) throws ExpressionFormatException
	{
		if (string == null)
			throw new ExpressionFormatException("Expression was null"); //$NON-NLS-1$
		if (string.equals("")) //$NON-NLS-1$
			throw new ExpressionFormatException("Expression was an empty string"); //$NON-NLS-1$
		if (string.equals(NOW)) return 0;

		long totalDuration = 0;
		int stringLength = string.length();
		int offset = 0;
		char c = 0;
		int state;
		StringBuffer numberBuf = null;

		state = GET_PLUS; 
		while (state != END)
		{
			if (offset >= stringLength)
				throw new ExpressionFormatException(string, offset, "incomplete expression"); //$NON-NLS-1$
				
			switch (state)
			{
				case GET_PLUS:
				{
					c = string.charAt(offset);
					if (c != '+') 
						throw new ExpressionFormatException(string, offset, "expected +, got " + c); //$NON-NLS-1$
					offset++;
					state = START_NUMBER;
					break;
				}
				case START_NUMBER:
				{
					c = string.charAt(offset);
					if (!Character.isDigit(c))
						throw new ExpressionFormatException(string, offset, "expected digit, got " + c); //$NON-NLS-1$
					numberBuf = new StringBuffer();
					numberBuf.append(c);
					offset++;
					state = GET_NUMBER_OR_UNIT;
					break;
				}
				case GET_NUMBER_OR_UNIT:
				{
					c = string.charAt(offset);
					if (Character.isDigit(c)) // just add it to the buffer
					{
						numberBuf.append(c);
						offset++;
						state = GET_NUMBER_OR_UNIT;
						break;
					}
					else if (isUnit(c)) // we know how many time units
					{
						try
						{
							totalDuration += getTime(numberBuf.toString(), c);
						}
						catch (NumberFormatException e)
						{
							throw new ExpressionFormatException(string, offset, 
								"expected number, got " + numberBuf.toString()); //$NON-NLS-1$
						}
						
						offset++;
						if (offset == stringLength) state = END;
						else state = GET_PLUS;
						break;
					}
					else
						throw new ExpressionFormatException(string, offset, 
							"expected digit or unit, got " + c); //$NON-NLS-1$
				}
			}
		}

		return totalDuration;
	}

	/** 
	 * Get a <code>java.util.Date</code> corresponding to the given relative
	 * schedule compared to now.
	 * @param expression the relative schedule expression
	 * @param now the base time
	 * @return a <code>java.util.Date</code>, whew.
	 * @throws ExpressionFormatException if the expression is malformed
	 */
	public static Date getDateFromNow(String expression, Date now) 
		throws ExpressionFormatException
	{
		return new Date(now.getTime() + parse(expression));
	}

	/** 
	 * return true if c is one of
	 * s S, m M, h H, d D, w W
	 */
	protected static boolean isUnit(char c)
	{
		switch (c)
		{
			case SECONDS:
			case SECONDS_CAPITAL:
			case HOURS:
			case HOURS_CAPITAL:
			case DAYS:
			case DAYS_CAPITAL:
			case MINUTES:
			case MINUTES_CAPITAL:
			case WEEKS:
			case WEEKS_CAPITAL:
				return true;
		}

		return false;
	}

	/**
	 * get the number of milliseconds given a number and a time unit
	 * character
	 * @param digits a string of digits, not verified to contain only
	 * digits, so a NumberFormatException can result if this string
	 * has a non-digit in it.
	 * @param unit the time units character, s/S, m/M, h/H, d/D, or w/W
	 * @return the number of milliseconds that the digits represent
	 * @throws NumberFormatException if digits is malformed
	 */
	protected static long getTime(String digits, char unit) 
		throws NumberFormatException
	{
		long t = 0;

		switch (unit)
		{
			case SECONDS:
			case SECONDS_CAPITAL: 
				t = Long.parseLong(digits) * MSECS_PER_SECOND; break;
			case HOURS:
			case HOURS_CAPITAL:
				t = Long.parseLong(digits) * MSECS_PER_HOUR; break;
			case DAYS:
			case DAYS_CAPITAL:
				t = Long.parseLong(digits) * MSECS_PER_DAY; break;
			case MINUTES:
			case MINUTES_CAPITAL:
				t = Long.parseLong(digits) * MSECS_PER_MINUTE; break;
			case WEEKS:
			case WEEKS_CAPITAL:
				t = Long.parseLong(digits) * MSECS_PER_WEEK; break;
		}

		return t;
	}
}
