/*
 * Provides a fold loop for functions defined over a sequence of elements, with subclasses driving
 * the iteration through the context passed to each hook. The order is initialValue, then repeated
 * hasNext, element, combine and advance. simplify folds symbolic expressions in a fresh
 * EvalContext and fails at 100 elements. evaluateNumeric folds numeric values in a ChildContext
 * over the caller's context, bounded by five seconds and the caller's cancellation flag.
 */
package expr;

import calc.expr.Expr;
import config.Options;
import app.context.ChildContext;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;

public abstract class IteratedFunction extends FunctionNode {

	public IteratedFunction(String name, Expression s) {
		super(name, s);
	}
	
	public IteratedFunction(String name, Expression s, Options options) {
		super(name, s, options);
	}
	
	@Override
	public Expression simplify() throws EvalException {
		EvalContext ctx = new EvalContext();
		Expression r = initialValue(ctx);
		int c = 0;
		
		while(hasNext(ctx)) {
			// Each pass combines the current element before advance moves on, so hasNext sees the
			// state that advance left.
			r = combineExpressions(r, elementExpression(ctx));
			advance(ctx);
			c++;
			// The count is checked after advancing, so combining the hundredth element raises the
			// exception even when no elements remain.
			if(c >= 100) {
				throw new EvalException("Too many elements");
			}
		}
		return r;
	}
	
	@Override
	public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
		// The hooks get a ChildContext built over ctx rather than ctx itself, while cancellation
		// is still read from ctx.
		ChildContext subCtx = new ChildContext(ctx);
		Expr r = initialValue(subCtx);
		// give up after five seconds
		long cutoff = System.currentTimeMillis() + 5000L;

		while(hasNext(subCtx)) {
			r = combineValues(r, elementValue(subCtx));
			advance(subCtx);
			// Time and cancellation are checked only after each element, so one slow element can
			// run past the cutoff.
			if (ctx.isCancelled() || System.currentTimeMillis() > cutoff) {
				throw new EvalException("Interrupted");
			}
		}
		return r;
	}

	protected abstract boolean hasNext(EvalContext ctx) throws EvalException;
	protected abstract void advance(EvalContext ctx);
	protected abstract Expr initialValue(EvalContext ctx) throws EvalException;

	protected abstract Expr elementValue(EvalContext ctx) throws EvalException;
	protected abstract Expr combineValues(Expr s1, Expr e);

	protected abstract Expression elementExpression(EvalContext ctx) throws EvalException;
	protected abstract Expression combineExpressions(Expression s1, Expression e) throws EvalException;
	public abstract Node getStart();
	public abstract Node getEnd();
	
}
