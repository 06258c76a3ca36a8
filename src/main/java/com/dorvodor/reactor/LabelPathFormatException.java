package com.dorvodor.reactor;

/**
 * Thrown when a string is not a well-formed label path.
 */
public class LabelPathFormatException extends Exception {

    public LabelPathFormatException(String message) {
        super(message);
    }
}
