/*
 * Reading contract whose close, unlike the one in x_2, still declares IOException.
 */
package da;

import okio.Buffer;
import okio.Timeout;

import java.io.Closeable;
import java.io.IOException;

public interface z_2 extends Closeable {
    @Override
    void close() throws IOException;

    Timeout d();

    long t0(Buffer sink, long count);
}
