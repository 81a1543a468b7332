package config;

/**
 * A relation symbol of the table in FunctionTypes.
 */
public class RelationType extends FunctionType {
	public RelationType(String text) {
		super(text);
	}
}
