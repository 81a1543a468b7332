package config;

/**
 * Token of a limit.
 */
public class FunctionInfo extends Options {
}
