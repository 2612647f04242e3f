package task;

import android.content.Context;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs the transfer tasks added to it, one after another on each thread that runs it.
 */
public final class TaskWorker implements Runnable {
	/**
	 * getInstance ignores its context; every caller shares this one queue.
	 */
	private static final TaskWorker INSTANCE = new TaskWorker();
	private final Queue<TransferTask> tasks = new ConcurrentLinkedQueue<TransferTask>();

	public static TaskWorker getInstance(Context context) {
		return INSTANCE;
	}

	public void addTask(TransferTask task) {
		tasks.add(task);
	}

	@Override
	public void run() {
		TransferTask task;
		// Stops once the queue is empty, so tasks added later need another run. Several threads
		// may run it at once; poll gives each task to one of them only.
		while ((task = tasks.poll()) != null) {
			task.run();
		}
	}
}
