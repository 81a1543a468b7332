/*
 * Declares a Flow that can be fused with a context, a buffer capacity and an overflow policy. It
 * also provides a helper that fills in omitted arguments before calling fuse.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

public interface Fusable extends Flow {
    Flow fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);

    static abstract class DefaultArguments {
        // Each bit of mask marks an argument left at its default value
        public static Flow fuseWithDefaults(Fusable fusable, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow, int mask, Object defaultsMarker) {
            // A non-null marker means an unsupported call form, so the helper fails before
            // touching any argument.
            if (defaultsMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Bit 1 resets the context to empty, bit 2 sets capacity to -3 and bit 4 picks
            // SUSPEND. For example, mask 5 replaces the context and the overflow policy but keeps
            // the given capacity.
            if ((mask & 1) != 0) {
                context = EmptyCoroutineContext.INSTANCE;
            }
            if ((mask & 2) != 0) {
                capacity = -3;
            }

            if ((mask & 4) != 0) {
                onBufferOverflow = BufferOverflow.SUSPEND;
            }
            return fusable.fuse(context, capacity, onBufferOverflow);
        }
    }
}
