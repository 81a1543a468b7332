/*
 * Writing contract whose close and flush drop IOException from their Closeable and Flushable
 * signatures.
 */
package da;

import okio.Buffer;
import okio.Timeout;

import java.io.Closeable;
import java.io.Flushable;

public interface x_2 extends Closeable, Flushable {
    @Override
    void close();

    Timeout d();

    @Override
    void flush();

    void r(Buffer source, long count);
}
