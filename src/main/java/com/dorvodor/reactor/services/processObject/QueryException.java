package com.dorvodor.reactor.services.processObject;

/**
 * Thrown when a query cannot be run from the parameters it was given.
 */
public class QueryException extends Exception {

    /**
     * @param message The detail message.
     */
    public QueryException(String message) {
        super(message);
    }

    /**
     * @param message The detail message.
     * @param cause The cause.
     */
    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
