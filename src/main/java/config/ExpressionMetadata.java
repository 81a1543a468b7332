package config;

/**
 * Token of a unary operator.
 */
public class ExpressionMetadata extends Derivation {
}
