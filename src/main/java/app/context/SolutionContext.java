package app.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eval.EvalContext;
import eval.Node;
import eval.Variable;

/**
 * Executor context that also keeps a result and variable dependencies.
 *
 */
public class SolutionContext extends ChildExecutorContext {

	/**
	 * The result.
	 */
	private Node result;
	
	/**
	 * dependencies of each variable with other variables.
	 */
	private Map<Variable,Set<Variable>> dependencies = new HashMap<Variable,Set<Variable>>();

	/**
	 * Starts with a fresh, empty EvalContext as parent.
	 */
	public SolutionContext() {
		super(new EvalContext());
	}

	@Override
	public Node getResult() {
		return result;
	}
	
	/**
	 * The copy keeps the same parent but gets its own executor map and dependency sets; the result
	 * node is shared.
	 */
	public SolutionContext copy() {
		SolutionContext c = new SolutionContext(parent);
		c.copyFrom(this);
		return c;
	}
	
	protected void copyFrom(SolutionContext c) {
		super.copyFrom(c);
		dependencies = new HashMap<Variable,Set<Variable>>();
		for(Map.Entry<Variable,Set<Variable>> e : c.dependencies.entrySet())
			dependencies.put(e.getKey(), new HashSet<Variable>(e.getValue()));
		result = c.result;
	}

	public SolutionContext(EvalContext parent) {
		super(parent);
	}
	
	/**
	 * An empty set is created and stored on first request, so callers can add to the returned set
	 * directly.
	 */
	public Set<Variable> getDependencies(Variable v) {
		Set<Variable> vd = dependencies.get(v);
		if(vd==null) {
			vd = new HashSet<Variable>();
			dependencies.put(v, vd);
		}
		return vd;
	}

	/**
	 * Shares the cancel flag of the given context, so cancelling that one (the root of a
	 * worksheet computation) stops evaluation here too.
	 */
	public void inherit(SolutionContext root) {
		cancelled = root.cancelled;
	}

	public void setResult(Node n) {
		result = n;
	}

	public String toString() {
		return "SolutionContext [executors=" + getExecutors() + ", vars=" + vars + ", dependencies=" + dependencies + ", result=" + result + "]";
	}

}
