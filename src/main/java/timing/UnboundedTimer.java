package timing;

import callbacks.TaskCloser;

public final class UnboundedTimer extends TimerBase {

    final TaskCloser closer;

    public UnboundedTimer(final String name, final boolean realTime, final TaskCloser closer) {
        super(name, realTime);
        this.closer = closer;
    }

    /**
     * Closes the task on every call, then reports -1 as the timeout.
     */
    @Override
    public long getTimeout() {
        closer.close();
        return -1L;
    }
}
