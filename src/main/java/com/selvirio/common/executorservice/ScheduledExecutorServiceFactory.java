package com.selvirio.common.executorservice;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Hands out one shared scheduled pool, sized for the NATS workers (one more than the core count,
 * each holding a thread for seconds at a time) and as many again for batch time-committers.
 */
public class ScheduledExecutorServiceFactory {

	/**
	 * Example: 4 processors give 2 * (4 + 1) = 10 threads. The threads are not daemon threads, so
	 * this pool keeps the JVM running.
	 */
	private final ScheduledExecutorService scheduledExecutorService =
			Executors.newScheduledThreadPool(2 * (Runtime.getRuntime().availableProcessors() + 1));

	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}
}
