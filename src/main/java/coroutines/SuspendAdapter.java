package coroutines;

import a9.d_2;
import app.coroutines.e_2;
import e8.b_2;
import z7.v_2;
import z8.x_2;

public final class SuspendAdapter implements d_2 {
    private final x_2 delegate;

    public SuspendAdapter(x_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object a(Object value, e_2 continuation) {
        Object result = this.delegate.f(value, continuation);
        // Pass the suspension marker through unchanged
        if (result == b_2.e()) {
            return result;
        }
        // Every other result, whatever the delegate returned, is replaced by v_2.a.
        return v_2.a;
    }
}
