package com.dorvodor.reactor.scheduling.basic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Non-persistent scheduler storage.  This class is transient and will
 * only persist events for the duration of the server's run.
 */
public class InMemorySchedulerStorage implements SchedulerStorage, Serializable {
	private static Log log = LogFactory.getLog(InMemorySchedulerStorage.class);
	
	/**
	 * List of ScheduledEvent objects sorted by time due ASC
	 */
	protected SortedSet sortedSet = new TreeSet();
	
	/**
	 * Hashtable of ScheduledEvent objects keyed on id
	 */
	protected Map idTable = new HashMap();
	
	/**
	 * Add a scheduled event
	 */
	public synchronized void add(ScheduledEvent event) throws SchedulerException {
		if (log.isDebugEnabled()) {
			log.debug("Adding job " + event.getId());
		}
		
		// The TreeSet uses the events' natural ordering, so ScheduledEvent must be Comparable. An
		// event that compares equal to one already in the set is not added there, but it is still
		// put in idTable.
		this.sortedSet.add(event);
		// A second event with the same id replaces the first in idTable, while the first stays in
		// sortedSet.
		this.idTable.put(event.getId(), event);
	}
	
	/**
	 * Get the next scheduled event or null
	 */
	public synchronized ScheduledEvent next() throws SchedulerException {
		if (this.sortedSet.size() == 0) {
			if (log.isDebugEnabled()) {
				log.debug("No next job");
			}
			return null;
		}
		
		// The earliest due event is returned but stays stored until remove is called.
		ScheduledEvent event = (ScheduledEvent) this.sortedSet.first();
		
		if (log.isDebugEnabled()) {
			log.debug("Getting next job: " + event.getId());
		}
		
		return event;
	}
	
	/**
	 * Remove the job with the specified id.
	 */
	public synchronized void remove(String id) throws SchedulerException
	{
		if (log.isDebugEnabled()) {
			log.debug("Removing job " + id);
		}
		
		ScheduledEvent event = (ScheduledEvent) this.idTable.get(id);
		
		// An unknown or already removed id throws instead of being ignored.
		if (event == null) throw new SchedulerException("ID " + id + " not found");
		
		// The set is ordered by due time, so the event is found by id first and removed by
		// reference.
		this.sortedSet.remove(event);
		this.idTable.remove(id);
	}
}
