/*
 * Checked exception carrying only a caller-supplied message, with no wrapped cause.
 */
package com.dorvodor.reactor.services.directory;

public class DirectoryException extends Exception {

	public DirectoryException(String msg) {
		super(msg);
	}
}
