package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.util.ErrorHandler;
import com.dorvodor.util.ExceptionHandler;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * Runs the action of a Policy, bound to a Subject when one is set, and
 * passes its failures to the error and exception handlers.
 */
public class AccessControlledScript implements Runnable {

    private Runnable target;

    private Subject subject = null;

    private ExceptionHandler exceptionHandler = null;

    private ErrorHandler errorHandler = null;

    private boolean rethrow = false;

    /**
     * Creates a new AccessControlledScript object.
     *
     * @param target The action to run.
     */
    public AccessControlledScript(Runnable target) {
        this.target = target;
    }

    /**
     * Set the Subject the action runs as.
     *
     * @param subject The Subject; null runs the action without one.
     */
    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    /**
     * Set the exception handler.
     *
     * @param exceptionHandler The handler for exceptions of the action.
     */
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Set the error handler.
     *
     * @param errorHandler The handler for errors of the action.
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Set whether a failure is thrown on to the caller after it is handled.
     *
     * @param rethrow true to throw failures on.
     */
    public void setRethrow(boolean rethrow) {
        this.rethrow = rethrow;
    }

    /**
     * Runs the action, as the Subject if one is set.  A failure goes to the
     * matching handler and is then thrown on if rethrow is set.
     */
    public void run() {
        try {
            if (subject == null) {
                target.run();
            } else {
                Subject.doAs(subject, new PrivilegedAction() {
                        public Object run() {
                            target.run();

                            return null;
                        }
                    });
            }
        } catch (Error e) {
            if (errorHandler != null) {
                errorHandler.handle(e);
            }

            if (rethrow) {
                throw e;
            }
        } catch (RuntimeException e) {
            if (exceptionHandler != null) {
                exceptionHandler.handle(e);
            }

            if (rethrow) {
                throw e;
            }
        }
    }
}
