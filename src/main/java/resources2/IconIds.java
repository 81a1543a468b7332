/*
 * Holds three int identifiers, assigned once in the static initializer.
 */
package resources2;

public abstract class IconIds {

    public static final int iconSmall;

    public static final int iconMedium;

    public static final int iconLarge;

    static {
        iconSmall = 0x7f03000d;
        iconMedium = 0x7f03000e;
        iconLarge = 0x7f03000f;
    }
}
