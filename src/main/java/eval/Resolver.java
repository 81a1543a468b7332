/*
 * Looks up an Assignment for an expression and supplies a default Assignment.
 */
package eval;

import expr.Expression;

public interface Resolver {
	public Assignment resolve(Expression expression);
	public Assignment getDefault();
}
