/*
 * Marker subtype of BinaryExpression that adds no members of its own.
 */
package app.expr2;

public interface BinaryTerm extends BinaryExpression {
}
