/*
 * Holds one int identifier, assigned once in the static initializer.
 */
package resources2;

public abstract class MessageIds {

    public static final int messageText;

    static {
        messageText = 0x7f1303be;
    }
}
