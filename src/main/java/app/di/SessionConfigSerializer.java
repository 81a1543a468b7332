/*
 * Reads and writes a SessionConfig as JSON through the n9.b_2.d codec and SessionConfig's
 * generated serializer; the class keeps no state and is shared through INSTANCE. b reads the whole
 * input stream into text and decodes it, c casts its value and delegates to writeConfig, which
 * encodes the config and writes the resulting bytes, and a returns the default config.
 */
package app.di;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import u0.e0_2;

public final class SessionConfigSerializer implements e0_2 {
    public static final SessionConfigSerializer INSTANCE = new SessionConfigSerializer();
    /**
     * One shared default with all five fields null, handed out by a() on every call.
     */
    private static final SessionConfig defaultConfig = new SessionConfig(null, null, null, null, null);

    private SessionConfigSerializer() {
    }

    // Reads the stored configs as JSON text.
    public Object b(InputStream inputStream, d8.e_2 continuation) throws u0.d_2 {
        // Every exception raised while reading or decoding, I/O failures included, is rethrown as
        // u0.d_2 with the original exception as its cause.
        try {
            n9.b_2 json = n9.b_2.d;
            String text = v8.h_2.w(k8.a_2.c(inputStream));
            json.d();
            return (SessionConfig) json.a(SessionConfig.Companion.serializer(), text);
        } catch (Exception e) {
            throw new u0.d_2("Cannot parse session configs", e);
        }
    }

    public Object c(Object obj, OutputStream outputStream, d8.e_2 continuation) throws IOException {
        return writeConfig((SessionConfig) obj, outputStream, continuation);
    }

    public SessionConfig a() {
        return defaultConfig;
    }

    /**
     * Writes the bytes in one call without flushing or closing the stream, and returns z7.v_2.a
     * instead of any value from the stream.
     */
    public Object writeConfig(SessionConfig sessionConfig, OutputStream outputStream, d8.e_2 continuation) throws IOException {
        byte[] bytes = v8.h_2.x(n9.b_2.d.b(SessionConfig.Companion.serializer(), sessionConfig));
        outputStream.write(bytes);
        return z7.v_2.a;
    }
}
