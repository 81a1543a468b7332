/*
 * Output interface that combines x_2 with a java.nio WritableByteChannel. Each write-style method
 * returns e_2, which allows calls to be chained in one expression.
 */
package da;

import okio.Buffer;
import okio.ByteString;

import java.nio.channels.WritableByteChannel;

public interface e_2 extends x_2, WritableByteChannel {
    e_2 G0(long value);
    e_2 V(String text);
    Buffer c();
    e_2 e0(long value);
    @Override
    void flush();
    e_2 v0(ByteString bytes);
    e_2 write(byte[] source);
    e_2 write(byte[] source, int offset, int count);
    e_2 writeByte(int value);
    e_2 writeInt(int value);
    e_2 writeShort(int value);
}
