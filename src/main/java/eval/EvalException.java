package eval;

/**
 * Raised when a node cannot be evaluated, simplified or transformed.
 */
public class EvalException extends Exception {
	private static final long serialVersionUID = 1L;

	public EvalException() {
		super();
	}
	public EvalException(String message) {
		super(message);
	}
	public EvalException(String message, Throwable cause) {
		super(message, cause);
	}
}
