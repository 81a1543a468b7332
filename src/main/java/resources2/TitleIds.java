/*
 * Holds one int identifier, assigned once in the static initializer.
 */
package resources2;

public abstract class TitleIds {

    public static final int titleText;

    static {
        titleText = 0x7f090150;
    }
}
