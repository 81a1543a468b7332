package us.evveno.android.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.settings.NamedThreadFactory;

/**
 * Runs the screens' background tasks, one at a time, off the main thread.
 */
public final class Tasks {
    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("tasks"));

    private Tasks() {
    }

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
