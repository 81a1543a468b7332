package app.settings;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Cancels a submitted task that is still running when its time is up.
 */
public class Canceller {
    public interface Cancellable {
        void cancel();
    }

    private final long delayMillis;
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("canceller"));

    public Canceller(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * After the delay, a future that has not finished is cancelled (interrupting it) and the task
     * is told to stop.
     */
    public void cancelAfterDelay(final Future<?> future, final Cancellable task) {
        timer.schedule(() -> {
            if (!future.isDone()) {
                task.cancel();
                future.cancel(true);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
