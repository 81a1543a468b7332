/*
 * Implements the prefix ± operator. A nonzero number becomes a TermSet holding the value and its
 * negation, while zero stays a single value. simplify folds a numeric operand through
 * PLUS_MINUS_OP straight away, and limits apply the same transformer to the operand's limit value.
 */
package expr;

import app.terms.TermSet;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.EvalContext;
import eval.EvalException;
import limits.LimitPoint;
import limits.LimitValue;
import java.util.ArrayList;
import java.util.List;

public class PlusMinusFunction extends UnaryOperation {

    public PlusMinusFunction(Expression s) {
        super(s);
    }

    @Override
	protected Expression simplifyOperand(Expression he) {
		// ± of zero is just zero, so no set is built.
		if(NumberUtils.isZero(he)) {
			return BigIntValue.ZERO;
		}
		return new PlusMinusFunction(he);
	}

	@Override
	protected LimitValue combineOperand(LimitValue he, LimitPoint at) throws EvalException {
		return new LimitValue(PLUS_MINUS_OP.transformNumber(he.getValue()));
	}

	@Override
	protected Expression newInstance(Expression he) {
		return new PlusMinusFunction(he);
	}

	public final static NumberTransformer PLUS_MINUS_OP = new NumberTransformer() {
		
		@Override
		public Expr transformRational(ComplexValue h) {
			// Complex values are paired with negate, while the real branch below uses negate2.
			if(h.signum() == 0) {
				return h;
			}
			List values = new ArrayList<Expr>(2);
			
			values.add(h);
			values.add(h.negate());
			return new TermSet(values);
		}
		
		@Override
		public Expr transformInteger(RealValue h) {
			if(h.signum() == 0) {
				return h;
			}
			List values = new ArrayList<Expr>(2);
			
			values.add(h);
			values.add(h.negate2());
			return new TermSet(values);
		}
	};
	
	@Override
	public String getOperator() {
		return "\u00b1";
	}

	@Override
	public boolean isPrefix() {
		return true;
	}
	@Override
	public Expression simplify() throws EvalException {
		Expression v = ((Expression) operand).simplify();

		// A numeric operand collapses to a number or a TermSet. Anything else stays a
		// PlusMinusFunction around the simplified operand.
		if(v instanceof Expr) {
			return PLUS_MINUS_OP.transformNumber((Expr) v);
		}
		return new PlusMinusFunction(v);
	}
	@Override
	public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
		return PLUS_MINUS_OP.evaluateNumber((Expression) operand, ctx);
	}

	
}
