package com.dorvodor.reactor.scheduling.basic;

import com.dorvodor.reactor.processMediation.TimerSpec;

import java.io.Serializable;

/**
 * This class encapsulates a scheduled event, namely, a 
 * <code>TimerSpec</code>, so that a scheduler can store a calendar at
 * any scope (persistently, by JVM, etc), and keep the timer until the 
 * scheduler is told to drop it.
 *
 */
public class ScheduledEvent implements Serializable, Comparable
{
	protected String id;
	protected long time;
	protected TimerSpec timerSpec;

	public ScheduledEvent()
	{ }

	public ScheduledEvent(String id, long time, TimerSpec timerSpec)
	{
		this.id = id;
		this.time = time;
		this.timerSpec = timerSpec;
	}

	public String getId()
	{
		return id;
	}

	public long getTime()
	{
		return time;
	}

	public TimerSpec getTimerSpec()
	{
		return timerSpec;
	}

	/** compare the fields of <i>this</i> with the fields of <i>that</i> */
	public boolean sameAs(ScheduledEvent that)
	{
		// make sure to compare everything
		if (that == null) return false;
		// Needs non-null id and timerSpec on this side, which the no-arg constructor doesn't
		// provide.
		if (!id.equals(that.getId())) return false;
		if (time != that.getTime()) return false;
		if (!timerSpec.sameAs(that.getTimerSpec())) return false;
		
		return true;
	}

	/** compare the times of the two scheduled events, then their ids */
	public int compareTo(Object obj)
	{
		// Orders by time, then by id. For example, (1000, "a") sorts before (1000, "b"), and both
		// sort after (999, "z"). Any other type throws ClassCastException.
		ScheduledEvent that = (ScheduledEvent)obj;
		
		long thatTime = that.getTime();
		if (time < thatTime) return -1;
		if (time > thatTime) return 1;
		return id.compareTo(that.getId());
	}
}
