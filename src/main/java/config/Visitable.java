package config;

/**
 * Marks the classes the parser builds into a tree: nodes and values.
 */
public interface Visitable {
}
