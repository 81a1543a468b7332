package config;

/**
 * Token of a function's name or sign (sin, √, cond, root, Σ).
 */
public class Options extends Derivation {
	/** The mark right after the name (the ′ of a derivative), or null. */
	public Derivation derivation;
	/** The brackets right after the name (and mark), or null. */
	public BracketToken group;
}
