/*
 * Represents a difference of two operands. EVALUATOR evaluates both children and sends a Number
 * pair to Subtraction.combiner and any matrix pairing to Subtract.subtractEvaluator, unwrapping
 * the scalar side with getTarget. SIMPLIFIER simplifies both children and folds them through
 * Subtraction.factory or Subtract.subtractSimplifier, otherwise returning a new SubtractExpr of
 * the simplified children. Both are static and stateless and shared by all instances; substitution
 * and the Any type come from BinaryExpr.
 */
package app.expr;

import eval.Node;
import eval.Reference;
import eval.EvalContext;
import eval.EvalException;

import app.expr2.AbstractBinaryExpression;
import app.expr2.Arithmetic;

import algebra.Matrix2;
import algebra.MatrixUtils;
import algebra.Subtract;

import calc.expr.Expr;

import config.AnchorToken;

import expr.Expression;
import expr.Subtraction;

public class SubtractExpr extends BinaryExpr implements Arithmetic {

	public final static AbstractBinaryExpression.BinaryTransformer EVALUATOR = new AbstractBinaryExpression.BinaryTransformer() {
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

			// Operand order is kept in every branch. For 5 - 3 the combiner receives 5 as its
			// first argument and 3 as its second.
			if (l_type == Node.ArgumentType.Number
					&& r_type == Node.ArgumentType.Number)
				return Subtraction.combiner.combine((Expr) l, (Expr) r);

			if (l_type == Node.ArgumentType.Number
					&& r_type == Node.ArgumentType.Matrix)
				return Subtract.subtractEvaluator.combine(l
						.getTarget(), (Matrix2) r, context);

			if (l_type == Node.ArgumentType.Matrix
					&& r_type == Node.ArgumentType.Number)
				return Subtract.subtractEvaluator.combine(
						(Matrix2) l, r.getTarget(), context);

			if (l_type == Node.ArgumentType.Matrix
					&& r_type == Node.ArgumentType.Matrix)
				return Subtract.subtractEvaluator.combineMatrices((Matrix2) l,
						(Matrix2) r, context);

			// Reached for any type other than Number or Matrix on either side, including Any. The
			// message names both types, for example "Unsupported type: Any|Number".
			throw new EvalException("Unsupported type: " + l_type + "|" + r_type);
		}
	};

	public final static AbstractBinaryExpression.BinaryRewriter SIMPLIFIER = new AbstractBinaryExpression.BinaryRewriter() {
		@Override
		public Node rewrite(Node left, Node right) throws EvalException {
			Node l = left.simplify();
			Node r = right.simplify();

			// Type checks use the simplified operands. Mixed scalar/matrix pairs convert the scalar
			// side with MatrixUtils.toMatrix before combining.
			if (l instanceof Expression) {
				if (r instanceof Expression)
					return Subtraction.factory.combinePair((Expression) l,
							(Expression) r);
				if (r instanceof algebra.Expression)
					return Subtract.subtractSimplifier.combine(MatrixUtils
							.toMatrix(l), (algebra.Expression) r);
			} else if (l instanceof algebra.Expression) {
				if (r instanceof Expression)
					return Subtract.subtractSimplifier.combine((algebra.Expression) l,
							MatrixUtils.toMatrix(r));
				if (r instanceof algebra.Expression)
					return Subtract.subtractSimplifier.combine((algebra.Expression) l, (algebra.Expression) r);
			}

			// A free symbol or other unfoldable node on either side ends here, keeping the
			// simplified children.
			return new SubtractExpr(l, r);
		}
	};

	public SubtractExpr(Node left, Node right) {
		super(left, right);
	}

	public SubtractExpr(Node left, Node right, AnchorToken t) {
		super(left, right, t);
	}

	@Override
	protected Node create(Node left, Node right) {
		// Called by BinaryExpr.substitute; the copy carries no AnchorToken.
		return new SubtractExpr(left, right);
	}

	@Override
	public int precedence() {
		// Shares level 120 with AddExpr.
		return 120;
	}

	@Override
	public Node simplify() throws EvalException {
		return SIMPLIFIER.rewrite(left, right);
	}

	@Override
	public Reference evaluateNumeric(EvalContext context) throws EvalException {
		return EVALUATOR.transform(left, right, context);
	}

	@Override
	public String getOperator() {
		return "-";
	}

}
