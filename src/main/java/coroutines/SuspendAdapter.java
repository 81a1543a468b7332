package coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

public final class SuspendAdapter implements FlowCollector {
    private final SendChannel delegate;

    public SuspendAdapter(SendChannel delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        Object result = this.delegate.send(value, continuation);
        // Pass the suspension marker through unchanged
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        // Every other result, whatever the delegate returned, is replaced by Unit.INSTANCE.
        return Unit.INSTANCE;
    }
}
