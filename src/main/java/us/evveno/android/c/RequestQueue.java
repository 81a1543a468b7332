package us.evveno.android.c;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs background tasks one after another and cancels a task still running after the timeout. A
 * task that is a Listener is told when it timed out, so it can stop work the cancel cannot reach.
 */
public class RequestQueue {

	/** Told when its task ran longer than the queue's timeout and was cancelled. */
	public interface Listener {
		void onTimeout();
	}

	private final int timeoutMs;
	private final boolean mayInterrupt;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public RequestQueue(int timeoutMs, boolean mayInterrupt) {
		this.timeoutMs = timeoutMs;
		this.mayInterrupt = mayInterrupt;
	}

	public void submit(final AsyncTask<Void, ?, ?> task) {
		task.execute();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
					task.cancel(mayInterrupt);
					if (task instanceof Listener) {
						((Listener) task).onTimeout();
					}
				}
			}
		}, timeoutMs);
	}

	public void execute(AsyncTask<Void, ?, ?> task) {
		submit(task);
	}
}
