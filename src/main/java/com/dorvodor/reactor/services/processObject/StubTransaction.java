/*
 * Transaction that does no real work: commit returns immediately and rollback only logs a warning.
 */
package com.dorvodor.reactor.services.processObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StubTransaction extends ProcessObjectTransaction {

	/**
	 * Static logger shared by all instances and used only by rollback.
	 */
	private static Log log = LogFactory.getLog(StubTransaction.class);

	public StubTransaction() throws ProcessObjectTransactionException {
		super();

	}

	public void commit()
	{
	}

	/**
	 * Nothing is undone here, so the warning makes each ignored rollback visible in the logs.
	 */
	public void rollback()
	{
		log.warn("Rollback ignored in stub transaction");
	}

}
