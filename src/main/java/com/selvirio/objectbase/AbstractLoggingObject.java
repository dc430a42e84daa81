package com.selvirio.objectbase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for objects that log through a logger named after their concrete class.
 */
public abstract class AbstractLoggingObject {

	/**
	 * getClass() is the runtime class, so each subclass logs under its own name.
	 */
	private final Logger log = LoggerFactory.getLogger(getClass());

	protected Logger getLog() {
		return log;
	}
}
