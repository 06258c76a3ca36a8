/*
 * Abstract checked exception that keeps an optional cause in its own field rather than passing it
 * to Exception. getCause, all three printStackTrace forms and toString read that field.
 */
package com.dorvodor.reactor.services.policyExecution;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * The root superclass for all Policy related exceptions.
 */
public abstract class PolicyException extends java.lang.Exception
{
	private Throwable cause;
	
	public PolicyException() { super(); }
	
	public PolicyException(String message)
	{
		super(message);
	}
	
	public PolicyException(Throwable cause)
	{
		super();
		this.cause = cause;
	}
	
	public PolicyException(String message, Throwable cause)
	{
		super(message);
		this.cause = cause;
	}
	
	public Throwable getCause() { return cause; }
	
	public void printStackTrace()
	{
		// With a cause set, only the cause's trace is printed, so this exception's own message and
		// frames never appear.
		if(cause != null)
			cause.printStackTrace();
		else
			super.printStackTrace();
	}
	
	public void printStackTrace(PrintStream ps)
	{
		if(cause != null)
			cause.printStackTrace(ps);
		else
			super.printStackTrace(ps);
	}
	
	public void printStackTrace(PrintWriter pw)
	{
		if(cause != null)
			cause.printStackTrace(pw);
		else
			super.printStackTrace(pw);
	}
	
	public String toString()
	{
		// With a cause, the text is this exception's text, then ": ", then the cause's text.
		return cause != null ?
				super.toString() + ": " + cause.toString() :
				super.toString();
	}
}
