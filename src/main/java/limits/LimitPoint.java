/*
 * Holds the point a limit variable approaches: the variable, the value, the side, and a refinement
 * level. Each call to nextLevel makes a copy one level deeper until level 5, after which it
 * returns null, so the level stays between 0 and 5.
 */
package limits;

import calc.expr.DoubleValue;
import calc.expr.Expr;
import eval.Variable;

/**
 * Represents a limit point where the numeric variable is heading towards.
 */

public class LimitPoint
{

    protected Variable variable;
    protected Expr value;
    protected boolean right;
    /**
     * Instances from the three-argument constructor start at level 0.
     */
    protected int level = 0;

    public LimitPoint(Variable variable, Expr value, boolean right) {
        this.variable = variable;
        this.value =value;
        this.right = right;
    }

    public int getLevel() {
        return level;
    }
    public Expr getValue() {
        return value;
    }
    public Variable getVariable() {
        return variable;
    }
    /**
     * Only a DoubleValue holding an infinity counts as infinite; other Expr types never do.
     */
    public boolean isInfinite() {
        return (value instanceof DoubleValue
                && Double.isInfinite(((DoubleValue)value).getValue()));
    }
    /**
     * True for an approach from the right, which Limit selects with a positive direction.
     */
    public boolean isRight() {
        return right;
    }

    public LimitPoint nextLevel() {
        // Example: level 4 gives a copy at level 5, and level 5 gives null.
        if (level<5) {
            return new LimitPoint(variable, value, right, level+1);
        }
        return null;
    }

    public String toString()
    {
        return "LimitPoint [variable=" + variable + ", value=" + value
            + ", right=" + right + ", level=" + level + "]";
    }

    public LimitPoint(Variable variable, Expr value, boolean right, int level)
    {
        super();
        this.variable = variable;
        this.value = value;
        this.right = right;
        this.level = level;
    }


}
