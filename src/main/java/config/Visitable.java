package config;

/**
 * Implemented by the classes the parser builds into a tree: nodes and values. Each can tell the
 * token it was parsed from, or null when it was computed.
 */
public interface Visitable {
	Derivation getInfo();
}
