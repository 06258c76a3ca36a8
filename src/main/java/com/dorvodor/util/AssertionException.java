package com.dorvodor.util;

/**
 * Thrown when a condition that must hold does not.
 */
public class AssertionException extends RuntimeException {

    /**
     * @param msg What went wrong.
     */
    public AssertionException(String msg) {
        super(msg);
    }
}
