package com.dorvodor.reactor.processMediation;

/**
 * Thrown when an operand's index value is longer than
 * {@link Operand#MAX_INDEX_VALUE_LENGTH}.
 */
public class OperandLengthException extends Exception {

    public OperandLengthException(String message) {
        super(message);
    }
}
