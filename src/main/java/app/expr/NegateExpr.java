/*
 * Represents unary minus. evaluateNumeric passes the operand to EVALUATOR, which negates a Number
 * through Negation or a Matrix through Negate and throws for any other type. simplify passes the
 * operand to SIMPLIFIER, which folds scalar or matrix expressions and otherwise wraps the
 * simplified operand in a new NegateExpr. Substitution comes from UnaryExpr, which calls create.
 */
package app.expr;

import eval.Node;
import eval.Reference;
import eval.EvalContext;
import eval.EvalException;

import app.expr2.AbstractUnaryExpression;
import app.expr2.UnaryOperation;

import algebra.Matrix2;
import algebra.Negate;

import calc.expr.Expr;

import config.ExpressionMetadata;

import expr.Expression;
import expr.Negation;

public class NegateExpr extends UnaryExpr implements UnaryOperation {
	public final static AbstractUnaryExpression.UnaryTransformer EVALUATOR = new AbstractUnaryExpression.UnaryTransformer() {
		@Override
		public Reference transform(Node operandNode, EvalContext context)
				throws EvalException {
			// The operand is evaluated before its type is read. Only Number and Matrix2 results are
			// accepted; anything else throws.
			Reference operand = operandNode.evaluateNumeric(context);

			Node.ArgumentType type = operand.type();

			if (type == Node.ArgumentType.Number)
				return Negation.negateMapper.transformNumber((Expr) operand);
			if (type == Node.ArgumentType.Matrix)
				return Negate.negateEvaluator.transform((Matrix2) operand, context);

			throw new EvalException("Unsupported type: " + type);
		}
	};

	public final static AbstractUnaryExpression.UnaryRewriter SIMPLIFIER = new AbstractUnaryExpression.UnaryRewriter() {
		@Override
		public Node rewrite(Node operandNode) throws EvalException {
			// Simplifying first lets the instanceof checks see the reduced form, so an inner tree
			// that reduces to an expression kind is negated in one step.
			Node operand = operandNode.simplify();

			if (operand instanceof Expression)
				return Negation.negateSimplifier.rewrite((Expression) operand);
			if (operand instanceof algebra.Expression)
				return Negate.negateSimplifier.rewrite((algebra.Expression) operand);

			// Only an operand that is neither expression kind reaches here; the new node keeps the
			// simplified operand.
			return new NegateExpr(operand);
		}
	};

	public NegateExpr(Node operand) {
		super(operand);
	}

	public NegateExpr(Node operand, ExpressionMetadata m) {
		super(operand, m);
	}

	@Override
	protected Node create(Node operand) {
		// Used by UnaryExpr.substitute. Unlike simplify, this does not construct a NegateExpr
		// directly but delegates to UnaryOperation.Companion.create with null as the second
		// argument.
		return UnaryOperation.Companion.create(operand, null);
	}

	@Override
	public Node simplify() throws EvalException {
		return SIMPLIFIER.rewrite(operand);
	}

	@Override
	public Reference evaluateNumeric(EvalContext context) throws EvalException {
		return EVALUATOR.transform(operand, context);
	}

	@Override
	public String getOperator() {
		return "-";
	}

	@Override
	public boolean isPrefix() {
		return true;
	}
}
