/*
 * Abstract growth-rate algebra used by LimitValue: arithmetic, inversion, powers, sign and
 * comparison. The shared identity is a GrowthTerm built from algebra2 zero and BigIntValue one.
 */
package limits;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import eval.EvalException;

public abstract class Growth {
    public static final Growth identity = new GrowthTerm(algebra2.Expr.ZERO, BigIntValue.ONE);

    public abstract Growth add(Growth g);

    public abstract Growth multiply(Growth g);

    public abstract algebra2.Expr toLimit(Growth g);

    public abstract Growth inverse();

    public abstract int order();

    /**
     * Comparison can fail with EvalException, so callers have to handle it.
     */
    public abstract int compare(Growth g) throws EvalException;

    public abstract Growth pow(Expr value) throws EvalException;

    public abstract Growth subtract(Growth g);

    public abstract Growth negate();

    public abstract Growth divide(Growth g);

    public abstract Growth scale(Expr negate);

    public abstract int getSign();
}
