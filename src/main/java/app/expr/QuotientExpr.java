/*
 * Represents a multiplication-style node whose printed operator is empty, the TIMES text or the
 * DIVIDE_ELEMENTWISE text. Two flags drive it. reversed chooses between the flagged and plain
 * CrossProduct evaluator and builder for matrix operands. elementWise sets precedence, isOrdered
 * and the empty operator text. evaluateNumeric and simplify each pick one of two static, stateless
 * instances by reversed. A Number pair always goes through Multiplication2.multiplier when
 * evaluated and Multiplication.positiveCombiner when simplified.
 */
package app.expr;

import eval.Node;
import eval.Reference;
import eval.EvalContext;
import eval.EvalException;

import app.expr2.AbstractBinaryExpression;
import app.expr2.BinaryExpression;
import app.expr2.Condition;

import algebra.BinaryEvaluator;
import algebra.CrossProduct;
import algebra.ElementwiseOperation;
import algebra.Matrix2;
import algebra.MatrixUtils;

import calc.expr.Expr;

import config.AnchorToken;
import config.FunctionTypes;

import expr.Multiplication;
import expr.Multiplication2;
import expr.Expression;

/**
 * The product of operands whose kind is unknown at parse time (Condition.create builds it for a*b
 * and juxtaposition): numbers through Multiplication2.multiplier, matrices through CrossProduct.
 */
public class QuotientExpr extends BinaryExpr implements Condition {

	public final static AbstractBinaryExpression.BinaryTransformer EVALUATOR_DIV = new DivEvaluator(
			false);

	public final static AbstractBinaryExpression.BinaryTransformer EVALUATOR_DIV_ELEMENTWISE = new DivEvaluator(
			true);

	/**
	 * Both simplifier instances are built with elementWise false; only reversed differs between
	 * them.
	 */
	public final static AbstractBinaryExpression.BinaryRewriter SIMPLIFIER_DIV = new DivSimplifier(false, false);

	public final static AbstractBinaryExpression.BinaryRewriter SIMPLIFIER_DIV_ELEMENTWISE = new DivSimplifier(
			false, true);

	protected boolean elementWise;

	protected boolean reversed;

	public QuotientExpr(Node left, Node right, boolean elementWise,
			boolean reversed) {
		super(left, right);
		this.elementWise = elementWise;
		this.reversed = reversed;
	}

	public QuotientExpr(Node left, Node right, AnchorToken t) {
		super(left, right, t);
		// Parsed nodes take elementWise from the token's implicit flag and reversed from its
		// reversed flag.
		this.elementWise = t.implicit;
		this.reversed = t.reversed;
	}

	@Override
	public int precedence() {
		return (elementWise ? 140 : 130);
	}

	@Override
	protected boolean matchesExact(BinaryExpression node) {
		// Exact match needs reversed to equal the other node's isInclusive() and both children to
		// match exactly. elementWise is not compared, so nodes differing only in that flag match.
		return node instanceof Condition
				&& reversed == ((Condition) node).isInclusive()
				&& left.equalsExactly(node.getLeft())
				&& right.equalsExactly(node.getRight());
	}

	@Override
	protected Node create(Node left, Node right) {
		return new QuotientExpr(left, right, elementWise, reversed);
	}

	@Override
	public Node simplify() throws EvalException {
		if (reversed) {
			return SIMPLIFIER_DIV_ELEMENTWISE.rewrite(left, right);
		} else {
			return SIMPLIFIER_DIV.rewrite(left, right);
		}
	}

	@Override
	public String getOperator() {
		// elementWise takes priority: when it is true the operator is empty whatever reversed is.
		// Otherwise reversed true gives the DIVIDE_ELEMENTWISE text and false gives the TIMES
		// text.
		return elementWise ? "" : (reversed ? FunctionTypes.DIVIDE_ELEMENTWISE
				: FunctionTypes.TIMES).text();
	}

	@Override
	public Reference evaluateNumeric(EvalContext context) throws EvalException {
		if (reversed) {
			return EVALUATOR_DIV_ELEMENTWISE.transform(left, right, context);
		} else {
			return EVALUATOR_DIV.transform(left, right, context);
		}
	}

