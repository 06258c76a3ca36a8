package com.dorvodor.reactor.processMediation.xml;

/**
 * Thrown when a TimerSpec cannot be built from its XML text.
 */
public class TimerSpecConstructionException extends Exception {

    /**
     * @param message The detail message.
     */
    public TimerSpecConstructionException(String message) {
        super(message);
    }

    /**
     * @param message The detail message.
     * @param cause The cause.
     */
    public TimerSpecConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
