package com.dorvodor.reactor.scheduling;

import java.io.Serializable;

/**
 * Indicates that a request could not be honored by the timer service
 */
public class SchedulingRequestException extends Exception implements Serializable {
	/**
	 * Constructor
	 */
	public SchedulingRequestException() {
		super();
	}
	
	/**
	 * Constructor
	 */
	public SchedulingRequestException(String message) {
		super(message);
	}
}
