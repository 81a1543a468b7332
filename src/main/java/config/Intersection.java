package config;

/**
 * Token of a derivative; lenient when the derivative was written loosely (d/dx without brackets).
 */
public class Intersection extends ExpressionMetadata {
	public boolean lenient;
}
