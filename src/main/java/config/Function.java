package config;

/**
 * Token of a definite integral.
 */
public class Function extends Options {
}
