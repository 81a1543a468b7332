package config;

/**
 * Token of a user function definition.
 */
public class Scope extends Derivation {
}
