package app.functions;

import static org.junit.Assert.assertEquals;

import calc.expr.BigIntValue;
import calc.expr.DoubleValue;
import calc.expr.NumberUtils;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import expr.ConstantValue;
import expr.Expression;
import measure.AngleMeasure;
import measure.MeasuredQuantity;
import org.junit.Test;

/** Trigonometry in degrees and radians, exact angles, and angle units. */
public class TrigTest {
    private static MeasuredQuantity degrees(long v) {
        return new MeasuredQuantity(new BigIntValue(v), AngleMeasure.DEGREE);
    }

    private static double value(Node node) throws EvalException {
        return NumberUtils.toDouble(((Expression) node).evaluateNumeric(new EvalContext()));
    }

    @Test
    public void degreesAndRadians() throws EvalException {
        assertEquals(0.5, value(new Sin(degrees(30), AngleMeasure.RADIAN)), 1e-15);
        // a plain number is read in the angle unit of the context
        assertEquals(0.5, value(new Sin(new BigIntValue(30), AngleMeasure.DEGREE)), 1e-15);
        assertEquals(-1, value(new Cos(ConstantValue.INSTANCE, null, null)), 0);
        assertEquals(1, value(new Tan(new DoubleValue(Math.PI / 4), null)), 1e-15);
    }

    @Test
    public void exactAngles() throws EvalException {
        assertEquals("1/2", new Sin(degrees(30), null).simplify().format(false));
        assertEquals("-1", new Cos(ConstantValue.INSTANCE, null, null).simplify().format(false));
        assertEquals("1", new Tan(degrees(45), null).simplify().format(false));
        assertEquals(Math.sqrt(3) / 2, value(new Sin(degrees(60), null).simplify()), 1e-15);
    }

    @Test
    public void angleUnits() throws EvalException {
        Node dms = new Dms(new MeasuredQuantity(new DoubleValue(30.5), AngleMeasure.DEGREE));
        assertEquals("30 deg30'0\"", dms.evaluateNumeric(new EvalContext()).format(false));
        assertEquals(Math.PI, value(new Rad(degrees(180))), 1e-15);
        assertEquals("180 deg", new Deg(new DoubleValue(Math.PI)).evaluateNumeric(new EvalContext()).format(false));
    }
}
