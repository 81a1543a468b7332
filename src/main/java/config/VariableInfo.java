package config;

/**
 * Token of a variable name.
 */
public class VariableInfo extends Derivation {
}
