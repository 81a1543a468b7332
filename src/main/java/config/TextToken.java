package config;

/**
 * Token of plain text.
 */
public class TextToken extends Derivation {
}
