/*
 * Root context that stores executors by name. Adding one with an existing name replaces it, an
 * unknown name yields null, and getExecutors returns the map's live values view.
 */
package app.context;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import eval.EvalContext;

public class ExecutorContext extends EvalContext {

	private Map<String,Executor> executors = new HashMap<String,Executor>();
	
	@Override
	public void addExecutor(Executor e) {
		executors.put(e.getName(), e);
	}

	@Override
    public Executor getExecutor(String name) {
		return executors.get(name);
	}
	
	@Override
    public Collection<Executor> getExecutors() {
		return executors.values();
	}

	public String toString() {
		return "ExecutorContext [executors=" + executors + ", vars=" + vars + "]";
	}

}
