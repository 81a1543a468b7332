/*
 * Represents a call to a user-defined function backed by an Executor, which supplies the parameter
 * list and the result nodes. Numeric evaluation evaluates each argument, binds the values to the
 * executor's parameters in a child context, and lets the executor compute the result. expand
 * instead inlines the first result expression, with the argument nodes substituted for the
 * parameters. Matching compares names and argument lists, strictly through equals or loosely
 * through ListUtil.
 */
package eval;

import app.context.ChildContext;
import app.context.Executor;
import app.expr2.ListUtil;
import algebra.MatrixUtils;
import config.Options;
import expr.Expression;

import java.util.ArrayList;
import java.util.List;

public class FunctionCall extends app.expr2.FunctionCall {
	protected Executor executor;
	
	public FunctionCall(Executor executor, List args) {
		super(executor.getName(), args);
		this.executor = executor;
	}
	/**
	 * A null or empty argument list returns this; otherwise every argument is substituted and a
	 * new call is built on the same executor.
	 */
	public Node substitute(Variable var, Node expr) throws EvalException {
		if ((arguments == null) || arguments.isEmpty())
			return this;
		List subArgs = new ArrayList();
    	for (Node arg : (List<Node>) arguments)
    		subArgs.add(arg.substitute(var, expr));
		return new FunctionCall(executor, subArgs);
	}	
	public Node simplify() throws EvalException {
		return this;
	}
	protected boolean matchesStrict(app.expr2.FunctionCall other) {
		if (other instanceof FunctionCall) {
			FunctionCall otherFC = (FunctionCall)other;
			if (name.equals(other.getName()) &&
				((arguments == null) ? otherFC.arguments == null :
				arguments.equals(otherFC.arguments)))
			return true;
		}
		return false;
	}
	/**
	 * Two null lists match, a single null list fails, and otherwise ListUtil.matchesAll decides
	 * argument by argument.
	 */
	protected boolean matchesLoose(app.expr2.FunctionCall other) {
		if (other instanceof FunctionCall) {
			FunctionCall otherFC = (FunctionCall)other;
			if (name.equals(other.getName())) {
				if (arguments == null)
					return otherFC.arguments == null;
				else if (otherFC.arguments == null)
					return false;
				return ListUtil.matchesAll(arguments, otherFC.arguments);
			}
		}
		return false;
	}
	/**
	 * A null argument list throws, while an empty list still evaluates, with every parameter bound
	 * to a marker.
	 */
	public Reference evaluateNumeric(EvalContext context) throws EvalException {
		if (arguments == null)
			throw new EvalException("No args");
		List<Node> args = new ArrayList<Node>(arguments.size());
		for (Node node : (List<Node>) arguments) {
			args.add(node.evaluateNumeric(context));
		}
		// Parameters are bound in a new ChildContext wrapped around the caller's context, not in
		// the caller's context itself.
		EvalContext childContext = new ChildContext(context);
		List<Variable> params = executor.getParams();
		for (int icnt = 0; icnt < params.size(); icnt++) {
			// A parameter with no supplied argument gets a fresh AlgebraMarker: with parameters x
			// and y and one argument, y is bound to a marker.
			Node arg = (icnt >= args.size()) ? (Node)(new AlgebraMarker()) :
				args.get(icnt);
			Variable argVar = params.get(icnt);
			// An argument that is an algebra.Expression is bound under the subscripted form of the
			// parameter.
			if (arg instanceof algebra.Expression)
				argVar = argVar.asSubscripted(); /* Convert expr to matrix. */
			childContext.bind(argVar, arg);
		}
		return executor.evaluateNumeric(childContext);
	}
	/**
	 * True only when the executor yields exactly one result and it is an expr.Expression; expand
	 * reads results.get(0), so it needs a non-empty result list.
	 */
	public boolean isSingleParameter() {
		List<Node> results = executor.getResults(null);
		return (results.size() == 1) && (results.get(0) instanceof Expression);
	}		
	public Expression expand() throws EvalException {
		List<Node> results = executor.getResults(null);
		expr.Expression expr = MatrixUtils.toExpression(results.get(0));
		if ((arguments != null) && !arguments.isEmpty()) {
			/* Substitute fixed arguments. */
			List<Variable> params = executor.getParams();
			// Only the first min(arguments, params) pairs are substituted, and a pair is skipped
			// when the argument is the parameter variable itself: with params x, y and the call
			// f(x, 3), only y is replaced by 3.
			int min = Math.min(arguments.size(), params.size());
			for (int icnt = 0; icnt < min; icnt++) {
				Variable param = params.get(icnt);
				Node arg = (Node) arguments.get(icnt);
				if (!param.equalsShallow(arg)) {
					expr = expr.substitute(param, arg);
				}
			}
		}
		return expr;
	}
    public ArgumentType type() {
    	return ArgumentType.Any;
    }
	public FunctionCall(Executor executor, List arguments, Options options) {
		super(executor.getName(), arguments, options);
		this.executor = executor;
	}
}
