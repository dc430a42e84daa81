/*
 * Builds Spring TransactionTemplates that all run on the one transaction manager given at
 * construction, set either only by the read-only flag or by a full transaction definition.
 */
package com.selvirio.common.db;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Makes transaction templates over one transaction manager.
 */
public class TransactionFactory {

	private final PlatformTransactionManager transactionManager;

	public TransactionFactory(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	/**
	 * Each call returns a new template, so setting read-only here never changes a template handed
	 * out earlier, and every other setting keeps TransactionTemplate's default.
	 */
	public TransactionTemplate getTransaction(boolean readOnly) {
		TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
		transactionTemplate.setReadOnly(readOnly);
		return transactionTemplate;
	}

	public TransactionTemplate getTransaction(TransactionDefinition transactionDefinition) {
		return new TransactionTemplate(transactionManager, transactionDefinition);
	}
}
