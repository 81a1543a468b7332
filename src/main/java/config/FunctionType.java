package config;

/**
 * An operator or function symbol of the table in FunctionTypes.
 */
public class FunctionType {
	private final String text;

	public FunctionType(String text) {
		this.text = text;
	}
	public String text() {
		return text;
	}
	public String toString() {
		return text;
	}
}
