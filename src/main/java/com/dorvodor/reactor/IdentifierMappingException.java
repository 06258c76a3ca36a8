package com.dorvodor.reactor;

/**
 * Thrown when a label path cannot be mapped to object identifiers.
 */
public class IdentifierMappingException extends Exception {

    public IdentifierMappingException(String message) {
        super(message);
    }
}
