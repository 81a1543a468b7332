package eval;

/**
 * Root of every expression tree node: printing, comparison, substitution, simplification and
 * numeric evaluation.
 */
public interface Node {
	/** The kind of value a node stands for, so operators can pick the fitting implementation. */
	public enum ArgumentType {Number, Matrix, Any, Set, Boolean, Variable}

	public int precedence();

	public void appendTo(StringBuilder sb, int level);

	public String format(boolean pseudo);

	public boolean equalsExactly(Node other);

	public boolean equalsShallow(Node other);

	public Node substitute(Variable var, Node expr) throws EvalException;

	public Node simplify() throws EvalException;

	public Reference evaluateNumeric(EvalContext context) throws EvalException;

	public ArgumentType type();

	/** The number of arguments the node stands for: one, as the parser reads no top-level comma. */
	public default int argumentCount() {
		return 1;
	}
}
