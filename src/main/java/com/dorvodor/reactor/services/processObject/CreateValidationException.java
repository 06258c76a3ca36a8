/*
 * Checked exception with no fields of its own; its constructors pass an optional message and cause
 * straight to Exception.
 */
package com.dorvodor.reactor.services.processObject;

public class CreateValidationException extends Exception {

    public CreateValidationException() {
        super();
    }

    public CreateValidationException(String e) {
        super(e);
    }

    public CreateValidationException(String e, Throwable t) {
        super(e, t);
    }

}
