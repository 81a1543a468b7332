package angle;

import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.EvalContext;
import measure.AngleMeasure;
import measure.MeasuredQuantity;

/**
 * The argument (angle) of a complex number, in degrees in (-180, 180].
 */
public final class ArgFunction {
	private ArgFunction() {
	}

	public static RealValue arg(ComplexValue z, EvalContext context) {
		double re = NumberUtils.toDouble(z.getReal());
		double im = NumberUtils.toDouble(z.getImaginary());
		RealValue degrees;
		// Angles on the axes stay exact.
		if (im == 0)
			degrees = new BigIntValue(re < 0 ? 180 : 0);
		else if (re == 0)
			degrees = new BigIntValue(im > 0 ? 90 : -90);
		else
			degrees = new DoubleValue(Math.toDegrees(Math.atan2(im, re)));
		return new MeasuredQuantity(degrees, AngleMeasure.DEGREE);
	}
}
