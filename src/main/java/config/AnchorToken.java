package config;

/**
 * Token of a binary operator, with the flags the parser read from the operator's form.
 */
public class AnchorToken extends Derivation {
	/** Written without a symbol, as in 2x. */
	public boolean implicit;
	/** Applied element by element. */
	public boolean elementWise;
	/** The cross product symbol. */
	public boolean cross;
	/** The inner (dot) product symbol. */
	public boolean inner;
	/** The reversed (element-wise) division symbol. */
	public boolean reversed;
	/** Division rather than multiplication. */
	public boolean inverse;
	/** The strict form of the operator. */
	public boolean enabled;
	/** The brackets right after the operator, or null. */
	public Derivation target;
}
