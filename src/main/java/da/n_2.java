/*
 * Static helpers that only delegate. b and a wrap a z_2 or x_2 through p_2, e and f build a z_2
 * from an InputStream or Socket, d builds an x_2 from a Socket, and c forwards to o_2.b.
 */
package da;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public abstract class n_2 {
    public static final f_2 b(z_2 source) {
        return p_2.b(source);
    }

    public static final e_2 a(x_2 sink) {
        return p_2.a(sink);
    }

    public static final boolean c(AssertionError assertionError) {
        return o_2.b(assertionError);
    }

    public static final z_2 e(InputStream inputStream) {
        return o_2.d(inputStream);
    }

    public static final x_2 d(Socket socket) throws IOException {
        return o_2.c(socket);
    }

    public static final z_2 f(Socket socket) throws IOException {
        return o_2.e(socket);
    }
}
