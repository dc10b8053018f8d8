/*
 * A process-wide holder for one fixed pool of four threads. The pool is created lazily on the
 * first execute and recreated after a shutdown.
 */
package com.obvirio.epaper.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared thread pool; a new pool is made when the old one was shut down.
 */
public class ExecutorDelegate {

	private static ExecutorDelegate instance;

	private ExecutorService executor;

	private ExecutorDelegate() {
	}

	public static synchronized ExecutorDelegate getInstance() {
		if (instance == null) {
			instance = new ExecutorDelegate();
		}
		return instance;
	}

	public synchronized void execute(Runnable task) {
		if (executor == null || executor.isShutdown()) {
			// Callers need not check for shutdown: a task submitted after shutdownNow starts a
			// fresh pool.
			executor = Executors.newFixedThreadPool(4);
		}
		executor.execute(task);
	}

	public synchronized void shutdownNow() {
		if (executor != null) {
			// Interrupts running tasks and drops queued ones; clearing the field lets the next
			// execute rebuild the pool.
			executor.shutdownNow();
			executor = null;
		}
	}
}