	@Override
	public boolean isInclusive() {
		// The Condition view exposes reversed as isInclusive and elementWise as isOrdered.
		return reversed;
	}

	@Override
	public boolean isOrdered() {
		return elementWise;
	}

	public final static class DivSimplifier implements
			AbstractBinaryExpression.BinaryRewriter {

		BinaryEvaluator operation;

		boolean elementWise;

		boolean reversed;

		public DivSimplifier(boolean elementWise, boolean reversed) {
			this.elementWise = elementWise;
			this.reversed = reversed;

			// reversed picks CrossProduct.flaggedBuilder, otherwise plainBuilder. This choice
			// affects only paths involving a matrix; the scalar pair path ignores it.
			if (reversed) {
				this.operation = CrossProduct.flaggedBuilder;
			} else {
				this.operation = CrossProduct.plainBuilder;
			}
		}

		@Override
		public Node rewrite(Node left, Node right) throws EvalException {
			Node l = left.simplify();
			Node r = right.simplify();

			// Mixed pairs convert the expr.Expression side with MatrixUtils.toMatrix before the
			// builder combines them, preserving operand order.
			if (l instanceof Expression) {
				if (r instanceof Expression)
					return Multiplication.positiveCombiner.combinePair((Expression) l, (Expression) r);
				if (r instanceof algebra.Expression)
					return operation.combine(MatrixUtils
							.toMatrix(l), (algebra.Expression) r);
			} else if (l instanceof algebra.Expression) {
				if (r instanceof Expression)
					return operation.combine((algebra.Expression) l, MatrixUtils
							.toMatrix(r));
				if (r instanceof algebra.Expression)
					return operation.combine((algebra.Expression) l, (algebra.Expression) r);
			}

			// Reached when a simplified side is neither expression kind; the new node carries this
			// simplifier's flags.
			return new QuotientExpr(l, r, elementWise, reversed);
		}
	}

	/**
	 * This class evaluates product expressions; in general, two cases are
	 * possible: an expression like 2*4 or some kind of matrix arithmetic.
	 */
	public final static class DivEvaluator implements
			AbstractBinaryExpression.BinaryTransformer {

		ElementwiseOperation operation;

		boolean reversed;

		/**
		 * reversed selects flaggedEvaluator over plainEvaluator for matrix operands. Number/Number
		 * always uses Multiplication2.multiplier.
		 */
		public DivEvaluator(boolean reversed) {
			this.reversed = reversed;

			if (reversed) {
				this.operation = CrossProduct.flaggedEvaluator;
			} else {
				this.operation = CrossProduct.plainEvaluator;
			}
		}

		@Override
		public Reference transform(Node left, Node right, EvalContext context)
				throws EvalException {
			/**
			 * Evaluate terms to reduce them; if matrices, make a new matrix
			 */
			Reference l = left.evaluateNumeric(context);
			Reference r = right.evaluateNumeric(context);

			Node.ArgumentType l_type = l.type();
			Node.ArgumentType r_type = r.type();

			if (l_type == Node.ArgumentType.Number
					&& r_type == Node.ArgumentType.Number)
				return Multiplication2.multiplier.combine((Expr) l, (Expr) r);

			// Mixed pairings unwrap the scalar with getTarget() and keep it on its original side,
			// so 2*M and M*2 reach combine with different argument orders.
			if (l_type == Node.ArgumentType.Number
					&& r_type == Node.ArgumentType.Matrix)
				return operation.combine(l.getTarget(), (Matrix2) r, context);

			if (l_type == Node.ArgumentType.Matrix
					&& r_type == Node.ArgumentType.Number)
				return operation.combine((Matrix2) l, r.getTarget(), context);

			if (l_type == Node.ArgumentType.Matrix
					&& r_type == Node.ArgumentType.Matrix)
				return operation.combineMatrices((Matrix2) l, (Matrix2) r, context);

			// Any type other than Number or Matrix on either side, including Any, ends here.
			throw new EvalException("Unsupported type: " + l_type + "|" + r_type);
		}
	}

}
