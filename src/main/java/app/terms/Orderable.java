package app.terms;

import eval.EvalException;

/**
 * A value that can be placed on the number line, so interval ends can be compared.
 */
public interface Orderable {
	/**
	 * Negative, zero or positive as this is below, at or above other; EvalException when the two
	 * cannot be ordered.
	 */
	int compareTo2(Orderable other) throws EvalException;
}
