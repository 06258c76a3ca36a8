/*
 * Checked exception declared by SetValidator.validate, optionally carrying a message and a cause.
 */
package com.dorvodor.reactor.services.processObject;

public class SetValidationException extends Exception {

	public SetValidationException() {}
	public SetValidationException(String msg) {
		super(msg);
	}
	public SetValidationException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
