package config;

/**
 * Token of a complex literal: the tokens of its parts as written.
 */
public class Formatting extends Derivation {
	public Derivation realText;
	public Derivation realPrefix;
	public Derivation separator;
	public Derivation imaginaryPart;
	public Derivation imaginaryJoin;
}
