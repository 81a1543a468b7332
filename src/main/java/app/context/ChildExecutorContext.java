/*
 * Child context that keeps its own executors by name and its own cancel flag. Local executors hide
 * parent executors of the same name. Cancelling here does not reach the parent, unlike the plain
 * child context.
 */
package app.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import eval.EvalContext;

public class ChildExecutorContext extends ChildContext {

	private Map<String,Executor> executors = new HashMap<String,Executor>();
	
	public ChildExecutorContext(EvalContext parent) {
		super(parent);
	}
	
	@Override
	public void addExecutor(Executor e) {
		executors.put(e.getName(), e);
	}
	
	@Override
    public void cancel() {
        cancelled.set(true);
    }

	@Override
    public Executor getExecutor(String name) {
		// A local miss falls back to the parent.
		Executor e = executors.get(name);
		if(e==null)
			return parent.getExecutor(name);
		else
			return e;
	}
	
	@Override
    public Collection<Executor> getExecutors() {
		// Merges by name: parent {f, g} plus local {g'} gives [f, g'], with shadowed parent
		// entries dropped and local ones appended last.
		if(executors.size()>0) {
			Collection<Executor> ce = parent.getExecutors();
			if(ce.size()==0)
				return executors.values();
			Collection<Executor> ceh = new ArrayList<Executor>();
			for(Executor x : ce)
				if(!executors.containsKey(x.getName()))
					ceh.add(x);
			ceh.addAll(executors.values());
			return ceh;
		} else {
			return parent.getExecutors();
		}
	}
	
	@Override
    public boolean isCancelled() {
        return cancelled.get();
    }
	
	/**
	 * Copies the map itself, so executors added afterwards to either context stay separate.
	 */
	protected void copyFrom(ChildExecutorContext c) {
		super.copyVariablesFrom(c);
		executors = new HashMap<String,Executor>(c.executors);
	}

	public String toString() {
		return "ChildExecutorContext [executors=" + executors + ", vars=" + vars + "]";
	}

}
