/*
 * Represents a sum of two operand nodes whose kinds are known only when the tree is used.
 * evaluateNumeric hands both children to EVALUATOR, which evaluates them and dispatches on the
 * Number/Matrix type pair to scalar addition or element-wise matrix addition. simplify hands them
 * to SIMPLIFIER, which simplifies them and folds scalar or matrix expressions, and otherwise
 * rebuilds an AddExpr from the simplified children. Both are static, stateless instances shared by
 * every AddExpr. Substitution and the Any type come from BinaryExpr, which calls create here.
 */
package app.expr;

import eval.Node;
import eval.Reference;
import eval.EvalContext;
import eval.EvalException;

import algebra.Matrix2;
import algebra.MatrixAdd;
import algebra.MatrixUtils;

import app.expr2.AbstractBinaryExpression;
import app.expr2.BinaryOperation;

import calc.expr.Expr;

import config.AnchorToken;

import expr.AddExpression;
import expr.Expression;

public class AddExpr extends BinaryExpr implements BinaryOperation {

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

			// Dispatch covers the four Number/Matrix pairings. In the mixed cases the scalar side
			// is passed as getTarget() and the matrix side is cast to Matrix2, with the scalar
			// kept in the position it had in the expression.
			if (l_type == Node.ArgumentType.Number
					&& r_type == Node.ArgumentType.Number)
				return AddExpression.EVALUATOR.combine((Expr) l, (Expr) r);

			if (l_type == Node.ArgumentType.Number
					&& r_type == Node.ArgumentType.Matrix)
				return MatrixAdd.ELEMENT_ADD.combine(l
						.getTarget(), (Matrix2) r, context);

			if (l_type == Node.ArgumentType.Matrix
					&& r_type == Node.ArgumentType.Number)
				return MatrixAdd.ELEMENT_ADD.combine(
						(Matrix2) l, r.getTarget(), context);

			if (l_type == Node.ArgumentType.Matrix
					&& r_type == Node.ArgumentType.Matrix)
				return MatrixAdd.ELEMENT_ADD.combineMatrices((Matrix2) l,
						(Matrix2) r, context);

			// Any pairing other than Number and Matrix2, including Any, ends here.
			throw new EvalException("Unsupported type: " + l_type + "|" + r_type);
		}
	};

	public final static AbstractBinaryExpression.BinaryRewriter SIMPLIFIER = new AbstractBinaryExpression.BinaryRewriter() {
		@Override
		public Node rewrite(Node left, Node right) throws EvalException {
			// Both sides are simplified first, and the type checks below test the simplified
			// operands l and r.
			Node l = left.simplify();
			Node r = right.simplify();

			// Only expr.Expression and algebra.Expression operands are folded. An expr.Expression
			// that sits next to an algebra.Expression is first converted with MatrixUtils.toMatrix
			// before ADD_OPERATOR combines them.
			if (l instanceof Expression) {
				if (r instanceof Expression)
					return AddExpression.BUILDER.combinePair((Expression) l, (Expression) r);
				if (r instanceof algebra.Expression)
					return MatrixAdd.ADD_OPERATOR.combine(MatrixUtils
							.toMatrix(l), (algebra.Expression) r);
			} else if (l instanceof algebra.Expression) {
				if (r instanceof Expression)
					return MatrixAdd.ADD_OPERATOR.combine((algebra.Expression) l, MatrixUtils
							.toMatrix(r));
				if (r instanceof algebra.Expression)
					return MatrixAdd.ADD_OPERATOR.combine((algebra.Expression) l, (algebra.Expression) r);
			}

			// Reached when either simplified side is neither expression kind, for example a free
			// symbol. The new node holds the simplified children, so a later simplify starts from
			// them.
			return new AddExpr(l, r);
		}
	};

	public AddExpr(Node left, Node right) {
		super(left, right);
	}

	public AddExpr(Node left, Node right, AnchorToken t) {
		super(left, right, t);
	}

	@Override
	protected Node create(Node left, Node right) {
		// Called by BinaryExpr.substitute when a child changed; the new node carries no
		// AnchorToken.
		return new AddExpr(left, right);
	}

	@Override
	public int precedence() {
		// Same level as SubtractExpr; ProductExpr and QuotientExpr use 130 or 140.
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
		return "+";
	}

}
