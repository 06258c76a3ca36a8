package com.dorvodor.util;

/**
 * Receives the exceptions thrown while running work on behalf of someone else.
 */
public interface ExceptionHandler {

    /**
     * @param ex The exception that was thrown.
     */
    public void handle(Exception ex);
}
