package com.mitaren.general;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs submitted tasks on a thread pool (one thread per processor).
 */
public class MultiThreadJob {

	private ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	private List<Runnable> tasks = new ArrayList<Runnable>();
	private List<Future<?>> futures = new ArrayList<Future<?>>();

	public void submitTask(Runnable task) {
		tasks.add(task);
		futures.add(pool.submit(task));
	}

	/**
	 * Waits for all tasks and returns them, finished, in submission order; the pool is shut down.
	 */
	public List<Runnable> getResults() throws InterruptedException, ExecutionException {
		try {
			for (Future<?> future : futures) {
				future.get();
			}
		} finally {
			pool.shutdown();
		}
		return tasks;
	}
}
