package jobs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.settings.NamedThreadFactory;

/**
 * Runs background jobs one after another on one thread.
 */
public abstract class JobRunner {
    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("jobs"));

    public static void submit(Runnable job) {
        executor.submit(job);
    }
}
