package math.integration;

import analysis.Integrand;

/**
 * Adaptive Gauss-Kronrod (7/15 point) integration: the interval with the largest error estimate
 * is halved until the total error is within tolerance or the evaluation budget is used up.
 */
public class AdaptiveIntegrator {
	private static final double[] XGK = {
		0.991455371120812639206854697526329, 0.949107912342758524526189684047851,
		0.864864423359769072789712788640926, 0.741531185599394439863864773280788,
		0.586087235467691130294144845693013, 0.405845151377397166906606412076961,
		0.207784955007898467600689403773245, 0.000000000000000000000000000000000
	};
	private static final double[] WGK = {
		0.022935322010529224963732008058970, 0.063092092629978553290700663189204,
		0.104790010322250183839876322541518, 0.140653259715525918745189590510238,
		0.169004726639267902826583426598550, 0.190350578064785409913256402421014,
		0.204432940075298892414161999234649, 0.209482141084727828012999174891714
	};
	private static final double[] WG = {
		0.129484966168869693270611432679082, 0.279705391489276667901467771423780,
		0.381830050505118944950369775488975, 0.417959183673469387755102040816327
	};

	private final int minSplits;
	private final double relativeTolerance;
	private final double absoluteTolerance;
	private final int minIterations;
	private final int maxIterations;
	private double error;
	private double previousEstimate;
	private double tolerance;

	/**
	 * @param minSplits number of equal parts the interval is split into before adapting
	 * @param relativeTolerance wanted error relative to the result
	 * @param absoluteTolerance wanted absolute error
	 * @param minIterations refinements done even when the tolerance is already met
	 * @param maxIterations most refinements before giving up
	 */
	public AdaptiveIntegrator(int minSplits, double relativeTolerance, double absoluteTolerance,
			int minIterations, int maxIterations) {
		this.minSplits = Math.max(1, minSplits);
		this.relativeTolerance = relativeTolerance;
		this.absoluteTolerance = absoluteTolerance;
		this.minIterations = minIterations;
		this.maxIterations = maxIterations;
	}

	/**
	 * Integrates f over [a, b]. Throws IllegalStateException when the tolerance is not reached
	 * within maxIterations refinements or maxEvaluations function calls; getPreviousEstimate and
	 * getError then tell the best result so far.
	 */
	public double integrate(int maxEvaluations, Integrand f, double a, double b) {
		int n = minSplits;
		java.util.List<double[]> parts = new java.util.ArrayList<double[]>();
		double h = (b - a) / n;
		int evaluations = 0;
		for (int i = 0; i < n; i++) {
			double x0 = a + i * h, x1 = (i == n - 1) ? b : a + (i + 1) * h;
			double[] r = kronrod(f, x0, x1);
			evaluations += 15;
			parts.add(new double[] {x0, x1, r[0], r[1]});
		}
		previousEstimate = Double.NaN;
		for (int iteration = 0;; iteration++) {
			double sum = 0, errSum = 0;
			int worst = 0;
			for (int i = 0; i < parts.size(); i++) {
				double[] p = parts.get(i);
				sum += p[2];
				errSum += p[3];
				if (p[3] > parts.get(worst)[3])
					worst = i;
			}
			error = errSum;
			tolerance = Math.max(absoluteTolerance, relativeTolerance * Math.abs(sum));
			if (Double.isNaN(sum) || Double.isInfinite(sum))
				throw new IllegalStateException("Not finite");
			if ((iteration >= minIterations) && (errSum <= tolerance))
				return sum;
			previousEstimate = sum;
			if ((iteration >= maxIterations) || (evaluations + 30 > maxEvaluations))
				throw new IllegalStateException("No convergence");
			double[] p = parts.remove(worst);
			double mid = 0.5 * (p[0] + p[1]);
			double[] r1 = kronrod(f, p[0], mid), r2 = kronrod(f, mid, p[1]);
			evaluations += 30;
			parts.add(new double[] {p[0], mid, r1[0], r1[1]});
			parts.add(new double[] {mid, p[1], r2[0], r2[1]});
		}
	}

	/** The Kronrod estimate over [a, b] and its difference from the Gauss estimate. */
	private static double[] kronrod(Integrand f, double a, double b) {
		double c = 0.5 * (a + b), hl = 0.5 * (b - a);
		double fc = f.evaluate(c);
		double resK = fc * WGK[7], resG = fc * WG[3];
		for (int j = 0; j < 7; j++) {
			double dx = hl * XGK[j];
			double f1 = f.evaluate(c - dx), f2 = f.evaluate(c + dx);
			resK += WGK[j] * (f1 + f2);
			if (j % 2 == 1)
				resG += WG[j / 2] * (f1 + f2);
		}
		return new double[] {resK * hl, Math.abs((resK - resG) * hl)};
	}

	public double getError() {
		return error;
	}
	public double getPreviousEstimate() {
		return previousEstimate;
	}
	public double getTolerance() {
		return tolerance;
	}
}
