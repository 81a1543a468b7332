package da;

import java.io.Closeable;
import java.io.IOException;

/**
 * Unlike x_2, close here still declares IOException, so callers must handle it.
 */
public interface z_2 extends Closeable {
    @Override
    void close() throws IOException;

    a0_2 d();

    long t0(d_2 sink, long count);
}
