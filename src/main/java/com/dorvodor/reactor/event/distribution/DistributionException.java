package com.dorvodor.reactor.event.distribution;

/**
 * Thrown when a distributable event cannot be handled.
 */
public class DistributionException extends Exception {

    public DistributionException(String message) {
        super(message);
    }
}
