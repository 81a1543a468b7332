package expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.expr2.Comparison;
import app.expr2.Condition;
import calc.expr.BigIntValue;
import calc.expr.NumberUtils;
import config.AnchorToken;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.UndefinedVariableException;
import java.util.Arrays;
import org.junit.Test;

/** Integer functions, logarithms, the iterated sum and derivatives. */
public class NumberFunctionsTest {
    private static BigIntValue n(long v) {
        return new BigIntValue(v);
    }

    private static double value(Node node, EvalContext ctx) throws EvalException {
        return NumberUtils.toDouble(((Expression) node).evaluateNumeric(ctx));
    }

    private static String eval(Node node) throws EvalException {
        return node.evaluateNumeric(new EvalContext()).format(false);
    }

    @Test
    public void integerFunctions() throws EvalException {
        assertEquals("6", eval(new GcdFunction(Arrays.asList((Expression) n(12), n(18)))));
        assertEquals("12", eval(new LcmFunction(Arrays.asList((Expression) n(4), n(6)))));
        assertEquals("1", eval(new ModFunction(Arrays.asList(n(7), n(3)))));
        assertEquals("10", eval(new CombinationFunction(Arrays.asList(n(5), n(2)))));
        assertEquals("120", eval(new Factorial(n(5))));
        // 0.5! is gamma(1.5) = sqrt(pi)/2
        assertEquals(Math.sqrt(Math.PI) / 2, value(new Factorial(new calc.expr.DoubleValue(0.5)), new EvalContext()), 1e-12);
    }

    @Test
    public void percentagesAndParts() throws EvalException {
        assertEquals("1/2", eval(new PercentFunction(n(50))));
        assertEquals("110", eval(new PowerFunction(n(100), new PercentFunction(n(10)))));
        assertEquals("90", eval(new PowerCombineFunction(n(100), new PercentFunction(n(10)), new AnchorToken())));
        assertEquals("2", eval(new Floor(new calc.expr.DoubleValue(2.7))));
        assertEquals("3", eval(new Ceil(new calc.expr.DoubleValue(2.1))));
        assertEquals("-2", eval(new Truncation(new calc.expr.DoubleValue(-2.7))));
        assertEquals("1/2", eval(new FractionalPart((Expression) Comparison.Companion.create(n(7), n(2), new AnchorToken()))));
        assertEquals("FF", eval(new HexFunction(n(255))));
        assertEquals("101", eval(new BinFunction(n(5))));
    }

    @Test
    public void logarithmsAndExponential() throws EvalException {
        assertEquals(1, value(new LnFunction(EulerNumber.INSTANCE), new EvalContext()), 1e-15);
        assertEquals(2, value(new LogFunction(n(100), (config.Options) null), new EvalContext()), 1e-15);
        assertEquals(Math.E, value(new Exponential(n(1)), new EvalContext()), 1e-15);
    }

    @Test
    public void iteratedSum() throws EvalException {
        NamedFunction i = new NamedFunction("i", null);
        assertEquals("55", eval(new Sum(new Assignment(i, n(1)), n(10), i)));
    }

    @Test
    public void derivativeUsesProductAndQuotientRules() throws EvalException {
        NamedFunction x = new NamedFunction("x", null);
        EvalContext ctx = new EvalContext();
        ctx.setVariable(x, n(3));
        Node square = Condition.Companion.create(x, x, new AnchorToken());
        assertEquals(6, value(((Expression) square).derivative(x), ctx), 0);
        assertEquals("2x", ((Expression) square).derivative(x).simplify().format(false));
        Node reciprocal = Comparison.Companion.create(n(1), x, new AnchorToken());
        assertEquals("-1/9", ((Expression) reciprocal).derivative(x).evaluateNumeric(ctx).format(false));
    }

    @Test
    public void errorsAreEvalExceptions() {
        try {
            new NamedFunction("y", null).evaluateNumeric(new EvalContext());
            fail();
        } catch (UndefinedVariableException expected) {
        } catch (EvalException e) {
            fail();
        }
        try {
            new Factorial(n(1001)).evaluateNumeric(new EvalContext());
            fail();
        } catch (EvalException expected) {
        }
    }
}
