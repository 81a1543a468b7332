/*
 * A node that exposes a target matrix and computes a scalar value.
 */
package eval;

import algebra.Matrix2;
import calc.expr.Expr;

public interface Reference extends Node {
	Matrix2 getTarget();
	Expr compute() throws EvalException;
}
