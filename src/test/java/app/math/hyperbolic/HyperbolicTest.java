package app.math.hyperbolic;

import static org.junit.Assert.assertEquals;

import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.NumberUtils;
import eval.EvalContext;
import eval.EvalException;
import expr.Expression;
import org.junit.Test;

/** The hyperbolic functions and their inverses. */
public class HyperbolicTest {
    private static double value(Expression node) throws EvalException {
        return NumberUtils.toDouble(node.evaluateNumeric(new EvalContext()));
    }

    @Test
    public void functionsAndInverses() throws EvalException {
        BigIntValue one = BigIntValue.ONE, two = BigIntValue.TWO;
        DoubleValue half = new DoubleValue(0.5);
        assertEquals(Math.sinh(1), value(new HyperbolicSine(one)), 1e-15);
        assertEquals(1, value(new HyperbolicCosine(BigIntValue.ZERO)), 0);
        assertEquals(1 / Math.tanh(1), value(new HyperbolicCotangent(one)), 1e-15);
        assertEquals(1 / Math.sinh(1), value(new HyperbolicCosecant(one)), 1e-15);
        assertEquals(0.881373587019543, value(new InverseHyperbolicSine(one)), 1e-15);
        assertEquals(1.3169578969248166, value(new InverseHyperbolicCosine(two)), 1e-15);
        assertEquals(0.5493061443340549, value(new InverseHyperbolicTangent(half)), 1e-15);
        assertEquals(0.5493061443340549, value(new InverseHyperbolicCotangent(two)), 1e-15);
        assertEquals(1.3169578969248166, value(new InverseHyperbolicSecant(half)), 1e-15);
        assertEquals(0.48121182505960347, value(new InverseHyperbolicCosecant(two)), 1e-15);
    }

    @Test
    public void complexArgument() throws EvalException {
        // cosh(i) = cos(1), sinh(i) = i sin(1)
        ComplexValue i = new ComplexValue(BigIntValue.ZERO, BigIntValue.ONE);
        assertEquals(Math.cos(1), value(new HyperbolicCosine(i)), 1e-15);
        ComplexValue s = (ComplexValue) new HyperbolicSine(i).evaluateNumeric(new EvalContext());
        assertEquals(Math.sin(1), NumberUtils.toDouble(s.getImaginary()), 1e-15);
    }
}
