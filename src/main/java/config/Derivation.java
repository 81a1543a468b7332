package config;

/**
 * A parsed piece of the input: where it starts and ends and its text. The parser attaches one to
 * each node so the editor can find the node's source.
 */
public class Derivation {
	public int start;
	public int end;
	public String text;
}
