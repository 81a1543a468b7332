package reduce;

import java.util.Iterator;

import app.coroutines.Continuation;
import results.Done;
import suspension.SuspendMarker;

public abstract class Folder {

    /**
     * Drives the whole source through handleAll; only the suspend marker survives as a result.
     */
    public final Object runOver(ItemSource xs, Continuation c) {
        Iterator it = xs.iterator();
        Object result = handleAll(it, c);
        // A suspended run hands the marker back to the caller unchanged.
        if (result == SuspendMarker.getMarker()) {
            return result;
        }
        // Any other result from handleAll is discarded in favour of Done.INSTANCE.
        return Done.INSTANCE;
    }

    public abstract Object handle(Object x, Continuation c);

    public abstract Object handleAll(Iterator it, Continuation c);
}
