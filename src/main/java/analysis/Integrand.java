package analysis;

/**
 * A real function of one real variable, to be integrated.
 */
public interface Integrand {
	double evaluate(double x);
}
