package com.ez.ezdao.api;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle of a database job running on another thread; the caller must follow it with
 * {@link #waitForCompletion()} or {@link #cancelJob()}
 *
 */
public class NonBlockingOperationHandle {

	private static final Logger logger = LoggerFactory.getLogger(NonBlockingOperationHandle.class);

	private final FutureTask<String[][]> job;
	private final Statement statement;

	/*
	 * Starts the job on a thread of its own; the statement is the one the job runs, or null
	 * when the job has none.
	 */
	NonBlockingOperationHandle(Supplier<String[][]> job, Statement statement) {
		this.job = new FutureTask<String[][]>(job::get);
		this.statement = statement;
		Thread thread = new Thread(this.job, "NonBlockingOperation");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Blocks until the job ends.
	 *
	 * @return the job's result; an unchecked failure of the job is thrown again from here
	 */
	public String[][] waitForCompletion() {
		try {
			return job.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for the job", e);
		} catch (ExecutionException e) {
			// the job is a Supplier, so it can only fail unchecked
			if (e.getCause() instanceof Error) throw (Error)e.getCause();
			throw (RuntimeException)e.getCause();
		}
	}

	/**
	 * Cancels the job's running statement and waits for the job to end.
	 */
	public void cancelJob() {
		try {
			if (statement != null) statement.cancel();
		} catch (SQLException e) {
			logger.warn("Could not cancel the statement: " + e.getMessage());
		}
		try {
			job.get();
		} catch (ExecutionException e) {
			logger.debug("Cancelled job ended with: " + e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
