package da;

import java.io.Closeable;
import java.io.Flushable;

/**
 * close and flush are redeclared without IOException, so callers need not catch it.
 */
public interface x_2 extends Closeable, Flushable {
    @Override
    void close();

    a0_2 d();

    @Override
    void flush();

    void r(d_2 source, long count);
}
