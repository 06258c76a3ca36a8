/*
 * Checked scheduler exception holding a message and an optional root cause in its own field.
 */
package com.dorvodor.reactor.scheduling.basic;

import java.io.Serializable;

/**
 * Exception class for scheduler
 * 
 */
public class SchedulerException extends Exception
    implements Serializable
{
    protected Throwable rootCause;
    
    public SchedulerException()
    {
    }
    
    public SchedulerException(String message)
    {
        super(message);
    }
    
    public SchedulerException(String message, Throwable t)
    {
        super(message);
        // Not passed to super, so Throwable's getCause() does not report it; read it through
        // getRootCause().
        rootCause = t;
    }
    
    public Throwable getRootCause()
    {
        return rootCause;
    }
}
