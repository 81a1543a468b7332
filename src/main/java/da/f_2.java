/*
 * Input interface that combines z_2 with a java.nio ReadableByteChannel. The fixed-size reads and
 * several count-based methods declare EOFException, which is thrown when the data ends before the
 * requested amount is available.
 */
package da;

import okio.Buffer;
import okio.ByteString;
import okio.Options;

import java.io.EOFException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface f_2 extends z_2, ReadableByteChannel {
    boolean E();
    void E0(long count) throws EOFException;
    int H0(Options choices);
    long K0() throws EOFException;
    String M(long limit) throws EOFException;
    String Z(Charset charset);
    Buffer c();
    String m0() throws EOFException;
    byte[] q0(long count) throws EOFException;
    byte readByte() throws EOFException;
    int readInt() throws EOFException;
    short readShort() throws EOFException;
    ByteString s(long count) throws EOFException;
    void skip(long count);
}
