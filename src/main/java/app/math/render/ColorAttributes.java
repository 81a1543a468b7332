/*
 * Style with three color lengths, a break policy defaulting to Auto, and a zero default color.
 */
package app.math.render;

import formula.units.MLength;

public class ColorAttributes extends MathStyle {

    public MLength foreground, background, color;
    public TokenAttributes.BreakPolicy breakStyle = TokenAttributes.BreakPolicy.Auto;

    public MLength defaultColor = MLength.ZERO;
}
