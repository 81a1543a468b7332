package eval;

/**
 * Marks a node whose value is a truth value (relations, logical operators, booleans).
 */
public interface Scalar extends Node {
}
