package limits;

import static org.junit.Assert.assertEquals;

import app.expr2.Comparison;
import app.expr2.Condition;
import calc.expr.BigIntValue;
import calc.expr.DoubleValue;
import calc.expr.NumberUtils;
import config.AnchorToken;
import eval.EvalContext;
import eval.EvalException;
import expr.Expression;
import expr.NamedFunction;
import org.junit.Test;

/** Limits and the numeric definite integral. */
public class CalculusTest {
    private final NamedFunction x = new NamedFunction("x", null);

    private static double value(Expression node) throws EvalException {
        return NumberUtils.toDouble(node.evaluateNumeric(new EvalContext()));
    }

    @Test
    public void limitAtAPointAndAtInfinity() throws EvalException {
        Expression square = (Expression) Condition.Companion.create(x, x, new AnchorToken());
        assertEquals(4, value(new Limit(square, x, new BigIntValue(2), 0)), 0);
        Expression reciprocal = (Expression) Comparison.Companion.create(BigIntValue.ONE, x, new AnchorToken());
        assertEquals(0, value(new Limit(reciprocal, x, DoubleValue.POS_INFINITY, 0)), 0);
    }

    @Test
    public void infinitiesAndGrowth() throws EvalException {
        // a pole approached from the left, a logarithm at 0+, and growths that cancel to a ratio
        assertEquals(Double.POSITIVE_INFINITY, value(new Limit(new app.functions.Tan(x, null), x,
                new DoubleValue(Math.PI / 2), -1)), 0);
        assertEquals(Double.NEGATIVE_INFINITY, value(new Limit(new expr.LnFunction(x), x, BigIntValue.ZERO, 1)), 0);
        Expression twoX = (Expression) Condition.Companion.create(BigIntValue.TWO, x, new AnchorToken());
        Expression ratio = (Expression) Comparison.Companion.create(twoX, x, new AnchorToken());
        assertEquals(2, value(new Limit(ratio, x, DoubleValue.POS_INFINITY, 0)), 0);
        Expression minusThreeX = (Expression) Condition.Companion.create(x, new BigIntValue(-3), new AnchorToken());
        assertEquals(Double.NEGATIVE_INFINITY, value(new Limit(minusThreeX, x, DoubleValue.POS_INFINITY, 0)), 0);
    }

    @Test
    public void definiteIntegral() throws EvalException {
        Expression square = (Expression) Condition.Companion.create(x, x, new AnchorToken());
        assertEquals(1.0 / 3, value(new DefiniteIntegral(square, x, BigIntValue.ZERO, BigIntValue.ONE)), 1e-12);
        // int[1,0] = -int[0,1]
        assertEquals(-1.0 / 3, value(new DefiniteIntegral(square, x, BigIntValue.ONE, BigIntValue.ZERO)), 1e-12);
    }
}
