/*
 * Checked exception, with an optional message, raised when a services property lookup fails.
 */
package com.dorvodor.reactor.services;

public class ServiceLookupException extends Exception {

    public ServiceLookupException() {
        super();

    }

    public ServiceLookupException(String message) {
        super(message);

    }

}
