/*
 * Named definition with parameters and a list of result expressions, usable as a node. The result
 * nodes come lazily from parsing stored source strings, and the first call's context fixes how
 * they parse. Evaluation runs the results in order, binding new variables from assignments, and
 * returns the last value.
 */
package app.context;

import java.util.ArrayList;
import java.util.List;

import app.expr2.Wrapped;

import config.ExpressionParser;
import config.Scope;
import config.Visitable;

import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;
import eval.Variable;
import eval.Wildcard;

import expr.Expression;

// A named definition with parameters and one or more result expressions.
public class Executor implements Node, Visitable {

	private final String name;
	private final List<Variable> params;
	
	/**
	 * Source strings that computeResults parses into results; the second constructor fills it from
	 * the results' text.
	 */
	private List<String> paramNames;
	
	private List<Node> results;
	
	private Scope scope;
	
	public Executor(String name, List<Variable> params) {
		this.name = name;
		this.params = params;
		paramNames = new ArrayList<String>();
	}
	
	@Override
	public ArgumentType type() {
		return ArgumentType.Any;
	}

	@Override
	public Reference evaluateNumeric(EvalContext ctx) throws EvalException {
		List<Node> result = getResults(ctx);
		Reference ref = null;
		// Example: results [a=2, a*3] with a unbound bind a to 2, then evaluate 6, which is
		// returned.
		for(int i=0;i<result.size();i++) {
			Node r = result.get(i);
			if((r instanceof Assignment)) {
				Assignment a = (Assignment)r;
				Expression ee = (Expression)a.getLeft();
				// Only a variable not yet in ctx is bound here; otherwise the assignment node is
				// evaluated like any other result.
				if((ee instanceof Variable)&&(!ctx.containsVariable((Variable)ee))) {
					ref = ((Expression)a.getRight()).evaluateNumeric(ctx);
					ctx.setVariable((Variable)ee, ref);
					continue;
				}
			} 
			ref = r.evaluateNumeric(ctx);
		}
        // An empty result list leaves ref null.
        if(ref==null)
        	throw new EvalException("No result"); 
        return ref;
	}

	@Override
	public int precedence() {
		return 20;
	}

	/**
	 * Writes name(params), then "=result" for one result or "{;r1;r2;}" for several, and nothing
	 * more for none.
	 */
	@Override
	public void appendTo(StringBuilder buf, int priority) {
		buf.append(name);
		buf.append("(");
		boolean first = true;
		for(Variable v : params) {
			if(!first)
				buf.append(",");
			else
				first = false;
			v.appendTo(buf,10);
		}
		buf.append(")");
		// Passing null means a first call from here parses without any context.
		List<Node> results = getResults(null);
		if(results.size()==0)
			return;
		if(results.size()==1) {
			buf.append("=");
			results.get(0).appendTo(buf,20);
		} else {
			buf.append("{;");
			for(Node n : results) {
				n.appendTo(buf,10);
				buf.append(";");
			}
			buf.append("}");
		}
	}

	@Override
	public boolean equalsShallow(Node n) {
		return this==n;
	}

	@Override
	public boolean equalsExactly(Node e) {
		return this==e;
	}

	@Override
	public String format(boolean forSummary) {
		StringBuilder buf = new StringBuilder();
		buf.append(name);
		buf.append("(");
		boolean first = true;
		for(Variable v : params) {
			if(!first)
				buf.append(",");
			else
				first = false;
			buf.append(v);
		}
		buf.append(")");
		List<Node> results = getResults(null);
		if(results.size()!=0) {
			if(results.size()==1) {
				buf.append("=");
				buf.append(results.get(0).format(forSummary));
			} else {
				buf.append("{;");
				for(Node n : results) {
					buf.append(n.format(forSummary));
					buf.append(";");
				}
				buf.append("}");
			}
		}
		return buf.toString();
	}

	@Override
	public Node substitute(Variable v, Node replaceBy) {
		return this;
	}

	@Override
	public Node simplify() {
		return this;
	}
	
	/**
	 * Params and the source-string list are shared with the original, but results are not, so the
	 * copy parses them again on first use.
	 */
	public Executor copy() {
		Executor r = new Executor(name, params);
		r.paramNames = paramNames;
		return r;
	}

	public List<String> getParamNames() {
		return paramNames;
	}

	private synchronized void computeResults(EvalContext ctx) {
		results = new ArrayList<Node>();
		ExpressionParser parser;
        if(ctx==null) {
            parser = new ExpressionParser(params);
        } else {
        	// allow the parameters to be found ...
        	EvalContext bctx = new ChildContext(ctx);
        	for(Variable v : params)
        		bctx.setVariable(v, null);
            parser = new ExpressionParser(bctx);
        }
		for(String pn : paramNames) {
			Node a;
	        try {
	        	a = parser.parse(pn);
	        	if(a instanceof Wrapped) {
	        		a = ((Wrapped)a).unwrap();
	        	}
	        } catch(EvalException ex) {
	        	// Text that fails to parse is kept as a wildcard instead of aborting the whole
	        	// list.
	        	a = new Wildcard(pn);
	        }
			results.add(a);
		}
	}

	/**
	 * Cached after the first call; later contexts are ignored.
	 */
	public synchronized List<Node> getResults(EvalContext ctx) {
		if(results==null)
			computeResults(ctx);
		return results;
	}
	
	public String getName() {
		return name;
	}

	public List<Variable> getParams() {
		return params;
	}

	/**
	 * Results are stored as given, so no parsing happens until a copy is made.
	 */
	public Executor(String name, List<Variable> params, List<Node> results, Scope scope) {
		this.name = name;
		this.params = params;
		this.results = results;
		this.scope = scope;
		this.paramNames = new ArrayList<String>();
		for(Node n : results)
			paramNames.add(n.toString());
	}

	@Override
	public Scope getInfo() {
		return scope;
	}

    @Override
    public String toString() {
    	return format(false);
    }

}
