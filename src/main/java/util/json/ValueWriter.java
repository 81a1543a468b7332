/*
 * Output sink accepting single characters, strings, raw strings and long integers.
 */
package util.json;

public interface ValueWriter {
    void writeChar(char ch);

    void writeString(String value);

    void writeRawString(String value);

    void writeLong(long value);
}
