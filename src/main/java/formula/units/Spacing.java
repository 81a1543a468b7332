/*
 * Spacing is either a named level or an explicit length; exactly one of the two final fields is
 * non-null.
 */
package formula.units;

public class Spacing {
    /**
     * The "0.4em" spec is parsed by MLength: its last two characters "em" name the unit, and the
     * value is 0.4.
     */
    public static final MLength EM_SPACING = new MLength("0.4em");

    public static final Spacing LOOSE = new Spacing(SpacingLevel.Loose);
    public static final Spacing MEDIUM = new Spacing(SpacingLevel.Medium);
    public static final Spacing TIGHT = new Spacing(SpacingLevel.Tight);

    public enum SpacingLevel {
        Loose,
        Medium,
        Tight
    }

    public final SpacingLevel level;
    public final MLength length;

    public Spacing(SpacingLevel level) {
        this.level = level;
        this.length = null;
    }

    public Spacing(MLength length) {
        this.level = null;
        this.length = length;
    }
}
