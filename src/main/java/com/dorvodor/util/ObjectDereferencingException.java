package com.dorvodor.util;

/**
 * Thrown when a navigator cannot be created or cannot reach a process object.
 */
public class ObjectDereferencingException extends Exception {

    /**
     * Creates a new ObjectDereferencingException object.
     *
     * @param message The detail message.
     */
    public ObjectDereferencingException(String message) {
        super(message);
    }
}
