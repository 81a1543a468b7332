package numeric;

/**
 * The gamma function for real arguments (Lanczos approximation, g = 7, 9 terms).
 */
public final class Gamma {
	private static final double[] COEFFICIENTS = {
		0.99999999999980993, 676.5203681218851, -1259.1392167224028,
		771.32342877765313, -176.61502916214059, 12.507343278686905,
		-0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7
	};

	private Gamma() {
	}

	public static double gamma(double x) {
		if (x < 0.5) {
			// Reflection: gamma(x) * gamma(1 - x) = pi / sin(pi x)
			return Math.PI / (Math.sin(Math.PI * x) * gamma(1 - x));
		}
		x -= 1;
		double a = COEFFICIENTS[0];
		double t = x + 7.5;
		for (int i = 1; i < COEFFICIENTS.length; i++)
			a += COEFFICIENTS[i] / (x + i);
		return Math.sqrt(2 * Math.PI) * Math.pow(t, x + 0.5) * Math.exp(-t) * a;
	}
}
