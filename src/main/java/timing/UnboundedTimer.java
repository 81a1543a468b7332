/*
 * An OkHttp task that runs the supplied closer function once.
 */
package timing;

import kotlin.jvm.functions.Function0;
import okhttp3.internal.concurrent.Task;

public final class UnboundedTimer extends Task {

    final Function0 closer;

    public UnboundedTimer(final String name, final boolean realTime, final Function0 closer) {
        super(name, realTime);
        this.closer = closer;
    }

    @Override
    public long runOnce() {
        closer.invoke();
        // Returning -1 tells the OkHttp task runner not to schedule this task again.
        return -1L;
    }
}
