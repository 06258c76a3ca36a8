package com.dorvodor.reactor.services.policyExecution;

/**
 * This is the top level collection of execution issues that cause a policy
 * execution to fail.
 *
 */
public class PolicyFailedException extends PolicyException {
    /**
     * Creates a new PolicyFailedException object.
     */
    public PolicyFailedException() {
        super();
    }

    /**
     * Creates a new PolicyFailedException object.
     *
     * @param message The exception message.
     */
    public PolicyFailedException(String message) {
        super(message);
    }

    /**
     * Creates a new PolicyFailedException object.
     *
     * @param cause The exception cause.
     */
    public PolicyFailedException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates a new PolicyFailedException object.
     *
     * @param message The exception message.
     * @param cause The exception cause.
     */
    public PolicyFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
