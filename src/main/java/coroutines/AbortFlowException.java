/*
 * Signals that a flow consumer needs no more elements, tagged with the owner that raised it.
 * fillInStackTrace records an empty trace, so no frames are captured when it is created.
 */
package coroutines;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
    public final transient Object owner;

    public AbortFlowException(Object owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }

    @Override
    public Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
