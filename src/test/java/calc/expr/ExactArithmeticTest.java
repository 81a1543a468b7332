package calc.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.expr2.BinaryOperation;
import app.expr2.Comparison;
import app.expr2.Condition;
import config.AnchorToken;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import expr.Expression;
import expr.PairwiseFunction;
import expr.Power;
import expr.RoundFunction;
import expr.Sqrt;
import java.util.Arrays;
import measure.AngleMeasure;
import measure.MeasuredQuantity;
import org.junit.Test;

/** Numbers through the nodes the parser builds: exact fractions, powers and roots, complex values. */
public class ExactArithmeticTest {
    private static BigIntValue n(long v) {
        return new BigIntValue(v);
    }

    private static Node over(Node a, Node b) {
        return Comparison.Companion.create(a, b, new AnchorToken());
    }

    private static String eval(Node node) throws EvalException {
        return node.evaluateNumeric(new EvalContext()).format(false);
    }

    @Test
    public void fractionsStayExact() throws EvalException {
        Node sum = BinaryOperation.Companion.create(over(n(1), n(3)), over(n(1), n(6)), new AnchorToken());
        Expr value = (Expr) sum.evaluateNumeric(new EvalContext());
        assertTrue(value instanceof Fraction);
        assertEquals("1/2", value.format(false));
    }

    @Test
    public void powersAndRoots() throws EvalException {
        assertEquals("1024", eval(new Power(n(2), n(10))));
        assertEquals("2", eval(new Power(n(8), (Expression) over(n(1), n(3)))));
        assertEquals(4.0, NumberUtils.toDouble(new Sqrt(n(16)).evaluateNumeric(new EvalContext())), 0);
        assertEquals("2i", eval(new Sqrt(n(-4))));
    }

    @Test
    public void complexInBothForms() throws EvalException {
        Node product = Condition.Companion.create(new ComplexValue(n(1), n(2)), new ComplexValue(n(3), n(4)),
                new AnchorToken());
        assertEquals("(-5+10i)", eval(product));
        assertEquals("-1", eval(new Power(ComplexValue.I, n(2))));
        ComplexValue2 polar = (ComplexValue2) new PairwiseFunction(n(2),
                new MeasuredQuantity(n(90), AngleMeasure.DEGREE)).evaluateNumeric(new EvalContext());
        assertEquals(0, NumberUtils.toDouble(polar.getReal()), 1e-12);
        assertEquals(2, NumberUtils.toDouble(polar.getImaginary()), 1e-12);
    }

    @Test
    public void fractionsAreReduced() throws EvalException {
        assertEquals("1/2", eval(over(n(2), n(4))));
        assertEquals("1/2", eval(over(n(-2), n(-4))));
        assertTrue(over(n(4), n(2)).evaluateNumeric(new EvalContext()) instanceof BigIntValue);
        assertEquals("Infinity", eval(over(n(1), n(0))));
    }

    @Test
    public void rounding() throws EvalException {
        assertEquals("2.57", eval(new RoundFunction(Arrays.asList((Expression) new DoubleValue(2.567), n(2)))));
        assertEquals("3", eval(new RoundFunction(Arrays.asList((Expression) over(n(5), n(2))))));
        Decimal third = NumberUtils.toDecimal(new Fraction(1, 3));
        assertTrue(third.isApproximate());
        assertEquals("0.333", NumberUtils.roundTo(third, new java.math.MathContext(3)).format(false));
    }
}
