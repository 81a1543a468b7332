package eval;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.context.Executor;

/**
 * Variable bindings for an evaluation, with a guard against a variable evaluating itself, the
 * user functions it can call and a cancel flag.
 */
public class EvalContext {
	protected Map<Variable, Node> vars = new HashMap<Variable, Node>();
	protected AtomicBoolean cancelled = new AtomicBoolean(false);
	/** Variables whose binding is being evaluated; lookup hides them until bound again. */
	private final Set<Variable> entered = new HashSet<Variable>();

	/**
	 * The binding of v, or null when it is unbound or being evaluated.
	 */
	public Node lookup(Variable v) {
		if (entered.contains(v))
			return null;
		return resolve(v);
	}
	public Node resolve(Variable v) {
		return vars.get(v);
	}
	/**
	 * Marks v as being evaluated, so a binding that refers to v again finds no value.
	 */
	public void enter(Variable v) {
		entered.add(v);
	}
	public void bind(Variable v, Node value) {
		entered.remove(v);
		vars.put(v, value);
	}
	public void setVariable(Variable v, Node value) {
		vars.put(v, value);
	}
	public boolean containsVariable(Variable v) {
		return vars.containsKey(v);
	}
	public Set<Variable> getVariableNames() {
		return vars.keySet();
	}
	protected void copyVariablesFrom(EvalContext c) {
		vars = new HashMap<Variable, Node>(c.vars);
	}
	public void addExecutor(Executor e) {
		throw new UnsupportedOperationException("No functions in this context");
	}
	public Executor getExecutor(String name) {
		return null;
	}
	public Collection<Executor> getExecutors() {
		return Collections.emptyList();
	}
	public void cancel() {
		cancelled.set(true);
	}
	public boolean isCancelled() {
		return cancelled.get();
	}
	public Node getResult() {
		return null;
	}
	public String toString() {
		return "EvalContext [vars=" + vars + "]";
	}
}
