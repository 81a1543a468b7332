/*
 * Evaluation context that layers its own variables over a parent context. Lookups try the local
 * map first and fall back to the parent. Cancellation and executor lookups go straight to the
 * parent, so a child shares the parent's cancel state and executors.
 */
package app.context;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import eval.EvalContext;
import eval.Node;
import eval.Variable;

public class ChildContext extends EvalContext {

    protected EvalContext parent;

    public ChildContext(EvalContext parent) {
        this.parent = parent;
    }

    @Override
    public void cancel() {
        parent.cancel();
    }

    @Override
    public boolean isCancelled() {
        return parent.isCancelled();
    }

    /**
     * Get an executor, given the name of the executor.
     */
    @Override
    public Executor getExecutor(String name) {
        return parent.getExecutor(name);
    }
    
    /**
     * Get all known executors.
     */
    @Override
    public Collection<Executor> getExecutors() {
        return parent.getExecutors();
    }
    
	/**
	 * A null from the local lookup falls through to the parent, so a local entry hides the
	 * parent's only when it resolves to a node.
	 */
	public Node resolve(Variable v) {
		Node n = super.resolve(v);
		if(n==null)
			return parent.resolve(v);
		else
			return n;
	}
	
	/**
	 * With no local variables the parent's set is returned as is; otherwise a new set holds the
	 * union of both.
	 */
	public Set<Variable> getVariableNames() {
		if(vars.size()>0) {
			Set<Variable> s = new HashSet<Variable>(parent.getVariableNames());
			s.addAll(vars.keySet());
			return s;
		} else {
			return parent.getVariableNames();
		}
	}
	
	public boolean containsVariable(Variable v) {
		boolean d = vars.containsKey(v);
		if(!d)
			return parent.containsVariable(v);
		return d;
	}
	
	public String toString() {
		return "ChildContext [parent=" + parent + ", vars=" + vars + "]";
	}

}
