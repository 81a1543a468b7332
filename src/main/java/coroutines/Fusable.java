package coroutines;

import a9.c_2;
import app.coroutines.i_2;
import app.coroutines.j_2;
import z8.a_2;

public interface Fusable extends c_2 {
    c_2 fuse(i_2 context, int capacity, a_2 onBufferOverflow);

    static abstract class DefaultArguments {
        // Each bit of mask marks an argument left at its default value
        public static c_2 fuseWithDefaults(Fusable fusable, i_2 context, int capacity, a_2 onBufferOverflow, int mask, Object defaultsMarker) {
            // A non-null marker means a super call, which cannot take defaults here.
            if (defaultsMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Bit 1 resets the context, bit 2 sets the capacity to -3, and bit 4 sets the overflow
            // policy to SUSPEND; e.g. a mask of 6 keeps only the context.
            if ((mask & 1) != 0) {
                context = j_2.r;
            }
            if ((mask & 2) != 0) {
                capacity = -3;
            }

            if ((mask & 4) != 0) {
                onBufferOverflow = a_2.SUSPEND;
            }
            return fusable.fuse(context, capacity, onBufferOverflow);
        }
    }
}
