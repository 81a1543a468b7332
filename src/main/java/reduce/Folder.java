package reduce;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.Sequence;

public abstract class Folder {

    /**
     * Drives the whole source through handleAll; only the suspend marker survives as a result.
     */
    public final Object runOver(Sequence xs, Continuation c) {
        Iterator it = xs.iterator();
        Object result = handleAll(it, c);
        // A suspended run hands the marker back to the caller unchanged.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        // Any other result from handleAll is discarded in favour of Unit.INSTANCE.
        return Unit.INSTANCE;
    }

    public abstract Object handle(Object x, Continuation c);

    public abstract Object handleAll(Iterator it, Continuation c);
}
