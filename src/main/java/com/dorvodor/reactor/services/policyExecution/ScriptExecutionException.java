/*
 * Carries an exception raised during script execution inside an unchecked exception that does not
 * declare it as its cause; getException returns it, and stack-trace printing and toString read
 * from it.
 */
package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.reactor.Constants;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ScriptExecutionException extends RuntimeException {


    private Exception wrappedException;
    private ScriptExecutionException(){};

    public ScriptExecutionException(Exception wrappedException){
      this.wrappedException = wrappedException;
    }


    public Exception getException() {
            return wrappedException;
    }

    /**
     * Prints only the wrapped exception's trace, so the frames where this wrapper was thrown never
     * appear.
     */
    public void printStackTrace(){
      wrappedException.printStackTrace();
    }
    public void printStackTrace(PrintStream ps){
      wrappedException.printStackTrace(ps);
    }
    public void printStackTrace(PrintWriter pw){
      wrappedException.printStackTrace(pw);
    }

    /**
     * Joins a fixed class-name prefix and explanation, then Constants.LINESEP, then the wrapped
     * exception's own toString.
     */
    public String toString(){
      return "com.dorvodor.reactor.services.policyExecution.ScriptExecutionException: " +
                "thrown because the following Exception was thrown during script execution:" +
                Constants.LINESEP+wrappedException.toString();
    }

}
