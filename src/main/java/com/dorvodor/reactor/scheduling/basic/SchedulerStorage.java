package com.dorvodor.reactor.scheduling.basic;

/**
 * This interface is used to insulate the scheduler from the details
 * of a storage medium (e.g. a database, individual binary files in the
 * file system, etc).
 * @see DatabaseSchedulerStorage
 *
 */
public interface SchedulerStorage
{
	/** add an event to the storage medium */
	public void add(ScheduledEvent event) throws SchedulerException;
	/** get the next event to fire */
	public ScheduledEvent next() throws SchedulerException;
	/** remove the event with the given id */
	public void remove(String id) throws SchedulerException;
}
