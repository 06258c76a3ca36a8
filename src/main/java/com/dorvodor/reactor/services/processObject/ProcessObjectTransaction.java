/*
 * Abstract transaction whose subclasses supply commit and rollback, each able to fail with
 * ProcessObjectTransactionException.
 */
package com.dorvodor.reactor.services.processObject;

public abstract class ProcessObjectTransaction{

	/**
	 * This constructor declares the checked exception, so every subclass constructor must declare
	 * it as well.
	 */
	public ProcessObjectTransaction() throws ProcessObjectTransactionException {}

	public abstract void commit() throws ProcessObjectTransactionException;
	public abstract void rollback() throws ProcessObjectTransactionException;

}
