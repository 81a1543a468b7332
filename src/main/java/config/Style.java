package config;

/**
 * Token of a value written with units.
 */
public class Style extends Derivation {
}
