/*
 * Represents a division node whose printed operator is the DIVIDE or DIVIDE_ELEMENTWISE text,
 * chosen by elementWise. evaluateNumeric always goes through the shared ProductEvaluator. That
 * evaluator evaluates both children and sends a Number pair to Multiplication.product and any
 * pairing with a Matrix to Product.ELEMENTWISE. simplify picks SIMPLIFIER_EXACT when elementWise
 * is set and SIMPLIFIER_APPROX otherwise. The flag is copied into every node built by create or by
 * those simplifiers, so it survives both substitution and simplification.
 */
package app.expr;

import eval.Node;
import eval.Reference;
import eval.EvalContext;
import eval.EvalException;

import app.expr2.AbstractBinaryExpression;
import app.expr2.Comparison;

import algebra.BinaryEvaluator;
import algebra.Matrix2;
import algebra.MatrixUtils;
import algebra.Product;

import calc.expr.Expr;

import config.AnchorToken;
import config.FunctionTypes;

import expr.Expression;
import expr.Multiplication;
import expr.PairCombiner;

/**
 * The quotient of operands whose kind is unknown at parse time (Comparison.create builds it for
 * a/b): numbers through Multiplication.product, matrices through Product (times the inverse).
 */
public class ProductExpr extends BinaryExpr implements Comparison {
	public final static AbstractBinaryExpression.BinaryTransformer EVALUATOR = new ProductEvaluator();

	public final static AbstractBinaryExpression.BinaryRewriter SIMPLIFIER_EXACT = new ProductSimplifier(true);

	public final static AbstractBinaryExpression.BinaryRewriter SIMPLIFIER_APPROX = new ProductSimplifier(false);

	/**
	 * Selects precedence, operator symbol (./ or /), simplifier and isStrict.
	 */
	protected boolean elementWise;

	public ProductExpr(Node left, Node right, boolean elementWise) {
		super(left, right);
		this.elementWise = elementWise;
	}

	public ProductExpr(Node left, Node right, AnchorToken t) {
		super(left, right, t);
		// Parsed nodes take their kind from the token's elementWise field rather than from a
		// caller argument.
		this.elementWise = t.elementWise;
	}

	@Override
	protected Node create(Node left, Node right) {
		return new ProductExpr(left, right, elementWise);
	}

	@Override
	public int precedence() {
		// For example, elementWise true gives 140 and false gives 130, both above the 120 used by
		// AddExpr and SubtractExpr.
		return (elementWise ? 140 : 130);
	}

	@Override
	public Node simplify() throws EvalException {
		if (elementWise) {
			return SIMPLIFIER_EXACT.rewrite(left, right);
		} else {
			return SIMPLIFIER_APPROX.rewrite(left, right);
		}
	}

	@Override
	public String getOperator() {
		return (elementWise ? FunctionTypes.DIVIDE_ELEMENTWISE : FunctionTypes.DIVIDE)
				.text();
	}

	@Override
	public Reference evaluateNumeric(EvalContext context) throws EvalException {
		return EVALUATOR.transform(left, right, context);
	}

	@Override
	public boolean isStrict() {
		// Strict exactly when the node is element-wise.
		return elementWise;
	}

	public static final class ProductSimplifier implements
			AbstractBinaryExpression.BinaryRewriter {

		private BinaryEvaluator operation;

		private PairCombiner table;

		private boolean elementWise;

		/**
		 * The two instances differ only in the scalar table: elementWise uses
		 * Multiplication.positiveCombiner, the other uses negativeCombiner. Both use
		 * Product.PRODUCT_EVALUATOR for matrix operands.
		 */
		public ProductSimplifier(boolean elementWise) {
			this.elementWise = elementWise;

			if (elementWise) {
				this.operation = Product.PRODUCT_EVALUATOR;
				this.table = Multiplication.positiveCombiner;
			} else {
				this.operation = Product.PRODUCT_EVALUATOR;
				this.table = Multiplication.negativeCombiner;
			}
		}

		@Override
		public Node rewrite(Node left, Node right) throws EvalException {
			Node l = left.simplify();
			Node r = right.simplify();

			// Mixed pairs convert the expr.Expression side with MatrixUtils.toMatrix and keep
			// operand order.
			if (l instanceof Expression) {
				if (r instanceof Expression)
					return table.combinePair((Expression) l, (Expression) r);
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

			// Rebuilt with this simplifier's flag, which matches the node that selected it, so an
			// unfoldable element-wise node stays element-wise.
			return new ProductExpr(l, r, elementWise);
		}
	}

	/**
	 * This class evaluates quotient expressions; in general, two cases
	 * are possible: an expression like 2/4 or some kind of matrix arithmetic.
	 */
	public static final class ProductEvaluator implements
			AbstractBinaryExpression.BinaryTransformer {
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
				return Multiplication.product.combine((Expr) l, (Expr) r);

			// Every pairing involving a matrix uses Product.ELEMENTWISE whatever the node's
			// elementWise flag, because this evaluator is shared and holds no flag. The scalar is
			// unwrapped with getTarget() and keeps its side.
			if (l_type == Node.ArgumentType.Number
					&& r_type == Node.ArgumentType.Matrix)
				return Product.ELEMENTWISE.combine(l
						.getTarget(), (Matrix2) r, context);

			if (l_type == Node.ArgumentType.Matrix
					&& r_type == Node.ArgumentType.Number)
				return Product.ELEMENTWISE.combine((Matrix2) l,
						r.getTarget(), context);

			if (l_type == Node.ArgumentType.Matrix
					&& r_type == Node.ArgumentType.Matrix)
				return Product.ELEMENTWISE.combineMatrices((Matrix2) l, (Matrix2) r,
						context);

			// Reached when either side is neither Number nor Matrix, including Any; both types
			// appear in the message.
			throw new EvalException("Unsupported type: " + l_type + "|" + r_type);
		}
	}

}
