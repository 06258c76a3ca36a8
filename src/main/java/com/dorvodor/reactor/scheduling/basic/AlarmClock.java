package com.dorvodor.reactor.scheduling.basic;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple one-time-run timer which, when set, sleeps for a specified
 * time and invokes the AlarmClockAction.run() method at that time.
 * The timer may be unset before the time has passed.
 * 
 * Only one alarm may be set at a time.  When the time arrives, the alarm
 * action occurs, then the alarm clock returns to the unset state.
 */
public class AlarmClock implements Runnable, Serializable {
	/**
	 * Logging
	 */
	private static Log log = LogFactory.getLog(AlarmClock.class);
	
	/**
	 * The thread used for waiting
	 */
	protected Thread thread;
	
	/**
	 * The action to run when the time arrives
	 */
	protected AlarmClockAction action;
	
	/**
	 * The time to run the action.  Must be set atomically in set() before
	 *   the thread is started.
	 */
	protected long wakeTime;
	
	/**
	 * Indicates whether the alarm clock is running.
	 */
	protected volatile boolean running;
	
	/**
	 * Used to determine when the alarm clock has started
	 */
	protected SyncObject threadStart = new SyncObject();
	
	/**
	 * Used to determine when the alarm clock has stopped
	 */
	protected SyncObject threadStop = new SyncObject();
	
	/**
	 * Set the alarm clock to run action at the specified time.
	 */
	public void set(long newTime, AlarmClockAction newAction) {
		// Any earlier alarm is interrupted and waited for before wakeTime and action are replaced.
		unset();
		if (log.isDebugEnabled()) {
			log.debug("Updating thread with next timer event...");
		}
		
		wakeTime = newTime;
		action = newAction;
		
		// Set before the thread starts, so isSet() is already true when set() returns.
		running = true;
		thread = new Thread(this);
		// As a daemon thread, a pending alarm does not keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
		
		if (log.isDebugEnabled()) {
			log.debug("Thread updated");
		}
	}
	
	/**
	 * Turn the alarm clock off without running the action.  If there was
	 *   no alarm set, do nothing.
	 */
	public void unset() {
		if (thread != null) {
			if (log.isDebugEnabled()) {
				log.debug("Interrupting sleeping thread...");
			}
			// The interrupt ends the sleep, so the action is skipped. If the action is already
			// running, the interrupt does not stop it, and waitForStop waits for it to finish.
			thread.interrupt();
			waitForStop();
			thread = null;
			if (log.isDebugEnabled()) {
				log.debug("Thread interrupted");
			}
		}
	}
	
	/**
	 * Wait until the action is run, or the alarm gets unset.
	 */
	public void run() {
		if (log.isDebugEnabled()) {
			log.debug("Thread running");
		}
		
		running = true;
		
		synchronized (threadStart) {
			threadStart.notifyAll();
		}
		
		// Sleep for the length of the timer
		try {
			// A wake time already in the past gives zero or less, so the action runs at once. For
			// example, a wakeTime 1000 ms ago gives -1000 and no sleep.
			long napLength = wakeTime - System.currentTimeMillis();
			if (napLength > 0) {
				Thread.sleep(napLength);
			}
			
			// Run the action
			action.run();
		} catch (InterruptedException e) {
			// Unset before the time arrived: skip the action
		} finally {
			// Cleared in finally, so waitForStop callers are released even if the action throws.
			running = false;
			if (log.isDebugEnabled()) {
				log.debug("Thread stopped");
			}
			
			synchronized (threadStop) {
				threadStop.notifyAll();
			}
		}
	}
	
	/**
	 * Is the alarm clock currently set?
	 */
	public boolean isSet() {
		return running;
	}
	
	/**
	 * Wait for this object to be notified that the thread has started
	 */
	protected void waitForStart() {
		if (running) return;
		synchronized (threadStart) {
			try {
				threadStart.wait();
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Wait for this object to be notified that the thread has stopped
	 */
	protected void waitForStop() {
		synchronized (threadStop) {
			// Checked inside the threadStop lock, which run also takes before notifying, so a stop
			// cannot slip in between this check and the wait.
			if (!running) return;
			try {
				threadStop.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
