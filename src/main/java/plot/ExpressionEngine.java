package plot;

import java.math.MathContext;

/**
 * Evaluation front end. This part holds the precision that comparisons of nearly equal values
 * round to.
 */
public class ExpressionEngine {
	/** Significant digits kept when two computed values are compared. */
	public static final MathContext LOW_PRECISION = new MathContext(12);
}
