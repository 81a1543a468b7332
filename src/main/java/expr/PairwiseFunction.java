/*
 * Builds a complex number from two operands, a real part and an imaginary part. Numeric evaluation
 * uses the shared evaluator, which requires both parts to be real and returns a sign-normalized
 * ComplexValue2. simplify goes through PairSimplifier, which folds numeric pairs and otherwise
 * drops zero parts or keeps the node. A derivative exists only when both part derivatives are
 * zero, and limits always throw.
 */
package expr;

import app.expr2.BinaryExpression;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue2;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.AnchorToken;
import config.FunctionTypes;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Reference;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * A function that takes two parameters that represent the real and
 * imaginary parts of a complex number. It assumes the first operand
 * is a real part.
 */
public class PairwiseFunction extends BinaryFunction implements BinaryExpression {

	public static final BinaryEvaluator evaluator = new BinaryEvaluator() {

		@Override
		public Reference transform(Node a, Node b, EvalContext ctx) throws EvalException {
			return applyTo((Expression) a, (Expression) b, ctx);
		}
		
		@Override
		public Expr applyTo(Expression a, Expression b, EvalContext ctx) throws EvalException {
			Expr na = a.evaluateNumeric(ctx);
			Expr nb = b.evaluateNumeric(ctx);
			return combine(na, nb);
		}

		// Any non-real part, such as a complex or symbolic value, is rejected with an
		// EvalException instead of being combined.
		@Override
		public Expr combine(Expr na, Expr nb) throws EvalException {
			if (!(na instanceof RealValue && nb instanceof RealValue)){
				throw new EvalException("Invalid arguments");
			} else {
				Expr comp = new ComplexValue2(
						(RealValue) na, (RealValue) nb).normalizeSign();
				return comp;
			}
		}
	};

	public static final PairCombiner simplifier = new PairSimplifier();

	public static final class PairSimplifier extends PairCombiner {

		public PairSimplifier(){
			super(evaluator);
		}

		/**
		 * Both sides are simplified first so that folded subexpressions can reach the numeric
		 * path. For example, 3 and 4 give the complex 3+4i, which is then simplified again.
		 */
		@Override
		public Expression combinePair(Expression a, Expression b) throws EvalException {
			a = a.simplify();
			b = b.simplify();
			if (a instanceof Expr && b instanceof Expr){
				Expr expr = evaluator.combine((Expr) a, (Expr) b);
				return expr.simplify();
			} else {
				return combineFallback(a, b);
			}
		}

		/**
		 * The checks run in order. A zero imaginary part returns the real part alone, so (x, 0)
		 * gives x. Otherwise a zero real part gives 0, two reals form a complex number, and
		 * anything else stays a PairwiseFunction node.
		 */
		@Override
		public Expression combineFallback(Expression a, Expression b){
			if (b instanceof Expr){
				if (NumberUtils.isZero(b)){
					return a; // assume as real
				}
			}
			if (a instanceof Expr){
				if (NumberUtils.isZero(a)){
					return BigIntValue.ZERO;
				}
			}
			if (a instanceof RealValue && b instanceof RealValue){
				Expr expr = new ComplexValue2((RealValue) a, (RealValue) b).normalizeSign();
				return expr;
			}
			return new PairwiseFunction(a, b);
		}

		@Override
		public Node rewrite(Node a, Node b) throws EvalException {
			return combinePair((Expression) a, (Expression) b);
		}
	}

	public PairwiseFunction(Expression a, Expression b) {
		super(a, b);
	}
	
	public PairwiseFunction(Expression a, Expression b, AnchorToken token) {
		super(a, b, token);
	}

	@Override
	public String getOperator() {
		return FunctionTypes.PAIRWISE.text();
	}

	@Override
	public int precedence() {
		return 135;
	}

	@Override
	protected Expression rebuildWith(Expression a, Expression b) {
		return new PairwiseFunction(a, b);
	}
	
	@Override
	public Expression simplify() throws EvalException {
		return simplifier.combinePair(((Expression) left), ((Expression) right));
	}
	
	/**
	 * Defined only when both part derivatives are zero, and then the result is 0.
	 */
	@Override
	protected Expression combineOperands(Expression a, Expression b) throws EvalException {
		if (NumberUtils.isZero(a) && NumberUtils.isZero(b)){
			return BigIntValue.ZERO;
		}
		throw new EvalException("Cannot derive");
	}

	@Override
	protected LimitValue combineResults(LimitValue a, LimitValue b, LimitPoint direct) throws EvalException {
		throw new EvalException("Cannot limit");
	}
	
	@Override
	public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
		return evaluator.applyTo(((Expression) left), ((Expression) right), ctx);
	}
}
