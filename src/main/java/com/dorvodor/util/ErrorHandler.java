package com.dorvodor.util;

/**
 * Receives the errors thrown while running work on behalf of someone else.
 */
public interface ErrorHandler {

    /**
     * @param er The error that was thrown.
     */
    public void handle(Error er);
}
