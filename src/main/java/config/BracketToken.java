package config;

/**
 * Token of a bracket pair: the opening and closing text and what stands before and after them.
 */
public class BracketToken extends Derivation {
	public String open;
	public String close;
	public String prefix;
	public String suffix;
}
