package eval;

/**
 * Raised, unchecked, when an operation is not defined for the given kind of value.
 */
public class UnsupportedOpException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnsupportedOpException(String message) {
		super(message);
	}
}
