package config;

/**
 * Token of a mixed fraction literal: the tokens of its whole part, numerator and denominator.
 */
public class FractionStyle extends Derivation {
	public Derivation whole;
	public Derivation numerator;
	public Derivation denominator;
}
