package com.dorvodor.reactor.services.policyExecution;

/**
 * Thrown when a Policy cannot be prepared for execution.
 *
 */
public class PolicyInstantiationException extends PolicyException {
    /**
     * Creates a new PolicyInstantiationException object.
     */
    public PolicyInstantiationException() {
        super();
    }

    /**
     * Creates a new PolicyInstantiationException object.
     *
     * @param message The exception message.
     */
    public PolicyInstantiationException(String message) {
        super(message);
    }

    /**
     * Creates a new PolicyInstantiationException object.
     *
     * @param cause The exception cause.
     */
    public PolicyInstantiationException(Throwable cause) {
        // Used to wrap failures in loading or constructing a class-based action.
        super(cause);
    }

    /**
     * Creates a new PolicyInstantiationException object.
     *
     * @param message The exception message.
     * @param cause The exception cause.
     */
    public PolicyInstantiationException(String message, Throwable cause) {
        // Used when a failure to read a script from a URL is wrapped with the policy id as its
        // message.
        super(message, cause);
    }
}
