/*
 * Checked exception declared by transaction construction, commit and rollback, with or without a
 * message.
 */
package com.dorvodor.reactor.services.processObject;

public class ProcessObjectTransactionException extends Exception {
	public ProcessObjectTransactionException() {
	}
	public ProcessObjectTransactionException(String msg) {
		super(msg);
	}
}
