package eval;

/**
 * Thrown by Variable evaluation when no binding is found. It keeps the variable so callers can
 * report it.
 */
public class UndefinedVariableException extends EvalException {
	private Variable variable;
	public UndefinedVariableException(Variable var) {
		super("Undefined variable: " + var);
		this.variable = var;
	}
/**	Get the variable that cannot be resolved.
 * 
 * @return The variable.
 */
	public Variable getVariable() {return variable;}
}
