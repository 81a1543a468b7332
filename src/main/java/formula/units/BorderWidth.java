/*
 * A border width is either a named thickness or an explicit length; each constructor sets one
 * field and leaves the other null.
 */
package formula.units;

public class BorderWidth {

    public enum Thickness {
        Thin,
        Medium,
        Thick
    }

    public static final BorderWidth THIN = new BorderWidth(Thickness.Thin);
    public static final BorderWidth MEDIUM = new BorderWidth(Thickness.Medium);
    public static final BorderWidth THICK = new BorderWidth(Thickness.Thick);

    public Thickness thickness;
    public MLength length;

    public BorderWidth(Thickness thickness) {
        this.thickness = thickness;
    }
    public BorderWidth(MLength length) {
        this.length = length;
    }
}
