package config;

/**
 * Token of a function call or a named function.
 */
public class Options extends Derivation {
}
