/*
 * Checked exception for the process-object service, with an optional message and an optional
 * underlying cause.
 */
package com.dorvodor.reactor.services.processObject;

public class ProcessObjectServiceException extends Exception {
	public ProcessObjectServiceException() {
	}
	public ProcessObjectServiceException(String msg) {
		super(msg);
	}

	public ProcessObjectServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
